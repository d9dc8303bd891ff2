/*
 * Entry screen that lets the user choose between signing in and registering, and closes itself
 * once another screen reports a successful login. onCreate reads the launch extra, wires both
 * buttons and registers a receiver for the close action. The receiver stays registered until
 * onDestroy removes it. When the receiver gets that action, ActivityLogin has already sent it
 * after a successful, unblocked login, and this screen finishes. When the extra marks the user as
 * blocked, a notice dialog is shown on top.
 */
package com.syvetor.gaper.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;

public class ActivityLogOrReg extends ActivityBase implements View.OnClickListener{

	/**
	 * Filled from the launching intent's "userblock" extra in initParam, defaulting to 0 when
	 * absent. Only the value 1 shows the block notice.
	 */
	private int userblock;

	private TextView tv_reg,tv_login;

	private MyBroadcastReciver myReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.activity_logorreg);  
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
		super.onCreate(savedInstanceState);
		//注册广播接收器，一旦接收到广播就会调用MyBroadcastReciver的onReceive()方法。
		myReceiver = new MyBroadcastReciver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.syvetor.gaper.closelogorreg");
		// Registered with BROADCAST_PERMISSION, so only broadcasters holding that permission reach
		// the receiver. The unregisterReceiver call in onDestroy balances this registration.
		registerReceiver(myReceiver, intentFilter, BROADCAST_PERMISSION, null);
		initParam();
		initView();
		if(userblock == 1) {
			Dialog_Model.Builder builder= new Dialog_Model.Builder(this);
			builder.setCannel(false);
			builder.setMessage(getResources().getString(R.string.user_block_tip));
			builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//一旦Activity被销毁，同时注销该BroadcastReceiver
		unregisterReceiver(myReceiver);
	}
	public class MyBroadcastReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.syvetor.gaper.closelogorreg")){
				finish();
			}
		}
	}
	private void initParam() {
		userblock = getIntent().getIntExtra("userblock",0);
	}
	/**
	 * Both labels share this activity as click listener, and onClick tells them apart by view id.
	 */
	private void initView() {
		tv_reg = (TextView)findViewById(R.id.tv_reg);
		tv_login = (TextView)findViewById(R.id.tv_login);
		
		tv_reg.setOnClickListener(this);
		tv_login.setOnClickListener(this);
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_login:
			Intent intent_login = new Intent(ActivityLogOrReg.this,ActivityLogin.class);
			startActivity(intent_login);
			break;
		case R.id.tv_reg:
			Intent intent_register = new Intent(ActivityLogOrReg.this,ActivityRegister.class);
			startActivity(intent_register);
			break;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back does not close this screen. It moves the whole task to the background and
			// returns true so the default finish never runs, which keeps this screen alive under
			// the login flow.
			moveTaskToBack(true);
		}else{
			ret = super.onKeyDown(keyCode, msg);
		}
		return ret;
	}
	
}
