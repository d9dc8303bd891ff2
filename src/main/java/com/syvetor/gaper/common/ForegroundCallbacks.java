/*
 * init registers one instance with the application and returns it, so that listeners can be added.
 * started counts the activities between onStart and onStop. When one activity opens another, the
 * new one starts before the old one stops, so the count never passes through zero.
 */
package com.syvetor.gaper.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app's first activity starts (foreground) and when its last one
 * stops (background).
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
	/**
	 * Copy-on-write, so a listener can be added while others are being notified.
	 */
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private int started = 0;

	public interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	public static ForegroundCallbacks init(Application application) {
		ForegroundCallbacks callbacks = new ForegroundCallbacks();
		application.registerActivityLifecycleCallbacks(callbacks);
		return callbacks;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Post-increment: only the step from 0 to 1 notifies.
		if (started++ == 0) {
			for (Listener listener : listeners) {
				listener.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Pre-decrement: only the step from 1 to 0 notifies.
		if (--started == 0) {
			for (Listener listener : listeners) {
				listener.onBecameBackground();
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
