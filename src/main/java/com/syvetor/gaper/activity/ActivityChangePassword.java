/*
 * Lets a signed-in user change their password. The top-right "done" button reads the three fields,
 * rejects any that is empty, and requires the new and confirm entries to match. It then sends the
 * old and new passwords, each passed through MarketUtils.encrypt, together with the inherited
 * token. On success it removes the stored "loginpwd" preference, shows a toast and closes; on
 * failure it stops the loading dialog and defers to the base callback. A separate link opens the
 * forgot-password screen.
 */
package com.syvetor.gaper.activity;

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
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityChangePassword extends ActivityBase implements View.OnClickListener {

	private EditText et_password_old;
	private EditText et_password_new;
	private EditText et_password_confirm;
	
	private TextView tv_forgotpwd;

	private String old_password;
	private String new_password;
	private String confirm_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds content. The top-bar setup
		// runs before super.onCreate, and initView runs after it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_changepassword);
		LinearLayout container = findViewById(R.id.layout);
		SetContentLayout(container);
		super.showTopLayout(true);
		super.setTopTitle(getResources().getString(R.string.password));
		super.SetIsShowLeftButton(true);
		super.SetLeftButtonBG(R.mipmap.btn_back);
		super.SetIsShowRightTextview(true);
		super.SetRightTextviewStr(getResources().getString(R.string.done));
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		et_password_old = findViewById(R.id.et_password_old);
		et_password_new = findViewById(R.id.et_password_new);
		// The confirm field's view id is et_password_new1, not a "confirm" id.
		et_password_confirm = findViewById(R.id.et_password_new1);
		tv_forgotpwd = findViewById(R.id.tv_forgotpwd);
		tv_forgotpwd.setOnClickListener(this);

	}

    /**
     * Relies on TopRightButtonClick having filled old_password and new_password with trimmed,
     * validated values.
     */
    private void ChangePassword(){
        if(dialog_loading!=null){dialog_loading.create().show();}
        ApiClient.getApiService().changePassword(token, MarketUtils.encrypt(old_password), MarketUtils.encrypt(new_password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading!=null){dialog_loading.DialogStop();}
                // The saved "loginpwd" value no longer matches the account after the change, so it
                // is dropped.
                editor = sp.edit();
				editor.remove("loginpwd");
				editor.apply();
                Toast.makeText(ActivityChangePassword.this, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading!=null){dialog_loading.DialogStop();}
                // Only the dialog is stopped here; the error reporting is left to BaseCallback,
                // and the screen stays open so the user can retry.
                super.onFail(call, t, response);
            }
        });
    }

	@Override
	public void onClick(View v) {

		if(v==tv_forgotpwd){
			Intent intent = new Intent(this, ActivityForgotPwd.class);
			startActivity(intent);
		}

	}

	@Override
	public void TopLeftButtonClick() {
		finish();
	}

	@Override
	public void TopRightButtonClick() {
		
		// Trimming makes a field of only spaces count as empty, and it drops surrounding spaces
		// before comparing and sending. For example, "  abc " becomes "abc".
		old_password = et_password_old.getEditableText().toString().trim();
		if(old_password.equals("")){
			Toast.makeText(ActivityChangePassword.this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		new_password = et_password_new.getEditableText().toString().trim();
		if(new_password.equals("")){
			Toast.makeText(ActivityChangePassword.this, getResources().getString(R.string.new_password_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		confirm_password = et_password_confirm.getEditableText().toString().trim();
		if(confirm_password.equals("")){
			Toast.makeText(ActivityChangePassword.this, getResources().getString(R.string.new_password_confire_empty_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		// The comparison uses the trimmed values, so "abc" and "abc " are treated as a match.
		if(!new_password.equals(confirm_password)){
			Toast.makeText(ActivityChangePassword.this, getResources().getString(R.string.password_equal_tip), Toast.LENGTH_SHORT).show();
			return;
		}
		
		ChangePassword();
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen and consumes the event, so the superclass never sees it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
