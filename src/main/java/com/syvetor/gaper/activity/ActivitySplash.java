/*
 * Decides where the app goes at launch, after a fixed delay. If the token or secret is missing
 * from preferences, it goes to login-or-register. Otherwise it fetches the user info and saves it,
 * then goes home or to the more-info screen depending on whether a photo URL is set. If the fetch
 * fails, it clears the stored info and goes to login. Each route is posted to mHandler as a
 * delayed message, which performs the navigation and finishes the splash. The password-encoding
 * key and IV are fetched alongside this and stored when they arrive.
 */
package com.syvetor.gaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Window;
import android.widget.LinearLayout;

import com.syvetor.gaper.R;
import com.syvetor.gaper.model.EncodeInfo;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySplash extends ActivityBase {
    private static final int GO_HOME = 1000;//去首页
    private static final int GO_LogOrReg = 1001;//去登陆或注册界面
    private static final int GO_MoreInfo = 1002;//去完善信息界面
    /**
     * Each route waits this long after its decision is made. On the user-info path the wait starts
     * only when the response arrives, so the splash lasts 2 seconds plus the request time.
     */
    private static final long SPLASH_DELAY_MILLIS = 2000;

    /**
     * Comes from the launching intent and is 0 when absent. It is forwarded to the main screen
     * only when positive.
     */
    private int no_id;

    /**
     * Created with no Looper argument, so it runs on the thread that builds the activity. Each
     * what value maps to exactly one navigation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A splash the user has left with back opens nothing, even when the user info
            // arrived after the back press.
            if (isFinishing()) return;
            switch (msg.what) {
                case GO_HOME:
                    goHome();
                    break;
                case GO_LogOrReg:
                    goLogOrReg();
                    break;
                case GO_MoreInfo:
                    goMoreInfo();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(false);
        super.onCreate(savedInstanceState);
        // The encode-info request starts before the route is chosen, and nothing waits for its
        // result.
        GetPwdEncodeInfo();
        initParam();
        init();
    }

    private void initParam() {
        no_id=getIntent().getIntExtra("no_id", 0);
    }

    private void init() {
        token = sp.getString("token", "");
        secret = sp.getString("secret", "");
        // A session is resumed only when both token and secret are non-empty.
        if (token.equals("") || secret.equals("")) {//重新登陆
            mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);//延迟跳转到登陆注册界面
        } else {//直接获取信息
            GetUserInfo();
        }
    }

    private void goHome() {
        Intent intent = new Intent(ActivitySplash.this, ActivityMain.class);
        if(no_id>0)
            intent.putExtra("no_id", no_id);
        startActivity(intent);
        finish();
    }

    private void goLogOrReg() {
        Intent intent = new Intent(ActivitySplash.this, ActivityLogOrReg.class);
        startActivity(intent);
        finish();
    }

    private void goMoreInfo() {
        Intent intent = new Intent(ActivitySplash.this, ActivityMoreInfo.class);
        startActivity(intent);
        finish();
    }

    private void GetUserInfo() {
        ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                UserInfo userinfo = data;
                MarketUtils.SaveUserInfo(sp, userinfo);
                // Example: a profile whose photo_url is null or "" goes to ActivityMoreInfo, and
                // any non-empty URL goes to ActivityMain. Either way the info has already been
                // saved.
                if(userinfo.photo_url == null || userinfo.photo_url.equals(""))
                    mHandler.sendEmptyMessageDelayed(GO_MoreInfo, SPLASH_DELAY_MILLIS);//延迟跳转到完善信息界面
                else
                    mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);//延迟跳转到首页
            }
            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {
                // Stored user info is cleared before the delayed route to login is posted.
                MarketUtils.ClearUserInfo(sp);
                mHandler.sendEmptyMessageDelayed(GO_LogOrReg, SPLASH_DELAY_MILLIS);//延迟跳转到登陆注册界面
            }
        });
    }

    private void GetPwdEncodeInfo() {
        ApiClient.getApiService().GetPwdEncodeInfo().enqueue(new BaseCallback<EncodeInfo>() {
            @Override
            protected void onSuccess(Call<Result<EncodeInfo>> call, EncodeInfo data) {
                // A null body stores nothing, and a failure is ignored, leaving any earlier key
                // and IV in place. commit writes synchronously, unlike the apply used by the other
                // screens.
                if(data!=null){
                    editor=sp.edit();
                    editor.putString("encrypt_key", data.key);
                    editor.putString("encrypt_iv", data.iv);
                    editor.commit();
                }
            }
            @Override
            protected void onFail(Call<Result<EncodeInfo>> call, @Nullable Throwable t, @Nullable Response<Result<EncodeInfo>> response) {

            }
        });
    }
}
