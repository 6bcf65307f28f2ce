/*
 * Shows a feedback chat between the user and the app team. Saved messages are read from a private
 * SharedPreferences file and drawn as views. New replies are then fetched by ChatMessageFetchTask,
 * which hands its result back through messageHandler. The handler adds unseen messages to the
 * shared messages list, draws and stores them, and records the last fetched message so the next
 * fetch starts from its time. Sending posts the text on a background thread and, on success, adds
 * it to the same list and view container. loadSavedMessages must build the list before any fetch
 * result or send arrives, because both add to it.
 */
package com.torbero.kandongman;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ChatMessageFetchTask;
import unnamed.ToastUtil;
import unnamed.NetworkUtil;
import unnamed.SimInfoUtil;
import unnamed.AppConstants2;
import unnamed.ChatMessage;

public class FeedbackChatActivity extends BaseActivity {

    private ViewGroup container;
    private EditText inputMessage;
    private View sendButton, backButton, refreshButton;
    private LayoutInflater inflater;
    private ScrollView scrollView;
    /**
     * Last element of the most recent non-empty fetch result. It stays null until one arrives, so
     * fetches start from time 0 until then.
     */
    private ChatMessage lastMessage;
    /**
     * Holds one entry per stored message, keyed by the time digits followed by the single sender
     * digit, with the content as the value.
     */
    private SharedPreferences chatPreferences;
    /**
     * All messages known to this screen: saved, fetched, or successfully sent. containsMessage
     * checks against it.
     */
    private List<ChatMessage> messages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_chat);
        chatPreferences = getSharedPreferences("preferences_chat_message", MODE_PRIVATE);
        container = (ViewGroup) findViewById(R.id.container);
        inputMessage = (EditText) findViewById(R.id.input_message);
        sendButton = findViewById(R.id.bt_send);
        backButton = findViewById(R.id.bt_back);
        refreshButton = findViewById(R.id.bt_refresh);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        inflater = getLayoutInflater();
        sendButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        refreshButton.setOnClickListener(clickListener);
        // Scrolls to the bottom after every layout pass, so each newly added message view, which
        // causes a new layout, is brought into sight.
        ViewTreeObserver vto = container.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // Saved messages are loaded first so that the messages list exists before the fetch result
        // reaches the handler.
        loadSavedMessages();
        fetchNewMessages();
    }

    //saved messages use key=time+sender and value=content in the SharedPreferences file
    private void loadSavedMessages() {
        Map<String, ?> all = chatPreferences.getAll();
        Set<String> keys = all.keySet();
        messages = new ArrayList<>();
        for (String key : keys) {
            // The last character is the sender and the rest is the time, so key "15000000001"
            // gives time 1500000000 and sender 1. The split is only correct while sender is a
            // single digit.
            String time = key.substring(0, key.length() - 1);
            String sender = key.substring(key.length() - 1);
            // Values are read as String, matching what the handler writes with putString.
            String content = (String) all.get(key);
            ChatMessage msg = new ChatMessage();
            msg.setTime(Integer.parseInt(time));
            msg.setSender(Integer.parseInt(sender));
            msg.setContent(content);
            messages.add(msg);
        }
        // getAll gives no defined key order, so messages are put in the order defined by
        // ChatMessage's own comparison before being drawn.
        Collections.sort(messages);
        for (ChatMessage msg : messages) {
            addMessageView(msg);
        }
    }

    private void addMessageView(ChatMessage msg) {
        // Sender 1 marks the user's own messages, drawn with the right-hand layout; any other
        // sender value uses the left-hand one.
        View item = inflater.inflate(msg.getSender() == 1 ? R.layout.item_chat_right : R
                .layout.item_chat_left, null);
        TextView item_text = (TextView) item.findViewById(R.id.item_text);
        item_text.setText(msg.getContent());
        container.addView(item);
    }

    //fetch new messages; the start time is 0 if no message has been received yet
    private void fetchNewMessages() {
        // Without a data connection only a toast is shown and no task is started.
        if (NetworkUtil.dataConnected(this)) {
            int lastTime = lastMessage == null ? 0 : lastMessage.getTime();
            ChatMessageFetchTask task = new ChatMessageFetchTask(this, messageHandler, lastTime);
            task.execute();
        } else {
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Created while the activity is built, so it delivers on the UI thread. message.obj is cast to
     * a List of ChatMessage, which may be null or empty.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            List<ChatMessage> msgs = (List<ChatMessage>) message.obj;
            // A null or empty result with no previous own message matches neither branch and
            // changes nothing.
            if (lastMessage != null && lastMessage.getSender() == 1 && (msgs == null || msgs
                    .size() == 0)) {
                //the last message is our own and no reply has arrived yet
                ToastUtil.makeText(FeedbackChatActivity.this, "猫团长还没有来得及回复您，请耐心等待。。您还可以加入我们的QQ群（123456789）进行反馈。", Toast.LENGTH_LONG)
                        .show();
            } else if (msgs != null && msgs.size() > 0) {
                SharedPreferences.Editor editor = chatPreferences.edit();
                for (ChatMessage msg : msgs) {
                    // Messages already in the list with the same time and sender are skipped, so
                    // overlapping fetch results are neither drawn nor stored twice.
                    if (!containsMessage(msg)) {
                        messages.add(msg);
                        addMessageView(msg);
                        // Key is the time digits followed by the sender digit: time 1500000000
                        // from sender 0 gives "15000000000", the format loadSavedMessages splits.
                        String key = "" + msg.getTime() + msg.getSender();
                        editor.putString(key, msg.getContent());
                    }
                }
                // All new entries of this batch are written in one synchronous commit.
                editor.commit();
                // Set from the fetched list even when every message in it was a duplicate, so the
                // next fetch starts from the time of this list's last element.
                lastMessage = msgs.get(msgs.size() - 1);
            }
        }
    };

    /**
     * Matches on time and sender only, against the list loaded at start and the messages shown
     * since. Two messages from one sender in the same second count as one.
     */
    private boolean containsMessage(ChatMessage msg) {
        boolean result = false;
        for (ChatMessage i : messages) {
            if (i.getTime() == msg.getTime() && i.getSender() == msg.getSender()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_back:
                    finish();
                    break;
                case R.id.bt_send:
                    //send message
                    String content = inputMessage.getText().toString().trim();
                    if (!NetworkUtil.dataConnected(FeedbackChatActivity.this)) {

                        ToastUtil.makeText(FeedbackChatActivity.this, getResources().getString(R.string.no_network),
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (content.equals("")) {
                        ToastUtil.makeText(FeedbackChatActivity.this, "请输入您要反馈的问题！！！", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    }
                    ChatMessage msg = new ChatMessage();
                    msg.setContent(content);
                    msg.setSender(1);
                    // Seconds since the epoch, narrowed to int to fit the time field;
                    // containsMessage compares this value.
                    msg.setTime((int) (System.currentTimeMillis() / 1000));

                    sendFeedback(msg);

                    break;
                case R.id.bt_refresh:
                    fetchNewMessages();
                    break;
            }

        }

    };

    private void sendFeedback(final ChatMessage msg) {
        final HashMap<String, String> map_params = new HashMap<>();
        // Request fields are the device id, the text and an empty address, then OS version, brand
        // and model, carrier name and phone number from SimInfoUtil, and the app version.
        map_params.put("did", DongManApplication.deviceId);
        map_params.put("feedback", msg.getContent());
        map_params.put("address", "");

        SimInfoUtil siminfo = new SimInfoUtil(FeedbackChatActivity.this);

        map_params.put("systerm_version", Build.VERSION.RELEASE);
        map_params.put("phone_type", Build.BRAND + "--" + Build.MODEL);
        map_params.put("providerName", siminfo.getProvidersName());
        map_params.put("phone_number", siminfo.getNativePhoneNumber());
        String current_version = "";
        try {
            // If the lookup fails, current_version stays empty and the field is sent as "Android
            // ".
            current_version = getPackageManager().getPackageInfo("com.torbero.kandongman", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        map_params.put("app_version", "Android " + current_version);

        // With no connection only a toast appears, and the typed text stays in the input.
        if (!NetworkUtil.dataConnected(this)) {
            ToastUtil.makeText(this, getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
        } else {
            // The request runs on its own thread, and the view updates after it go back to the
            // thread that owns the views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String res = NetworkUtil.post(AppConstants2.FEEDBACK_API_URL, map_params);
                    // success stays false for a null response, a body that is not JSON, a missing
                    // success field, or any value other than "1".
                    boolean success = false;
                    try {
                        if ((res != null)) {
                            JSONObject obj = new JSONObject(res);
                            if ("1".equals(obj.getString("success"))) {
                                success = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Copied into a final local so the UI-thread Runnable can read it.
                    final boolean sent = success;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sent) {
                                // On success the message joins the list, so a later fetch
                                // returning the same time and sender is skipped, and the input is
                                // cleared. On failure the text is kept for another try.
                                messages.add(msg);
                                addMessageView(msg);
                                inputMessage.setText("");
                            } else {
                                ToastUtil.makeText(FeedbackChatActivity.this, "不好意思，提交失败，请重试。",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        }
    }

}
