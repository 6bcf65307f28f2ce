/*
 * Turns incoming chat messages into a status-bar notification plus vibration and the default
 * notification sound. init must run before onNewMsg, since it sets the application context and
 * notification manager every later step uses. An optional NotificationInfoProvider overrides
 * title, icon, ticker, body text and launch intent per message; each null or zero answer falls
 * back to the app name, app icon, sender id and the app's launch intent. Every notification uses
 * the same id, so a new one replaces the previous.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.util.EasyUtils;

/**
 * 新消息提醒：状态栏通知、振动和提示音；通知的内容由 NotificationInfoProvider 决定
 */
public class Notifier {
	/**
	 * Serves as both the notification id and the PendingIntent request code.
	 */
	private static final int NOTIFY_ID = 341;
	private static final String CHANNEL_ID = "chat";
	protected Context appContext;
	protected NotificationManager notificationManager;
	protected NotificationInfoProvider notificationInfoProvider;
	/**
	 * Time of the last vibration and tone, read by the one-second throttle.
	 */
	private long lastNotifyTime;

	public interface NotificationInfoProvider {
		String getTitle(EMMessage message);

		int getSmallIcon(EMMessage message);

		/** 状态栏滚动显示的文字 */
		String getDisplayedText(EMMessage message);

		/** 通知栏显示的内容，null 时用默认的 */
		String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		Intent getLaunchIntent(EMMessage message);
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void setNotificationInfoProvider(NotificationInfoProvider provider) {
		notificationInfoProvider = provider;
	}

	/** 收到新消息：app 在后台时发状态栏通知，并振动、响铃 */
	public synchronized void onNewMsg(EMMessage message) {
		// A silent message gets neither notification nor sound.
		if (EMChatManager.getInstance().isSlientMessage(message))
			return;
		sendNotification(message, EasyUtils.isAppRunningForeground(appContext));
		viberateAndPlayTone(message);
	}

	/** 前台时只滚动提示文字，后台时显示通知内容 */
	protected void sendNotification(EMMessage message, boolean isForeground) {
		// With notifications disabled nothing is posted, but onNewMsg still goes on to vibrate and
		// play the tone.
		if (!EMChatManager.getInstance().getChatOptions().getNotificationEnable())
			return;
		String appName = appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()).toString();
		String title = appName;
		String ticker = message.getFrom();
		String text = null;
		int icon = appContext.getApplicationInfo().icon;
		Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		if (notificationInfoProvider != null) {
			// Each provider getter is called twice, once to test for null or zero and once to take
			// the value.
			if (notificationInfoProvider.getTitle(message) != null)
				title = notificationInfoProvider.getTitle(message);
			if (notificationInfoProvider.getSmallIcon(message) != 0)
				icon = notificationInfoProvider.getSmallIcon(message);
			if (notificationInfoProvider.getDisplayedText(message) != null)
				ticker = notificationInfoProvider.getDisplayedText(message);
			// The sender and message counts passed are fixed at 1 and 1.
			text = notificationInfoProvider.getLatestText(message, 1, 1);
			if (notificationInfoProvider.getLaunchIntent(message) != null)
				intent = notificationInfoProvider.getLaunchIntent(message);
		}
		if (text == null)
			text = ticker;
		// An empty Intent stands in so PendingIntent.getActivity gets a non-null intent.
		if (intent == null)
			intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder;
		// API 26 and later require a channel; the default importance applies.
		if (Build.VERSION.SDK_INT >= 26) {
			notificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(appContext, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(appContext);
		}
		builder.setSmallIcon(icon).setTicker(ticker).setAutoCancel(true).setWhen(System.currentTimeMillis())
				.setContentIntent(pendingIntent);
		// In the foreground only icon and ticker are set, so no title or body text appears.
		if (!isForeground)
			builder.setContentTitle(title).setContentText(text);
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	/** 振动并播放提示音，一秒内只提醒一次 */
	public void viberateAndPlayTone(EMMessage message) {
		if (message != null && EMChatManager.getInstance().isSlientMessage(message))
			return;
		// E.g. with a tone at t=0, a message at t=600 ms is silent and one at t=1200 ms sounds
		// again.
		if (System.currentTimeMillis() - lastNotifyTime < 1000)
			return;
		lastNotifyTime = System.currentTimeMillis();
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null)
			vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
		Ringtone ringtone = RingtoneManager.getRingtone(appContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		// getRingtone returns null when no default notification sound can be resolved.
		if (ringtone != null)
			ringtone.play();
	}
}
