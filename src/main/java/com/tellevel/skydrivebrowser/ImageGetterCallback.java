/*
 * Implemented by the viewer to steer one ImageGetter request: the load order, which images and
 * sizes are wanted, and where results go. The query methods run on the worker thread, while
 * imageLoaded and completed run on the handler's thread, and completed never comes for a cancelled
 * or replaced request.
 */
package com.tellevel.skydrivebrowser;

import android.graphics.Point;

/**
 * What ImageGetter asks of its caller for one request at image position pos. offset is the
 * distance from pos of the image in question, one of loadOrder(). imageLoaded and completed come
 * through the request's handler; the rest are asked on the getter's thread.
 */
public interface ImageGetterCallback {
	public void imageLoaded(int pos, int offset, RotateBitmap bitmap, boolean isThumb);
	public boolean wantsThumbnail(int pos, int offset);
	public boolean wantsFullImage(int pos, int offset);
	/**
	 * Offsets may be negative; ImageGetter skips any that fall outside the list.
	 */
	public int[] loadOrder();
	/**
	 * True decodes the full image at its own size, false no larger than fullImageSizeToUse.
	 */
	public boolean noResize();
	public Point fullImageSizeToUse(int pos, int offset);
	public void completed();
}
