/*
 * Sits between an upload body and the connection. Each write first checks the manager's cancel
 * flag and throws IOCancelException if it is set, then passes the bytes on, then posts their count
 * to the Handler. The retry handler in SkyDrive.getHttpClient recognizes the exception and does
 * not retry, so a cancel ends execute at once.
 */
package com.tellevel.skydrive;

import android.os.Handler;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes an upload body through to the connection, reports each written chunk to the Handler as
 * SkyDriveManager.MSG_TRANSFER_BYTES with the byte count in arg1, and stops the upload with
 * IOCancelException once the manager's cancel flag is set.
 */
public class SkyDriveOutputStream extends FilterOutputStream {

	/**
	 * Thrown from a write when the transfer was cancelled, so that it leaves HttpClient.execute
	 * and the caller can tell a cancel from a network error.
	 */
	public static class IOCancelException extends IOException {

		private static final long serialVersionUID = 1L;

		public IOCancelException(String message) {
			super(message);
		}
	}

	private final Handler mHandler;
	private final SkyDriveManager mManager;

	/**
	 * handler and manager may be null: no progress is sent, or the upload cannot be cancelled.
	 */
	public SkyDriveOutputStream(OutputStream out, Handler handler, SkyDriveManager manager) {
		super(out);
		mHandler = handler;
		mManager = manager;
	}

	@Override
	public void write(int b) throws IOException {
		// The cancel check comes before the write, so no byte goes out once cancel is seen.
		checkCancel();
		out.write(b);
		// Progress is posted only after out accepted the bytes, so a failed write is never
		// counted.
		sendTransferBytes(1);
	}

	// FilterOutputStream would write the array one byte at a time, so it goes to out whole.
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checkCancel();
		out.write(b, off, len);
		sendTransferBytes(len);
	}

	private void checkCancel() throws IOCancelException {
		if (mManager != null && mManager.getProcessCancel()) {
			throw new IOCancelException("upload cancelled");
		}
	}

	private void sendTransferBytes(int len) {
		// Zero-length writes send no message. The receiver adds up arg1 values, so for example
		// writes of 4096 and 1024 bytes post 4096 and then 1024.
		if (mHandler != null && len > 0) {
			mHandler.obtainMessage(SkyDriveManager.MSG_TRANSFER_BYTES, len, 0, null).sendToTarget();
		}
	}
}
