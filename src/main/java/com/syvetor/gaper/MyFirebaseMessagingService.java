/*
 * Turns incoming data messages into local notifications, but only while the app is not in the
 * foreground. onMessageReceived reads a counter from the "setting" preferences and stores the
 * message as a NotificationInfo_1 row through DbNotification. It then writes the advanced counter
 * back and hands NotificationUtils a pending broadcast to NotificationClickReceiver that carries
 * the row's no_id. Messages with no data, and data messages that arrive while the app is in the
 * foreground, are only logged. The remaining private helpers queue a job, write a log line, or
 * post a fixed-title notification through a channel on Oreo and later.
 */
package com.syvetor.gaper;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syvetor.gaper.activity.ActivityMain;
import com.syvetor.gaper.common.MyLifecycleHandler;
import com.syvetor.gaper.common.NotificationClickReceiver;
import com.syvetor.gaper.common.NotificationUtils;
import com.syvetor.gaper.dbutils.DbNotification;
import com.syvetor.gaper.model.NotificationInfo_1;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private DbNotification dbNotification;
    private Context mContext;
    private SharedPreferences.Editor editor;
    private SharedPreferences sp;
    /**
     * Counter value read from preferences on each message; the new row's no_id is this value plus
     * one.
     */
    private int id;
    private String contentTitle="Gaper";
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            mContext= GaperApplication.getGlobalContext();
            sp=mContext.getSharedPreferences("setting", Activity.MODE_PRIVATE);
            // The counter defaults to 1, so the first stored notification gets no_id 2. Each
            // handled message then moves the stored value forward by one.
            id=sp.getInt("notifacationId",1);
            dbNotification=new DbNotification(mContext);
            // Uses MyLifecycleHandler's foreground state: only messages that arrive in the
            // background produce a row and a notification.
            if (!MyLifecycleHandler.isApplicationInForeground()){
                try {
                    String content = remoteMessage.getData().get("message");
                    String type=remoteMessage.getData().get("type");
                    int match_user_id=0;
                    String photo_url="";
                    // Only match messages carry a sender id and a photo URL; other types keep 0
                    // and an empty string. A missing type, or a from_id that is not a number,
                    // throws here, and the catch below then logs it and ends the handling with no
                    // row and no notification.
                    if (type.equals("match")){
                        match_user_id=Integer.parseInt(remoteMessage.getData().get("from_id"));
                        photo_url=remoteMessage.getData().get("photo_url");
                    }

                    NotificationInfo_1 model=new NotificationInfo_1();
                    // Example: a stored counter of 5 gives no_id 6. That value is saved as the new
                    // counter and also put into the click intent.
                    model.no_id=id+1;
                    model.push_type=type;
                    model.match_user_id=match_user_id;
                    model.photo_url=photo_url;
                    dbNotification.insertNotificationInfoBySql(model);
                    editor=sp.edit();
                    editor.putInt("notifacationId",model.no_id);
                    editor.apply();
                    Intent notificationIntent = new Intent(mContext, NotificationClickReceiver.class);
                    notificationIntent.putExtra("no_id",model.no_id);
                    // The request code is the previous counter, which differs for each message, so
                    // every notification keeps its own PendingIntent with its own no_id.
                    // FLAG_UPDATE_CURRENT would only replace the extras if a code repeated.
                    PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, id,
                            notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationUtils notificationUtils=new NotificationUtils(mContext,id);
                    notificationUtils.sendNotification(contentTitle,content,contentIntent);
                }catch (Exception e){
                    Log.e(TAG, "Message not handled", e);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }


    /**
     * Schedule a job using FirebaseJobDispatcher.
     */
    private void scheduleJob() {
        // Queues MyJobService with the Google Play driver under a fixed tag.
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job myJob = dispatcher.newJobBuilder()
                .setService(MyJobService.class)
                .setTag("my-job-tag")
                .build();
        dispatcher.schedule(myJob);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, ActivityMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT gives an intent that can fire only once. It opens
        // ActivityMain and clears any activities above it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 0 means each call replaces the notification this helper posted before.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

}
