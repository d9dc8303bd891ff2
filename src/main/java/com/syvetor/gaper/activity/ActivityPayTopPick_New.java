/*
 * Shows a screen for buying top-pick time with coins, with the package list fetched from the
 * server. On creation it sets up the header, builds a terms-and-policy line with tappable spans,
 * and requests the packages. The response fills a list of rows, one per package, and the chosen
 * row is tracked by `days` and redrawn on each selection. The last package sets the per-day
 * baseline for each row's saved percentage. Purchasing sends `days` to the server, stores the
 * returned coin balance and closes the screen; the header's right text and the get-now button
 * switch between the purchase card and an explanation card.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.DialogInterface;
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
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;
import com.syvetor.gaper.utils.DoubleUtils;

import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityPayTopPick_New extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private CardView cardview_get_toppick;
    private LinearLayout layout_info;
    private TextView tv_purchase;
    private TextView tv_top_pick_tip;
    private CardView cardview_why_get_toppick;
    private TextView tv_get_now;

    /**
     * Length in days of the selected package. It starts as the first package's days when the list
     * loads, changes when a row is tapped, and is the value sent by RequestPay.
     */
    private int days;

    private List<PurchaseInfo> purchaseVec_topPick;
    /**
     * Baseline package for discounts, the last element of the fetched list. It is set only when
     * that list is nonempty, and setView only runs after that point, so CalculateDiscount always
     * has a baseline.
     */
    private PurchaseInfo defaultModel;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window, content layout and header settings are all applied before super.onCreate() is
        // called; findViewById and listeners come after it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_paytoppick_new);

        LinearLayout layout = (LinearLayout)findViewById(R.id.layout);
        SetContentLayout(layout);

        super.showTopLayout(true);//是否显示顶部内容
        super.setTopTitle(getResources().getString(R.string.get_top_picked));
        super.SetIsShowLeftButton(true);
        super.SetIsShowRightTextview(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetRightTextviewStr("Why");

        super.onCreate(savedInstanceState);

        // Kept as the context for the inflater, toasts, dialogs and intents, which are also used
        // inside callbacks and anonymous listeners.
        mContext = this;

        initView();

        tv_top_pick_tip.setText(setView_agreement());
        // Without LinkMovementMethod the spans would be coloured but taps would never reach their
        // onClick.
        tv_top_pick_tip.setMovementMethod(LinkMovementMethod.getInstance());

        // The package card is filled only when this request's response arrives.
        GetTopPickLevel();
    }

    private void initView() {
        cardview_get_toppick = (CardView)findViewById(R.id.cardview_get_toppick);
        layout_info = (LinearLayout) findViewById(R.id.layout_info);
        tv_purchase = (TextView) findViewById(R.id.tv_purchase);
        tv_top_pick_tip = (TextView)findViewById(R.id.tv_top_pick_tip);

        cardview_why_get_toppick = (CardView)findViewById(R.id.cardview_why_get_toppick);
        tv_get_now = (TextView)findViewById(R.id.tv_get_now);


        tv_purchase.setOnClickListener(this);
        tv_get_now.setOnClickListener(this);
    }

    private SpannableString setView_agreement(){
        String top_pick_tip_1 = getResources().getString(R.string.top_pick_tip_1_new);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);

        // The terms and policy labels are appended so their positions can be found in the combined
        // string below.
        top_pick_tip_1 += " " + terms + " and " + policy;

        //增加颜色标识
        int start1 = top_pick_tip_1.indexOf(terms);
        int end1 = top_pick_tip_1.indexOf(terms) + terms.length();

        int start2 = top_pick_tip_1.indexOf(policy);
        int end2 = top_pick_tip_1.indexOf(policy) + policy.length();

        SpannableString spanableInfo = new SpannableString(top_pick_tip_1);

        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spanableInfo;
    }

    private void setView() {
        // A null or empty list builds no rows and leaves the card's visibility unchanged.
        if (purchaseVec_topPick != null && purchaseVec_topPick.size() > 0) {

            cardview_get_toppick.setVisibility(View.VISIBLE);

            LayoutInflater inflater = LayoutInflater.from(mContext);

            // Rows are cleared first because setView runs again on every selection; without this,
            // each tap would append a full duplicate list.
            layout_info.removeAllViewsInLayout();

            for (int i = 0; i < purchaseVec_topPick.size(); i++) {
                final PurchaseInfo purchaseInfo = purchaseVec_topPick.get(i);

                View convertView = inflater.inflate(R.layout.item_pay_toppick, null);
                TextView tv_content = (TextView)convertView.findViewById(R.id.tv_content);
                TextView tv_discount = (TextView)convertView.findViewById(R.id.tv_zhekou);

                // A one-day package uses the singular "Day", so 1 gives "1 Day for 30 coins" and 7
                // gives "7 Days for 70 coins".
                if (purchaseInfo.days == 1) {
                    tv_content.setText(purchaseInfo.days + " Day for " + purchaseInfo.coins + " coins");
                } else {
                    tv_content.setText(purchaseInfo.days + " Days for " + purchaseInfo.coins + " coins");
                }

                // Rows are matched by day count, so if two packages had the same days both would
                // be highlighted.
                if (purchaseInfo.days == days) {
                    tv_content.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
                } else {
                    tv_content.setBackgroundResource(R.drawable.bg_banyuan_gray);
                }

                // The baseline row always gets 0. INVISIBLE rather than GONE keeps its badge
                // space, so the rows stay aligned.
                int discount = CalculateDiscount(purchaseInfo);
                if (discount == 0) {
                    tv_discount.setVisibility(View.INVISIBLE);
                } else {
                    tv_discount.setVisibility(View.VISIBLE);
                    tv_discount.setText("Saved " + discount + "%");
                }

                tv_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the row that is already selected does nothing. Any other row
                        // updates `days` and rebuilds every row to move the highlight.
                        if (days != purchaseInfo.days) {
                            days = purchaseInfo.days;
                            setView();
                        }
                    }
                });

                layout_info.addView(convertView);
            }
        }
    }

    /**
     * Compares a package with the baseline rate. Example: baseline 7 days for 70 coins gives 10
     * per day; a 30-day package at 240 coins has a full price of 300, saves 60, 60/300 is 0.2,
     * times 100 gives 20, so the row shows "Saved 20%".
     */
    private int CalculateDiscount(PurchaseInfo model) {
        int discount = 0;

        if (model.days == defaultModel.days) {
            discount = 0;
        } else {

            double coinsPerDay = DoubleUtils.div(defaultModel.coins, defaultModel.days, 2);
            double fullPrice = coinsPerDay * model.days;

            double savedCoins = fullPrice - model.coins;

            // The int cast drops any fraction, so a ratio of 0.157 would become 15 rather than 16.
            discount = (int)(DoubleUtils.div(savedCoins, fullPrice, 2) * 100);
        }

        return discount;
    }

    private void GetTopPickLevel() {
        if(dialog_loading != null) {
            // The loading dialog is dismissed in both onSuccess and onFail, so it closes whichever
            // way the request ends.
            dialog_loading.create().show();
        }

        ApiClient.getApiService()
                .GetTopPickLevel_New(token, 1)
                .enqueue(new BaseCallback<PurchaseInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }

                        purchaseVec_topPick = data.products;

                        if (purchaseVec_topPick != null && purchaseVec_topPick.size() > 0) {
                            // The server's order decides the defaults: the last item is the
                            // discount baseline and the first item is preselected.
                            defaultModel = purchaseVec_topPick.get(purchaseVec_topPick.size() - 1);
                            days = purchaseVec_topPick.get(0).days;

                            setView();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<PurchaseInfoList>> call,
                                          @Nullable Throwable t,
                                          @Nullable Response<Result<PurchaseInfoList>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }

                        super.onFail(call, t, response);
                    }
                });
    }

    private void RequestPay() {
        if(dialog_loading != null) {
            dialog_loading.create().show();
        }

        ApiClient.getApiService()
                .RequestPay_TopPick_New(token, days)
                .enqueue(new BaseCallback<PurchaseInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<PurchaseInfo>> call,
                                                      PurchaseInfo data) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }

                        if(data != null) {
                            int coins = data.coins;
                            // The new balance from the response is saved under "coins" in the
                            // activity's shared preferences, for other screens to read.
                            editor = sp.edit();
                            editor.putInt("coins", coins);
                            editor.apply();

                            Toast.makeText(mContext, "Purchase successfully", Toast.LENGTH_SHORT).show();
                            // The screen closes only when the response has data; a success with
                            // null data only dismisses the loading dialog.
                            finish();
                        }
                    }

                    @Override
                    protected void onFail(Call<Result<PurchaseInfo>> call,
                                          @Nullable Throwable t,
                                          @Nullable Response<Result<PurchaseInfo>> response) {
                        if(dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }

                        // A failure that carries a response is handled here. A network
                        // failure with no response gets the default handling after the loading
                        // dialog is dismissed. NOT_ENOUGH_COINS offers a jump to the coin store,
                        // and other errors fall through to the default handling.
                        if(response != null) {
                            // This matches one exact error string; any other error text goes to
                            // the base class handling.
                            if(response.body().error.equals("NOT_ENOUGH_COINS")) {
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
                                                // The coin store is opened on top of this screen
                                                // without finishing it, so going back returns here.
                                                intent.setClass(mContext, ActivityPayCoins.class);
                                                startActivity(intent);

                                                dialog.dismiss();
                                            }
                                        });

                                builder.create().show();
                            } else {
                                super.onFail(call, t, response);
                            }
                        } else {
                            super.onFail(call, t, response);
                        }
                    }
                });
    }

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public void TopRightButtonClick() {
        // Hides the "Why" text while the explanation card is showing; onClick brings it back when
        // the user returns to purchasing.
        super.ShowRightTextviewSetStr(false, "");

        cardview_get_toppick.setVisibility(View.GONE);
        cardview_why_get_toppick.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always finishes this activity directly, without passing the key to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tv_purchase) {
            RequestPay();
        } else if (v == tv_get_now) {
            // Reverses TopRightButtonClick by restoring the "Why" label and showing the purchase
            // card again.
            super.ShowRightTextviewSetStr(true, "Why");

            cardview_get_toppick.setVisibility(View.VISIBLE);
            cardview_why_get_toppick.setVisibility(View.GONE);
        }
    }

    /**
     * Lets a span in the tip text run an ordinary View click listener, so the terms and policy
     * actions are kept as plain listeners.
     */
    class Clickable extends ClickableSpan {
        private final View.OnClickListener mListener;

        public Clickable(View.OnClickListener l) {
            mListener = l;
        }

        /**
         * 重写父类点击事件
         */
        @Override
        public void onClick(View v) {
            mListener.onClick(v);
        }

        /**
         * 重写父类updateDrawState方法，设置字体颜色并去掉下划线
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            // The parent sets the link style first; the underline and colour are then overridden,
            // so the links show in blue with no underline.
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }

    /**
     * Opens the terms page in the in-app web screen, which reads its page title from the "title"
     * extra and its address from the "url" extra.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url", "https://app.example/terms.html");
            startActivity(intent);
        }
    };

    /**
     * Works like the terms listener but passes the policy title and page address.
     */
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url", "https://app.example/privacy.html");
            startActivity(intent);
        }
    };

}
