/*
 * Fetches a video's stream source off the main thread and hands it back through a Handler.
 * Subclasses implement getVideoM3u8(String) as a blocking lookup. Calling getVideoM3u8(String,
 * Handler) runs that lookup in an AsyncTask and then, on the UI thread, sends a Message whose data
 * Bundle holds the result under "m3u8".
 */
package com.torbero.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.VideoSource;

public abstract class VideoUrlLoader {

    public abstract VideoSource getVideoM3u8(String video_id);

    class VideoUrlTask extends AsyncTask<Integer, Void, VideoSource> {
        private String videoId;
        private Handler handler;

        public VideoUrlTask(String id, Handler handler) {
            videoId = id;
            this.handler = handler;
        }
        @Override
        protected VideoSource doInBackground(Integer...params ) {
            VideoSource m3u8 = getVideoM3u8(videoId);
            return m3u8;
        }

        @Override
        protected void onPostExecute(VideoSource m3u8) {
            Message msg = new Message();
            Bundle b = new Bundle();
            b.putSerializable("m3u8", m3u8);
            msg.setData(b);
            handler.sendMessage(msg);

        }
    }

    public void getVideoM3u8(String video_id,Handler handler) {
        // A fresh task is made for each call, since an AsyncTask instance can be executed only
        // once.
        VideoUrlTask task = new VideoUrlTask(video_id,handler);
        task.execute();
    }
}
