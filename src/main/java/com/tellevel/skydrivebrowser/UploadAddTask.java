package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * Queues local files and folders as upload rows into the cloud folder folderId (titled
 * folderTitle), with the manager's token row and the overwrite setting, then starts UploadService.
 */
public class UploadAddTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private ArrayList<Object> mUploadCadidates = null;
	private String mFolderId = null;
	private String mFolderTitle = null;
	private ProgressDialog mLoadingDialog;

	public UploadAddTask(Activity context, SkyDriveManager manager, ArrayList<Object> uploadList,
			String folderId, String folderTitle) {
		mContext = context;
		mCloudManager = manager;
		mUploadCadidates = uploadList;
		mFolderId = folderId;
		mFolderTitle = folderTitle;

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
	 * when there are no tokens to queue with. Only File entries are queued.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		int result = -1;
		if (mUploadCadidates != null && mFolderId != null) {
			if (!mCloudManager.isSessionValid() && !mCloudManager.refreshToken()) {
				return -14;
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean overwriteMode = prefs.getBoolean("overwrite_mode", false);
			int tokenId = Util.getTokenIndex(mContext, mCloudManager);
			for (Object item : mUploadCadidates) {
				if (item instanceof File) {
					result = Util.addUploadList(mContext, tokenId, (File) item, mFolderId, mFolderTitle,
							overwriteMode, 0);
					if (result <= 0) {
						break;
					}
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
			Util.startUploadService(mContext);
			Util.showToastLong(mContext, mContext.getString(R.string.msg_queued_upload));
		} else {
			Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_add_queue));
		}
	}
}
