/*
 * Deletes the caller's list in order on a background thread. Each top-level entry is named through
 * publishProgress and then removed depth-first, and mProgressCount counts the finished entries for
 * the UI thread. Cancelling the dialog calls cancel(true); both loops poll isCancelled, and
 * onCancelled then reports -99 in place of onPostExecute. closeDialog is the single exit that
 * dismisses the dialog and sends the result.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.List;

/**
 * Deletes local files and folders (folders with everything in them) on a background thread with
 * progress in a dialog, then reports the result as "delete": 1 when all went, -1 when one could
 * not be deleted, -99 on cancel.
 */
public class DeleteAsyncTask extends AsyncTask<Void, String, Integer> {
	Activity mContext = null;
	private List<File> mDeleteCadidates = null;
	/**
	 * Written on the background thread and read in onProgressUpdate; it counts top-level entries,
	 * not the files inside folders.
	 */
	private int mProgressCount;

	private OneLineDialog mDeletingDialog;

	public DeleteAsyncTask(Activity context, List<File> deleteList) {
		mContext = context;
		mDeleteCadidates = deleteList;

		// The count passed here is the number of top-level entries, the same unit mProgressCount
		// counts.
		mDeletingDialog = new OneLineDialog(mContext, R.string.delete, mDeleteCadidates.size(),
				true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// cancel(true) also interrupts the background thread; the deletion loops
						// stop at their next isCancelled check.
						cancel(true);
					}
				});
	}

	@Override
	protected void onPreExecute() {
		mProgressCount = 0;
		if(!mContext.isFinishing()){
			mDeletingDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Stays 1 on cancel, but after a cancel onPostExecute is not called, and onCancelled sends
		// -99 instead.
		int result = 1;
		for (File file : mDeleteCadidates) {
			if (isCancelled()) {
				break;
			}
			publishProgress(file.getName());
			// One failed entry stops the whole list; the entries before it are already deleted.
			if (!deleteFile(file)) {
				result = -1;
				break;
			}
			mProgressCount++;
		}
		return result;
	}

	/**
	 * Depth-first: a folder's contents go before the folder itself. Stops at the first failure
	 * or on cancel.
	 */
	private boolean deleteFile(File file) {
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			// An unreadable folder yields null; the folder's own delete below then decides the
			// result.
			if (children != null) {
				for (File child : children) {
					if (isCancelled() || !deleteFile(child)) {
						return false;
					}
				}
			}
		}
		// File.delete fails on a non-empty folder, so a child left behind makes its parent fail as
		// well.
		return file.delete();
	}

	/**
	 * The bar shows the items done; the text names the one being deleted, "n of size".
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		mDeletingDialog.setProgress(mProgressCount);
		// Example: while the third of five is deleted, the bar is at 2 and the text shows the name
		// with 3 and 5 filled into the deleting format.
		mDeletingDialog.setMessage(values[0] + " - " + String.format(mContext.getString(R.string.deleting),
				mProgressCount + 1, mDeleteCadidates.size()));
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		closeDialog(-99);
		super.onCancelled();
	}

	private void closeDialog(int postResult) {
		if (mDeletingDialog.isShowing()) {
			mDeletingDialog.dismiss();
		}
		// Only a failure shows a toast; -99 from a cancel shows none.
		if (postResult == -1) {
			Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_delete_local));
		}
		// Sent after a failure or cancel too, since some items may already be gone.
		SkyDriveUtil.sendMessage(mContext, "delete", postResult, null);
	}
}
