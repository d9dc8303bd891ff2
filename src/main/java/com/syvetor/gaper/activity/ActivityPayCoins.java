/*
 * Shows a screen for buying coin packs through Google Play billing, backed by the app's server for
 * orders and verification. Setup in onCreate starts BillingManager, and once billing is ready the
 * server's coin product list is loaded, leftover owned copies are consumed and Play price details
 * are fetched; the list is drawn only when every server product has matching details. Tapping
 * purchase first creates a server order whose trx_id is kept, then starts the Play purchase. When
 * Play reports the purchase, the receipt, signature and that trx_id go back to the server for
 * verification, and success broadcasts a user-info refresh.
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
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

public class ActivityPayCoins extends ActivityBase implements View.OnClickListener {

    private Context mContext;
    private LinearLayout layout_info;
    private TextView tv_coins_tip,tv_purchase;

    private CardView cardview_coins;

    /**
     * Position of the selected pack in purchaseVec_coins; starting at 0 preselects the first pack
     * when the list is first drawn.
     */
    private int index = 0;
    private List<PurchaseInfo> purchaseVec_coins;

    /**
     * product_id stays null until setView_coins runs, so purchase taps do nothing before the list
     * appears; trx_id is written by RequestPay's success and read later by onProductPurchased.
     */
    private String product_id,trx_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView, otherwise it
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_paycoins);

        LinearLayout container = (LinearLayout) this.findViewById(R.id.layout);
        SetContentLayout(container);
        super.showTopLayout(true);

        super.setTopTitle(getResources().getString(R.string.purchase_gaper_coins));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);

        super.onCreate(savedInstanceState);

        mContext = this;
        initView();

        InitGooglePay();

        tv_coins_tip.setText(setView_agreement());
        tv_coins_tip.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onDestroy() {
        // Frees the billing connection that InitGooglePay opened in onCreate.
        BillingManager.release();
        super.onDestroy();
    }

    private void initView() {
        cardview_coins = this.findViewById(R.id.cardview_coins);
        layout_info = this.findViewById(R.id.layout_info);
        tv_purchase = this.findViewById(R.id.tv_purchase);
        tv_coins_tip = this.findViewById(R.id.tv_coins_tip);
        tv_purchase.setOnClickListener(this);
    }


    /**
     * Builds "<tip> <terms> and <policy>" and makes the terms and policy words clickable; e.g. tip
     * "Read", terms "Terms", policy "Policy" gives "Read Terms and Policy" with spans 5 to 10 and
     * 15 to 21. indexOf takes the first occurrence, so a tip that already contains either word
     * moves that span onto the tip.
     */
    private SpannableString setView_agreement() {
        String agreement_info = getResources().getString(R.string.coins_tip);
        String terms = getResources().getString(R.string.terms);
        String policy = getResources().getString(R.string.policy);
        agreement_info = agreement_info + " " + terms + " and " + policy;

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
     * Opens the in-app web screen with the page title and address passed as extras.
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

    /**
     * Redraws every pack row from scratch, highlighting the row at index and copying its item id
     * into product_id, so product_id always follows the current selection.
     */
    private void setView_coins() {
        LayoutInflater _mInflater = LayoutInflater.from(mContext);
        layout_info.removeAllViewsInLayout();
        for (int i = 0; i < purchaseVec_coins.size(); i++) {
            // Anonymous listeners can only capture effectively final locals, hence the copy of i.
            final int finalI = i;
            View convertView = _mInflater.inflate(R.layout.item_pay_coins, null);

            LinearLayout layout_item = convertView.findViewById(R.id.layout_item);
            TextView tv_content = convertView.findViewById(R.id.tv_content);

            PurchaseInfo purchaseInfo = purchaseVec_coins.get(i);

            if (index == i) {
                product_id = purchaseInfo.item;
                layout_item.setBackgroundResource(R.drawable.banyuan_bk_blue_tc_touming);
            } else
                layout_item.setBackgroundResource(R.drawable.bg_banyuan_gray);

            // Row text combines the server description with Play's localized price for the
            // matching productId; a row with no matching SKU keeps its layout's default text.
            for (int j=0;j<skuDetailsList.size();j++) {
                SkuDetails skuDetails = skuDetailsList.get(j);
                if (skuDetails.productId.equals(purchaseInfo.item)) {
                    String price_msg = getResources().getString(R.string.video_total_minutes);
                    tv_content.setText(String.format(price_msg,purchaseInfo.desc,skuDetails.priceText));
                }
            }

            // Re-renders only when a different row is tapped, so tapping the selected row does
            // nothing.
            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index != finalI) {
                        index = finalI;
                        setView_coins();
                    }
                }
            });
            layout_info.addView(convertView);
        }
    }

    private void InitGooglePay(){
        BillingManager.init(this, new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
                Log.w("GooglePay","onProductPurchased:"+productId);
                // With no transaction details nothing is sent for verification; trx_id is whatever
                // the last RequestPay stored.
                if (details != null) {
                    String purchaseData = details.purchaseInfo.responseData;
                    String dataSignature = details.purchaseInfo.signature;
                    VerifyGooglePay(purchaseData, dataSignature, trx_id);
                }
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.w("GooglePay","onPurchaseHistoryRestored");
                for(String sku : BillingManager.getBillingProcessor().listOwnedSubscriptions())
                    Log.w("GooglePay", "Owned Subscription: " + sku);
            }

            @Override
            public void onBillingError(int errorCode, @Nullable Throwable error) {
                Log.w("GooglePay","onBillingError:"+(error != null ? error.getMessage() : errorCode));
            }

            @Override
            public void onBillingInitialized() {
                Log.w("GooglePay","onBillingInitialized");
                // The product list is loaded only after billing is ready because getPrice_premium
                // queries BillingManager right away.
                GetCoinsLevel();
            }
        });
    }

    // 获取金币充值商品列表
    private void GetCoinsLevel() {
        if (dialog_loading != null)
            dialog_loading.create().show();

        ApiClient.getApiService().getCoinsLevel(token, 1).enqueue(new BaseCallback<PurchaseInfoList>() {
            @Override
            protected void onSuccess(Call<Result<PurchaseInfoList>> call, PurchaseInfoList data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                // Products are stored before getPrice_premium, which reads this list to build the
                // SKU id list.
                purchaseVec_coins = data.products;

                getPrice_premium();
            }

            @Override
            protected void onFail(Call<Result<PurchaseInfoList>> call, @Nullable Throwable t, @Nullable Response<Result<PurchaseInfoList>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    // 购买商品接口
    private void RequestPay() {
        if (dialog_loading != null)
            dialog_loading.create().show();

        // The server order is created before the Play purchase so its trx_id exists when the
        // purchase callback needs it.
        ApiClient.getApiService().RequestPay_Video(token,product_id).enqueue(new BaseCallback<OrderInfo>() {
            @Override
            protected void onSuccess(Call<Result<OrderInfo>> call, OrderInfo data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                trx_id = data.trx_id;
                // The Play purchase flow starts only after the server accepted the order.
                BillingManager.purchase(product_id);
            }

            @Override
            protected void onFail(Call<Result<OrderInfo>> call, @Nullable Throwable t, @Nullable Response<Result<OrderInfo>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    private void VerifyGooglePay(String purchaseData, String dataSignature, String trx_id) {
        if (dialog_loading != null)
            dialog_loading.create().show();

        // On success a toast is shown and a broadcast with the refresh action lets any registered
        // receiver reload the user's info.
        ApiClient.getApiService().VerifyGooglePay_Coins(token, purchaseData, dataSignature, trx_id).enqueue(new BaseCallback<Void>() {
            @Override
            protected void onSuccess(Call<Result<Void>> call, Void data) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();

                Toast.makeText(mContext,getResources().getString(R.string.successfully),Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.refreshuserinfo_1");
                mContext.sendBroadcast(intent);
            }

            @Override
            protected void onFail(Call<Result<Void>> call, @Nullable Throwable t, @Nullable Response<Result<Void>> response) {
                if (dialog_loading != null)
                    dialog_loading.DialogStop();
                super.onFail(call, t, response);
            }
        });
    }

    private List<SkuDetails> skuDetailsList;
    private ArrayList<String> sku_list_premium;

    /**
     * Collects the server item ids, consumes any copy the user already owns, then loads Play
     * details for those ids. Play does not let a managed product be bought again until it is
     * consumed, so this keeps coin packs repeatable.
     */
    private void getPrice_premium() {
        sku_list_premium = new ArrayList<>();
        for (int i = 0; i < purchaseVec_coins.size(); i++) {
            sku_list_premium.add(purchaseVec_coins.get(i).item);
        }

        for (int i=0;i<sku_list_premium.size();i++) {
            TransactionDetails jsonPurchase = BillingManager.getPurchaseTransactionDetails(sku_list_premium.get(i));
            if (jsonPurchase != null) {
                BillingManager.consumePurchase(jsonPurchase.productId);
            }
        }

        skuDetailsList = BillingManager.getVideoChatDetailList(sku_list_premium);

        // Nothing is shown when no details come back; the card stays hidden.
        if (skuDetailsList != null && skuDetailsList.size() > 0) {
            // Drawing is handed to iapHandler as message 101 rather than done here.
            iapHandler.sendEmptyMessage(101);
        }
    }

    /**
     * A Handler built with no looper binds to the thread that creates it, here the main thread
     * during activity construction, so handleMessage can touch views.
     */
    Handler iapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    // The card appears only when the counts match, i.e. every server product got
                    // Play details; a partial result leaves it hidden.
                    if (skuDetailsList.size() == purchaseVec_coins.size()) {
                        cardview_coins.setVisibility(View.VISIBLE);
                        setView_coins();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void TopLeftButtonClick() {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and reports the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v == tv_purchase) {
            // Ignores taps until setView_coins has selected a product.
            if (!TextUtils.isEmpty(product_id))
                RequestPay();
        }
    }

    /**
     * Span that forwards taps to the given listener and draws its text in blue without an
     * underline.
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
        public void onClick(View view) {
            mListener.onClick(view);
        }

        /**
         * 重写父类updateDrawState方法，去掉下划线并设置字体颜色
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.textcolor_blue));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // The Play purchase screen returns here; BillingProcessor handles its own results and
            // only unhandled ones reach the base class. Any exception is swallowed.
            if (!BillingManager.getBillingProcessor().handleActivityResult(requestCode, resultCode, data))
                super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
        }
    }
}
