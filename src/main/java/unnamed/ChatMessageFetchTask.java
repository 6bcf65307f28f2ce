/*
 * Fetches chat messages for this device from the message API, starting from lastTime. Each JSON
 * object becomes a ChatMessage, and the list is posted to the caller's Handler.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.torbero.kandongman.DongManApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageFetchTask extends AsyncTask<String, Integer, List<ChatMessage>> {
    private Context context;
    private Handler handler;
    /**
     * Sent as the lastTime query value next to the device id; for example, 1200 adds
     * "&lastTime=1200" to the URL.
     */
    private int lastTime;



    public ChatMessageFetchTask(Context context, Handler handler,int lastTime) {
        this.context = context;
        this.handler = handler;
        this.lastTime = lastTime;


    }
    @Override
    protected List<ChatMessage> doInBackground(String... params) {
        return fetchMessages(params);
    }

    /**
     * The handler always gets a message, even after a failure. obj is null when the request fails
     * or returns no array. The list is cut short when an element lacks content, send or time,
     * because each of those keys is required and a missing one throws.
     */
    protected List<ChatMessage> fetchMessages(String... strs) {
        List<ChatMessage>  msgs = null;
        try {
            JSONArray json_arr = NetworkUtil.getJsonArray(AppConstants2.CARTOON_MESSAGE_API_URL + "&did=" + DongManApplication.deviceId + "&lastTime="+lastTime, null, 10000);
                if (json_arr != null) {
                    msgs=new ArrayList<ChatMessage>();
                    for (int i = 0; i < json_arr.length(); i++) {
                        ChatMessage msg=new ChatMessage();
                        JSONObject json_msg = json_arr.getJSONObject(i);
                        msg.setContent(json_msg.getString("content"));
                        msg.setSender(json_msg.getInt("send"));
                        msg.setTime(json_msg.getInt("time"));
                        msgs.add(msg);
                    }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.obj = msgs;
        handler.sendMessage(msg);
        return msgs;
    }


}
