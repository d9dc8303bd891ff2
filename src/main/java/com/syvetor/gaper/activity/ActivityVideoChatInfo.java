/*
 * Shows the user's remaining and purchased video chat minutes and links to buying more.
 * GetVideoChatInfo fetches the record on create and again on every restart, such as after
 * returning from the purchase screen. A successful response makes the card visible and fills it
 * through setView. The tip line gets two clickable spans that open the terms and privacy pages in
 * ActivityDefaultWeb; back key and top-left button both just finish.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvetor.gaper.R;
import com.syvetor.gaper.model.VideoChatInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityVideoChatInfo extends ActivityBase implements View.OnClickListener{
    private Context mContext;

    private CardView cardview;
    private TextView tv_left_mins;
    private TextView tv_video_chat_info;
    private TextView tv_purchase;
    private TextView tv_video_tip;

    private VideoChatInfo videoChatInfo;

    /**
     * The loading dialog is shown until the first non-null result arrives; later refreshes run
     * without it, while failures keep it enabled.
     */
    private boolean is_show_loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_videochatinfo);

        LinearLayout layout_main = findViewById(R.id.layout);
        SetContentLayout(layout_main);

        showTopLayout(true);

        setTopTitle("Your Video Chat");
        SetIsShowLeftButton(true);
        SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        mContext = this;

        initView();

        GetVideoChatInfo();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        GetVideoChatInfo();
    }

    private void initView(){
        cardview = findViewById(R.id.cardview);
        tv_left_mins = findViewById(R.id.tv_left_mins);
        tv_video_chat_info = findViewById(R.id.tv_video_chat_info);
        tv_purchase = findViewById(R.id.tv_purchase);
        tv_video_tip = findViewById(R.id.tv_video_tip);

        tv_purchase.setOnClickListener(this);
    }

    private void setView(){
        // Remaining minutes are the stored available count minus the stored used count, each
        // defaulting to 0; with 30 available and 12 used the label reads "18 Minutes ".
        int leftMins = sp.getInt("video_chat_mins_available", 0) - sp.getInt("video_chat_mins_used", 0);
        tv_left_mins.setText(leftMins + " Minutes ");

        // time is multiplied by 1000L to turn seconds into milliseconds; the long literal keeps
        // the product from overflowing int, as 1,600,000,000 × 1000 would.
        String video_chat_info = "You purchased " + videoChatInfo.mins + " minutes on " + MarketUtils.formatVideoChatTime(videoChatInfo.time * 1000L) + ".";
        tv_video_chat_info.setText(video_chat_info);

        tv_video_tip.setText(setView_agreement());
        // LinkMovementMethod is what makes the clickable spans respond to taps.
        tv_video_tip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableString setView_agreement(){
        String agreement_info = getResources().getString(R.string.video_chat_tip_1);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);

        // The sentence reads tip, terms text, "and", policy text, and each span range comes from
        // indexOf, which takes the first match. If the tip already contains the terms or policy
        // wording, the span lands on that earlier spot.
        agreement_info = agreement_info+" "+terms+" and " +policy;

        int start1 = agreement_info.indexOf(terms);
        int end1 = agreement_info.indexOf(terms) + terms.length();

        int start2 = agreement_info.indexOf(policy);
        int end2 = agreement_info.indexOf(policy) + policy.length();

        SpannableString spanableInfo = new SpannableString(agreement_info);
        //构造可点击的Span，并应用于指定范围的字体
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //将这个Span应用于指定范围的字体
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanableInfo;
    }

    /**
     * Both listeners open ActivityDefaultWeb, passing a title and a fixed page address as extras.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext,ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url","https://app-site.example/terms.html");
            startActivity(intent);
        }
    };

    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent();
            intent.setClass(mContext,ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url","https://app-site.example/privacy.html");
            startActivity(intent);
        }
    };

    //可点击的字符串类
    class Clickable extends ClickableSpan {

        /**
         * Span taps are forwarded to the listener given at construction.
         */
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }

    //获取聊天信息
    private void GetVideoChatInfo(){
        // The dialog is shown before the request is queued; both callbacks stop it.
        if (is_show_loading){
            if (dialog_loading != null){
                dialog_loading.create().show();
            }
        }
        ApiClient.getApiService().GetVideoChatInfo(token).enqueue(new BaseCallback<VideoChatInfo>() {
            @Override
            protected void onSuccess(Call<Result<VideoChatInfo>> call, VideoChatInfo data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }

                // A null payload still stops the dialog but leaves the card as it was and
                // is_show_loading set, so the next fetch shows the loader again.
                if (data != null){
                    is_show_loading = false;

                    videoChatInfo = data;

                    cardview.setVisibility(View.VISIBLE);

                    setView();
                }
            }

            @Override
            protected void onFail(Call<Result<VideoChatInfo>> call, @Nullable Throwable t, @Nullable Response<Result<VideoChatInfo>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // Base failure handling runs after the dialog is dismissed.
                super.onFail(call, t, response);
            }
        });
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == event.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Purchase opens the payment screen; coming back triggers onRestart and a fresh fetch.
        if (v == tv_purchase){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityPayVideoChat_New.class);
            startActivity(intent);
        }
    }
}
