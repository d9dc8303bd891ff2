/*
 * Changes the account email. The current address is read from the email preference, and the Done
 * button checks the new address and password before ChangeEmail sends the request, with the
 * password passed through MarketUtils.encrypt. On success the email and loginname preferences both
 * take the new address and the screen closes; on failure the loading dialog stops, the base
 * callback handles the error and the screen stays open.
 */
package com.syvetor.gaper.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityChangeEmail extends ActivityBase{
	
	private TextView tv_current_email;
	private EditText et_new_email;
	private EditText et_password;
	
	private String old_email,new_email;
	private String password;
	@Override
	public void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changeemail);
		LinearLayout container=(LinearLayout)findViewById(R.id.layout);
		//将加载的布局添加到容器中
		SetContentLayout(container);

		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.email));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetIsShowRightTextview(true);
		super.SetRightTextviewStr(getResources().getString(R.string.done));
		super.onCreate(savedInstanceState);
		
		initView();
		setView();
	}
	
	private void initView(){
		tv_current_email = (TextView) findViewById(R.id.tv_current_email);
		et_new_email = (EditText) findViewById(R.id.et_new_email);
		et_password = (EditText) findViewById(R.id.et_password);
	}
	
	private void setView(){
		// Shows an empty string when no email has been stored.
		old_email = sp.getString("email", "");
		tv_current_email.setText(old_email);
	}
	
	private void ChangeEmail(){
		if (dialog_loading != null) {
			dialog_loading.create().show();
		}
		// old_email and new_email are fields set in setView and TopRightButtonClick, so this
		// request relies on that check having run first.
		ApiClient.getApiService().changeEmail(token,old_email,new_email,MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
			@Override
			protected void onSuccess(Call<Result<Void>> call,
			                         Void data) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				editor = sp.edit();
				editor.putString("email", new_email);
				// loginname gets the new address too, so the stored login name matches the changed
				// email.
				editor.putString("loginname", new_email);
				editor.apply();
				Toast.makeText(ActivityChangeEmail.this, getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
				finish();
			}
	
			@Override
			protected void onFail(Call<Result<Void>> call, @Nullable Throwable t,
			                      @Nullable Response<Result<Void>> response) {
				if (dialog_loading != null) {
					dialog_loading.DialogStop();
				}
				super.onFail(call, t, response);
			}
		});
	}
		
	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public void TopRightButtonClick() {
		// Both inputs are trimmed, so whitespace-only entries count as empty; the email is checked
		// first, and the password is read only when the email is set.
		new_email = et_new_email.getEditableText().toString().trim();
		if(new_email.equals("")){
			Toast.makeText(this, getResources().getString(R.string.reg_email_empty_tip),Toast.LENGTH_SHORT).show();
		}else{
			password = et_password.getEditableText().toString().trim();
			if(password.equals("")){
				Toast.makeText(this, getResources().getString(R.string.reg_password_empty_tip),Toast.LENGTH_SHORT).show();
			}else{
				ChangeEmail();
			}
		}
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		//当按下的是返回键时，关闭该窗口
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
