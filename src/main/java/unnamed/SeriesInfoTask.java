/*
 * Loads series info for one video id through DongManApiClient in the background and posts the
 * resulting Cartoon to the caller's Handler as Message.obj.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.Cartoon;

public class SeriesInfoTask extends AsyncTask<String, Integer, Cartoon> {
    private Context context;
    private Handler handler;
    private String videoId;



    public SeriesInfoTask(Context context, Handler handler,String video_id) {
        this.context = context;
        this.handler = handler;
        this.videoId = video_id;

    }
    @Override
    protected Cartoon doInBackground(String... params) {
        return loadSeriesInfo(params);
    }

    /**
     * The varargs are ignored; videoId comes from the constructor. A null from getSeriesInfo and
     * an exception both reach the handler with what 0 and obj null, so what alone cannot tell them
     * apart.
     */
    protected Cartoon loadSeriesInfo(String... strs) {
        Cartoon serie=null;
        try {
            DongManApiClient parse=new DongManApiClient(context);
            serie=parse.getSeriesInfo(videoId);
            Message msg = new Message();
            msg.obj = serie;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
            // The caller is told of the failure as of any series that could not be read.
            handler.sendEmptyMessage(0);
        }
        return serie;
    }


}
