/*
 * Shows the user's coin balance and most recent coin purchase. GetCoinsInfo runs from onCreate and
 * again from onRestart. When it returns a non-null record, that record is stored in coinsInfo, the
 * card is made visible, and setView fills the texts. The balance comes from the "coins"
 * preference, while the purchase line comes from the fetched record. The tip text carries two
 * clickable spans that open the terms and policy pages in ActivityDefaultWeb, and the purchase
 * button opens ActivityPayCoins.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.Spannable;
import android.text.SpannableString;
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

public class ActivityCoinsInfo extends ActivityBase implements View.OnClickListener{

    private TextView tv_left_coins;
    private TextView tv_coins_info;
    private TextView tv_purchase;

    private TextView tv_coins_tip;

    private CardView cardview;

    private VideoChatInfo coinsInfo;

    private Context mContext;

    /**
     * Stays true until the first non-null response arrives. After that, refreshes triggered by
     * onRestart run without showing the loading dialog.
     */
    private boolean is_show_loading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_coinsinfo);
        LinearLayout container = findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.setTopTitle("My Gaper Coins");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        GetCoinsInfo();
    }

    /**
     * Refetches whenever the screen comes back into view, for example after returning from the
     * purchase screen, so the balance and the last purchase are current.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        GetCoinsInfo();
    }

    private void initView() {
        cardview = findViewById(R.id.cardview);
        tv_left_coins = findViewById(R.id.tv_left_coins);
        tv_coins_info = findViewById(R.id.tv_coins_info);
        tv_purchase = findViewById(R.id.tv_purchase);
        tv_coins_tip = findViewById(R.id.tv_coins_tip);

        tv_purchase.setOnClickListener(this);

    }

    /**
     * Must only run once coinsInfo is non-null. It is called solely from onSuccess, right after
     * the assignment.
     */
    private void setView(){
        // The singular is used for any balance of one or less: 0 gives "0 Coin", 1 gives "1 Coin",
        // and 5 gives "5 Coins".
        if(sp.getInt("coins",0)<=1) {
            tv_left_coins.setText(sp.getInt("coins",0) + " Coin");
        }else {
            tv_left_coins.setText(sp.getInt("coins",0) + " Coins");
        }
        // The 1000L makes the multiplication long arithmetic. A time of 1,700,000,000 becomes
        // 1,700,000,000,000 instead of overflowing an int.
        String purchase_info = "You purchased " + coinsInfo.coins + " Coins on " + MarketUtils.formatVideoChatTime(coinsInfo.time * 1000L) + ".";
        tv_coins_info.setText(purchase_info);

        tv_coins_tip.setText(setView_agreement());
        // Without LinkMovementMethod, taps on the ClickableSpans in this TextView would not be
        // delivered.
        tv_coins_tip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Builds "<tip> <terms> and <policy>" and locates each label with indexOf. That finds the
     * first occurrence, so a label that also appears inside the tip text would get the span there.
     * For example, tip "Read", terms "Terms" and policy "Policy" give "Read Terms and Policy",
     * with spans over characters 5 to 10 and 15 to 21.
     */
    private SpannableString setView_agreement() {
        String agreement_info = getResources().getString(R.string.coins_tip_1);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);
        agreement_info = agreement_info + " " + terms + " and " + policy;

        int start1 = agreement_info.indexOf(terms);
        int end1 = agreement_info.indexOf(terms) + terms.length();

        int start2 = agreement_info.indexOf(policy);
        int end2 = agreement_info.indexOf(policy) + policy.length();

        SpannableString spanableInfo = new SpannableString(agreement_info);
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanableInfo;
    }

    /**
     * Forwards a span click to the given listener. It draws the span in the textcolor_blue colour
     * with no underline, in place of the default link style.
     */
    class Clickable extends ClickableSpan {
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
    };

    /**
     * Both listeners open ActivityDefaultWeb, passing the page title and address as the "title"
     * and "url" extras.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.terms));
            intent.putExtra("url","https://coins-app.example/terms.html");
            startActivity(intent);
        }
    };

    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title",getResources().getString(R.string.policy));
            intent.putExtra("url","https://coins-app.example/privacy.html");
            startActivity(intent);
        }
    };

    private void GetCoinsInfo(){
        if(is_show_loading&&dialog_loading!=null){dialog_loading.create().show();}
        ApiClient.getApiService().GetCoinsInfo(token).enqueue(new BaseCallback<VideoChatInfo>() {
            @Override
            protected void onSuccess(Call<Result<VideoChatInfo>> call, VideoChatInfo data) {
                if(dialog_loading!=null){dialog_loading.DialogStop();}
                // A null result leaves the card and its texts unchanged. It also keeps
                // is_show_loading true, so the next fetch shows the dialog again.
                if(data!=null) {
                    is_show_loading = false;
                    coinsInfo = data;
                    cardview.setVisibility(View.VISIBLE);
                    setView();
                }
            }

            @Override
            protected void onFail(Call<Result<VideoChatInfo>> call, @Nullable Throwable t, @Nullable Response<Result<VideoChatInfo>> response) {
                if(dialog_loading!=null){dialog_loading.DialogStop();}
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
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // After a purchase, returning here triggers onRestart, which reloads the figures.
        if(v==tv_purchase){
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityPayCoins.class);
            startActivity(intent);
        }
    }
}
