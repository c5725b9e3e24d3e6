/*
 * Stand-in for the ad network's AdRequest: a request with no settings, which no network answers.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
