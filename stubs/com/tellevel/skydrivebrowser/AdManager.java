package com.tellevel.skydrivebrowser;

import android.app.Activity;

/**
 * Stand-in for the ad network's wrapper that MainActivity drives (its library can't be had here).
 * It keeps the calls MainActivity makes and shows no ads.
 */
public class AdManager {
	/** Called on every creation of the activity with the current locale's language. */
	public void init(Activity activity, String language) {
	}

	/** onResume. */
	public void startAdSolution() {
	}

	/** onPause. */
	public void endAdSolution() {
	}

	/** onDestroy. */
	public void doDestory() {
	}
}
