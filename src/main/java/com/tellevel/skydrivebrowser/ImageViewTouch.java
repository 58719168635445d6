/*
 * Adds the entry points the viewer's gestures use. zoomToPoint and postTranslateCenter both move
 * the zoom matrix and then re-centre, so the image never drifts off the view. The last touch-down
 * point is recorded before the base class sees the event and is left in public fields for callers.
 */
package com.tellevel.skydrivebrowser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The viewer's image: zoom about a point, panning that keeps the image on screen, and the
 * trackball moving a zoomed image.
 */
public class ImageViewTouch extends ImageViewTouchBase {

	private boolean mEnableTrackballScroll;

	// Where the last touch on the view went down; -1 when there is none.
	public float mLastXTouchPos = -1;
	public float mLastYTouchPos = -1;

	public ImageViewTouch(Context context) {
		super(context);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableTrackballScroll(boolean enable) {
		mEnableTrackballScroll = enable;
	}

	/**
	 * Pans by (dx, dy), then moves the image back so it still covers the view.
	 */
	public void postTranslateCenter(float dx, float dy) {
		postTranslate(dx, dy);
		center();
	}

	public void zoomToPoint(float scale, float x, float y) {
		zoomTo(scale, x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN updates the point, so moves and ups leave it where the gesture began.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastXTouchPos = event.getX();
			mLastYTouchPos = event.getY();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// A trackball step moves a zoomed image by a tenth of the view.
		if (mEnableTrackballScroll && event.getAction() == MotionEvent.ACTION_MOVE
				&& getScale() > 1F) {
			// Example: in a view 480 wide, a trackball step of x = 1 pans the image 48 pixels
			// left, because the sign is flipped.
			postTranslateCenter(-event.getX() * getWidth() / 10F, -event.getY() * getHeight() / 10F);
			return true;
		}
		return super.onTrackballEvent(event);
	}
}
