/*
 * Runs the account settings screen, where each row or switch is routed through onClick to a new
 * screen, a confirmation dialog or a server call. setView reads the push, email and hidden-profile
 * flags from preferences into three int fields and repaints the matching icons and label. After a
 * successful pushSwitch or HiddenProfile call, the new value is written back to preferences and
 * setView runs again, so the fields and the display follow what the server accepted. Sign-out
 * clears stored user info, broadcasts a logout action, disconnects the websocket and opens the
 * login-or-register screen, whether or not the logout request succeeds.
 */
package com.syvetor.gaper.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;
import com.syvetor.gaper.websocket.WsManagerNew;

import retrofit2.Call;
import retrofit2.Response;

public class ActivitySetting extends ActivityBase implements View.OnClickListener{
    private RelativeLayout layout_email_address;//邮箱地址
    private RelativeLayout layout_password;//密码
    private ImageView img_email_notification;//邮箱推送开关
    private ImageView img_push_notification;//推送开关
    private RelativeLayout layout_terms_conditions;//使用条款
    private RelativeLayout layout_privacy_policy;//隐私政策
    private RelativeLayout layout_blocked;//屏蔽用户
    private RelativeLayout layout_disable_your_account;//关闭账号
    private RelativeLayout layout_sign_out;//登出
    private RelativeLayout layout_hide_profile;//隐藏资料
    private RelativeLayout layout_rate_gaper;//评价应用
    private TextView tv_hide_profile;//隐藏资料

    /**
     * These three are refreshed from preferences by setView, and onClick reads them to choose the
     * opposite value to send; they are not changed directly by a tap.
     */
    private int push_notification;//推送权限，0：不允许，1：允许
    private int email_notification;//邮箱推送权限，0：不允许，1：允许
    private int is_hidden;//是否隐藏资料，1:隐藏，0:开启

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window drops its title bar, and the layout, content container and top bar (title,
        // back button and its icon) are all set before super.onCreate is called. The views are
        // looked up only after it returns.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        LinearLayout layout=(LinearLayout)findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.setting));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);
        initView();
        setView();
    }

    /**
     * Looks up every row and switch and sends all their clicks to this activity's single onClick,
     * which tells them apart by comparing references with these fields.
     */
    private void initView() {
        layout_email_address=(RelativeLayout) findViewById(R.id.layout_email_address);
        layout_password=(RelativeLayout) findViewById(R.id.layout_password);
        img_email_notification=(ImageView)findViewById(R.id.img_email_notification);
        img_push_notification=(ImageView)findViewById(R.id.img_push_notification);
        layout_terms_conditions=(RelativeLayout) findViewById(R.id.layout_terms_conditions);
        layout_privacy_policy=(RelativeLayout)findViewById(R.id.layout_privacy_policy);
        layout_blocked=(RelativeLayout)findViewById(R.id.layout_blocked);
        layout_disable_your_account=(RelativeLayout)findViewById(R.id.layout_disable_your_account);
        layout_sign_out=(RelativeLayout)findViewById(R.id.layout_sign_out);
        layout_hide_profile=(RelativeLayout)findViewById(R.id.layout_hide_profile);
        tv_hide_profile=(TextView) findViewById(R.id.tv_hide_profile);
        layout_rate_gaper=(RelativeLayout) findViewById(R.id.layout_rate_gaper);

        layout_email_address.setOnClickListener(this);
        layout_password.setOnClickListener(this);
        img_email_notification.setOnClickListener(this);
        img_push_notification.setOnClickListener(this);
        layout_terms_conditions.setOnClickListener(this);
        layout_privacy_policy.setOnClickListener(this);
        layout_blocked.setOnClickListener(this);
        layout_disable_your_account.setOnClickListener(this);
        layout_sign_out.setOnClickListener(this);
        layout_hide_profile.setOnClickListener(this);
        layout_rate_gaper.setOnClickListener(this);
    }

    private void setView() {
        // When a key is missing, the defaults are push and email enabled (1) and the profile
        // visible (0).
        push_notification=sp.getInt("push_notification", 1);
        email_notification=sp.getInt("email_notification", 1);
        is_hidden=sp.getInt("is_hidden", 0);
        // Only 0 and 1 change the display; any other stored value leaves the icon or label as it
        // was before.
        if(push_notification==0)
            img_push_notification.setImageResource(R.mipmap.switch_off);
        else if(push_notification==1)
            img_push_notification.setImageResource(R.mipmap.switch_on);
        if(email_notification==0)
            img_email_notification.setImageResource(R.mipmap.switch_off);
        else if(email_notification==1)
            img_email_notification.setImageResource(R.mipmap.switch_on);
        if(is_hidden==0)
            tv_hide_profile.setText(getResources().getString(R.string.hide_profile));
        else if(is_hidden==1)
            tv_hide_profile.setText(getResources().getString(R.string.unhide_profile));
    }

    //切换推送/邮箱通知开关的接口
    private void setNotification(final String type, final int type_value) {
        // The loading dialog opens before the request and is stopped in both callbacks. The switch
        // icon changes only on success, so a failed call leaves it as it was.
        if(dialog_loading!= null)
            dialog_loading.create().show();

        ApiClient.getApiService().pushSwitch(token,type,type_value).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();

                // Example: tapping an enabled push switch sends (push_notification, 0). On
                // success, 0 is stored under push_notification, and setView then reads it back and
                // shows switch_off.
                if(type.equals("push_notification")){
                    editor=sp.edit();
                    editor.putInt("push_notification", type_value);
                    editor.apply();
                }else if(type.equals("email_notification")){
                    editor=sp.edit();
                    editor.putInt("email_notification", type_value);
                    editor.apply();
                }
                setView();
            }
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();
                // After the dialog is stopped, the error goes to BaseCallback's default failure
                // handling; nothing local changes.
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * Both callbacks do the same local sign-out: clear stored user info, broadcast the logout
     * action, disconnect the shared websocket, open ActivityLogOrReg and finish. The user is
     * therefore signed out on this device even when the server call fails.
     */
    private void LogOut() {
        if(dialog_loading!= null)
            dialog_loading.create().show();
        ApiClient.getApiService().logout(token).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();

                // Stored user info is cleared first, before the broadcast tells other receivers
                // about the logout and before the next screen starts.
                MarketUtils.ClearUserInfo(sp);
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.logout");
                sendBroadcast(intent);
                WsManagerNew.getInstance().disconnect();
                Intent intent_login=new Intent();
                intent_login.setClass(ActivitySetting.this, ActivityLogOrReg.class);
                startActivity(intent_login);
                finish();
            }
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();

                MarketUtils.ClearUserInfo(sp);
                sendBroadcast(new Intent("com.syvetor.gaper.logout"));
                WsManagerNew.getInstance().disconnect();
                Intent intent_reg=new Intent();
                intent_reg.setClass(ActivitySetting.this, ActivityLogOrReg.class);
                startActivity(intent_reg);
                finish();
            }
        });
    }

    /**
     * hidden is 1 to hide the profile and 0 to show it. The field and the stored is_hidden change
     * only on success, and setView then swaps the label between the hide and unhide strings.
     */
    private void HiddenProfile(final int hidden) {
        if(dialog_loading!= null)
            dialog_loading.create().show();

        ApiClient.getApiService().HiddenProfile(token,hidden).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();

                is_hidden=hidden;
                editor=sp.edit();
                editor.putInt("is_hidden", is_hidden);
                editor.apply();
                setView();
            }
            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }


    @Override
    public void onClick(View view) {
        // Each branch matches the clicked view by identity against a field set in initView. The
        // two switches send the opposite of their current field value, and a value other than 0 or
        // 1 sends nothing.
        if(view == layout_email_address) {
            Intent intent_changeemail=new Intent();
            intent_changeemail.setClass(ActivitySetting.this, ActivityChangeEmail.class);
            startActivity(intent_changeemail);
        }else if(view == layout_password) {
            Intent intent_changepwd=new Intent();
            intent_changepwd.setClass(ActivitySetting.this, ActivityChangePassword.class);
            startActivity(intent_changepwd);
        }else if(view == img_push_notification) {
            if(push_notification == 1)
                setNotification("push_notification", 0);
            else if(push_notification == 0)
                setNotification("push_notification", 1);

        }else if(view == img_email_notification) {
            if(email_notification == 1)
                setNotification("email_notification", 0);
            else if(email_notification == 0)
                setNotification("email_notification", 1);

        }else if(view == layout_privacy_policy) {
            // The privacy and terms rows both open the same web screen, passing the row's title
            // string and a fixed page address as extras.
            Intent intent_default_web=new Intent();
            intent_default_web.setClass(this, ActivityDefaultWeb.class);
            intent_default_web.putExtra("title", getResources().getString(R.string.privacy_policy));
            intent_default_web.putExtra("url", "https://app-site.example/privacy.html");
            startActivity(intent_default_web);
        }else if(view == layout_terms_conditions) {
            Intent intent_default_web=new Intent();
            intent_default_web.setClass(this, ActivityDefaultWeb.class);
            intent_default_web.putExtra("title", getResources().getString(R.string.terms_conditions));
            intent_default_web.putExtra("url", "https://app-site.example/terms.html");
            startActivity(intent_default_web);
        }else if(view == layout_blocked) {
            Intent intent_blocked = new Intent();
            intent_blocked.setClass(this, ActivityBlockedUsers.class);
            startActivity(intent_blocked);
        }else if(view == layout_disable_your_account) {
            Intent intent=new Intent();
            intent.setClass(this, ActivityDisableAccount.class);
            startActivity(intent);
        }else if(view == layout_sign_out) {
            // Sign-out asks for confirmation first. Only the positive button calls LogOut; cancel
            // just dismisses the dialog.
            Dialog_Model.Builder builder=new Dialog_Model.Builder(this);
            builder.setCannel(true);
            builder.setTitle(getResources().getString(R.string.sign_out_tip));
            builder.setNegativeButton(getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(getResources().getString(R.string.done),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogOut();
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        }else if(view == layout_hide_profile) {
            // Hiding needs confirmation and shows an explanatory message, while unhiding
            // (is_hidden 1) calls HiddenProfile(0) at once with no dialog.
            if(is_hidden==0){
                Dialog_Model.Builder builder=new Dialog_Model.Builder(this);
                builder.setCannel(true);
                builder.setTitle(getResources().getString(R.string.hide_profile_tip));
                builder.setMessage(getResources().getString(R.string.hide_profile_message));
                builder.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setPositiveButton(getResources().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                HiddenProfile(1);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }else if(is_hidden==1){
                HiddenProfile(0);
            }
        }else if(view == layout_rate_gaper) {
            // Opens this app's own store listing through MarketUtils, using this package name.
            MarketUtils.launchAppDetail(ActivitySetting.this, "com.syvetor.gaper");
        }
    }

    //顶部返回键监听
    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and closes the screen; every other key goes to the base class.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }
}
