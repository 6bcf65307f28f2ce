/*
 * Keeps a background relay alive during emoticon downloads. Its receiver turns each
 * "emotions_dwon_load_service" broadcast into a "MyReceiver_Detail" broadcast carrying the same
 * position and progress, which the detail screen listens for. The service cannot be bound, and a
 * start intent whose boolean "service_flag" is true stops it, which also unregisters the receiver.
 */
package com.torbero.chat.activity;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * description :表情包下载
 */
public class EmotionsDownLoadService extends Service{
	private boolean serviceFlag;
	private ServiceRelayReceiver receiver;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		
		//注册broadcast
		receiver = new ServiceRelayReceiver();
		IntentFilter intent = new IntentFilter("emotions_dwon_load_service");
		this.registerReceiver(receiver, intent);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent counts as no stop request.
		serviceFlag = intent != null && intent.getBooleanExtra("service_flag", false);
		if(serviceFlag) {
			stop_current_service();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		if(receiver != null) {
			this.unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}
	
	public void stop_current_service() {
		this.stopSelf();
	}
	
	
	/**
	 * service中转。
	 */
	class ServiceRelayReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("emotions_dwon_load_service".equals(action)) {
				Intent intent_detail = new Intent("MyReceiver_Detail");
				// Missing extras default to 0, so an incomplete broadcast reaches position 0 with
				// 0 percent.
				intent_detail.putExtra("position", intent.getIntExtra("position", 0));
				intent_detail.putExtra("progress", intent.getIntExtra("progress", 0));
				context.sendBroadcast(intent_detail);
			}
		}
	}
}
