/*
 * Creates a folder with the given name inside the manager's current folder on a background thread,
 * behind a loading dialog and wake and Wi-Fi locks. doInBackground returns STATUS_OK when the
 * manager hands back a new folder ID, and STATUS_FAIL otherwise. closeDialog is reached from
 * onPostExecute or onCancelled; it releases the locks, closes the dialog and broadcasts the result
 * under "newfolder", except after a cancel.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;

public class CloudNewFolderAsyncTask extends AsyncTask<Void, Void, Integer> {
	private final static String TAG = CloudNewFolderAsyncTask.class.getSimpleName();
	
	Activity mContext = null;
	SkyDriveManager mCloudManager = null;
	private String mNewFolderName = null;
	private ProgressDialog mLoadingDialog;
	
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	public CloudNewFolderAsyncTask(Activity context, SkyDriveManager manager, 
			String newFolderName) {
		mContext = context;
		mCloudManager = manager;
		mNewFolderName = newFolderName;
		
		mCloudManager.setProcessCancel(false);
		
		mLoadingDialog = new ProgressDialog(mContext);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mLoadingDialog.setMessage(mContext.getResources().getString(R.string.msg_creating_folder));
	}
	
	@Override
	protected void onPreExecute() {
		try {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (mWakeLock != null) {
					mWakeLock.acquire();
				}
			}
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if (mWifiLock != null) {
					mWifiLock.acquire();
				}
			}
			if(mContext != null && !mContext.isFinishing()){	
				mLoadingDialog.show();
			}
		} catch (Exception e) {
			Log.e(TAG,e.getMessage(), e);
		}		
	}
	@Override
	protected Integer doInBackground(Void... params) {
		int result = SkyDriveReurn.STATUS_FAIL;
		
		if (mNewFolderName != null) {
			String folderPath = mCloudManager.getCurrentFolderID();
			String folderID = mCloudManager.createFolder(folderPath, mNewFolderName);
			if( folderID != null){
				result = SkyDriveReurn.STATUS_OK;
			}
		}

		return result;
	}
	
	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}
	
	@Override
	protected void onCancelled() {
		mCloudManager.setProcessCancel(true);
		closeDialog(SkyDriveReurn.STATUS_ERROR_CANCEL);

		super.onCancelled();
	}
	
	private void closeDialog(int postResult){
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();
		
		// The dialog is dismissed only while it is showing and the activity is not finishing, so a
		// dialog whose window is already going away is left alone.
		if( !mContext.isFinishing() && (mLoadingDialog != null && mLoadingDialog.isShowing()) ) {
			mLoadingDialog.dismiss();
		}

		// -99 marks a cancelled task; no result is reported then
		if( postResult != SkyDriveReurn.STATUS_ERROR_CANCEL )
			SkyDriveUtil.sendMessage(mContext,"newfolder",postResult,null);
		
	}
}
