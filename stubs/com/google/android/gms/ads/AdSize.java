/*
 * Stand-in for the ad network's AdSize: banner sizes carry no meaning while no ad loads.
 */
package com.google.android.gms.ads;

/**
 * Carries no width or height, unlike the Google Mobile Ads AdSize, whose sizes have set
 * dimensions.
 */
public final class AdSize {

	public static final AdSize $__ = new AdSize();

	private AdSize() {
	}
}
