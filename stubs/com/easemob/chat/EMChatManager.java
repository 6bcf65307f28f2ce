// Stand-in for the Easemob chat SDK's EMChatManager: an in-process chat service. Each user signed in
// here keeps his own conversations; a sent message is stored on the sender's side and delivered to the
// receiver's (a user, or every member of a group that has not blocked it), and the registered
// EMEventListeners hear of what reaches the signed-in user. Sending runs off the UI thread; events
// are posted to the main thread. With the app's Context (given to EMChat.init) a new message, a read
// ack and a delivery ack are also sent as ordered broadcasts carrying "msgid" and "from".
package com.easemob.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.EMNotifierEvent.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();

	private volatile String currentUser;
	private final Map<String, Hashtable<String, EMConversation>> stores = new HashMap<String, Hashtable<String, EMConversation>>();
	private final Map<EMEventListener, List<Event>> listeners = new LinkedHashMap<EMEventListener, List<Event>>();
	private final List<EMConnectionListener> connectionListeners = new ArrayList<EMConnectionListener>();
	private EMChatOptions chatOptions = new EMChatOptions();
	private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "chat-send");
			thread.setDaemon(true);
			return thread;
		}
	});
	private Handler mainHandler;
	private Context appContext;
	private final LinkedList<Intent> broadcasts = new LinkedList<Intent>(); // on the main thread only

	public static EMChatManager getInstance() {
		return instance;
	}

	public synchronized void login(String user, String password, EMCallBack callback) {
		if (user == null || user.length() == 0) {
			if (callback != null)
				callback.onError(-1, "empty user name");
			return;
		}
		currentUser = user;
		for (EMConversation conversation : store(user).values())
			conversation.unload();
		for (EMConnectionListener listener : new ArrayList<EMConnectionListener>(connectionListeners))
			listener.onConnected();
		if (callback != null)
			callback.onSuccess();
	}

	/** Signs out; a logout callback goes through the caller. */
	public synchronized void logout() {
		currentUser = null;
	}

	public String getCurrentUser() {
		return currentUser;
	}

	public void activityResumed() {
		// nothing waits for the app to come to the front: messages are delivered at once
	}

	public synchronized void addConnectionListener(EMConnectionListener listener) {
		if (!connectionListeners.contains(listener))
			connectionListeners.add(listener);
	}

	synchronized Hashtable<String, EMConversation> store(String user) {
		Hashtable<String, EMConversation> store = stores.get(user);
		if (store == null) {
			store = new Hashtable<String, EMConversation>();
			stores.put(user, store);
		}
		return store;
	}

	private Hashtable<String, EMConversation> store() {
		return store(currentUser == null ? "" : currentUser);
	}

	private synchronized EMConversation conversation(String owner, String id, boolean group) {
		Hashtable<String, EMConversation> store = store(owner);
		EMConversation conversation = store.get(id);
		if (conversation == null) {
			conversation = new EMConversation(id, group);
			store.put(id, conversation);
		}
		if (group)
			conversation.group = true;
		return conversation;
	}

	public synchronized void loadAllConversations() {
		for (EMConversation conversation : store().values())
			conversation.load();
	}

	/** The conversation with a user or group, created when new. */
	public synchronized EMConversation getConversation(String username) {
		boolean group = EMGroupManager.getInstance().isGroup(username);
		return conversation(currentUser == null ? "" : currentUser, username, group);
	}

	public synchronized Hashtable<String, EMConversation> getAllConversations() {
		return store();
	}

	public synchronized boolean deleteConversation(String username, boolean isGroup) {
		return store().remove(username) != null;
	}

	public synchronized boolean clearConversation(String username) {
		EMConversation conversation = store().get(username);
		if (conversation == null)
			return false;
		conversation.clear();
		return true;
	}

	public synchronized int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : store().values())
			count += conversation.getUnreadMsgCount();
		return count;
	}

	public synchronized EMMessage getMessage(String msgId) {
		for (EMConversation conversation : store().values()) {
			EMMessage message = conversation.getMessage(msgId);
			if (message != null)
				return message;
		}
		return null;
	}

	/**
	 * Sends a message: it is stored in the sender's conversation, then on the sending thread files
	 * are "uploaded" and a copy goes to each receiver. The callback and the status follow the result.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		message.status = EMMessage.Status.INPROGRESS;
		// the sender's side is stored at once, on the caller's thread
		if (message.getFrom() != null && message.getTo() != null && message.getType() != EMMessage.Type.CMD)
			conversation(message.getFrom(), message.getTo(),
					message.getChatType() == EMMessage.ChatType.GroupChat).addMessage(message);
		sender.execute(new Runnable() {
			@Override
			public void run() {
				String error = deliver(message);
				if (error == null) {
					message.progress = 100;
					message.status = EMMessage.Status.SUCCESS;
					if (callback != null) {
						callback.onProgress(100, null);
						callback.onSuccess();
					}
				} else {
					message.status = EMMessage.Status.FAIL;
					if (callback != null)
						callback.onError(-1, error);
				}
			}
		});
	}

	private String deliver(EMMessage message) {
		String from = message.getFrom();
		String to = message.getTo();
		if (from == null)
			return "not logged in";
		if (to == null)
			return "no receiver";
		boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
		boolean cmd = message.getType() == EMMessage.Type.CMD;
		if (message.getBody() instanceof FileMessageBody) {
			FileMessageBody body = (FileMessageBody) message.getBody();
			if (body.localUrl == null || !new java.io.File(body.localUrl).exists())
				return "file not found";
			body.upload();
		}
		List<String> receivers;
		synchronized (this) {
			if (group) {
				EMGroup emGroup = EMGroupManager.getInstance().serverGroup(to);
				emGroup.addMember(from);
				receivers = emGroup.receivers();
			} else {
				receivers = Arrays.asList(to);
			}
		}
		boolean delivered = false;
		for (String receiver : receivers) {
			if (receiver.equals(from) || EMContactManager.getInstance().blocks(receiver, from))
				continue;
			EMMessage copy = message.receivedCopy();
			synchronized (this) {
				if (!cmd)
					conversation(receiver, group ? to : from, group).addMessage(copy);
			}
			delivered = true;
			if (receiver.equals(getCurrentUser()))
				post(cmd ? Event.EventNewCMDMessage : Event.EventNewMessage, copy);
		}
		if (delivered && !cmd) {
			message.isDelivered = true;
			if (from.equals(getCurrentUser()))
				post(Event.EventDeliveryAck, message);
		}
		return null;
	}

	/** The signed-in user has read a message from "from": its sender's copy is marked acknowledged. */
	public void ackMessageRead(String from, String msgId) {
		EMMessage original = null;
		synchronized (this) {
			Hashtable<String, EMConversation> store = stores.get(from);
			if (store == null)
				return;
			for (EMConversation conversation : store.values()) {
				original = conversation.getMessage(msgId);
				if (original != null)
					break;
			}
		}
		if (original != null && original.direct == EMMessage.Direct.SEND) {
			original.isAcked = true;
			if (from.equals(getCurrentUser()))
				post(Event.EventReadAck, original);
		}
	}

	/** Fetches the attachment of a received message again. */
	public void asyncFetchMessage(EMMessage message) {
		if (!(message.getBody() instanceof FileMessageBody))
			return;
		FileMessageBody body = (FileMessageBody) message.getBody();
		boolean ok = body.download();
		message.status = ok ? EMMessage.Status.SUCCESS : EMMessage.Status.FAIL;
		if (body.downloadCallback != null) {
			if (ok)
				body.downloadCallback.onSuccess();
			else
				body.downloadCallback.onError(-1, "file not found");
		}
	}

	/** A message of a group that the user set to be received without notice. */
	public boolean isSlientMessage(EMMessage message) {
		List<String> groups = chatOptions.getReceiveNoNotifyGroup();
		return message.getChatType() == EMMessage.ChatType.GroupChat && groups != null
				&& groups.contains(message.getTo());
	}

	public synchronized void registerEventListener(EMEventListener listener) {
		listeners.put(listener, null);
	}

	public synchronized void registerEventListener(EMEventListener listener, Event[] events) {
		listeners.put(listener, Arrays.asList(events));
	}

	public synchronized void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	private void post(final Event event, final Object data) {
		final List<EMEventListener> targets = new ArrayList<EMEventListener>();
		synchronized (this) {
			for (Map.Entry<EMEventListener, List<Event>> entry : listeners.entrySet()) {
				if (entry.getValue() == null || entry.getValue().contains(event))
					targets.add(entry.getKey());
			}
			if (mainHandler == null)
				mainHandler = new Handler(Looper.getMainLooper());
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				EMNotifierEvent notifierEvent = new EMNotifierEvent(event, data);
				for (EMEventListener listener : targets) {
					synchronized (EMChatManager.this) {
						if (!listeners.containsKey(listener))
							continue;
					}
					listener.onEvent(notifierEvent);
				}
				if (data instanceof EMMessage)
					broadcast(event, (EMMessage) data);
			}
		});
	}

	/** The app's Context, for the broadcasts; a new one starts with none pending. */
	void setAppContext(Context context) {
		appContext = context;
		broadcasts.clear();
	}

	public String getNewMessageBroadcastAction() {
		return "easemob.newmsg";
	}

	public String getAckMessageBroadcastAction() {
		return "easemob.ackmsg";
	}

	public String getDeliveryAckMessageBroadcastAction() {
		return "easemob.deliverymsg";
	}

	/** The broadcast an event also makes: the sender for a new message, the conversation for an ack. */
	private void broadcast(Event event, EMMessage message) {
		String action = event == Event.EventNewMessage ? getNewMessageBroadcastAction()
				: event == Event.EventReadAck ? getAckMessageBroadcastAction()
				: event == Event.EventDeliveryAck ? getDeliveryAckMessageBroadcastAction() : null;
		if (action == null || appContext == null)
			return;
		String from = event == Event.EventNewMessage ? message.getFrom() : message.getTo();
		broadcasts.add(new Intent(action).putExtra("msgid", message.getMsgId()).putExtra("from", from));
		if (broadcasts.size() == 1)
			sendNextBroadcast();
	}

	/** One ordered broadcast at a time, as the system sends them: the next goes once the main thread has passed this one on. */
	private void sendNextBroadcast() {
		appContext.sendOrderedBroadcast(broadcasts.peek(), null);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				broadcasts.poll();
				if (!broadcasts.isEmpty())
					sendNextBroadcast();
			}
		});
	}

	public EMChatOptions getChatOptions() {
		return chatOptions;
	}

	public void setChatOptions(EMChatOptions options) {
		chatOptions = options;
	}
}
