/*
 * Keeps a process-wide, synchronized list of registered activities so exit() can finish them all
 * at once. addActivity skips null and duplicate entries, and entries stay until removeActivity is
 * called, because exit() does not clear the list.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 登记已打开的界面，退出时统一关闭
 */
public class ExitAppUtils {

	private static final ExitAppUtils instance = new ExitAppUtils();

	private final List<Activity> activityList = new ArrayList<Activity>();

	private ExitAppUtils() {
	}

	public static ExitAppUtils getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		if (activity != null && !activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public synchronized void removeActivity(Activity activity) {
		activityList.remove(activity);
	}

	/**
	 * 关闭所有已登记的界面。标签页内的界面（有父界面）随其标签页存亡，不在此关闭：
	 * 关闭它会连带关闭整个标签页
	 */
	public void exit() {
		List<Activity> list;
		synchronized (this) {
			// The loop runs over a copy taken under the lock, so removeActivity calls made while
			// activities finish cannot disturb it.
			list = new ArrayList<Activity>(activityList);
		}
		for (Activity activity : list) {
			if (activity.getParent() == null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
