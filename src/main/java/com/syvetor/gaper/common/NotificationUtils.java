/*
 * Shows one notification per call under the id fixed at construction, so repeated calls on one
 * instance replace the same entry rather than stacking new ones.
 */
package com.syvetor.gaper.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.syvetor.gaper.R;

/**
 * Posts the app's notifications, each under the id it was made with, on the app's channel.
 */
public class NotificationUtils {
	private final Context mContext;
	private final int id;

	public NotificationUtils(Context context, int id) {
		this.mContext = context;
		this.id = id;
	}

	public void sendNotification(String title, String message, PendingIntent contentIntent) {
		String channelId = mContext.getString(R.string.default_notification_channel_id);
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from API 26 on; registering an existing channel id again just
		// updates it, so calling this on every send is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId,
					mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Auto cancel clears the entry once the user taps it, which also fires contentIntent.
		manager.notify(id, new NotificationCompat.Builder(mContext, channelId)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setContentIntent(contentIntent)
				.build());
	}
}
