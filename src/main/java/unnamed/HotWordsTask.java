/*
 * Fetches the hot search words through DongManApiClient in the background and hands them to the
 * caller's Handler as Message.obj.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.HotSearchWords;

public class HotWordsTask extends AsyncTask<String, Integer, HotSearchWords> {
    private Context context;
    private Handler handler;



    public HotWordsTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

    }
    @Override
    protected HotSearchWords doInBackground(String... params) {
        return loadHotWords(params);
    }

    /**
     * The varargs are unused. A message is sent even when getHotWords returns null, but not when
     * it throws; then the caller gets no message and the task returns null.
     */
    protected HotSearchWords loadHotWords(String... strs) {
        HotSearchWords hot_list=null;
        try {
            DongManApiClient parse=new DongManApiClient(context);
            hot_list=parse.getHotWords();
                Message msg = new Message();
                msg.obj = hot_list;
                handler.sendMessage(msg);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return hot_list;
    }


}
