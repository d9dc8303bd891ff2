/*
 * Lets the user edit their bio. The text field starts with the stored bio. Pressing the top-right
 * done text trims the input and, if anything remains, sends it with UpdateUserBio. On success the
 * bio is saved to preferences, a refreshuserinfo broadcast goes out and the screen closes; on
 * failure the screen stays open with the text intact.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syvetor.gaper.R;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityUpdateAboutMe extends ActivityBase {
    private Context mContext;

    private EditText et_content;

    /**
     * Holds the trimmed text being submitted. UpdateUserDes reads this field rather than taking a
     * parameter, so TopRightButtonClick must set it first.
     */
    private String bio;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_updateaboutme);
        LinearLayout layout=(LinearLayout)findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.about_me));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightTextview(true);
        super.SetRightTextviewStr(getResources().getString(R.string.done));

        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
    }

    private void initView() {
        et_content=(EditText)findViewById(R.id.et_content);

        // An empty stored bio leaves the field blank.
        bio = sp.getString("bio", "");
        if(!TextUtils.isEmpty(bio))
            et_content.setText(bio);
    }

    private void UpdateUserDes() {
        if(dialog_loading!= null)
            dialog_loading.create().show();

        ApiClient.getApiService().UpdateUserBio(token, bio).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();


                // The local copy is written only after the server accepts the new bio, and the
                // broadcast is sent after that write.
                editor=sp.edit();
                editor.putString("bio", bio);
                editor.apply();

                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.refreshuserinfo");
                sendBroadcast(intent);
                finish();
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if(dialog_loading != null)
                    dialog_loading.DialogStop();

                super.onFail(call, t, response);
            }
        });
    }

    //顶部返回键监听
    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public void TopRightButtonClick() {
        bio = et_content.getEditableText().toString().trim();
        // Blank or whitespace-only input sends nothing and the screen stays open, so the bio
        // cannot be set to empty from here.
        if(!TextUtils.isEmpty(bio)){
            UpdateUserDes();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen without saving, and the typed text is dropped.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else
            return super.onKeyDown(keyCode, event);
    }
}
