package com.syvetor.gaper;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Test-only billing service that answers paid: a purchase opens a checkout whose result
 * (checkout()) is the paid purchase of the product asked for.
 */
public class PaidBilling extends InAppBillingService {
	private String sku;
	private String payload;

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		this.sku = sku;
		this.payload = developerPayload;
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, RESULT_OK);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
				PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/** What Play's checkout hands back: the purchase of the last product asked for. */
	public Intent checkout() throws Exception {
		String data = new JSONObject().put("orderId", "GPA." + System.nanoTime()).put("packageName", "com.syvetor.gaper")
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", "token." + System.nanoTime()).toString();
		return new Intent().putExtra(RESPONSE_CODE, RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", "signature");
	}
}
