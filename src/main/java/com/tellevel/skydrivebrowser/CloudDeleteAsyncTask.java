/*
 * Deletes a list of cloud items one at a time on a background thread, while a dialog shows which
 * item is being removed and how many are done. onPreExecute takes wake and Wi-Fi locks and shows
 * the dialog, and doInBackground walks the list and posts progress to a Handler. closeDialog is
 * reached from either onPostExecute or onCancelled; it releases the locks, dismisses the dialog
 * and broadcasts the result. The worker and the Handler share a progress counter that starts at 1
 * and grows by one for each successful delete.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.utils.Util;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDeleteAsyncTask extends AsyncTask<Void, Void, Integer> {
	private final static String TAG = CloudDeleteAsyncTask.class.getSimpleName();

	Context mContext = null;
	SkyDriveManager mCloudManager = null;
	private List<SkyDriveItemInfo> mDownloadCadidates = null;

	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;
	private int mProgressCount;

	private OneLineDialog mDownloadingDialog;

	/**
	 * Clears the manager's cancel flag, which an earlier cancelled task on the same manager may
	 * have left set. The dialog's maximum is the item count, and cancelling the dialog cancels the
	 * task.
	 */
	public CloudDeleteAsyncTask(Context context, SkyDriveManager manager,
			List<SkyDriveItemInfo> downloadList) {
		mContext = context;
		mCloudManager = manager;
		mDownloadCadidates = downloadList;

		mCloudManager.setProcessCancel(false);

		mDownloadingDialog = new OneLineDialog(mContext, R.string.delete,mDownloadCadidates.size(),
				true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelDownload();
					}
				});
	}

	/**
	 * This Handler is built when the task is constructed and uses that thread's looper, so
	 * messages posted from doInBackground are handled there. Any code not listed falls to the
	 * default branch and shows the failure toast.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SkyDriveReurn.PROGRESS_MAX:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setProgressMax((Long) msg.obj);
				}
				break;
			// The counter runs one ahead of the deleted count. With 3 items, after the second
			// delete it is 3, so progress is 2 and the text uses 3 of 3. After the third delete it
			// is 4, so progress is 3 and the text is left unchanged.
			case SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setProgress(mProgressCount - 1);
					if(mProgressCount <= mDownloadCadidates.size() ){
						String message = String.format(
							mContext.getString(R.string.deleting),
								mProgressCount,
								mDownloadCadidates.size());
						mDownloadingDialog.setMessage(message);
					}
				}
				break;
			case SkyDriveReurn.PROGRESS_MESSAGE:
				if (mDownloadingDialog != null) {
					mDownloadingDialog.setMessage((String) msg.obj);
				}
				break;
			case SkyDriveReurn.STATUS_ERROR_CANCEL:
				Util.showToastLong(mContext,mContext.getString(R.string.msg_cancelled_download));
				break;
			default:
				Util.showToastLong(mContext,mContext.getString(R.string.msg_fail_download));
				break;
			}

		}
	};

	/**
	 * The locks stay held until closeDialog. The cast assumes the context is an Activity; any
	 * exception here, including that cast, is logged and posted as STATUS_FAIL.
	 */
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

			mProgressCount = 1;

			if(mContext != null && !((Activity) mContext).isFinishing()){
				mDownloadingDialog.show();
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(SkyDriveReurn.STATUS_FAIL);
			Log.e(TAG,e.getMessage(), e);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		int result = SkyDriveReurn.STATUS_FAIL;
		boolean bRet = true;

		try {
			if (mDownloadCadidates != null) {
				Iterator<SkyDriveItemInfo> iter = mDownloadCadidates.iterator();
				// Stops at the first failed delete, which reports the failure, or on cancel, and
				// the remaining items are left in place.
				while (iter.hasNext() && !isCancelled()){
					SkyDriveItemInfo entity = iter.next();
					// The title is posted before the network delete so the dialog names the item
					// while it is being removed.
					if(mHandler != null){
						Message msg = Message.obtain();
						msg.what = SkyDriveReurn.PROGRESS_MESSAGE;
						msg.obj = entity.title;
						mHandler.sendMessage(msg);
					}

					bRet = mCloudManager.deleteFile(entity.id);
					// A failure exits before the counter moves, so the counter still points at the
					// failed item.
					if( !bRet ){
						mHandler.sendEmptyMessage(result);
						break;
					}
					mProgressCount++;

					mHandler.sendEmptyMessage(SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY);
				}
			}
		} catch (Exception e) {
			// Any exception thrown during the loop ends it and is posted as STATUS_FAIL, and the
			// counter reached so far is still returned.
			mHandler.sendEmptyMessage(result);
			Log.e(TAG,e.getMessage(), e);
		}

		return mProgressCount;
	}
	
	private boolean recurciveDelete(String folderID){
		boolean bRet = false;
		try {
			if( folderID != null ){
				bRet = true;
				JSONObject folderInfo = mCloudManager.getJSONData(folderID);
				int countFile = 0 ;
				int nFileLimit = 50;
				int nFileOffset = 0;
				if( folderInfo != null){
					countFile = folderInfo.getInt("count");				
				}
				// Always read from offset 0, since deleted children drop out of the listing
				while( countFile > 0){
					JSONObject files = mCloudManager.getJSONData(folderID + "/files?limit=" + nFileLimit + "&offset=" + nFileOffset);
					if( files != null){
						JSONArray filedatas = files.getJSONArray("data");		
						for (int j = 0; j < filedatas.length(); j++) { 
							if (isCancelled()) {
								return false;
							}
							JSONObject file = filedatas.getJSONObject(j);
							String fileID = file.getString("id");
							String fileType = file.getString("type");
							String filename = file.getString("name");
							
							if("album".equals(fileType) || "folder".equals(fileType)){
								bRet = recurciveDelete(fileID);
							}else{
								if(mHandler != null){
									Message msg = Message.obtain();
									msg.what = SkyDriveReurn.PROGRESS_MESSAGE;
									msg.obj = filename;
									mHandler.sendMessage(msg);
								}
								bRet = mCloudManager.deleteFile(fileID);
							}
							if( bRet == false){
								break;
							}
						}
					}
					if( bRet == false){
						break;
					}
					folderInfo = mCloudManager.getJSONData(folderID );
					if( folderInfo == null )
						break;
					else
						countFile = folderInfo.getInt("count");		
						
				}
				
				if( bRet == true ){
					bRet = mCloudManager.deleteFile(folderID );
				}
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
			bRet = false;
		}
		return bRet;
	}


	
	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		mCloudManager.setProcessCancel(true);
		closeDialog(mProgressCount);

		super.onCancelled();
	}

	/**
	 * This is the single end path, so each lock taken in onPreExecute is released once. A
	 * cancelled task also posts the cancel toast, and the counter is always broadcast under
	 * "clouddelete".
	 */
	private void closeDialog(int postResult){
		if(isCancelled()) {
			mHandler.sendEmptyMessage(SkyDriveReurn.STATUS_ERROR_CANCEL) ;
		} 
		if (mWakeLock != null) mWakeLock.release();
		if (mWifiLock != null) mWifiLock.release();

		if(mDownloadingDialog != null) {
			mDownloadingDialog.dismiss();
		}

		SkyDriveUtil.sendMessage(mContext,"clouddelete",postResult,null);
	}

	/**
	 * cancel(true) may interrupt the worker thread; onCancelled then runs on the UI thread.
	 */
	protected void cancelDownload() {
		cancel(true);
	}

}
