/*
 * Owns the chat SDK's startup and saved login for the app. onInit initialises the SDK once per
 * context, builds the model and notifier through overridable factories, registers listeners, then
 * logs back in with the saved id and password. The last constructed instance is kept in a static
 * for getInstance. The id is cached after its first read, and logout clears the saved password so
 * the next start does not log in again.
 */
package unnamed;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * 聊天SDK的初始化与登录状态；ChatHelper 提供模型、提醒和各种界面
 */
public abstract class BaseHelper {
	/** 在另一台设备登录 */
	private static final int ERROR_CONFLICT = -1014;
	/**
	 * Overwritten by each constructor call, so getInstance returns the most recently built helper.
	 */
	private static BaseHelper me;

	protected Context context;
	protected BaseModel model;
	protected Notifier notifier;
	private String hxId;
	private boolean sdkInited;

	public BaseHelper() {
		me = this;
	}

	public static BaseHelper getInstance() {
		return me;
	}

	/** 每个应用实例只初始化一次 */
	public synchronized boolean onInit(Context context) {
		// Repeat calls with the same context return at once; a different context runs the whole
		// setup again.
		if (sdkInited && this.context == context)
			return true;
		this.context = context;
		EMChat.getInstance().init(context);
		// Order matters: onPreInit runs before the model exists, the notifier needs the model's
		// context set, and onInit's listeners are registered before any auto-login, so a conflict
		// during that login is seen.
		onPreInit();
		model = createModel();
		notifier = createNotifier();
		notifier.init(context);
		notifier.setNotificationInfoProvider(createNotificationProvider());
		onInit();
		// 上次登录过且未退出的，自动登录聊天
		if (getHXId() != null && model.getPassword() != null)
			EMChatManager.getInstance().login(getHXId(), model.getPassword(), null);
		// Marks the SDK ready only after listeners and the login request are in place.
		EMChat.getInstance().setAppInited();
		sdkInited = true;
		return true;
	}

	protected void onPreInit() {
	}

	/** 监听连接：在别处登录时显示冲突界面 */
	protected void onInit() {
		EMChatManager.getInstance().addConnectionListener(new EMConnectionListener() {
			@Override
			public void onConnected() {
			}

			@Override
			public void onDisconnected(int error) {
				// Only the conflict code opens a screen; any other disconnect error is ignored
				// here.
				if (error == ERROR_CONFLICT)
					showConflictScreen();
			}
		});
	}

	protected BaseModel createModel() {
		return new BaseModel(context);
	}

	protected Notifier createNotifier() {
		return new Notifier();
	}

	protected Notifier.NotificationInfoProvider createNotificationProvider() {
		return null;
	}

	protected abstract void showConflictScreen();

	protected abstract void showAccountRemovedScreen();

	public Notifier getNotifier() {
		return notifier;
	}

	public BaseModel getModel() {
		return model;
	}

	public String getHXId() {
		// Needs onInit to have created the model; the id is read from preferences once and then
		// cached.
		if (hxId == null)
			hxId = model.getHXId();
		return hxId;
	}

	public void setHXId(String hxId) {
		// A null id is ignored, and the cache only changes when the preference write succeeds.
		if (hxId != null && model.saveHXId(hxId))
			this.hxId = hxId;
	}

	public void setPassword(String password) {
		model.savePassword(password);
	}

	/** 退出聊天登录，清除保存的密码 */
	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout();
		// Clearing the password stops onInit from logging in again on the next start; the callback
		// is told success right after the SDK logout call returns.
		setPassword(null);
		if (callback != null)
			callback.onSuccess();
	}
}
