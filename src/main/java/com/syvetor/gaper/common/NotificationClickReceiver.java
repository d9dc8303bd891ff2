/*
 * Handles taps on notifications. It reads the int extra "no_id", which defaults to 0. It checks
 * whether any of up to 100 running tasks has this app's package as its top or base activity. If so
 * it starts ActivityMain, otherwise ActivitySplash, forwarding no_id either way.
 */
package com.syvetor.gaper.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.activity.ActivityMain;
import com.syvetor.gaper.activity.ActivitySplash;

import java.util.List;

//接受通知栏点击事件
public class NotificationClickReceiver extends BroadcastReceiver {
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	@Override
	public void onReceive(Context context, Intent intent) {
		sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE);	
		//获得no_id
		int no_id = intent.getIntExtra("no_id", 0);
		//判断app是否在后台运行
		boolean isAppRunning = false;
		ActivityManager am = (ActivityManager) GaperApplication.getGlobalContext().getSystemService(Context.ACTIVITY_SERVICE);
		// getRunningTasks is deprecated from API 21, where it returns only a limited set of tasks
		// such as the caller's own.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
		String PackageName = "com.syvetor.gaper";
		for (ActivityManager.RunningTaskInfo info : list) {
			// A task counts as this app's if either its top or its base activity belongs to this
			// package.
			if (info.topActivity.getPackageName().equals(PackageName) || info.baseActivity.getPackageName().equals(PackageName)) {
				isAppRunning = true;
				break;
			}
		}
		if (isAppRunning) {
			// FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
			Intent newIntent = new Intent(context, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("no_id", no_id);
			context.startActivity(newIntent);
		} else {
			Intent newIntent = new Intent(context, ActivitySplash.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			newIntent.putExtra("no_id", no_id);
			context.startActivity(newIntent);
		}
	}
}
