/*
 * Loads one cartoon's details off the UI thread by asking DongManApiClient for the id given at
 * construction, then posts the result to the caller's Handler as Message.obj.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.entity.Cartoon;

public class CartoonDetailTask extends AsyncTask<String, Integer, Cartoon> {
    private Context context;
    private Handler handler;
    private String videoId;



    public CartoonDetailTask(Context context, Handler handler,String video_id) {
        this.context = context;
        this.handler = handler;
        this.videoId = video_id;

    }
    @Override
    protected Cartoon doInBackground(String... params) {
        return loadCartoonDetail(params);
    }

    /**
     * The varargs are ignored; the id comes from videoId. If the client call or the send throws,
     * no message is posted, so the handler hears nothing and the task returns null.
     */
    protected Cartoon loadCartoonDetail(String... strs) {
        Cartoon serie=null;
        try {
            DongManApiClient parse=new DongManApiClient(context);
            serie=parse.getCartoonDetail(videoId);
            Message msg = new Message();
            msg.obj = serie;
            handler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serie;
    }


}
