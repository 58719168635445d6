/*
 * Wraps each image-getter Runnable in a Message tagged IMAGE_GETTER_CALLBACK and runs it in
 * handleMessage on this handler's looper. Because of the tag, removeAllGetterCallbacks can drop
 * every pending one in a single call.
 */
package com.tellevel.skydrivebrowser;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the image getter's callbacks on the thread that made it. They travel as messages of their
 * own kind, so they can be dropped all at once without touching other posts to this handler.
 */
public class GetterHandler extends Handler {

	private static final int IMAGE_GETTER_CALLBACK = 1;

	@Override
	public void handleMessage(Message message) {
		// Messages with any other what are ignored, so only those posted through
		// postDelayedGetterCallback are run.
		if (message.what == IMAGE_GETTER_CALLBACK) {
			((Runnable) message.obj).run();
		}
	}

	public void postGetterCallback(Runnable callback) {
		postDelayedGetterCallback(callback, 0);
	}

	public void postDelayedGetterCallback(Runnable callback, long delay) {
		// The Runnable rides in obj, and handleMessage casts it back.
		Message message = obtainMessage(IMAGE_GETTER_CALLBACK, callback);
		sendMessageDelayed(message, delay);
	}

	public void removeAllGetterCallbacks() {
		removeMessages(IMAGE_GETTER_CALLBACK);
	}
}
