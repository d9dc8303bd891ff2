/*
 * Resets a forgotten password in two server calls: Send asks the API to email a code, then Done
 * sends the email, the code and the encrypted new password. After a successful send, a background
 * thread counts backtime down once per second and posts messages to a main-thread Handler. That
 * Handler shows the remaining seconds and re-enables the Send button at zero. Both calls show the
 * shared loading dialog and stop it on success or failure, and failures then fall through to
 * BaseCallback's own handling.
 */
package com.syvetor.gaper.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class ActivityForgotPwd extends ActivityBase implements View.OnClickListener{
    private EditText et_email,et_verifycode,et_password;
    private TextView tv_send_code,tv_done;

    //数据
    private String email,code,password;

    /**
     * Seconds left before Send can be used again; volatile because the countdown thread reads and
     * decrements it while onDestroy writes 0 from the main thread.
     */
    private volatile int backtime = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 设置无标题
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 设置主布局
        this.setContentView(R.layout.activity_forgotpwd);
        LinearLayout viewGroup = (LinearLayout)findViewById(R.id.layout);
        this.SetContentLayout(viewGroup);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.reset_password));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView(){
        et_email = (EditText)findViewById(R.id.et_email);
        tv_send_code = (TextView)findViewById(R.id.tv_send_code);
        et_verifycode = (EditText)findViewById(R.id.et_verifycode);
        et_password = (EditText)findViewById(R.id.et_password);
        tv_done = (TextView)findViewById(R.id.tv_done);

        tv_send_code.setOnClickListener(this);
        tv_done.setOnClickListener(this);
    }

    /**
     * Expects onClick to have set email first. On success the Send button is made unclickable and
     * the countdown starts; on failure the button stays usable.
     */
    private void SendCode(){
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        ApiClient.getApiService().resetPwdSendCode(email).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, @Nullable Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.sendcode_tip), Toast.LENGTH_SHORT).show();
                tv_send_code.setClickable(false);
                StartCountdown();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // The base failure handling runs after the loading dialog has been stopped.
                super.onFail(call, t, response);
            }
        });
    }

    private void ResetPassword() {
        if(dialog_loading != null){
            dialog_loading.create().show();
        }
        // Sends the result of MarketUtils.encrypt rather than the typed password.
        ApiClient.getApiService().resetPwd(email, code,MarketUtils.encrypt(password)).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, @Nullable Void data) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.resetpwd_success), Toast.LENGTH_SHORT).show();
                // The screen closes only after a successful reset; on failure it stays open with
                // the entered values.
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Send reads only the email. Done trims and checks email, code and password in that order,
        // and the first empty field shows its toast and returns before any request is made.
        switch (v.getId()) {
            case R.id.tv_send_code:
                email = et_email.getEditableText().toString().trim();
                if(email.equals("")){
                    Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                SendCode();
                break;
            case R.id.tv_done:
                email = et_email.getEditableText().toString().trim();
                if(email.equals("")){
                    Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.reg_email_empty_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                code = et_verifycode.getEditableText().toString().trim();
                if(code.equals("")){
                    Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.sendcode_empty_tip), Toast.LENGTH_SHORT).show();
                    return;
                }
                password = et_password.getEditableText().toString().trim();
                if(password.equals("")){
                    Toast.makeText(ActivityForgotPwd.this, getResources().getString(R.string.reg_password_empty_tip), Toast.LENGTH_SHORT).show();
                    return;
                }

                ResetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Resets backtime to 60 and starts a thread that sleeps one second per step. Starting at 60,
     * it posts 302 fifty-nine times (for 59 down to 1) and posts 301 once when the count reaches
     * 0, and then the loop ends.
     */
    private void StartCountdown() {
        backtime = 60;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (backtime > 0) {
                    try {
                        Thread.sleep(1 * 1000);
                        backtime--;
                        if(backtime == 0){
                            Message message = new Message();
                            message.what = 301;
                            handler.sendMessage(message);
                        }else{
                            Message message = new Message();
                            message.what = 302;
                            handler.sendMessage(message);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt only prints the trace; the loop keeps going until backtime
                        // reaches 0.
                        e.printStackTrace();
                    }
                }

            }
        }).start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 301:
                    tv_send_code.setClickable(true);
                    tv_send_code.setBackgroundResource(R.drawable.joinus_bg);
                    tv_send_code.setText(getResources().getString(R.string.send));
                    tv_send_code.setEnabled(true);
                    super.handleMessage(msg);
                    break;
                case 302:
                    // Reads backtime when the message is handled, which may already be lower than
                    // when the message was posted.
                    tv_send_code.setText(backtime + "");
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        backtime = 0; // ends the countdown thread
        super.onDestroy();
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key and the top-left button both simply close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
