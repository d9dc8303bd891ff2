package com.syvetor.gaper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import org.robolectric.Shadows;

/**
 * Test helper: the host's part of Google Play, installing its package and binding the given
 * billing service as the Play Store would.
 */
public class PlayStore {
	public static void install(Application app, IBinder billingService) {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		Shadows.shadowOf(app.getPackageManager()).installPackage(store);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), billingService);
	}
}
