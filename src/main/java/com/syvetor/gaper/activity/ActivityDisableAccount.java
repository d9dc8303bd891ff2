/*
 * Lets a signed-in user disable their account after re-entering the password. Done checks the
 * field and shows a Dialog_Model confirmation, and only Yes sends the request with the stored
 * token. Success clears the saved user data and opens ActivityLogOrReg. Failure stops the loading
 * dialog and leaves reporting to BaseCallback.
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
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityDisableAccount extends ActivityBase implements View.OnClickListener{

	private EditText et_password;
	private TextView tv_forgotpwd,tv_done;
	
	private String password;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_disableaccount);
		LinearLayout container = (LinearLayout)this.findViewById(R.id.layout);
		SetContentLayout(container);
		
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.disable_your_account));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView(){
		et_password = (EditText)findViewById(R.id.et_password);
		tv_forgotpwd = (TextView)findViewById(R.id.tv_forgotpwd);
		tv_done = (TextView)findViewById(R.id.tv_done);
		tv_forgotpwd.setOnClickListener(this);
		tv_done.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v == tv_forgotpwd){
			Intent intent = new Intent(this, ActivityForgotPwd.class);
			startActivity(intent);
		}
		else if(v == tv_done){
			// Trimmed, so input of only spaces counts as empty and shows the tip toast instead of
			// the dialog; the trimmed text is kept in the field for DisableAccount to read.
			password = et_password.getEditableText().toString().trim();
			if(password.equals(""))
				Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
			else{
				Dialog_Model.Builder builder = new Dialog_Model.Builder(this);
				builder.setCannel(true);
				builder.setTitle(getResources().getString(R.string.disable_account_confirm));
				builder.setNegativeButton(getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which){
								dialog.dismiss();
							}
						});
				builder.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which){
								// DisableAccount reads the password saved when Done was tapped,
								// not the current text of the box.
								DisableAccount();
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		}
	}
	
	
	/**
	 * Shows the loading dialog, then sends the token and the password passed through
	 * MarketUtils.encrypt; both callbacks stop the loading dialog before doing anything else.
	 */
	private void DisableAccount(){
		if(dialog_loading != null)
			dialog_loading.create().show();
		ApiClient.getApiService().disableAccount(token, MarketUtils.encrypt(password))
		.enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call, Void data) {
				if(dialog_loading != null)
					dialog_loading.DialogStop();
				// User info in sp is cleared before ActivityLogOrReg opens, and finish() removes
				// this screen from the back stack.
				MarketUtils.ClearUserInfo(sp);
				Intent intent = new Intent();
				intent.setClass(ActivityDisableAccount.this, ActivityLogOrReg.class);
				startActivity(intent);
				finish();
			}

			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
				if(dialog_loading != null)
					dialog_loading.DialogStop();
				// Runs after the dialog is stopped so BaseCallback's default failure handling
				// still applies.
				super.onFail(call, t, response);
			}

		});
	}
	
	@Override
	public void TopLeftButtonClick() {
		finish();
	}
	
	/**
	 * Back closes the screen and returns true so the event is consumed; other keys get default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
