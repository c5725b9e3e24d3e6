/*
 * Stand-in for the fallback ad network: no ad can be shown offline, so showInterstitial answers
 * the callback at once.
 */
package com.ironsource.mobilcore;

import android.app.Activity;

public final class MobileCore {

	private MobileCore() {
	}

	public static void showInterstitial(Activity activity, CallbackResponse callback) {
		// Shows no ad and answers at once, where the real MobileCore first tries to show one.
		callback.onConfirmation(CallbackResponse.TYPE.INTERSTITIAL_NOT_SHOWN);
	}
}
