/*
 * Shows the signed-in user's VIP membership details and links to the terms and privacy pages.
 * onCreate sets up the top bar with a back button and a right-hand "change" label, binds the
 * views, and then requests the VIP record with the session token. A successful, non-null reply is
 * stored in vipInfo, the info card is made visible, and setView fills the fields. setView also
 * builds a tip line whose two words open ActivityDefaultWeb through Clickable spans. The
 * right-hand label opens ActivityPayVIP_New.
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
import com.syvetor.gaper.model.VIPInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityVIPInfo extends ActivityBase {

    /**
     * Set in onCreate before any listener can fire, and used as the source context for every
     * Intent this activity starts.
     */
    private Context mContext;

    private CardView layout_info;
    private TextView tv_vip_title;
    private TextView tv_email;
    private TextView tv_nickname;
    private TextView tv_payment;
    private TextView tv_payment_time;
    private TextView tv_expire_time;
    private TextView tv_payment_type;
    private TextView tv_payment_id;
    private TextView tv_vip_tip;

    private LinearLayout layout_payment_type;
    private LinearLayout layout_payment_id;

    /**
     * Written only by a successful response that carries data; setView reads it without a null
     * check, so it must only run after that assignment.
     */
    private VIPInfo vipInfo;

    // 点击协议
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Opens ActivityDefaultWeb with the terms title and a fixed page address passed in the
            // "title" and "url" extras; setView_agreement attaches this listener to the terms word.
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url", "https://vip-app.example/terms.html");
            startActivity(intent);
        }
    };

    // 点击声明
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Same as the terms listener, but passes the policy title and the privacy page
            // address.
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url", "https://vip-app.example/privacy.html");
            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView adds content, otherwise
        // Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_vipinfo);
        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(parentLayout);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.vipinfo_title));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetIsShowRightTextview(true);
        super.SetRightTextviewStr(getResources().getString(R.string.change));

        super.onCreate(savedInstanceState);

        mContext = this;

        // Views are bound before the request starts, because the response callback writes to
        // layout_info and the text views.
        initView();
        GetVIPInfo();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        layout_info = findViewById(R.id.layout_info);
        tv_vip_title = findViewById(R.id.tv_vip_title);
        tv_email = findViewById(R.id.tv_email);
        tv_nickname = findViewById(R.id.tv_nickname);
        tv_payment = findViewById(R.id.tv_payment);
        tv_payment_time = findViewById(R.id.tv_payment_time);
        tv_expire_time = findViewById(R.id.tv_expire_time);
        tv_payment_type = findViewById(R.id.tv_payment_type);
        tv_payment_id = findViewById(R.id.tv_payment_id);
        tv_vip_tip = findViewById(R.id.tv_vip_tip);

        layout_payment_type = findViewById(R.id.layout_payment_type);
        layout_payment_id = findViewById(R.id.layout_payment_id);
    }

    /**
     * 设置 VIP 信息
     */
    private void setView() {
        // Precondition: vipInfo is non-null, because this method is only called from onSuccess
        // after the assignment.
        tv_vip_title.setText(vipInfo.title);
        tv_email.setText(vipInfo.email);
        tv_nickname.setText(vipInfo.nickname);
        tv_payment.setText(vipInfo.price);
        // Renders dates as year/month/day with 24-hour time, for example 2-digit months and
        // seconds.
        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss");
        // A zero timestamp means no value and leaves the field blank. Otherwise the value is read
        // as seconds and multiplied by 1000 to get the milliseconds Date expects, so 1000 becomes
        // 1,000,000 ms.
        if (vipInfo.time == 0){
            tv_payment_time.setText("");
        } else {
            Date date = new Date(vipInfo.time * 1000);
            tv_payment_time.setText(sdf.format(date));
        }

        if (vipInfo.expire == 0){
            tv_expire_time.setText("");
        } else {
            Date date = new Date(vipInfo.expire * 1000);
            tv_expire_time.setText(sdf.format(date));
        }

        // A null or empty type hides the whole row instead of showing an empty label; the
        // transaction id below follows the same rule.
        if (vipInfo.type == null || vipInfo.type.equals("")){
            layout_payment_type.setVisibility(View.GONE);
        } else {
            layout_payment_type.setVisibility(View.VISIBLE);
            tv_payment_type.setText(vipInfo.type);
        }

        if (vipInfo.transaction_id == null || vipInfo.transaction_id.equals("")){
            layout_payment_id.setVisibility(View.GONE);
        } else {
            layout_payment_id.setVisibility(View.VISIBLE);
            tv_payment_id.setText(vipInfo.transaction_id);
        }

        // LinkMovementMethod is required so taps on the ClickableSpans reach Clickable.onClick;
        // without it the text is shown but does nothing.
        tv_vip_tip.setText(setView_agreement());
        tv_vip_tip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 设置服务条款和隐私声明
     */
    private SpannableString setView_agreement() {
        String agreement_info = getResources().getString(R.string.vip_tip);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);
        // Builds "tip terms and policy". For a 10-character tip and a 5-character terms word, the
        // terms span covers characters 11–16 and the policy span starts at 21, after " and ".
        agreement_info = agreement_info + " " + terms + " and " + policy;
        // indexOf returns the first match in the combined text, so each span covers the first
        // place its word appears.
        int start1 = agreement_info.indexOf(terms);
        int end1 = agreement_info.indexOf(terms) + terms.length();
        int start2 = agreement_info.indexOf(policy);
        int end2 = agreement_info.indexOf(policy) + policy.length();
        SpannableString spanableInfo = new SpannableString(agreement_info);
        //设置部分文字点击事件
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }

    /**
     * 获取VIP信息
     */
    private void GetVIPInfo() {
        // dialog_loading comes from ActivityBase and is shown only when present; both callbacks
        // stop it again.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }

        ApiClient.getApiService().getVIPInfo(token).enqueue(new BaseCallback<VIPInfo>() {
            @Override
            protected void onSuccess(Call<Result<VIPInfo>> call, VIPInfo data) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }

                // When data is null, the dialog is stopped but layout_info and the fields are left
                // as they were.
                if (data != null){
                    vipInfo = data;
                    layout_info.setVisibility(View.VISIBLE);
                    setView();
                }
            }

            @Override
            protected void onFail(Call<Result<VIPInfo>> call, @Nullable Throwable t, @Nullable Response<Result<VIPInfo>> response) {
                if (dialog_loading != null) {
                    dialog_loading.DialogStop();
                }
                // After the dialog is stopped, the default failure handling of BaseCallback runs.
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
        Intent intent = new Intent();
        // Opens the payment page on top of this one; this page stays on the back stack and is not
        // refreshed here.
        intent.setClass(mContext, ActivityPayVIP_New.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page and consumes the event; every other key goes to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * A span that forwards taps to the listener it wraps, so the same listeners work for spans and
     * for views.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Drops the default link underline and colours the span with textcolor_blue instead.
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }
}
