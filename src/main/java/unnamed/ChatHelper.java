/*
 * Extends BaseHelper to connect chat SDK events to the app's local stores, notifications and
 * screens. onInit creates the two join-request stores and then registers one event listener. New
 * messages raise a notification only when no activity is pushed, and group images are recorded.
 * Command messages are routed by their applyStatus attribute into request storage, request
 * cleanup, kick-out records or per-group flags in SharedPreferences. The notifier filters messages
 * by the model's disabled user and group lists. A lazily loaded contact map is cached here and
 * cleared on logout.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.EasyUtils;
import com.torbero.chat.Utils.ImageStorageUtil;
import com.torbero.chat.domain.User;
import com.torbero.entity.GroupInfo2;
import com.torbero.entity.GroupLink;
import com.torbero.kandongman.DongManApplication;
import com.torbero.kandongman.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChatHelper extends BaseHelper {
    /**
     * Set by registerMessageListener, which also registers it with EMChatManager.
     */
    protected EMEventListener eventListener = null;

    private static final String LOG_TAG = "DemoHXSDKHelper";
    /**
     * Store for join requests received when the current user is the group owner.
     */
    private InviteMessageDao friendMsgDao;
    /**
     * Store for join requests received when the current user is not the owner; it is also the
     * store used when there is no current user.
     */
    private DatabaseHelper deputyMsgDao;
    /**
     * Most recently pushed activity first, with no duplicates; while it is empty, new messages go
     * straight to the notifier.
     */
    private List<Activity> activities = new ArrayList<Activity>();

    public void pushActivity(Activity activity) {
        // Pushing an activity that is already present does nothing and keeps its old position.
        if (!activities.contains(activity)) {
            activities.add(0, activity);
        }
    }

    public void popActivity(Activity activity) {
        activities.remove(activity);
    }

    @Override
    protected void onPreInit() {
        super.onPreInit();
    }

    @Override
    protected void onInit() {
        // Both stores must exist before the listener is registered, because the listener writes to
        // them.
        super.onInit();
        friendMsgDao = new InviteMessageDao(context);
        deputyMsgDao = new DatabaseHelper(context);
        registerMessageListener();

    }

    protected void registerMessageListener() {
        eventListener = new EMEventListener() {

            @Override
            public void onEvent(EMNotifierEvent event) {
                switch (event.getEvent()) {
                case EventNewMessage: {
                    final EMMessage message = (EMMessage) event.getData();
                    EMLog.d(LOG_TAG,
                            "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());

                    // Only raise a system notification when no activity has been pushed.
                    if (activities.size() <= 0) {
                        BaseHelper.getInstance().getNotifier().onNewMsg(message);
                    }

                    // run() is called directly, so this work happens synchronously on the thread
                    // that delivered the event.
                    new Runnable() {

                        @Override
                        public void run() {
                            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                                if (message.getType() == EMMessage.Type.IMAGE) {
                                    MessageImageDao imageModel = new MessageImageDao(context);
                                    ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
                                    GroupLink image = new GroupLink();
                                    image.setUrl(imgBody.getRemoteUrl());
                                    // For group messages getTo() holds the group id, so each
                                    // remote image URL is filed under its group.
                                    image.setGroupId(message.getTo());
                                    imageModel.updateOrInsert(image);
                                }
                            }
                        }
                    }.run();
                    break;
                }
                case EventNewCMDMessage: {
                    EMMessage message = (EMMessage) event.getData();
                    EMLog.d(LOG_TAG, "receive the event : " + event.getEvent() + ",id : " + message.getMsgId());
                    EMLog.d(LOG_TAG, "收到透传消息");
                    // 获取消息body
                    CmdMessageBody cmdMsgBody = (CmdMessageBody) message.getBody();
                    final String action = cmdMsgBody.action;// 获取自定义action

                    try {
                        // All of these attributes are read before the switch, so a missing one
                        // sends control to the catch block below.
                        String applyFrom = message.getFrom();
                        String applyGroupId = message.getStringAttribute("applyGroupId");
                        String applyGroupHxId = message.getStringAttribute("applyGroupHxId");
                        String applyGroupName = message.getStringAttribute("applyGroupName");

                        // applyStatus selects the action: 0 join request, 1 request accepted, 2
                        // removed from group, 4 group flag change; any other value is ignored.
                        int applyStatus = Integer.parseInt(message.getStringAttribute("applyStatus"));
                        switch (applyStatus) {
                        case 0: // 申请加入群
                            String applyReason = message.getStringAttribute("applyReason");
                            String groupOwnerId = message.getStringAttribute("groupOwnerId");
                            // The request goes to the owner store only when the logged-in user's
                            // chat name matches groupOwnerId; with no current user it goes to the
                            // deputy store.
                            if (DongManApplication.currentUser != null
                                    && DongManApplication.currentUser.getHx_username().equals(groupOwnerId)) {
                                // Skip the request if one from the same sender for the same group
                                // is already stored, so a repeated request is not saved twice.
                                if (!is_existed_msgdao(applyFrom, applyGroupHxId)) {
                                    com.torbero.chat.domain.ApplyMessage msg = new com.torbero.chat.domain.ApplyMessage();
                                    msg.setFrom(applyFrom);
                                    msg.setTime(System.currentTimeMillis());
                                    msg.setGroupId(applyGroupHxId);
                                    msg.setGroupName(applyGroupName);
                                    msg.setReason(applyReason);
                                    msg.setStatus(com.torbero.chat.domain.ApplyMessage.InviteStatus.BEAPPLYED);
                                    saveAndNotify(msg, true);
                                }

                            } else { // 通知副群长
                                if (!is_existed_msg_deputy_dao(applyFrom, applyGroupHxId)) {
                                    com.torbero.chat.domain.ApplyMessage msg = new com.torbero.chat.domain.ApplyMessage();
                                    msg.setFrom(applyFrom);
                                    msg.setTime(System.currentTimeMillis());
                                    msg.setGroupId(applyGroupHxId);
                                    msg.setGroupName(applyGroupName);
                                    msg.setReason(applyReason);
                                    msg.setStatus(com.torbero.chat.domain.ApplyMessage.InviteStatus.BEAPPLYED);
                                    // Only the deputy copy keeps the app's own group id alongside
                                    // the chat group id.
                                    msg.setOurGroupId(applyGroupId);
                                    saveAndNotify(msg, false);
                                }

                            }
                            break;
                        case 1:// 对方同意
                            String groupOwnerId_agree = message.getStringAttribute("groupOwnerId");
                            if (DongManApplication.currentUser != null
                                    && DongManApplication.currentUser.getHx_username().equals(groupOwnerId_agree)) {
                                if (applyStatus == 1) {
                                    // Removes the stored requests from this sender in whichever
                                    // store the request was saved to, chosen by the same owner
                                    // test as case 0.
                                    friendMsgDao.deleteMessage(applyFrom);
                                }
                            } else {
                                if (applyStatus == 1) {
                                    deputyMsgDao.deleteMessage(applyFrom);
                                }

                            }
                            break;
                        case 2:// 被踢出该群
                            // Records the removal as a group entry with is_build 0 and a message
                            // naming the group.
                            MessageDeclineDao msg_model = new MessageDeclineDao(context);
                            GroupInfo2 msg = new GroupInfo2();
                            msg.setGroupId(applyGroupHxId);
                            msg.setIs_build(0);
                            msg.setGroupName(applyGroupName);
                            msg.setIntro("你被T出此团:" + applyGroupName);
                            msg_model.updateOrInsert(msg);
                            SharedPreferences msg_decline_4 = context.getSharedPreferences("kdmp_msg_decline",
                                    Context.MODE_PRIVATE);
                            // Counter of unread decline/removal notices; for example a stored 2
                            // becomes 3. commit() writes it before the method continues.
                            int msg_count = msg_decline_4.getInt("msg_decline_4", 0);
                            SharedPreferences.Editor editor = msg_decline_4.edit();
                            msg_count++;
                            editor.putInt("msg_decline_4", msg_count);
                            editor.commit();
                            break;
                        case 4: // 通知被改变状态
                            // 将群组和状态存入sharepreference
                            String applyType = message.getStringAttribute("applyType");
                            SharedPreferences forbbiden_sharedPreferences = context.getSharedPreferences(
                                    "kdmp_forbbiden_group", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor_forbidden = forbbiden_sharedPreferences.edit();
                            // Stored under the chat group id: true when applyType is "1", false
                            // for any other value.
                            editor_forbidden.putBoolean(applyGroupHxId, applyType.equals("1"));
                            editor_forbidden.commit();
                            break;
                        default:
                            break;
                        }
                    } catch (EaseMobException e) {
                        // 缺少申请字段时按applyType处理
                        try {
                            String applyType = message.getStringAttribute("applyType");
                            if (applyType.equals("0"))
                                break;
                            String groupDeclineId = message.getStringAttribute("groupDeclineId");
                            String groupDeclineName = message.getStringAttribute("groupDeclineName");
                            MessageDeclineDao msg_model = new MessageDeclineDao(context);
                            GroupInfo2 msg = new GroupInfo2();
                            msg.setGroupId(groupDeclineId);
                            msg.setIs_build(0);
                            msg.setGroupName(groupDeclineName);
                            // Only "1" and "2" set a message; any other non-"0" type is still
                            // saved, without one, and still increments the counter.
                            if (applyType.equals("1")) {
                                msg.setIntro("副团长大人拒绝你加入团:" + groupDeclineName);
                            } else if (applyType.equals("2")) {
                                msg.setIntro("副团长大人把你T出了团:" + groupDeclineName);
                            }

                            msg_model.updateOrInsert(msg);
                            SharedPreferences msg_decline_4 = context.getSharedPreferences("kdmp_msg_decline",
                                    Context.MODE_PRIVATE);
                            // Same counter as case 2, so kick-outs and declines from both paths
                            // add up in one total.
                            int msg_count = msg_decline_4.getInt("msg_decline_4", 0);
                            SharedPreferences.Editor editor = msg_decline_4.edit();
                            msg_count++;
                            editor.putInt("msg_decline_4", msg_count);
                            editor.commit();
                        } catch (EaseMobException e1) {
                            e1.printStackTrace();
                        }
                        // Reached after the fallback path whether or not it succeeded.
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
                }
            }
        };

        // Registered once per onInit; events arrive through the callback above.
        EMChatManager.getInstance().registerEventListener(eventListener);
    }

    /**
     * isOwner picks the store: true for the owner store, false for the deputy store.
     */
    private void saveAndNotify(com.torbero.chat.domain.ApplyMessage msg, boolean isOwner) {
        if (isOwner) {
            saveFriendApply(msg);
        } else {
            saveGroupApply(msg);
        }
    }

    private void saveFriendApply(com.torbero.chat.domain.ApplyMessage msg) {
        friendMsgDao.saveMessage(msg);
        // The unread count of the new-friends entry is raised only from 0 to 1; a count of 3 stays
        // 3, so it marks that something is pending rather than counting requests.
        User user = DongManApplication.getInstance().getContactList().get(ChatExtraKeys.itemNewFriends);
        if (user != null && user.getUnreadMsgCount() == 0)
            user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);

    }

    private void saveGroupApply(com.torbero.chat.domain.ApplyMessage msg) {
        deputyMsgDao.saveMessage(msg);
        // Deputy-side requests update the same new-friends entry as owner-side ones.
        User user = DongManApplication.getInstance().getContactList().get(ChatExtraKeys.itemNewFriends);
        if (user!=null && user.getUnreadMsgCount() == 0)
            user.setUnreadMsgCount(user.getUnreadMsgCount() + 1);
    }

    /**
     * Loads every stored owner-side request into a fresh store instance and scans it linearly for
     * a matching group and sender; applyer and group_id must be non-null because equals is called
     * on them.
     */
    public boolean is_existed_msgdao(String applyer, String group_id) {
        InviteMessageDao dao = new InviteMessageDao(context);
        List<com.torbero.chat.domain.ApplyMessage> msgs_apply = dao.getMessagesList();
        for (int i = 0; i < msgs_apply.size(); i++) {
            if (group_id.equals(msgs_apply.get(i).getGroupId()) && applyer.equals(msgs_apply.get(i).getFrom())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as is_existed_msgdao over the deputy-side store.
     */
    public boolean is_existed_msg_deputy_dao(String applyer, String group_id) {
        DatabaseHelper dao = new DatabaseHelper(context);
        List<com.torbero.chat.domain.ApplyMessage> msgs_apply = dao.getMessagesList();
        for (int i = 0; i < msgs_apply.size(); i++) {
            if (group_id.equals(msgs_apply.get(i).getGroupId()) && applyer.equals(msgs_apply.get(i).getFrom())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Notifier.NotificationInfoProvider createNotificationProvider() {
        // Title and latest text return null and the small icon is 0; only the displayed text and
        // the launch intent are filled in.
        return new Notifier.NotificationInfoProvider() {

            @Override
            public String getTitle(EMMessage message) {
                return null;
            }

            @Override
            public int getSmallIcon(EMMessage message) {
                return 0;
            }

            @Override
            public String getDisplayedText(EMMessage message) {
                // 设置状态栏的消息提示，可以根据message的类型做相应提示
                String ticker = ImageStorageUtil.getMessageDigest(message, context);
                if (message.getType() == EMMessage.Type.TXT) {
                    // Text messages have bracketed 2–3 character tokens replaced by a fixed label,
                    // e.g. "hi [ab]" becomes "hi [表情]".
                    ticker = ticker.replaceAll("\\[.{2,3}\\]", "[表情]");
                }
                // The ticker is prefixed with the sender id, giving "sender: text".
                return message.getFrom() + ": " + ticker;
            }

            @Override
            public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
                return null;
            }

            @Override
            public Intent getLaunchIntent(EMMessage message) {
                // Tapping a notification always opens MainActivity, whatever the message.
                Intent intent = new Intent(context, MainActivity.class);
                return intent;
            }

        };
    }

    @Override
    protected void showConflictScreen() {
        // NEW_TASK is needed because context is not necessarily an Activity; MainActivity receives
        // "conflict" = true.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("conflict", true);
        context.startActivity(intent);
    }

    @Override
    protected void showAccountRemovedScreen() {
        // Same launch as the conflict screen, but with the accountRemoved extra set to true.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ChatExtraKeys.accountRemoved, true);
        context.startActivity(intent);
    }

    @Override
    /**
     * Model初始化介入点
     */
    protected BaseModel createModel() {
        // getModel and the notifier cast model to ChatModel, so this must keep returning a
        // ChatModel.
        return new ChatModel(context);
    }

    @Override
    public Notifier createNotifier() {
        return new Notifier() {
            @Override
            public synchronized void onNewMsg(final EMMessage message) {
                // Silent messages never notify.
                if (EMChatManager.getInstance().isSlientMessage(message)) {
                    return;
                }

                String username = null;
                List<String> notNotifyIds = null;
                // 获取设置的不提示新消息的用户或者群组ids
                if (message.getChatType() == EMMessage.ChatType.Chat) {
                    username = message.getFrom();
                    notNotifyIds = ((ChatModel)model).getDisabledIds();
                } else {
                    username = message.getTo();
                    notNotifyIds = ((ChatModel)model).getDisabledGroups();
                }

                // A null mute list means nothing is muted.
                if (notNotifyIds == null || !notNotifyIds.contains(username)) {
                    if (!EasyUtils.isAppRunningForeground(appContext)) {
                        EMLog.d(LOG_TAG, "app is running in backgroud");
                        // The second argument is false in the background and true in the
                        // foreground; vibration and tone follow in both cases.
                        sendNotification(message, false);
                    } else {
                        sendNotification(message, true);
                    }
                    viberateAndPlayTone(message);
                }

            }
        };
    }

    /**
     * 内存中好友user list
     */
    private Map<String, User> contactList;

    @Override
    public ChatModel getModel() {
        return (ChatModel)model;
    }

    public Map<String, User> getContactList() {
        // Loaded from the model once, and only when a chat id is available; otherwise null is
        // returned and the load is retried on the next call.
        if (getHXId() != null && contactList == null) {
            contactList = getModel().getContactList();
        }

        return contactList;
    }



    /**
     * 设置好友user list
     * 
     * @param contactList
     */
    public void setContactList(Map<String, User> contactList) {
        this.contactList = contactList;
    }

    /**
     * Wraps the caller's callback so that on success the contact cache is cleared and the model
     * database closed before the caller is told; a null callback is allowed.
     */
    @Override
    public void logout(final EMCallBack callback) {
        super.logout(new EMCallBack() {
            @Override
            public void onSuccess() {
                // 重置contactList
                setContactList(null);
                // Clearing the cache first means the next getContactList call reloads from the
                // model.
                getModel().closeDB();
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(int code, String message) {
                if (callback != null) {
                    callback.onError(code, message);
                }

            }

            @Override
            public void onProgress(int progress, String status) {
                if (callback != null) {
                    callback.onProgress(progress, status);
                }
            }

        });
    }

}
