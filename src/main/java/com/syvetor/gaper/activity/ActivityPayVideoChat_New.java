/*
 * Shows the video-chat minute packages the user can buy with coins, and buys the selected one.
 * onCreate builds the screen, sets a tip text whose terms and policy words are tappable links, and
 * then asks the server for the package list. A successful reply fills purchaseVec_videoChat and
 * preselects the first package's minutes into mins, which setView uses to highlight one row.
 * Tapping purchase sends mins to the pay endpoint. On success the reply's coins value is saved to
 * shared preferences and the user info is reloaded, and the screen closes when that reload
 * succeeds. A NOT_ENOUGH_COINS error instead offers a jump to the coin purchase screen.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvetor.gaper.R;
import com.syvetor.gaper.common.Dialog_Model;
import com.syvetor.gaper.model.PurchaseInfo;
import com.syvetor.gaper.model.PurchaseInfoList;
import com.syvetor.gaper.model.UserInfo;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.MarketUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityPayVideoChat_New extends ActivityBase implements View.OnClickListener {

    /**
     * Set in onCreate and used by the link listeners, row inflation and dialogs, so it is null
     * until onCreate has run.
     */
    private Context mContext;


    private CardView cardview_videochat;
    private LinearLayout layout_info;
    private TextView tv_purchase,tv_video_tip;

    /**
     * Filled only by a successful GetVideoChatLevel reply. While it is null or empty, setView
     * leaves the rows untouched.
     */
    private List<PurchaseInfo> purchaseVec_videoChat; // 购买

    /**
     * Identifies the selected package by its minute count, not by its row index, so two packages
     * with equal minutes would both be highlighted. It starts at 0 and stays there until the list
     * arrives, and RequestPay sends whatever value it holds.
     */
    private int mins; // 选中的分钟数


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this must
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payvideochat_new);
        LinearLayout ll_content = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(ll_content);

        super.showTopLayout(true);
        super.setTopTitle("Purchase Video Chat");
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        mContext = this;

        initView();

        // ClickableSpans only receive taps when the TextView uses LinkMovementMethod, so both
        // lines are needed for the links to work.
        tv_video_tip.setText(setView_agreement());
        tv_video_tip.setMovementMethod(LinkMovementMethod.getInstance());

        // The list loads asynchronously, and the rows appear only once the callback calls setView.
        GetVideoChatLevel();
    }

    private void initView(){
        cardview_videochat = (CardView) findViewById(R.id.cardview_videochat);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        tv_purchase = (TextView) findViewById(R.id.tv_purchase);
        tv_video_tip = (TextView) findViewById(R.id.tv_video_tip);
        tv_purchase.setOnClickListener(this);
    }

    /**
     * Opens the terms page in the in-app web screen, passing its title and URL as extras.
     * policyClickListener below does the same for the privacy page.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url", "https://app-site.example/terms.html");
            startActivity(intent);
        }
    };
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url", "https://app-site.example/privacy.html");
            startActivity(intent);
        }
    };
    /**
     * Builds "tip terms and policy" and places each span with indexOf, which finds the first
     * occurrence. If the tip text itself contained the terms word, the span would land there
     * instead. For example, "Read" + "Terms" + "Privacy" gives "Read Terms and Privacy", with
     * spans at 5–10 and 15–22.
     */
    private SpannableString setView_agreement(){

        String top_pick_tip_1 = getResources().getString(R.string.top_pick_tip_1_new);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);
        top_pick_tip_1 = top_pick_tip_1 + " " + terms + " and " + policy;

        int start1 = top_pick_tip_1.indexOf(terms);
        int end1 = top_pick_tip_1.indexOf(terms) + terms.length();

        int start2 = top_pick_tip_1.indexOf(policy);
        int end2 = top_pick_tip_1.indexOf(policy) + policy.length();

        SpannableString spanableInfo = new SpannableString(top_pick_tip_1);
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //设置局部点击效果
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); //设置局部点击效果

        return spanableInfo;
    }

    /**
     * Rebuilds every row on each call. Clearing layout_info first keeps a redraw from stacking
     * duplicate rows. Nothing is rebuilt when the list is null or empty.
     */
    private void setView(){
        if (purchaseVec_videoChat != null && purchaseVec_videoChat.size() > 0) {
            cardview_videochat.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            layout_info.removeAllViewsInLayout();
            for (int i = 0; i < purchaseVec_videoChat.size(); i++) {
                final PurchaseInfo purchaseInfo = purchaseVec_videoChat.get(i);
                View convertView = inflater.inflate(R.layout.item_pay_videochat, null);
                LinearLayout layout_item = (LinearLayout) convertView.findViewById(R.id.layout_item);
                TextView tv_content = (TextView) convertView.findViewById(R.id.tv_content);

                // Exactly the rows whose minutes match the current selection get the blue
                // background, and all other rows get gray.
                if (purchaseInfo.mins == mins){
                    layout_item.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
                }else {
                    layout_item.setBackgroundResource(R.drawable.bg_banyuan_gray);
                }

                // A package of 30 minutes at 100 coins reads "30 Minutes for 100 coins".
                tv_content.setText(purchaseInfo.mins + " Minutes for " + purchaseInfo.coins + " coins");

                layout_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the already selected row does nothing. Tapping another row
                        // stores its minutes and redraws all rows, which moves the highlight.
                        if (mins != purchaseInfo.mins){
                            mins = purchaseInfo.mins;
                            setView();
                        }
                    }
                });
                layout_info.addView(convertView);
            }
        }
    }

    /**
     购买的查询列表
     */
    private void GetVideoChatLevel(){
        // The loading dialog is stopped in both onSuccess and onFail, so it closes whether the
        // request works or not.
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().GetVideoChatLevel_New(token,1).enqueue(new BaseCallback<PurchaseInfoList>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // Reads products directly from data, so a reply without a body would fail here
                // before the size check.
                purchaseVec_videoChat = data.products;
                if (purchaseVec_videoChat != null && purchaseVec_videoChat.size() > 0) {
                    // The first package becomes the default selection each time the list loads.
                    mins = purchaseVec_videoChat.get(0).mins;
                    setView();
                }
            }

            @Override
            protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                super.onFail(call, t, response);
            }
        });
    }

    /**
     * The request carries only the selected minute count, not the coin price shown in the row.
     */
    private void RequestPay(){
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().RequestPay_VideoChat_New(token,mins).enqueue(new BaseCallback<PurchaseInfo>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfo>> call, PurchaseInfo data) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                if (data != null) {
                    // The reply's coins value is written under the key "coins" in shared
                    // preferences. apply saves it asynchronously.
                    int coins = data.coins;
                    editor = sp.edit();
                    editor.putInt("coins", coins);
                    editor.apply();

                    // GetUserInfo finishes the activity only when its own request succeeds. If it
                    // fails, the screen stays open after the toast.
                    GetUserInfo();

                    Toast.makeText(mContext,"Purchase successfully",Toast.LENGTH_SHORT).show();


                }
            }

            @Override
            protected void onFail(Call<Result<PurchaseInfo>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfo>> response) {
                if (dialog_loading != null){
                    dialog_loading.DialogStop();
                }
                // A null response, as on a network failure, only dismisses the loading dialog and
                // shows nothing else.
                if (response != null) {
                    // Only this error code gets the custom dialog. Every other error is handed to
                    // the base callback's handling.
                    if (response.body().error.equals("NOT_ENOUGH_COINS")) {
                        Dialog_Model.Builder builder = new Dialog_Model.Builder(mContext);
                        builder.setCannel(true);
                        builder.setMessage("No enough coins! Want to get coins now?");
                        builder.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        intent.setClass(mContext, ActivityPayCoins.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    } else {
                        super.onFail(call, t, response);
                    }
                }
            }
        });
    }

    /**
     获取个人信息
     */
    private void GetUserInfo(){
        // Saves the fresh user info and closes the screen. The empty onFail means a failed reload
        // is silent and leaves the screen open.
        ApiClient.getApiService().getUserInfo(token).enqueue(new BaseCallback<UserInfo>() {
            @Override
            protected void onSuccess(Call<Result<UserInfo>> call, UserInfo data) {
                MarketUtils.SaveUserInfo(sp, data);
                finish();
            }

            @Override
            protected void onFail(Call<Result<UserInfo>> call, @Nullable Throwable t, @Nullable Response<Result<UserInfo>> response) {

            }
        });
    }



    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    /**
     * Back key and the top-left button both just finish, and the back key is consumed so the base
     * handling does not also run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        // Only tv_purchase is registered with this listener, so this is the sole branch.
        if (view == tv_purchase){
            RequestPay();
        }
    }


    /**
     * A ClickableSpan that forwards taps to a plain View.OnClickListener, so the listener fields
     * above can serve as link handlers.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;
        public Clickable(View.OnClickListener l) {
            mListener = l;
        }
        @Override
        public void onClick(View view) {
            mListener.onClick(view);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The base call applies the default link color and underline first. The two lines
            // after it then override those defaults with blue text and no underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);//设置文字下划线为false
            ds.setColor(ActivityPayVideoChat_New.this.getResources().getColor(R.color.textcolor_blue));//设置文字颜色
        }
    }
}
