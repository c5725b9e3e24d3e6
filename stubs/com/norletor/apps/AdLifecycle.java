/*
 * Stand-in for the ad network's activity lifecycle hooks: they only hand the activity to the ad
 * network, which is not reachable here.
 */
package com.norletor.apps;

import android.app.Activity;

public final class AdLifecycle {

	private AdLifecycle() {
	}

	public static void resume(Activity activity) {
	}

	public static void pause(Activity activity) {
	}
}
