/*
 * Stand-in for the fallback ad network's callback, answered when its interstitial is done.
 */
package com.ironsource.mobilcore;

public interface CallbackResponse {

	enum TYPE {
		INTERSTITIAL_NOT_SHOWN
	}

	void onConfirmation(TYPE type);
}
