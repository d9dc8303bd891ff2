/*
 * Keeps process-wide state for the app and reacts when it returns to the foreground. onCreate sets
 * up ApiClient, stores this instance in two static fields, and registers the lifecycle and
 * foreground listeners. Other code reaches the shared context through getGlobalContext or
 * getInstance. The same object also holds a meeting user list and a video chat id that other
 * screens set and read.
 */
package com.syvetor.gaper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.syvetor.gaper.common.ForegroundCallbacks;
import com.syvetor.gaper.common.MyLifecycleHandler;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.util.List;

public class GaperApplication extends Application {
	private static GaperApplication instance;
	private List<UserInfo> userInfoVec_meet;
	private String video_chat_id;
	@Override
	public void onCreate() {
		super.onCreate();
		ApiClient.init();
		// Both static references point at the same object. They are assigned only here, so
		// getInstance and getGlobalContext return null until onCreate has run.
		sInstance = this;
		instance=this;
		registerActivityLifecycleCallbacks(new MyLifecycleHandler());
		initAppStatusListener();
	}

	public static GaperApplication getInstance() {
		return instance;
	}

	public static Context getGlobalContext(){
		return sInstance;
	}

	private static GaperApplication sInstance;

	private void initAppStatusListener() {
		// On every return to the foreground, the websocket is reconnected and the
		// refreshuserinfo_1 action is broadcast to registered receivers. Going to the background
		// broadcasts videochat_background, which ends a call that is ringing or running.
		ForegroundCallbacks.init(this).addListener(new ForegroundCallbacks.Listener() {
			public void onBecameForeground() {
				WsManagerNew.getInstance().reconnect();
				Intent intent = new Intent();
				intent.setAction("com.syvetor.gaper.refreshuserinfo_1");
				GaperApplication.getGlobalContext().sendBroadcast(intent);
			}
			public void onBecameBackground() {
				Intent intent = new Intent();
				intent.setAction("com.syvetor.gaper.videochat_background");
				GaperApplication.getGlobalContext().sendBroadcast(intent);
			}
		});
	}

	public List<UserInfo> getUserInfoVec_meet() {
		return userInfoVec_meet;
	}

	/**
	 * Stores the caller's list reference as given, so changes the caller makes to it are visible
	 * to later getter calls.
	 */
	public void setUserInfoVec_meet(List<UserInfo> userInfoVec_meet) {
		this.userInfoVec_meet = userInfoVec_meet;
	}

	public void setVideoChatId(String videoChatId){
		this.video_chat_id = videoChatId;
	}
	public String getVideoChatId(){
		return video_chat_id;
	}
}
