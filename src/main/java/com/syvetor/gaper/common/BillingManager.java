package com.syvetor.gaper.common;

import android.app.Activity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play billing for the pay screens, over one BillingProcessor at a time: init binds it to
 * the screen that buys, release lets it go when that screen closes. No licence key is set here.
 */
public class BillingManager {
	private static BillingProcessor billingProcessor;
	private static Activity mActivity;

	public static void init(Activity activity, BillingProcessor.IBillingHandler handler) {
		mActivity = activity;
		billingProcessor = BillingProcessor.newBillingProcessor(activity, null, handler);
		billingProcessor.initialize();
	}

	public static BillingProcessor getBillingProcessor() {
		return billingProcessor;
	}

	public static void release() {
		if (billingProcessor != null) {
			billingProcessor.release();
		}
		mActivity = null;
	}

	/** Buys a one-time (in-app) product: coins. */
	public static void purchase(String productId) {
		billingProcessor.purchase(mActivity, productId);
	}

	/** Buys a subscription: VIP. */
	public static void subscribe(String productId) {
		billingProcessor.subscribe(mActivity, productId);
	}

	public static TransactionDetails getPurchaseTransactionDetails(String productId) {
		return billingProcessor.getPurchaseTransactionDetails(productId);
	}

	public static void consumePurchase(String productId) {
		billingProcessor.consumePurchase(productId);
	}

	/** The subscriptions' (VIP) details. */
	public static List<SkuDetails> getSkuDetailList(ArrayList<String> productIds) {
		return billingProcessor.getSubscriptionListingDetails(productIds);
	}

	/** The one-time products' (coins) details. */
	public static List<SkuDetails> getVideoChatDetailList(ArrayList<String> productIds) {
		return billingProcessor.getPurchaseListingDetails(productIds);
	}
}
