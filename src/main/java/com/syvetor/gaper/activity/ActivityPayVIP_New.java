/*
 * Runs the VIP upgrade screen: it loads subscription plans from the server, shows their store
 * prices, buys the chosen plan through Google Play billing, and then asks the server to verify the
 * purchase. Control starts when billing reports ready, which calls GetVIPLevel. The server's plan
 * list is turned into SKU ids, priced through BillingManager, and drawn by iapHandler, which tags
 * each plan tile with its PurchaseInfo. A purchase click reads the tag of the tile that index
 * selects, and RequestPay gets a trx_id from the server before starting the subscription. The
 * billing callback then sends the signed receipt with that trx_id to VerifyGooglePay, so
 * product_id and trx_id carry state across these asynchronous steps.
 */
package com.syvetor.gaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.syvetor.gaper.R;
import com.syvetor.gaper.common.BillingManager;
import com.syvetor.gaper.model.OrderInfo;
import com.syvetor.gaper.model.PurchaseInfo;
import com.syvetor.gaper.model.PurchaseInfoList;
import com.syvetor.gaper.net.ApiClient;
import com.syvetor.gaper.net.BaseCallback;
import com.syvetor.gaper.net.Result;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ActivityPayVIP_New extends ActivityBase implements View.OnClickListener {

    private CardView cardview_upgrade;
    private TextView tv_6m, tv_3m, tv_1m;
    private TextView tv_purchase;
    private TextView tv_vip_tip;
    /**
     * Selected plan tile: 1 is the six-month tile, 2 the three-month tile, 3 the one-month tile.
     * Both setView and the purchase click read it, and any other value highlights no tile and buys
     * nothing.
     */
    private int index = 1;
    private Context mContext;
    private CardView cardview_why_upgrade;
    private TextView tv_upgrade_now;
    /**
     * SKU ids in the same order as purchaseVec_vip, rebuilt on each getPrice_premium call.
     */
    private ArrayList<String> sku_list_premium;
    private List<SkuDetails> skuDetailsList;//价格
    /**
     * Plans from the server; iapHandler fills the tiles only when there are exactly three, taken
     * in the order six, three and one month.
     */
    private List<PurchaseInfo> purchaseVec_vip;
    /**
     * Set from the tapped tile's tag just before RequestPay, and used again when that order
     * succeeds to start the subscription.
     */
    private String product_id;
    /**
     * Order id from the server's requestPay reply, read later by the purchase callback, so it
     * holds the id of the order placed last.
     */
    private String trx_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call precedes
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_payvip_new);
        LinearLayout container = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);
        super.setTopTitle(getResources().getString(R.string.upgrade));
        super.SetIsShowLeftButton(true);
        super.SetIsShowRightTextview(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.SetRightTextviewStr("Why");
        super.onCreate(savedInstanceState);
        mContext = this;

        // Views are bound before billing starts because the billing callbacks later write into
        // them.
        initView();
        InitGooglePay();
        tv_vip_tip.setText(setView_agreement());
        tv_vip_tip.setMovementMethod(LinkMovementMethod.getInstance());
        // Draws the default selection highlighted (index 1, six months).
        setView();
    }

    @Override
    protected void onDestroy() {
        // Releases the billing state that InitGooglePay set up in onCreate.
        BillingManager.release();
        super.onDestroy();
    }

    private void initView() {
        cardview_upgrade = (CardView) findViewById(R.id.cardview_upgrade);
        tv_6m = (TextView) findViewById(R.id.tv_6m);
        tv_3m = (TextView) findViewById(R.id.tv_3m);
        tv_1m = (TextView) findViewById(R.id.tv_1m);
        tv_purchase = (TextView) findViewById(R.id.tv_purchase);
        tv_vip_tip = (TextView) findViewById(R.id.tv_vip_tip);

        cardview_why_upgrade = (CardView) findViewById(R.id.cardview_why_upgrade);
        tv_upgrade_now = (TextView) findViewById(R.id.tv_upgrade_now);

        tv_6m.setOnClickListener(this);
        tv_3m.setOnClickListener(this);
        tv_1m.setOnClickListener(this);
        tv_purchase.setOnClickListener(this);
        tv_upgrade_now.setOnClickListener(this);
    }

    /**
     * Highlights the tile that matches index and greys the other two, redrawing all three each
     * time.
     */
    private void setView() {
        if (index == 1) {
            tv_6m.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
            tv_3m.setBackgroundResource(R.drawable.bg_banyuan_gray);
            tv_1m.setBackgroundResource(R.drawable.bg_banyuan_gray);
        } else if (index == 2) {
            tv_6m.setBackgroundResource(R.drawable.bg_banyuan_gray);
            tv_3m.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
            tv_1m.setBackgroundResource(R.drawable.bg_banyuan_gray);
        } else if (index == 3) {
            tv_6m.setBackgroundResource(R.drawable.bg_banyuan_gray);
            tv_3m.setBackgroundResource(R.drawable.bg_banyuan_gray);
            tv_1m.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
        }
    }

    /**
     * Opens the terms page in ActivityDefaultWeb, passing a title and a page address as extras.
     */
    private View.OnClickListener termsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            //条约
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.terms));
            intent.putExtra("url", "https://vipapp.example/terms.html");
            startActivity(intent);
        }
    };

    /**
     * Same as termsClickListener but for the privacy policy page.
     */
    private View.OnClickListener policyClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            //隐私政策
            Intent intent = new Intent();
            intent.setClass(mContext, ActivityDefaultWeb.class);
            intent.putExtra("title", getResources().getString(R.string.policy));
            intent.putExtra("url", "https://vipapp.example/privacy.html");
            startActivity(intent);
        }
    };

    private SpannableString setView_agreement() {
        String agreement_info = getResources().getString(R.string.vip_tip);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);
        // Terms and policy are appended here, so indexOf always finds them, but it returns the
        // first match: if vip_tip itself contains either text, the link lands on that earlier
        // copy.
        agreement_info = agreement_info + " " + terms + " and " + policy;

        // For example, with vip_tip "Renews monthly.", terms "Terms" and policy "Privacy", the
        // text is "Renews monthly. Terms and Privacy", so the terms span runs from 16 to 21 and
        // the policy span from 26 to 33.
        int start1 = agreement_info.indexOf(terms);
        int end1 = agreement_info.indexOf(terms) + terms.length();

        int start2 = agreement_info.indexOf(policy);
        int end2 = agreement_info.indexOf(policy) + policy.length();

        SpannableString spanableInfo = new SpannableString(agreement_info);
        spanableInfo.setSpan(new Clickable(termsClickListener), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanableInfo.setSpan(new Clickable(policyClickListener), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;

    }

    /**
     * Link span that passes taps to a plain click listener and draws the link in the app's blue.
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
            // The super call applies the default link styling first, so the two overrides after it
            // take effect.
            super.updateDrawState(ds);
            ds.setUnderlineText(false); //去除默认下划线
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }

    /**
     * Registers the billing callbacks; plan loading starts only from onBillingInitialized, so
     * prices are not loaded if billing never becomes ready.
     */
    private void InitGooglePay() {
        BillingManager.init(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String json, @Nullable TransactionDetails transactionDetails) {
                Log.w("GooglePay", "onProductPurchased:" + json);
                // Without transaction details there is no receipt to verify, so the purchase is
                // only logged.
                if (transactionDetails != null) {
                    String responseData = transactionDetails.purchaseInfo.responseData;
                    String signature = transactionDetails.purchaseInfo.signature;
                    // Sends the raw purchase data and its signature with the trx_id saved by
                    // RequestPay, tying the store purchase to the server order.
                    VerifyGooglePay(responseData, signature, trx_id);//验证发货
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.w("GooglePay", "onPurchaseHistoryRestored");
                // Only logs owned subscriptions; it changes no state or view.
                for (String sku : BillingManager.getBillingProcessor().listOwnedSubscriptions()) {
                    Log.w("GooglePay", "Owned Subscription: " + sku);
                    //已经订阅的产品
                }
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                // Errors are only logged here; the loading dialog is not touched.
                Log.w("GooglePay", "onBillingError:" + (error != null ? error.getMessage() : null));
            }

            @Override
            public void onBillingInitialized() {
                Log.w("GooglePay", "onBillingInitialized");
                // Starts the plan loading chain: GetVIPLevel, then getPrice_premium, then
                // iapHandler message 101.
                GetVIPLevel();
            }
        });
    }

    @Override
    public void TopLeftButtonClick() {
        finish();

    }

    @Override
    public void TopRightButtonClick() {
        // Hides the Why text while the explanation card is shown; the tv_upgrade_now branch in
        // onClick shows it again.
        super.ShowRightTextviewSetStr(false, "");
        cardview_upgrade.setVisibility(View.GONE);
        cardview_why_upgrade.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen directly, even while the explanation card is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    @Override
    public void onClick(View v) {
        if (v == tv_6m) {
            // The index check skips the redraw when the tapped tile is already selected.
            if (index != 1) {
                index = 1;
                setView();
            }
        } else if (v == tv_3m) {
            if (index != 2) {
                index = 2;
                setView();
            }
        } else if (v == tv_1m) {
            if (index != 3) {
                index = 3;
                setView();
            }
        } else if (v == tv_upgrade_now) {
            super.ShowRightTextviewSetStr(true, "Why");
            cardview_upgrade.setVisibility(View.VISIBLE);
            cardview_why_upgrade.setVisibility(View.GONE);
        } else if (v == tv_purchase) {
            // The tag holds the PurchaseInfo set by iapHandler; it stays null unless the server
            // returned exactly three plans, and then the click does nothing.
            PurchaseInfo model = null;
            if (index == 1) {
                model = (PurchaseInfo) tv_6m.getTag();
            } else if (index == 2) {
                model = (PurchaseInfo) tv_3m.getTag();
            } else if (index == 3) {
                model = (PurchaseInfo) tv_1m.getTag();
            }
            if (model != null) {
                product_id = model.id;
                RequestPay();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        try {
            // The billing processor gets the result first, and only results it does not handle
            // reach the base class; an exception thrown here is swallowed, so neither path runs
            // further.
            if (!BillingManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fetches the plan list for the current token; dialog_loading and token are inherited from
     * ActivityBase.
     */
    private void GetVIPLevel() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().getVIPLevel(token)
                .enqueue(new BaseCallback<PurchaseInfoList>() {
                    @Override
                    protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        // data.vips replaces the previous list, and getPrice_premium reads it
                        // straight away.
                        purchaseVec_vip = data.vips;
                        getPrice_premium();
                    }

                    @Override
                    protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        // After the dialog stops, failure handling is left to BaseCallback.
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Creates a server order for product_id before any store purchase, so trx_id is set by the
     * time the billing callback fires.
     */
    private void RequestPay() {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().requestPay(token, product_id)
                .enqueue(new BaseCallback<OrderInfo>() {
                    @Override
                    protected void onSuccess(Call<Result<OrderInfo>> call, OrderInfo data) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        // trx_id is stored before subscribe because onProductPurchased reads it.
                        trx_id = data.trx_id;
                        //google pay
                        BillingManager.subscribe(product_id);
                    }

                    @Override
                    protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Asks the server to check the store receipt against the order; on success it shows a toast
     * and broadcasts a user-info refresh action.
     */
    private void VerifyGooglePay(String purchaseData, String dataSignature, String trx_id) {
        if (dialog_loading != null) {
            dialog_loading.create().show();
        }
        ApiClient.getApiService().VerifyGooglePay(token, purchaseData, dataSignature, trx_id)
                .enqueue(new BaseCallback<Void>() {
                    @Override
                    protected void onSuccess(Call<Result<Void>> call, Void model) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        Toast.makeText(mContext, getResources().getString(R.string.successfully), Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setAction("com.syvetor.gaper.refreshuserinfo_1");
                        mContext.sendBroadcast(intent);
                    }

                    @Override
                    protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                        if (dialog_loading != null) {
                            dialog_loading.DialogStop();
                        }
                        super.onFail(call, t, response);
                    }
                });
    }

    /**
     * Maps each plan to its id in server order, looks up store prices for those ids, and posts
     * message 101 so that iapHandler draws the tiles.
     */
    private void getPrice_premium() {
        sku_list_premium = new ArrayList<>();
        for (int i = 0; i < purchaseVec_vip.size(); i++) {
            sku_list_premium.add(purchaseVec_vip.get(i).id);
        }
        // If the price lookup throws, the exception is swallowed and no message is posted, so the
        // tiles keep their layout text and get no tags.
        try {
            skuDetailsList = BillingManager.getSkuDetailList(sku_list_premium);
            iapHandler.sendEmptyMessage(101);
        } catch (Exception ignored) {

        }
    }

    /**
     * Created without a Looper argument, so the handler is bound to the thread that builds the
     * activity, and message 101 is handled there.
     */
    Handler iapHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101://vip
                    // Only exactly three plans fill the tiles: element 0 goes to six months, 1 to
                    // three months, 2 to one month. Any other count leaves the upgrade card
                    // unchanged.
                    if (purchaseVec_vip.size() == 3) {
                        cardview_upgrade.setVisibility(View.VISIBLE);
                        // vip_total_month is used as a format string that receives the period
                        // label and then the store price text.
                        String price_msg = getResources().getString(R.string.vip_total_month);
                        PurchaseInfo model_6m = purchaseVec_vip.get(0);
                        tv_6m.setTag(model_6m);
                        PurchaseInfo model_3m = purchaseVec_vip.get(1);
                        tv_3m.setTag(model_3m);
                        PurchaseInfo model_1m = purchaseVec_vip.get(2);
                        tv_1m.setTag(model_1m);
                        // Each SKU detail is matched to a tile by product id; a plan with no
                        // matching detail keeps its tag but gets no price text.
                        for (int i = 0; i < skuDetailsList.size(); i++) {
                            SkuDetails model = skuDetailsList.get(i);
                            if (model.productId.equals(model_6m.id)) {
                                tv_6m.setText(String.format(price_msg, "6 Months", model.priceText));
                            } else if (model.productId.equals(model_3m.id)) {
                                tv_3m.setText(String.format(price_msg, "3 Months", model.priceText));
                            } else if (model.productId.equals(model_1m.id)) {
                                tv_1m.setText(String.format(price_msg, "1 Month", model.priceText));
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };

}
