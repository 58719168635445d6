/*
 * Keeps bitmaps by position in a LinkedHashMap in insertion order, capped at mSize; each put
 * recycles a replaced bitmap and the oldest entries beyond the cap. As a recycler it frees only
 * bitmaps the cache does not hold, so a cached thumbnail stays usable after a view lets go of it.
 * Every method is synchronized, so puts from loading threads and recycles from views do not
 * interleave.
 */
package com.tellevel.skydrivebrowser;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The thumbnails of the last few image positions, oldest dropped first. As the image views'
 * recycler it keeps the bitmaps it holds and recycles the others.
 */
public class BitmapCache implements ImageViewTouchBase.Recycler {

	private final int mSize;
	private final LinkedHashMap<Integer, Bitmap> mBitmaps = new LinkedHashMap<Integer, Bitmap>();

	public BitmapCache(int size) {
		mSize = size;
	}

	public synchronized boolean hasBitmap(int pos) {
		Bitmap b = mBitmaps.get(pos);
		// A stored bitmap may have been recycled elsewhere, so that counts as missing.
		return b != null && !b.isRecycled();
	}

	public synchronized void put(int pos, Bitmap bitmap) {
		// Removing and then re-putting moves pos to the newest end; re-putting the same bitmap
		// does not recycle it.
		Bitmap old = mBitmaps.remove(pos);
		if (old != null && old != bitmap) {
			old.recycle();
		}
		mBitmaps.put(pos, bitmap);
		// Iterates from the oldest entry; with mSize 3, a fourth position recycles and drops the
		// first one put.
		Iterator<Bitmap> it = mBitmaps.values().iterator();
		while (mBitmaps.size() > mSize) {
			it.next().recycle();
			it.remove();
		}
	}

	public synchronized void recycle(Bitmap b) {
		if (!mBitmaps.containsValue(b)) {
			b.recycle();
		}
	}

	public synchronized void clear() {
		for (Map.Entry<Integer, Bitmap> e : mBitmaps.entrySet()) {
			e.getValue().recycle();
		}
		mBitmaps.clear();
	}
}
