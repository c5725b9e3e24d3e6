package com.norletor.apps;

/**
 * The ad network's settings. SettingActivity appends each ad unit's name to this prefix.
 */
public class AdConfig {

	/** The publisher id, a placeholder until the app has an ad account. */
	public static final String idPrefix = "ca-app-pub-0000000000000000";
}
