/*
 * Runs a one-to-one video call on the Agora RTC engine and keeps the signalling server informed
 * over the app's websocket. onCreate registers a receiver for the leave and background actions and
 * reads the call parameters from the intent. It then starts the engine at once or waits for the
 * permission result. After a successful join, the engine callback starts a one-second counter
 * thread that feeds the main-thread handler, plus a repeating ping task on mHandler. Engine
 * callbacks arrive off the UI thread, so view changes go through runOnUiThread or the handler.
 */
package com.syvetor.gaper.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.DoubleUtils;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.syvetor.gaper.websocket.WsSendInfo;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ActivityVideoChat extends ActivityBase implements View.OnClickListener {
    private Context mContext;

    private RtcEngine mRtcEngine;
    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private ActivityVideoChat.MyBroadcastReciver myReceiver;

    /**
     * Call id, sent as video_chat_id in both the hang_up and the ping_video messages.
     */
    private String id;
    private String nickname;
    /**
     * Channel name and token handed to joinChannel; an empty token is turned into null there.
     */
    private String chat_name;
    private String chat_token;

    private FrameLayout remote_video_view_container;
    private FrameLayout local_video_view_container;

    private TextView tv_name;
    private TextView tv_time;
    private TextView tv_disconnect;

    private ImageView img_mic;
    private ImageView img_video;
    private View view_cover;

    /**
     * Renderer surfaces currently attached to the two containers; the remove methods null them
     * after detaching, so a second call does nothing.
     */
    private SurfaceView mRemoteView;
    private SurfaceView mLocalView;

    /**
     * Counter thread started by StartTimer; onDestroy interrupts it and drops the reference.
     */
    private Thread thread;

    /**
     * True while local camera video is being sent; toggled by img_video together with view_cover.
     */
    private boolean mShowLocal = true;

    /**
     * True while the microphone stream is muted; the mic icon mirrors this value.
     */
    private boolean mMuted = false;

    /**
     * Loop condition of the counter thread; cleared in onDestroy so the loop ends.
     */
    private boolean flag = true;

    /**
     * Elapsed call seconds, incremented on the counter thread and read on the main thread when
     * message 401 is handled.
     */
    private int chat_time = 0;

    /**
     * Main-thread handler used only to schedule pingVideoTask.
     */
    private Handler mHandler = new Handler();

    /**
     * Ping interval in milliseconds: 1 × 60 × 1000 = 60,000, so one ping per minute.
     */
    private int ping_video_time = 1 * 60 * 1000;



    private static final int REQUEST_CODE_ASK_PERMISSIONS = 22;



    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, because Android throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_videochat);

        RelativeLayout layout_main = findViewById(R.id.layout);
        SetContentLayout(layout_main);

        showTopLayout(false);


        super.onCreate(savedInstanceState);

        mContext = this;

        // Listens for the leave-room and background actions handled in MyBroadcastReciver.
        myReceiver= new MyBroadcastReciver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syvetor.gaper.videochat_leave_room");
        intentFilter.addAction("com.syvetor.gaper.videochat_background");
        registerReceiver(myReceiver,intentFilter, BROADCAST_PERMISSION, null);

        initParam();

        initView();

        setView();

        // Ask for the missing permissions at runtime before starting the engine.
        List<String> permissionList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO);
        }

        // With every permission already granted the engine starts immediately; otherwise only the
        // missing ones are requested and onRequestPermissionsResult decides whether to start.
        if (permissionList.size() == 0) {
            initEngineAndJoinChannel();
        }else {
            String[] permissionArray = new String[permissionList.size()];
            permissionList.toArray(permissionArray);
            requestPermissions(permissionArray, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first so no broadcast arrives during teardown. Then the channel
        // is left, the engine singleton is destroyed, and the ping task and counter thread are
        // stopped.
        unregisterReceiver(myReceiver);

        super.onDestroy();
        leaveChannel();
        RtcEngine.destroy();

        mHandler.removeCallbacks(pingVideoTask);

        // Clearing flag ends the loop, and the interrupt wakes the thread from its one-second
        // sleep instead of letting it sleep out the second.
        flag = false;
        if (thread != null){
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Each value is null when the launching intent lacks that extra.
     */
    private void initParam(){
        id = getIntent().getStringExtra("id");
        nickname = getIntent().getStringExtra("nickname");
        chat_name = getIntent().getStringExtra("chat_name");
        chat_token = getIntent().getStringExtra("chat_token");
    }

    private void initView(){
        remote_video_view_container = findViewById(R.id.remote_video_view_container);
        local_video_view_container = findViewById(R.id.local_video_view_container);
        tv_name = findViewById(R.id.tv_name);
        tv_time = findViewById(R.id.tv_time);
        img_mic = findViewById(R.id.img_mic);
        tv_disconnect = findViewById(R.id.tv_disconnect);

        img_video = findViewById(R.id.img_video);
        view_cover = findViewById(R.id.view_cover);

        img_mic.setOnClickListener(this);
        tv_disconnect.setOnClickListener(this);

        img_video.setOnClickListener(this);
    }

    private void setView(){
        tv_name.setText(nickname);
    }

    /**
     * Starts the elapsed-time counter: every second the background thread bumps chat_time and
     * sends message 401, so the display is redrawn on the main thread. Called once per successful
     * channel join.
     */
    private void StartTimer(){
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (flag){
                    try {
                        Thread.sleep(1000);
                        chat_time ++ ;

                        Message message = new Message();
                        message.what = 401;
                        handler.sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Built on the main thread, so its messages are handled there: 401 redraws the timer, 100
     * hides and 200 shows the remote video container.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 401:
                    // Splits chat_time into hours, minutes and seconds; the int casts drop any
                    // fraction of the DoubleUtils.div result. For 3725 seconds: hh = 1, mm = (3725
                    // − 3600) / 60 = 2, ss = 3725 − 3600 − 120 = 5, shown as 01:02:05.
                    int hh = (int)DoubleUtils.div(chat_time, 3600);
                    int mm = (int)DoubleUtils.div(chat_time - hh*3600, 60);
                    int ss = chat_time - hh*3600 - mm*60;

                    String str_hh = "";
                    String str_mm = "";
                    String str_ss = "";

                    // Hours of 100 or more print all their digits, so the label just grows wider.
                    if (hh < 10){
                        //小于10，补充0
                        str_hh = "0" + hh;
                    }else {
                        //不小于10， 直接显示
                        str_hh = String.valueOf(hh);
                    }

                    if (mm < 10){
                        //小于10，补充0
                        str_mm = "0" + mm;
                    }else {
                        //不小于10， 直接显示
                        str_mm = String.valueOf(mm);
                    }

                    if (ss < 10){
                        //小于10，补充0
                        str_ss = "0" + ss;
                    }else {
                        //不小于10， 直接显示
                        str_ss = String.valueOf(ss);
                    }

                    tv_time.setText(str_hh+":"+str_mm+":"+str_ss);
                    super.handleMessage(msg);
                    break;


                case 100:
                    remote_video_view_container.setVisibility(View.GONE);
                    super.handleMessage(msg);
                    break;

                case 200:
                    remote_video_view_container.setVisibility(View.VISIBLE);
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Each later step calls methods on mRtcEngine, so initializeEngine has to run first. The local
     * view is bound before joining.
     */
    private void initEngineAndJoinChannel() {
        initializeEngine();
        setupVideoConfig();
        setupLocalVideo();
        joinChannel();
    }

    /**
     * A failed create is logged and rethrown as a RuntimeException, so no later step runs with a
     * null engine.
     */
    private void initializeEngine() {
        try {
            mRtcEngine = RtcEngine.create(getBaseContext(), getString(R.string.agora_app_id), mRtcEventHandler);
        } catch (Exception e) {
            Log.e("videochat", Log.getStackTraceString(e));

            throw new RuntimeException("NEED TO check rtc sdk init fatal error\n" + Log.getStackTraceString(e));
        }
    }

    private void setupVideoConfig() {
        // Video is enabled, then encoded at 960×720, 15 fps and standard bitrate, locked to
        // portrait.
        mRtcEngine.enableVideo();

        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration(VideoEncoderConfiguration.VD_960x720,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                VideoEncoderConfiguration.STANDARD_BITRATE,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT));
    }

    private void setupLocalVideo() {

        // Create a SurfaceView object and add it as a child to the FrameLayout.
        mLocalView = RtcEngine.CreateRendererView(getBaseContext());
        // Puts the local preview surface above the remote surface in the same window.
        mLocalView.setZOrderMediaOverlay(true);
        local_video_view_container.addView(mLocalView);
        // Set the local video view
        mRtcEngine.setupLocalVideo(new VideoCanvas(mLocalView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    private void joinChannel() {
        if (TextUtils.isEmpty(chat_token)) {
            chat_token = null; // default, no token
        }
        // The uid 0 lets the engine assign this user's id.
        mRtcEngine.joinChannel(chat_token, chat_name, "Extra Optional Data", 0);
    }

    /**
     * Binds a renderer to the remote uid unless a child tagged with that uid already exists, so
     * repeated first-frame callbacks for one user add a single view. The tag set after setup is
     * what the lookup matches; mRemoteView always holds the most recently added view.
     */
    private void setupRemoteVideo(int uid) {
        int count = remote_video_view_container.getChildCount();

        View view = null;
        for (int i = 0; i < count; i++) {
            View v = remote_video_view_container.getChildAt(i);
            if (v.getTag() instanceof Integer && ((int) v.getTag()) == uid) {
                view = v;
            }
        }

        if (view != null) {
            return;
        }


        // Create a SurfaceView object and add it as a child to the FrameLayout.
        mRemoteView = RtcEngine.CreateRendererView(getBaseContext());
        remote_video_view_container.addView(mRemoteView);

        mRtcEngine.setupRemoteVideo(new VideoCanvas(mRemoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid));
        mRemoteView.setTag(uid);
    }

    private void onRemoteUserLeft() {
        removeRemoteVideo();
    }

    /**
     * Only the view held in mRemoteView is removed; children added for earlier uids stay in the
     * container.
     */
    private void removeRemoteVideo() {
        if (mRemoteView != null) {
            remote_video_view_container.removeView(mRemoteView);
        }
        mRemoteView = null;
    }

    private void removeLocalVideo() {
        if (mLocalView != null) {
            local_video_view_container.removeView(mLocalView);
        }
        mLocalView = null;
    }

    /**
     * The null check covers the case where permissions were refused and the engine was never
     * created.
     */
    private void leaveChannel() {
        if (mRtcEngine != null) {
            mRtcEngine.leaveChannel();
        }
    }

    /**
     * Sends hang_up for the call in id over the websocket, then broadcasts the refresh action.
     */
    private void HangUp(){
        WsSendInfo model = new WsSendInfo();
        model.type = "hang_up";
        model.video_chat_id = id;

        WsManagerNew.getInstance().mSocketClient.send(model.createSendInfo());

        Intent intent = new Intent();
        intent.setAction("com.syvetor.gaper.refreshuserinfo_1");
        sendBroadcast(intent);
    }

    /**
     * These callbacks run on the engine's own thread, which is why UI work is handed to the main
     * thread.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, final int uid, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Counter and ping start only after a successful join; the first ping goes out
                    // with zero delay.
                    StartTimer();

                    mHandler.postDelayed(pingVideoTask,0);
                }
            });
        }

        @Override
        public void onFirstRemoteVideoDecoded(final int uid, int width, int height, int elapsed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first decoded frame from a user is where the renderer for that uid gets
                    // created.
                    setupRemoteVideo(uid);
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onRemoteUserLeft();
                }
            });
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            // State 0 hides and state 2 shows the remote container; other states leave it
            // unchanged. Each short-lived thread only sends the message, and the handler applies
            // it on the main thread.
            if (state == 0){
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 100;
                        handler.sendMessage(message);
                    }
                };
                thread.start();
            }else if (state == 2){
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 200;
                        handler.sendMessage(message);
                    }
                };
                thread.start();
            }
        }
    };



    /**
     * Sends ping_video for the current call and reschedules itself every ping_video_time, also
     * after a send that failed.
     */
    private Runnable pingVideoTask = new Runnable() {
        @Override
        public void run() {
            try {
                WsSendInfo model_ping = new WsSendInfo();
                model_ping.type = "ping_video";
                model_ping.video_chat_id = id;

                WsManagerNew.getInstance().mSocketClient.send(model_ping.createSendInfo());

            } catch (Exception e) {

            }
            mHandler.postDelayed(this,ping_video_time);
        }
    };

    @Override
    public void onClick(View v) {
        // Camera toggle: stops or resumes sending local video and shows view_cover while it is
        // off; the local preview surface stays attached.
        if (v == img_video){
            if (mShowLocal){
                img_video.setImageResource(R.mipmap.ic_videochat_video_off);

                mShowLocal = false;

                if (mRtcEngine != null) {
                    mRtcEngine.muteLocalVideoStream(true);
                }

                view_cover.setVisibility(View.VISIBLE);
            }else {
                img_video.setImageResource(R.mipmap.ic_videochat_video_on);

                mShowLocal = true;

                if (mRtcEngine != null) {
                    mRtcEngine.muteLocalVideoStream(false);
                }

                view_cover.setVisibility(View.GONE);
            }
        }else if (v == img_mic){
            // mMuted is flipped first and its new value is passed to the engine, so the flag, the
            // engine state and the icon stay in step.
            if (mMuted) {
                mMuted = false;

                if (mRtcEngine != null) {
                    mRtcEngine.muteLocalAudioStream(mMuted);
                }

                img_mic.setImageResource(R.mipmap.ic_videochat_mic_on);
            } else {
                mMuted = true;

                if (mRtcEngine != null) {
                    mRtcEngine.muteLocalAudioStream(mMuted);
                }

                img_mic.setImageResource(R.mipmap.ic_videochat_mic_off);
            }
        }else if (v == tv_disconnect){
            // Hang up: notify the server, detach both surfaces, leave the channel and close;
            // onDestroy then leaves again and destroys the engine.
            HangUp();

            removeLocalVideo();
            removeRemoteVideo();

            leaveChannel();

            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves exactly like the disconnect button and consumes the key event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HangUp();

            removeLocalVideo();
            removeRemoteVideo();

            leaveChannel();

            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The engine starts only if every requested permission was granted; any denial leaves the
        // screen with no call.
        if (requestCode == REQUEST_CODE_ASK_PERMISSIONS && grantResults != null && grantResults.length > 0) {
            boolean is_all = true;
            for (int i = 0;i < grantResults.length; i++){
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED){
                    is_all = false;
                    break;
                }
            }

            if (is_all){
                initEngineAndJoinChannel();
            }
        }
    }

    /**
     * Leave-room closes the call without sending hang_up. The background action only acts while
     * the application still holds a call id, and clears it after sending hang_up so the message
     * goes out once.
     */
    public class MyBroadcastReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.syvetor.gaper.videochat_leave_room")){
                removeLocalVideo();
                removeRemoteVideo();

                leaveChannel();

                finish();
            }else if (action.equals("com.syvetor.gaper.videochat_background")){

                if (!TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId())){
                    HangUp();

                    GaperApplication.getInstance().setVideoChatId("");

                    removeLocalVideo();
                    removeRemoteVideo();

                    leaveChannel();

                    finish();
                }
            }
        }
    }
}
