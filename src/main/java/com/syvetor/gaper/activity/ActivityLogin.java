/*
 * Sign-in screen that checks the typed email and password, hashes the password with a time-based
 * nonce and sends both to the login API asynchronously. A successful reply is saved to preferences
 * and then branches. A blocked account is pointed to verification. Any other account has its email
 * remembered, the websocket reconnected, and is sent to profile completion or the main screen
 * depending on its photo. It then broadcasts the close action that ActivityLogOrReg listens for
 * and finishes. A loading dialog covers the request and is stopped on both success and failure.
 */
package com.syvetor.gaper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MD5;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.WsManagerNew;

import java.util.Calendar;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityLogin extends ActivityBase implements View.OnClickListener{
    
	private EditText et_email,et_password;
	
	private TextView tv_forgetPwd,tv_signin,tv_help;
	
	private String email;
	private String password;
	private long nonce;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.activity_login);  
        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.welcome));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		
        initView();
        
        // Fields are prefilled only when a saved "loginname" is non-empty. A successful login
        // removes "loginpwd", so after one the password box normally starts empty.
        String loginname = sp.getString("loginname", "");
		String loginpwd = sp.getString("loginpwd", "");
		if(loginname.equals("") == false){
			et_email.setText(loginname);
			et_password.setText(loginpwd);
		}
	}
    private void initView()
    {
    	
    	et_email = (EditText)findViewById(R.id.et_email);
    	
    	et_password = (EditText)findViewById(R.id.et_password);
    	
    	tv_forgetPwd = (TextView)findViewById(R.id.tv_forgetPwd);
    	
    	tv_signin = (TextView)findViewById(R.id.tv_signin);
    	
    	tv_help = (TextView)findViewById(R.id.tv_help);
    	
    	tv_forgetPwd.setOnClickListener(this);
    	tv_signin.setOnClickListener(this);
    	tv_help.setOnClickListener(this);
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_forgetPwd:
			Intent intent = new Intent(ActivityLogin.this,ActivityForgotPwd.class);
			startActivity(intent);
			break;
		case R.id.tv_signin:
			
			// Email is checked before password, each trimmed. An empty value shows its own toast
			// and returns before any request is made.
			email = et_email.getEditableText().toString().trim();
			if(email.equals("")){
				Toast.makeText(ActivityLogin.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			password = et_password.getEditableText().toString().trim();
			if(password.equals("")){
				Toast.makeText(ActivityLogin.this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
				return;
			}
			Calendar currentCal = Calendar.getInstance();
			currentCal.setTime(new Date());
			// Integer division drops the milliseconds. For example, 1700000000789 ms gives nonce
			// 1700000000, which is sent as the string "1700000000" beside the hash built from it.
			long nonce = currentCal.getTimeInMillis()/1000;
			this.nonce = nonce;
	        try {
				// md5(md5(sha(password)) + nonce), nonce is the current time in seconds
				password = MD5.getMD5(MD5.getMD5(MD5.encryptToSHA(password)) + String.valueOf(nonce));
			} catch (Exception e) {
			}
			// The dialog opened here is closed in both onSuccess and onFail, so each outcome of
			// the request clears it.
			if(dialog_loading != null)dialog_loading.create().show();
			// enqueue returns at once. The callbacks below run later, after onClick has already
			// reached break.
			ApiClient.getApiService().loginUser(email, password, String.valueOf(nonce)).enqueue(new BaseCallback<UserInfo>() {
				@Override
				protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
					if(dialog_loading != null)dialog_loading.DialogStop();
					UserInfo userinfo = data;
					// User info is saved before the block check, so blocked accounts are stored as
					// well.
					MarketUtils.SaveUserInfo_Login(sp,userinfo);
					// For a blocked account, a non-cancellable dialog's OK opens ActivityVerify
					// with is_blocked set to 1. This screen stays open and no close broadcast is
					// sent.
					if(userinfo.is_blocked == 1)
					{
						Dialog_Model.Builder builder= new Dialog_Model.Builder(ActivityLogin.this);
						builder.setCannel(false);
						builder.setMessage(getResources().getString(R.string.verify_tip_12));
						builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(ActivityLogin.this,ActivityVerify.class);
								intent.putExtra("is_blocked",1);
								startActivity(intent);
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
					else{
						// At this point password holds the hashed value, not what the user typed.
						if(!email.equals("") && !password.equals("")){
							editor = sp.edit();
							editor.putString("loginname", email);
							editor.remove("loginpwd"); // the password itself is never kept
							editor.commit();
						}
						WsManagerNew.getInstance().reconnect();
						// A null or empty photo_url goes to ActivityMoreInfo; any other value goes
						// straight to ActivityMain.
						if((userinfo.photo_url == null) || (userinfo.photo_url.equals(""))){
							Intent intent = new Intent(ActivityLogin.this,ActivityMoreInfo.class);
							startActivity(intent);
						}else{
							Intent intent = new Intent(ActivityLogin.this,ActivityMain.class);
							startActivity(intent);
						}
						// This action matches the filter in ActivityLogOrReg, whose receiver
						// finishes that screen. Together with finish here, back from the next
						// screen cannot return to either.
						Intent intent = new Intent();
						intent.setAction("com.syvetor.gaper.closelogorreg");
						sendBroadcast(intent);
						finish();
					}
				}
				@Override
				protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
					// The base class's failure handling runs first, then the loading dialog is
					// stopped.
					super.onFail(call, t, response);
					if(dialog_loading != null)dialog_loading.DialogStop();
				}
			
			});
			
			break;
		case R.id.tv_help:
			Intent intent_help = new Intent(ActivityLogin.this,ActivityContactUs.class);
			startActivity(intent_help);
			break;
		}
	}
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Unlike ActivityLogOrReg, back here finishes the screen and consumes the key,
			// returning to the activity that started it.
			finish();
		}else{
			ret = super.onKeyDown(keyCode, msg);
		}
		return ret;
	}
}
