/*
 * Shows images fetched over HTTP in image views. download puts the placeholder up at once and
 * records in mWanted which url the view now waits for. A shared pool thread then fetches the bytes
 * with getBytes and decodes them, and the bitmap is posted back to the main thread. There it is
 * shown only if the view still waits for that same url. download and the posted check both run on
 * the main thread, so mWanted is only touched there.
 */
package com.tellevel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fills image views with images fetched from their urls, off the UI thread.
 */
public class ImageDownloader {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	/**
	 * Static, so all instances share it: at most three fetches run at once and later ones queue
	 * behind them.
	 */
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	// The url each view waits for. List rows are reused, so a row may want another url by the
	// time an image arrives, and then that image is dropped.
	private final WeakHashMap<ImageView, String> mWanted = new WeakHashMap<ImageView, String>();

	/**
	 * Shows placeholder in view at once, and the image at url once it is fetched and decoded if
	 * the view still wants it. A failure leaves the placeholder. Called on the UI thread.
	 */
	public void download(Context context, final String url, final ImageView view, Bitmap placeholder) {
		view.setImageBitmap(placeholder);
		// Replaces any url the view waited for before, so an earlier fetch for this view that ends
		// later fails the check below.
		mWanted.put(view, url);
		sExecutor.execute(new Runnable() {
			public void run() {
				byte[] data = getBytes(url);
				final Bitmap bitmap = data == null ? null
						: BitmapFactory.decodeByteArray(data, 0, data.length);
				// Covers both a failed fetch and bytes BitmapFactory cannot decode; nothing is
				// posted and the placeholder stays.
				if (bitmap == null) {
					return;
				}
				mHandler.post(new Runnable() {
					public void run() {
						if (url.equals(mWanted.get(view))) {
							mWanted.remove(view);
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * The body of a GET of url, or null when it fails or does not answer 200.
	 */
	public static byte[] getBytes(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			HttpEntity entity = response.getEntity();
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
				Log.w(TAG, "error " + response.getStatusLine().getStatusCode() + " fetching " + url);
				return null;
			}
			return EntityUtils.toByteArray(entity);
		} catch (Exception e) {
			Log.w(TAG, "couldn't fetch " + url, e);
			return null;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
