/*
 * Tracks live activities in one static stack. BaseActivity pushes each activity in onCreate and
 * removes it in onDestroy. Callers can finish a single activity, every activity of one class, or
 * all of them, and AppExit simply finishes all. The singleton is created lazily on first request.
 */
package com.torbero.kandongman;

import android.app.Activity;
import android.content.Context;

import java.util.Iterator;
import java.util.Stack;

/**
 * 应用程序Activity管理类：用于Activity管理和应用程序退出
 */
public class AppManager {
	/**
	 * Static, so the tracked list is shared process-wide whatever the instance. It keeps strong
	 * references to activities until they are removed.
	 */
	private static Stack<Activity> activityStack = new Stack<Activity>();
	private static AppManager instance;

	private AppManager() {
	}

	/**
	 * 单一实例
	 */
	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	/**
	 * 添加Activity到堆栈
	 */
	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 结束指定的Activity
	 */
	public void finishActivity(Activity activity) {
		if (activity != null) {
			activityStack.remove(activity);
			// BaseActivity.onDestroy calls this for an activity that is already finishing, so this
			// check skips a second finish() there.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 结束指定类名的Activity
	 */
	public void finishActivity(Class<?> cls) {
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			Activity activity = it.next();
			if (activity.getClass().equals(cls)) {
				// Removing through the iterator avoids ConcurrentModificationException during the
				// scan. Every matching activity is finished, not just the first.
				it.remove();
				activity.finish();
			}
		}
	}

	/**
	 * 结束所有Activity
	 */
	public void finishAllActivity() {
		while (!activityStack.isEmpty()) {
			// pop() removes the activity before it finishes. When its onDestroy later calls
			// finishActivity, the removal finds nothing.
			Activity activity = activityStack.pop();
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 退出应用程序：结束所有Activity（不结束进程）
	 */
	public void AppExit(Context context) {
		finishAllActivity();
	}
}
