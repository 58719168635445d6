/*
 * Keeps three matrices: mBaseMatrix fits the RotateBitmap in the view, mSuppMatrix holds zoom and
 * pan, and mDisplayMatrix, their product, is what ImageView draws with. Every change rebuilds the
 * product through getImageViewMatrix and setImageMatrix, and each zoom is followed by center() so
 * the image keeps covering the view. A bitmap the view replaces goes to the Recycler, so the view
 * holds what it shows until it hands it on. Fitting needs the view's size, so a bitmap set before
 * layout waits for onLayout.
 */
package com.tellevel.skydrivebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a RotateBitmap fitted and centred in the view by a base matrix, with the user's zoom and
 * pan kept apart in a second matrix on top of it. getScale() is that zoom: 1 is the fitted image.
 */
public class ImageViewTouchBase extends ImageView {

	/**
	 * Takes the bitmaps a view lets go of.
	 */
	public interface Recycler {
		public void recycle(Bitmap b);
	}

	// Fits and centres the bitmap in the view.
	private final Matrix mBaseMatrix = new Matrix();
	// The zoom and pan on top of the base matrix.
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDisplayMatrix = new Matrix();
	private final float[] mMatrixValues = new float[9];

	private RotateBitmap mBitmapDisplayed;
	private boolean mBitmapIsThumb;
	private Recycler mRecycler;

	// A bitmap set before the view had a size is shown at the first layout.
	private Runnable mOnLayoutRunnable;

	public ImageViewTouchBase(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public void setRecycler(Recycler r) {
		mRecycler = r;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Runnable r = mOnLayoutRunnable;
		if (r != null) {
			// The field is cleared before running, because the run may defer again if the width is
			// still zero, and that new deferral must not be wiped.
			mOnLayoutRunnable = null;
			r.run();
		} else if (mBitmapDisplayed != null) {
			getProperBaseMatrix(mBitmapDisplayed, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * Shows nothing; the bitmap shown so far goes to the recycler.
	 */
	public void clear() {
		setImageRotateBitmapResetBase(null, true);
	}

	/**
	 * Shows bitmap fitted to the view with no zoom, except that a full image replacing a thumbnail
	 * keeps the zoom and pan the user set on the thumbnail.
	 */
	public void setImageRotateBitmapResetBase(final RotateBitmap bitmap, final boolean isThumb) {
		// With no width the fit would come out as a zero scale. The latest call replaces any
		// earlier deferred one.
		if (getWidth() <= 0) {
			mOnLayoutRunnable = new Runnable() {
				public void run() {
					setImageRotateBitmapResetBase(bitmap, isThumb);
				}
			};
			return;
		}

		// This is computed before setDisplayed replaces mBitmapDisplayed, because it depends on
		// what was shown before: only a thumbnail followed by a full image keeps the zoom.
		boolean keepZoom = mBitmapIsThumb && !isThumb && mBitmapDisplayed != null && bitmap != null;
		if (bitmap != null && bitmap.getBitmap() != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
			setDisplayed(bitmap);
		} else {
			mBaseMatrix.reset();
			setDisplayed(null);
		}
		mBitmapIsThumb = isThumb;
		if (!keepZoom) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	private void setDisplayed(RotateBitmap bitmap) {
		// The old bitmap goes to the recycler only after the drawable no longer uses it. It is not
		// recycled when the same Bitmap is set again, since it would still be on screen.
		Bitmap old = mBitmapDisplayed != null ? mBitmapDisplayed.getBitmap() : null;
		Bitmap b = bitmap != null ? bitmap.getBitmap() : null;
		setImageDrawable(b != null ? new BitmapDrawable(getResources(), b) : null);
		mBitmapDisplayed = b != null ? bitmap : null;
		if (old != null && old != b && mRecycler != null) {
			mRecycler.recycle(old);
		}
	}

	private void getProperBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		// The rotation is applied first, so w and h are the turned sizes. Example: a 1000x500
		// image in a 480x800 view gives scale min(0.48, 1.6) = 0.48, so it is 480x240 on screen
		// and moved down (800 - 240) / 2 = 280.
		float scale = Math.min(viewWidth / w, viewHeight / h);

		matrix.reset();
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
	}

	private Matrix getImageViewMatrix() {
		// Base first, then supp, so the zoom and pan act in view coordinates on the fitted image.
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		// MSCALE_X alone equals the zoom, because only uniform scales and translations ever go
		// into mSuppMatrix.
		return mMatrixValues[Matrix.MSCALE_X];
	}

	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/**
	 * Zooms about the point (centerX, centerY) of the view, which stays where it is unless the
	 * image would then leave part of the view empty.
	 */
	protected void zoomTo(float scale, float centerX, float centerY) {
		// Example: at zoom 2, zoomTo(3, x, y) scales by 1.5 about (x, y), which is the point the
		// postScale leaves fixed.
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
		setImageMatrix(getImageViewMatrix());
		center();
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * Moves the image back on screen: centred on an axis where it is smaller than the view,
	 * else with no empty space at either edge.
	 */
	protected void center() {
		if (mBitmapDisplayed == null) {
			return;
		}
		// The bitmap's own unrotated bounds are mapped through the full display matrix, which
		// includes the rotation, so the rect is the image as drawn.
		RectF rect = new RectF(0, 0, mBitmapDisplayed.getBitmap().getWidth(),
				mBitmapDisplayed.getBitmap().getHeight());
		getImageViewMatrix().mapRect(rect);
		postTranslate(centerDelta(rect.left, rect.right, getWidth()),
				centerDelta(rect.top, rect.bottom, getHeight()));
	}

	/**
	 * Example: an image from 100 to 400 in a view of 480 is shorter than the view, so it moves
	 * (480 - 300) / 2 - 100 = -10 to sit at 90 to 390. One from 50 to 1000 is longer and starts
	 * inside the view, so it moves -50 to close the gap on the left.
	 */
	private static float centerDelta(float start, float end, int viewSize) {
		if (end - start < viewSize) {
			return (viewSize - (end - start)) / 2F - start;
		} else if (start > 0) {
			return -start;
		} else if (end < viewSize) {
			return viewSize - end;
		}
		return 0;
	}
}
