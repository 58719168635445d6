package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import java.io.File;

/**
 * Queues the camera folder (setting camera_folder, DCIM on external storage by default) for
 * upload into CameraUpload/<Build.MODEL> in the cloud, the folder MonitorService fills with new
 * photos, then starts UploadService.
 */
public class UploadAddCameraTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private ProgressDialog mLoadingDialog;

	public UploadAddCameraTask(Activity context, SkyDriveManager manager) {
		mContext = context;
		mCloudManager = manager;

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
	 * Returns the new row's id, -1 when it could not be added, -2 when the cloud folder could not
	 * be made and -14 when there are no tokens.
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String camerafolder = prefs.getString("camera_folder",
				Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		boolean overwriteMode = prefs.getBoolean("overwrite_mode", false);

		if (!mCloudManager.isSessionValid() && !mCloudManager.refreshToken()) {
			return -14;
		}
		String storeId = mCloudManager.recursiveCreateFolder(mContext, SkyDriveManager.CLOUD_ROOT_FOLDER,
				"CameraUpload/" + Build.MODEL);
		if (storeId == null) {
			return -2;
		}
		int tokenId = Util.getTokenIndex(mContext, mCloudManager);
		return Util.addUploadList(mContext, tokenId, new File(camerafolder), storeId, Build.MODEL,
				overwriteMode, 0);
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
