/*
 * A template for the queueing tasks: onPreExecute shows the loading dialog, doInBackground checks
 * the token and calls the subclass's addRows, and onPostExecute picks the service and toast.
 * mUpload chooses startUploadService over startDownloadService.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.utils.Util;

/**
 * What the queueing tasks share: the loading dialog, the stored tokens (refreshed when expired),
 * the token row and the overwrite setting for the new rows, and at the end the service that takes
 * the rows started with its message, or the failure message.
 */
public abstract class QueueAddTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private boolean mUpload;
	private ProgressDialog mLoadingDialog;

	public QueueAddTask(Activity context, SkyDriveManager manager, boolean upload) {
		mContext = context;
		mCloudManager = manager;
		mUpload = upload;

		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getString(R.string.msg_adding_queue));
	}

	@Override
	protected void onPreExecute() {
		// Showing a dialog over a finishing activity would fail, so it is skipped. onPostExecute
		// checks isShowing for the same case.
		if(!mContext.isFinishing()){
			mLoadingDialog.show();
		}
	}

	/**
	 * Adds the rows with the token row's id; returns the last row's id, or a code of 0 or less.
	 */
	protected abstract int addRows(int tokenId, boolean overwriteMode);

	/**
	 * Returns addRows' result, or -14 when there are no tokens to queue with.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		// A valid session skips the refresh. An expired one is refreshed once, and the task gives
		// up if that fails.
		if (!mCloudManager.isSessionValid() && !mCloudManager.refreshToken()) {
			return SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
		}
		// When the setting was never stored, it reads as false.
		boolean overwriteMode = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getBoolean("overwrite_mode", false);
		return addRows(Util.getTokenIndex(mContext, mCloudManager), overwriteMode);
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		// Any positive result counts as success, since addRows returns a row id. 0 and every
		// negative code fall to the failure toast.
		if (postResult > 0 && mUpload) {
			Util.startUploadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_queued_upload));
		} else if (postResult > 0) {
			Util.startDownloadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_start_download_service));
		} else {
			Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_add_queue));
		}
	}
}
