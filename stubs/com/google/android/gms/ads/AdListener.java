/*
 * Stand-in for the ad network's AdListener: no ad network is reachable here, so no ad ever
 * loads and nothing calls these methods.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
