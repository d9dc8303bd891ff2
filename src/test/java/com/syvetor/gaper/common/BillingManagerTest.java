/*
 * Runs the in-app billing wrapper end to end under Robolectric. It installs a billing service into
 * PlayStore, which turns the market check from false to true. It then starts the static
 * BillingManager with a handler that logs each callback into a list and pumps the main looper
 * until initialization is logged. The same list then shows that product and subscription lookups
 * return details in request order and that a purchase and a subscription each end in an error with
 * nothing owned.
 */
package com.syvetor.gaper.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.syvetor.gaper.PlayStore;
import com.syvetor.gaper.utils.MarketUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	@Test
	public void billingStartsListsTheProductsAskedForAndAPurchaseEndsUnpaid() throws Exception {
		// Callbacks are logged in arrival order, and assertions compare its toString, so any extra
		// or reordered callback fails the test.
		final List<String> events = new ArrayList<>();
		// Checked before install so the test proves that the install on the next line is what
		// makes the check pass.
		assertEquals(false, MarketUtils.CheckSupportGooglePlay(RuntimeEnvironment.getApplication()));
		PlayStore.install(RuntimeEnvironment.getApplication(), new InAppBillingService());
		assertTrue(MarketUtils.CheckSupportGooglePlay(RuntimeEnvironment.getApplication()));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BillingManager.init(activity, new BillingProcessor.IBillingHandler() {
			public void onProductPurchased(String productId, TransactionDetails details) {
				events.add("purchased " + productId);
			}

			public void onPurchaseHistoryRestored() {
			}

			public void onBillingError(int errorCode, Throwable error) {
				events.add("error");
			}

			public void onBillingInitialized() {
				events.add("initialized");
			}
		});
		// Initialization is reported asynchronously, so this idles the main looper up to 100 times
		// with 20 ms sleeps (about 2 s at most) and stops as soon as "initialized" is logged.
		for (int i = 0; i < 100 && !events.contains("initialized"); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertEquals("[initialized]", events.toString());

		List<SkuDetails> coins = BillingManager.getVideoChatDetailList(new ArrayList<>(Arrays.asList("gaper.coins.100", "gaper.coins.500")));
		// Details come back in the order asked: index 1 is the 500 pack, and a coin pack is not a
		// subscription.
		assertEquals(2, coins.size());
		assertEquals("gaper.coins.500", coins.get(1).productId);
		assertEquals(false, coins.get(0).isSubscription);
		List<SkuDetails> vips = BillingManager.getSkuDetailList(new ArrayList<>(Arrays.asList("gaper.vip.1m")));
		// The VIP product looked up through getSkuDetailList reports isSubscription true.
		assertTrue(vips.get(0).isSubscription);

		BillingManager.purchase("gaper.coins.100");
		BillingManager.subscribe("gaper.vip.1m");
		// Neither call completes a payment here; each yields exactly one error callback, and no
		// transaction or owned product is left behind.
		assertEquals("[initialized, error, error]", events.toString());
		assertNull(BillingManager.getPurchaseTransactionDetails("gaper.coins.100"));
		assertTrue(BillingManager.getBillingProcessor().listOwnedProducts().isEmpty());
		BillingManager.release();
	}
}
