package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import java.util.ArrayList;

/**
 * Queues the cloud items as download rows into storePath, with the manager's token row and the
 * overwrite setting, then starts DownloadService, which does the transfer.
 */
public class DownloadAddTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private ArrayList<SkyDriveItemInfo> mDownloadCadidates = null;
	private String mStorePath = null;
	private ProgressDialog mLoadingDialog;

	public DownloadAddTask(Activity context, SkyDriveManager manager,
			ArrayList<SkyDriveItemInfo> downloadList, String storePath) {
		mContext = context;
		mCloudManager = manager;
		mDownloadCadidates = downloadList;
		mStorePath = storePath;

		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getString(R.string.msg_adding_queue));
	}

	@Override
	protected void onPreExecute() {
		if(!mContext.isFinishing()){
			mLoadingDialog.show();
		}
	}

	/**
	 * Returns the last row's id, -1 when a row could not be added or nothing was given, and -14
	 * when there are no tokens to queue with.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		int result = -1;
		if (mDownloadCadidates != null && mStorePath != null) {
			// Loads the stored tokens, refreshed when expired, so the rows carry current ones.
			if (!mCloudManager.isSessionValid() && !mCloudManager.refreshToken()) {
				return -14;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean overwriteMode = prefs.getBoolean("overwrite_mode", false);
			int tokenId = Util.getTokenIndex(mContext, mCloudManager);
			for (SkyDriveItemInfo item : mDownloadCadidates) {
				result = Util.addDownloadList(mContext, tokenId, item, mStorePath, overwriteMode, 0);
				if (result <= 0) {
					break;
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
		if (postResult > 0) {
			Util.startDownloadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_start_download_service));
		} else {
			Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_add_queue));
		}
	}
}
