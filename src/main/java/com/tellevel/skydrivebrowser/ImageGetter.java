/*
 * Runs one daemon worker thread that waits on this object's monitor for a request from
 * setPosition, takes it, and hands it to load. load decodes each wanted image in turn and posts
 * the results through the request's GetterHandler. The fields hold only the pending request: work
 * copies them under the lock and clears mCB, so a later setPosition becomes the next request.
 * mGeneration ties every result to its request, and isCurrent is checked between downloads and
 * again on the handler's thread. The loop ends only on stop() or an interrupt.
 */
package com.tellevel.skydrivebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.utils.ImageDownloader;

import java.util.LinkedList;

/**
 * A worker thread that loads the images of one request at a time. A new request, cancelCurrent()
 * or stop() drops the one in hand: what it has yet to load is skipped and what it has loaded is
 * recycled instead of handed on.
 */
public class ImageGetter {

	private static final String TAG = ImageGetter.class.getSimpleName();

	// The request waiting for the worker, if any; all guarded by this.
	private int mCurrentPosition;
	private ImageGetterCallback mCB;
	private LinkedList<SkyDriveItemInfo> mImages;
	private GetterHandler mHandler;
	// Counts requests and cancels, so work for an older request can tell it is no longer wanted.
	private int mGeneration;
	private boolean mDone;

	/**
	 * The worker starts at once and idles in work() until the first setPosition. Being a daemon,
	 * it does not keep the process alive.
	 */
	public ImageGetter(Context context) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, "ImageGetter");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Loads, in cb's load order, the thumbnail and the full image cb asks for of each
	 * images[pos + offset], and hands each to cb.imageLoaded through handler. images is read under
	 * its own lock, which whoever adds to it meanwhile must hold.
	 */
	public synchronized void setPosition(int pos, ImageGetterCallback cb,
			LinkedList<SkyDriveItemInfo> images, GetterHandler handler) {
		mCurrentPosition = pos;
		mCB = cb;
		mImages = images;
		mHandler = handler;
		// Bumping the generation makes isCurrent false for everything the previous request still
		// has in flight. notifyAll wakes the worker if it is waiting.
		mGeneration++;
		notifyAll();
	}

	public synchronized void cancelCurrent() {
		// Clearing mCB withdraws a request the worker has not yet taken, and the increment drops
		// one it is already loading. No notify is needed, since the worker is given nothing new to
		// do.
		mCB = null;
		mGeneration++;
	}

	/**
	 * Ends the worker; a download under way is finished and thrown away.
	 */
	public synchronized void stop() {
		mDone = true;
		mCB = null;
		mGeneration++;
		notifyAll();
	}

	private synchronized boolean isCurrent(int generation) {
		return generation == mGeneration;
	}

	private void work() {
		while (true) {
			int pos, generation;
			ImageGetterCallback cb;
			LinkedList<SkyDriveItemInfo> images;
			GetterHandler handler;
			synchronized (this) {
				// Waits while there is neither a request nor a stop. An interrupt ends the thread
				// just as stop() does.
				while (!mDone && mCB == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (mDone) {
					return;
				}
				pos = mCurrentPosition;
				cb = mCB;
				images = mImages;
				handler = mHandler;
				generation = mGeneration;
				// Clearing mCB marks the request as taken, so after load the loop waits again
				// unless setPosition has stored a newer request meanwhile.
				mCB = null;
			}
			// load runs outside the lock, so setPosition, cancelCurrent and stop never wait for a
			// download.
			load(pos, cb, images, handler, generation);
		}
	}

	private void load(int pos, ImageGetterCallback cb, LinkedList<SkyDriveItemInfo> images,
			GetterHandler handler, int generation) {
		// Example: pos 5 with loadOrder {0, 1, -1} loads items 5, 6 and 4. Indexes below zero or
		// past the list's end are skipped rather than failing, so the ends of the list need no
		// special case.
		for (int offset : cb.loadOrder()) {
			int index = pos + offset;
			if (images == null || index < 0) {
				continue;
			}
			SkyDriveItemInfo item;
			// The size check and the get are made together under the list's lock, so an add cannot
			// fall between them.
			synchronized (images) {
				if (index >= images.size()) {
					continue;
				}
				item = images.get(index);
			}
			// isCurrent is checked before each download, so a cancelled request stops fetching at
			// the next image rather than after the whole order.
			if (isCurrent(generation) && cb.wantsThumbnail(pos, offset)) {
				Bitmap b = decode(item.thumb, null);
				post(b, pos, offset, true, cb, handler, generation);
			}
			if (isCurrent(generation) && cb.wantsFullImage(pos, offset)) {
				// normalurl is preferred, and fullurl is used only when it is null.
				String url = item.normalurl != null ? item.normalurl : item.fullurl;
				// When noResize() is true, the size passed is null and decode keeps the image at
				// its own size.
				Bitmap b = decode(url, cb.noResize() ? null : cb.fullImageSizeToUse(pos, offset));
				post(b, pos, offset, false, cb, handler, generation);
			}
		}
		// completed is posted only if no new request, cancel or stop has come in. It is queued on
		// the same handler after this run's imageLoaded messages, so it runs after them.
		if (isCurrent(generation)) {
			final ImageGetterCallback callback = cb;
			handler.postGetterCallback(new Runnable() {
				public void run() {
					callback.completed();
				}
			});
		}
	}

	private void post(Bitmap b, final int pos, final int offset, final boolean isThumb,
			final ImageGetterCallback cb, GetterHandler handler, final int generation) {
		// A failed download or decode posts nothing, so imageLoaded is simply not called for that
		// image.
		if (b == null) {
			return;
		}
		final RotateBitmap bitmap = new RotateBitmap(b, 0);
		handler.postGetterCallback(new Runnable() {
			public void run() {
				// The generation is checked again on the handler's thread, because a cancel may
				// arrive after the bitmap was posted. A stale bitmap is recycled here instead of
				// being handed to a callback that no longer wants it.
				if (isCurrent(generation)) {
					cb.imageLoaded(pos, offset, bitmap, isThumb);
				} else {
					bitmap.recycle();
				}
			}
		});
	}

	/**
	 * Fetches and decodes url, halving the size as often as needed for it to fit within
	 * maxSize's sides (whichever way round), or at its own size when maxSize is null. Null when
	 * the image cannot be had.
	 */
	private static Bitmap decode(String url, Point maxSize) {
		if (url == null) {
			return null;
		}
		byte[] data = ImageDownloader.getBytes(url);
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (maxSize != null) {
			// The first pass only fills outWidth and outHeight, without decoding pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			// Comparing long side with long side and short with short lets a portrait image fit a
			// landscape bound. Example: 4000x3000 against 800x1280 gives maxLong 1280 and maxShort
			// 800. sample goes 1, 2, 4 and stops at 4, since 1000 <= 1280 and 750 <= 800.
			int longSide = Math.max(options.outWidth, options.outHeight);
			int shortSide = Math.min(options.outWidth, options.outHeight);
			int maxLong = Math.max(maxSize.x, maxSize.y);
			int maxShort = Math.min(maxSize.x, maxSize.y);
			int sample = 1;
			while (longSide / sample > maxLong || shortSide / sample > maxShort) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
		}
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (b == null) {
			Log.w(TAG, "couldn't decode " + url);
		}
		return b;
	}
}
