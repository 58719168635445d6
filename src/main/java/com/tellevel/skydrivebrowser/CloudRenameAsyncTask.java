/*
 * Renames a cloud item in the background while a progress dialog is shown. The constructor resets
 * the manager's cancel flag and builds the dialog, so the task is created on the UI thread.
 * doInBackground refreshes the token only when the session is invalid, then asks the manager to
 * rename. onPostExecute closes the dialog and broadcasts the result through
 * SkyDriveUtil.sendMessage.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;

/**
 * Renames a cloud item to newName + ext (ext may be null) and reports "cloudrename" with 1 on
 * success or -1 otherwise, an empty name included.
 */
public class CloudRenameAsyncTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private SkyDriveItemInfo mItem = null;
	private String mNewName = null;
	private String mExt = null;
	private ProgressDialog mLoadingDialog;

	public CloudRenameAsyncTask(Activity context, SkyDriveManager manager, SkyDriveItemInfo item,
			String newName, String ext) {
		mContext = context;
		mCloudManager = manager;
		mItem = item;
		mNewName = newName;
		mExt = ext;

		// Resets the shared manager's cancel flag before this task's work begins.
		mCloudManager.setProcessCancel(false);

		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getString(R.string.msg_renaming));
	}

	@Override
	protected void onPreExecute() {
		// The dialog is not shown over a finishing activity; onPostExecute checks isShowing, so an
		// unshown dialog is never dismissed.
		if(!mContext.isFinishing()){
			mLoadingDialog.show();
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int result = SkyDriveReurn.STATUS_FAIL;
		if (mItem != null && mNewName != null && mNewName.length() > 0) {
			String name = mNewName;
			// The extension is appended unchanged, so any dot must be part of it: "report" with
			// ".txt" gives "report.txt".
			if (mExt != null) {
				name += mExt;
			}
			// refreshToken is tried only when the session is invalid; if it fails, the result
			// stays STATUS_FAIL.
			if (mCloudManager.isSessionValid() || mCloudManager.refreshToken()) {
				// Any non-null reply counts as success; its contents are not read.
				if (mCloudManager.renameItem(mItem.id, name) != null) {
					result = SkyDriveReurn.STATUS_OK;
				}
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		if (mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
		SkyDriveUtil.sendMessage(mContext, "cloudrename", postResult, null);
	}
}
