/*
 * Asks the platform's MediaScannerConnection to scan single files by path, passing itself as the
 * listener, which only logs each completed path; disconnect clears the stored context so later
 * addScanFile calls do nothing.
 */
package com.tellevel.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

/**
 * Hands downloaded files to the system's media scanner, so that the gallery and the music
 * player see them.
 */
public class MediaScanner implements MediaScannerConnection.OnScanCompletedListener {
	private static final String TAG = "MediaScanner";

	private Context mContext;

	public MediaScanner(Context context) {
		// Holding the application context rather than the caller's keeps no activity alive while
		// scans run.
		mContext = context.getApplicationContext();
	}

	public void addScanFile(String path) {
		if (mContext == null || path == null)
			return;
		MediaScannerConnection.scanFile(mContext, new String[] { path }, null, this);
	}

	/**
	 * No more files come; scans already asked for still complete.
	 */
	public void disconnect() {
		mContext = null;
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Log.d(TAG, "scanned " + path);
	}
}
