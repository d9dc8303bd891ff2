/*
 * Runs the waiting screen of a one-to-one video call, for either the caller ("from") or the
 * invited member ("to"), using the peer's details from the launching intent. onCreate registers a
 * receiver for join, leave and background broadcasts, then reads the extras, binds the views and
 * fills them in. On the caller side a background thread counts down 90 seconds and posts message
 * 301 to a main-thread handler, which sends a hang-up over the shared websocket client and closes
 * the screen. Back, decline and disconnect also hang up, stop the countdown through the volatile
 * flag plus an interrupt, and finish; accepting only sends a pick-up and waits for the join
 * broadcast to open ActivityVideoChat.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.CircleTransform;
import com.syvetor.gaper.websocket.WsManagerNew;
import com.syvetor.gaper.websocket.WsSendInfo;
import com.squareup.picasso.Picasso;

public class ActivityVideoConnect extends ActivityBase implements View.OnClickListener{
    private Context mContext;
    private String id;
    private String side;
    private int user_id;
    private int gender;
    private String nickname;
    private String photo_url;

    private MyBroadcastReciver myReceiver;
    private ImageView img_head;
    private TextView tv_name;
    private ImageView img_gender;
    private TextView tv_des;
    private LinearLayout layout_video_out;
    private TextView tv_disconnect_out;

    private LinearLayout layout_video_in;
    private TextView tv_decline_in;
    private TextView tv_ok_in;

    /**
     * Checked by the countdown thread on each loop pass; volatile so that a false written on the
     * main thread in onDestroy, onKeyDown or onClick is seen there and the loop ends.
     */
    private volatile boolean flag=true;
    /**
     * Seconds left before the caller gives up; the countdown thread takes one off after each
     * one-second sleep, so 90 gives a 90-second ring.
     */
    private int backtime=90;
    private Thread thread_countdown;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before any content is set, and the layout root is
        // handed to the base class before super.onCreate runs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_videoconnect);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        mContext = this;
        myReceiver = new MyBroadcastReciver();
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("com.syvetor.gaper.videochat_join_room");
        myIntentFilter.addAction("com.syvetor.gaper.videochat_leave_room");
        myIntentFilter.addAction("com.syvetor.gaper.videochat_background");
        // Only senders holding BROADCAST_PERMISSION reach this receiver; it stays registered until
        // onDestroy.
        registerReceiver(myReceiver, myIntentFilter, BROADCAST_PERMISSION, null);

        initParam();
        initView();
        setView();
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(myReceiver);
        super.onDestroy();
        flag=false;
        if (thread_countdown != null) {
            thread_countdown.interrupt();
            thread_countdown = null;
        }
    }
    /**
     * A missing int extra falls back to 0, which matches neither gender branch in setView, so the
     * gender icon keeps its layout image; a missing string extra gives null.
     */
    private void initParam(){
        id=getIntent().getStringExtra("id");
        side=getIntent().getStringExtra("side");
        user_id=getIntent().getIntExtra("user_id",0);
        gender=getIntent().getIntExtra("gender",0);
        nickname=getIntent().getStringExtra("nickname");
        photo_url=getIntent().getStringExtra("photo_url");
    }
    private void initView(){
        img_head=(ImageView) findViewById(R.id.img_head);
        tv_name=(TextView) findViewById(R.id.tv_name);
        img_gender=(ImageView) findViewById(R.id.img_gender);
        tv_des=(TextView) findViewById(R.id.tv_des);
        layout_video_out=(LinearLayout) findViewById(R.id.layout_video_out);
        tv_disconnect_out=(TextView) findViewById(R.id.tv_disconnect_out);
        layout_video_in=(LinearLayout) findViewById(R.id.layout_video_in);
        tv_decline_in=(TextView) findViewById(R.id.tv_decline_in);
        tv_ok_in=(TextView) findViewById(R.id.tv_ok_in);
        tv_disconnect_out.setOnClickListener(this);
        tv_decline_in.setOnClickListener(this);
        tv_ok_in.setOnClickListener(this);
    }
    private void setView(){
        tv_name.setText(nickname);
        if (gender==1) {
            img_gender.setImageResource(R.mipmap.male);
        }else if(gender==2){
            img_gender.setImageResource(R.mipmap.female);
        }
        // The photo is loaded only for a non-empty URL, shown as a circle with the default head as
        // placeholder; otherwise img_head keeps its layout image.
        if (!TextUtils.isEmpty(photo_url)) {
            Picasso.with(mContext)
                    .load(photo_url)
                    .placeholder(R.mipmap.head_default)
                    .transform(new CircleTransform())
                    .into(img_head);
        }
        // side picks which button row is visible, and only the caller side starts the countdown;
        // any other value leaves both rows as inflated and no timer runs.
        if (side.equals("from")) {
            tv_des.setText("Connecting to this member...");
            layout_video_out.setVisibility(View.VISIBLE);
            layout_video_in.setVisibility(View.GONE);
            StartCountdown();
        }else if(side.equals("to")){
            tv_des.setText("Video Chat Invitation...");
            layout_video_out.setVisibility(View.GONE);
            layout_video_in.setVisibility(View.VISIBLE);
        }
    }
    private void StartCountdown() {
        thread_countdown = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps one second while backtime is positive; the pass that brings it
                // to 0, after 90 sleeps, posts 301 exactly once. An interrupt is only printed, so
                // the loop ends when flag turns false.
                while (flag) {
                    if (backtime > 0) {
                        try {
                            Thread.sleep(1000);
                            backtime--;
                            if (backtime == 0) {
                                Message msg = new Message();
                                msg.what = 301;
                                handler.sendMessage(msg);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        thread_countdown.start();
    }
    /**
     * Created during field initialisation on the main thread, so it handles messages there and the
     * hang-up, toast and finish run on the UI thread.
     */
    private Handler handler=new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 301:
                    HangUp();
                    Toast.makeText(mContext, getResources().getString(R.string.video_tip_2), Toast.LENGTH_SHORT).show();
                    // The screen closes one second after the timeout toast is queued.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            finish();
                        }
                    }, 1000);
                    break;
            }
            super.handleMessage(msg);
        };
    };
    /**
     * Sends a hang_up message tagged with the video chat id from the intent through the shared
     * socket client; PickUp below builds the same message with type pick_up.
     */
    private void HangUp() {
        WsSendInfo model=new WsSendInfo();
        model.type="hang_up";
        model.video_chat_id=id;
        WsManagerNew.getInstance().mSocketClient.send(model.createSendInfo());
    }
    private void PickUp() {
        WsSendInfo model=new WsSendInfo();
        model.type="pick_up";
        model.video_chat_id=id;
        WsManagerNew.getInstance().mSocketClient.send(model.createSendInfo());
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back ends the call rather than just leaving: it hangs up, stops the countdown, finishes
        // and returns true so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            HangUp();
            flag=false;
            if (thread_countdown != null) {
                thread_countdown.interrupt();
                thread_countdown = null;
            }
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    @Override
    public void onClick(View v) {
        // The caller's disconnect and the callee's decline end the call the same way; accept sends
        // pick_up but keeps this screen open until the join broadcast arrives.
        if(v==tv_disconnect_out||v==tv_decline_in){
            HangUp();
            flag=false;
            if (thread_countdown != null) {
                thread_countdown.interrupt();
                thread_countdown = null;
            }
            finish();
        }else if(v==tv_ok_in){
            PickUp();
        }
    }
    public class MyBroadcastReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The join broadcast carries the room id, name and token; they are passed with the
            // peer's nickname to ActivityVideoChat and this screen then finishes. The local id
            // here shadows the field.
            if (action.equals("com.syvetor.gaper.videochat_join_room")) {
                String id=intent.getStringExtra("id");
                String chat_name=intent.getStringExtra("name");
                String chat_token=intent.getStringExtra("token");
                Intent intentChat=new Intent(mContext, ActivityVideoChat.class);
                intentChat.putExtra("id",id);
                intentChat.putExtra("nickname",nickname);
                intentChat.putExtra("chat_name",chat_name);
                intentChat.putExtra("chat_token",chat_token);
                startActivity(intentChat);
                finish();
            } else if (action.equals("com.syvetor.gaper.videochat_leave_room")) {
                finish();
            } else if (action.equals("com.syvetor.gaper.videochat_background")) {
                if (!TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId())){
                    HangUp();
                    GaperApplication.getInstance().setVideoChatId("");
                    finish();
                }
            }
        }
    }
}
