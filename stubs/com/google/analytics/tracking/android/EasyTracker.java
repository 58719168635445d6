/*
 * One shared instance; the context is ignored here, unlike the real tracker, which reads its
 * settings through it.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics library's EasyTracker, which no package registry serves: it records
 * nothing and sends nothing. Only the members the app calls.
 */
public class EasyTracker {

	private static EasyTracker sInstance;

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
