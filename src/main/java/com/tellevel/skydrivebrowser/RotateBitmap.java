/*
 * Pairs a Bitmap with a rotation reduced modulo 360. getWidth and getHeight swap the sides for
 * quarter turns, and getRotateMatrix maps the bitmap into a box of those sizes with its corner at
 * the origin, ready for ImageViewTouchBase to scale.
 */
package com.tellevel.skydrivebrowser;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A Bitmap with the rotation, in degrees clockwise, it is to be shown at.
 */
public class RotateBitmap {

	private Bitmap mBitmap;
	private int mRotation;

	public RotateBitmap(Bitmap bitmap, int rotation) {
		mBitmap = bitmap;
		mRotation = rotation % 360;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	boolean isOrientationChanged() {
		// Example: 90 and 270 give odd quotients and swap the sides, while 0 and 180 do not. A
		// rotation of -90 gives -1, whose remainder -1 is also non-zero.
		return (mRotation / 90) % 2 != 0;
	}

	/**
	 * Width and height as shown, that is after the rotation.
	 */
	int getWidth() {
		return isOrientationChanged() ? mBitmap.getHeight() : mBitmap.getWidth();
	}

	int getHeight() {
		return isOrientationChanged() ? mBitmap.getWidth() : mBitmap.getHeight();
	}

	/**
	 * Turns the bitmap about its centre and moves it back to the origin.
	 */
	Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (mRotation != 0) {
			matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
			matrix.postRotate(mRotation);
			matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
		}
		return matrix;
	}

	public void recycle() {
		// A second call does nothing, since the field is cleared after the first; getBitmap then
		// returns null.
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}
}
