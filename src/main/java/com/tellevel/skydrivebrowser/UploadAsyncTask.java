/*
 * Uploads a list of local files, folders and content Uris into one cloud folder on a background
 * thread while a progress dialog is shown. onPreExecute takes wake and Wi-Fi locks and shows the
 * dialog. doInBackground walks the list, refreshes the session when it has lapsed, and recurses
 * into folders through uploadFolderToCloud. The worker posts status and progress codes to
 * mHandler, which updates the dialogs and counters on the main thread. When a file already exists,
 * the worker asks for a choice and waits until the duplicate dialog's dismiss listener writes it
 * into mCheckOverwrite; closeDialog, reached from onPostExecute or onCancelled, releases the locks
 * and dismisses the dialogs.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.utils.Util;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class UploadAsyncTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = UploadAsyncTask.class.getSimpleName();

	Activity mContext;
	SkyDriveManager mCloudManager;
	private List<Object> 			mUploadCadidates = null;
	private String 					mStorePath;

	private DuplicateDialog			mDuplicateDialog;
	private TransferDialog			mUploadingDialog;
	/**
	 * -1 means no choice yet. It is written on the main thread by the dismiss listener and read in
	 * a wait loop by the worker, hence volatile. A DOWNLOAD_COPY_ALL or DOWNLOAD_DONT_COPY_ALL
	 * value stays set for later items, so the prompt is not shown again.
	 */
	private volatile int			mCheckOverwrite = -1;
	/**
	 * Counts finished top-level items. mHandler increments it on STATUS_OK and the worker
	 * increments it for skipped items, so both threads write it.
	 */
	private int						mProgressCount;
	private int						mSuccessCount;
	private int						mSubSuccessCount;
	
	// for locking system
	private PowerManager.WakeLock mWakeLock;
	private WifiManager.WifiLock mWifiLock;

	
	/**
	 * storePathID is the cloud folder id that receives the uploads. The manager's cancel flag is
	 * cleared so that a cancel from an earlier run does not stop this one.
	 */
	public UploadAsyncTask(Activity context, SkyDriveManager manager, List<Object> uploadList, String storePathID) {
		mContext = context;
		mCloudManager = manager;
		mUploadCadidates = uploadList;
		mStorePath = storePathID;
		mCloudManager.setProcessCancel(false);
		
		mUploadingDialog = new TransferDialog(mContext, R.string.upload, mUploadCadidates.size(), true, new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the progress dialog cancels the whole upload, not just the current
				// file.
				cancelUpload();
			}
		});
		
		mDuplicateDialog = new DuplicateDialog(mContext, R.string.upload, true , new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mDuplicateDialog != null) {
					mDuplicateDialog.dismiss();
				}
			}
		});
		mDuplicateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// This listener is the only path by which the user's choice reaches the worker,
				// and it also ends the worker's wait loop. A cancelled dialog is dismissed too, so
				// it still ends the wait.
				mCheckOverwrite = mDuplicateDialog.getSelectValue();
			}
		});
	}

	@Override
	protected void onPreExecute() {
		try {
			//Keep the device and Wi-Fi awake during the transfer
			PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				// A partial wake lock keeps the CPU running while the screen may turn off.
				// closeDialog releases it.
				mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				if (mWakeLock != null) {
					mWakeLock.acquire();
				}
			}
			WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
				if (mWifiLock != null) {
					mWifiLock.acquire();
				}
			}
			
			mSuccessCount = 0;
			mProgressCount = 0;
			mSubSuccessCount = 0;

			if (mUploadingDialog != null) {
				String msg = String.format(mContext.getString(R.string.uploading), mProgressCount, mUploadCadidates.size());
				mUploadingDialog.setMessage2(msg);
			}
			
			if (mContext != null && !mContext.isFinishing()) {
				mUploadingDialog.show();
			}
		}
		catch (Exception e) {
			// A failure here only shows the failure toast. doInBackground still runs afterwards.
			mHandler.sendEmptyMessage(SkyDriveReurn.STATUS_FAIL);
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Starts as failure, so a null list or null store path returns STATUS_FAIL. An empty list
		// also returns STATUS_FAIL, because the loop never runs.
		int result = SkyDriveReurn.STATUS_FAIL;
		try {
			if(mUploadCadidates != null && mStorePath != null) {
				Iterator<Object> iter = mUploadCadidates.iterator();
				while (iter.hasNext() && !isCancelled()) {
					//In case of session timeout
					if (!mCloudManager.isSessionValid()) {
						if (!mCloudManager.refreshToken()) {
							// A failed refresh ends the whole upload with the login-failed code,
							// and nothing is posted to the handler.
							return SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
						}
					}

					Object item = iter.next();
					if (item instanceof File) {
						File entity = (File)item;
						//(1) folder case
						if (entity.isDirectory() ) {
								SkyDriveReurn ret = uploadFolderToCloud(entity.getAbsolutePath(), mStorePath);
								// The folder's result is the code of its last processed child, or
								// of the first child that failed. The progress message that
								// follows has a null name, so it shows the top-level count.
								result = ret.getReturnCode();
								Message.obtain(mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, mProgressCount, mUploadCadidates.size(), null).sendToTarget();
						}
						else {
							//(2) file case
							boolean bOverwrite = false;
							// Once "copy all" has been chosen, the first attempt overwrites
							// directly and avoids the duplicate round trip.
							if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
								bOverwrite = true;
							}
							SkyDriveReurn ret = mCloudManager.uploadToCloud(entity.getAbsolutePath(), mStorePath, bOverwrite, mHandler);
							result = ret.getReturnCode();
							if (result == SkyDriveReurn.STATUS_ALREADY_EXIST_FILE) {
								//ask user for overwrite
								if (mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL &&
									mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL) {
									Message.obtain(mHandler, SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM, 0, 0, entity.getName()).sendToTarget();
									// The sentinel is set after the prompt is posted. The worker
									// then spins until the dismiss listener replaces it with the
									// user's choice.
									mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
									while(mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
										try {
											Thread.sleep(1);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}

								//overwrite
								if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE ||
									mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
									ret = mCloudManager.uploadToCloud(entity.getAbsolutePath(), mStorePath, true, mHandler);
									result = ret.getReturnCode();
								}
								else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) {
									result = SkyDriveReurn.STATUS_ERROR_CANCEL;
									ret.setReturnCode(result);
								}
								else {
									// Any other choice, such as skipping this file or skipping
									// all, counts the item as processed without uploading it.
									mProgressCount++;
									mHandler.sendEmptyMessage(SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY);
								}
							}
						}
					}
					else if (item instanceof Uri) {
						Uri entityUri = (Uri)item;
						List<String> segs = entityUri.getPathSegments();
						// The name comes from the last path segment, with the extension taken from
						// the MIME type. For example, ".../42" of type image/jpeg becomes
						// "42.jpg".
						// A type without an extension (a file:// Uri has no type) adds none.
						String fileName = segs.get(segs.size() - 1);
						ContentResolver cr = mContext.getContentResolver();
						String mimeType = cr.getType(entityUri);
						String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
						if (ext != null) fileName += "." + ext;
						// The stream goes straight to the manager without overwrite. Uri items
						// never raise the duplicate prompt.
						InputStream is = cr.openInputStream(entityUri);
						SkyDriveReurn ret = mCloudManager.uploadToCloudByStream(is, fileName, mStorePath, false, mHandler);
						result = ret.getReturnCode();
					}
					
					// Every item's code reaches the handler. STATUS_OK there advances the success
					// and progress counters.
					mHandler.sendEmptyMessage(result);
					if (result == SkyDriveReurn.STATUS_ERROR_NOT_SUPPORTFILE) {
						mProgressCount++;
						mHandler.sendEmptyMessage(SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY);
					}
					else if (result < 1) { 						//Break if upload is NOT success
						break;
					}
				}
			}
		}
		catch (Exception e) {
			// The item that threw failed, whatever an earlier item gave.
			result = SkyDriveReurn.STATUS_FAIL;
			mHandler.sendEmptyMessage(result);
			Log.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Creates a cloud folder with the local folder's name under destinationId, then uploads each
	 * child into it, recursing for subfolders. It returns STATUS_FAIL if the folder is missing,
	 * creation fails or listing fails. An empty folder returns STATUS_OK.
	 */
	private SkyDriveReurn uploadFolderToCloud(String localFolderPath, String destinationId) {
		SkyDriveReurn returnValue = new SkyDriveReurn();
		returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
		File folder = new File(localFolderPath);
		//Directory check
		if(folder == null || !folder.exists()) return returnValue;
		String foldername = folder.getName();
		String cloudfolderId = mCloudManager.createFolder(destinationId, foldername);
		//Create directory
		if(cloudfolderId == null) return returnValue;
		//File list
		File[] files = folder.listFiles();
		if(files == null) return returnValue;
		if(files.length == 0) {
			returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
			return returnValue;
		}
		for (int i = 0; i < files.length; i++) {
			if (isCancelled() ) {
				returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
				return returnValue;
			}
			//Progress within the folder
			Message.obtain(mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, i, files.length, foldername).sendToTarget();
			int result;
			if(files[i].isDirectory()) {
				returnValue = uploadFolderToCloud(files[i].getAbsolutePath(), cloudfolderId);
			}
			else {
				//File
				boolean bOverwrite = false;
				if(mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL){
					bOverwrite = true;
				}
				returnValue = mCloudManager.uploadToCloud(files[i].getAbsolutePath(), cloudfolderId, bOverwrite, mHandler);
				if (returnValue.getReturnCode() == SkyDriveReurn.STATUS_ALREADY_EXIST_FILE) {
					if (mCheckOverwrite != DuplicateDialog.DOWNLOAD_COPY_ALL &&
						mCheckOverwrite != DuplicateDialog.DOWNLOAD_DONT_COPY_ALL) {
						Message.obtain(mHandler, SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM, 0, 0, files[i].getName()).sendToTarget();
						mCheckOverwrite = DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY;
						while(mCheckOverwrite == DuplicateDialog.DOWNLOAD_DUPLICATE_DISPLAY) {
							try {
								// Unlike the top-level wait, this loop checks for cancellation
								// every 50 ms. Cancelling while the prompt is open returns
								// STATUS_ERROR_CANCEL.
								if (isCancelled()) {
									returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
									return returnValue;
								}
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
					if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_N_REPLACE ||
						mCheckOverwrite == DuplicateDialog.DOWNLOAD_COPY_ALL) {
						returnValue = mCloudManager.uploadToCloud(files[i].getAbsolutePath(), cloudfolderId, true, mHandler);
						result = returnValue.getReturnCode();
					}
					else if (mCheckOverwrite == DuplicateDialog.DOWNLOAD_CANCEL) {
						result = SkyDriveReurn.STATUS_ERROR_CANCEL;
						returnValue.setReturnCode(result);
					}
				}
			}
			result = returnValue.getReturnCode();
			Message.obtain(mHandler, SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM, i+1, files.length, foldername).sendToTarget();
			// An unsupported child shows a toast and the folder continues. Any other code below 1
			// is posted and aborts this folder, and the parent loops then abort too.
			if (result == SkyDriveReurn.STATUS_ERROR_NOT_SUPPORTFILE) {
				mHandler.sendEmptyMessage(result);
			}
			else if (returnValue.getReturnCode() < 1) {
				mHandler.sendEmptyMessage(result);
				return returnValue;
			}
		}
		return returnValue;
	}
	
	protected void cancelUpload() {
		//stop any transfer in progress
		mCloudManager.setProcessCancel(true);
		
		cancel(true);
	}
	
	@Override
	protected void onPostExecute(Integer postResult) {
		closeDialog(postResult);
	}

	@Override
	protected void onCancelled() {
		closeDialog(SkyDriveReurn.STATUS_ERROR_CANCEL);
		super.onCancelled();
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the task. That is
	 * where every message sent by the worker is handled.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case SkyDriveReurn.PROGRESS_MAX:
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgressMax(((Number) msg.obj).longValue());
				}
				break;
				
			case SkyDriveReurn.PROGRESS_INIT:
				if (mUploadingDialog != null) {
					mUploadingDialog.initProgress((String)msg.obj);
				}
				break;
				
			case SkyDriveReurn.STATUS_OK:
				mSuccessCount++;
				mProgressCount++;
			// STATUS_OK falls through to here, so the dialog refreshes right after the counters
			// advance.
			case SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY:
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress2(mProgressCount);
					// Keeps the text at no more than n of n.
					if (mProgressCount <= mUploadCadidates.size()) {
						String str = String.format(mContext.getString(R.string.uploading), mProgressCount, mUploadCadidates.size());
						mUploadingDialog.setMessage2(str);
					}
				}
				break;
				
			case SkyDriveReurn.DOWNLOAD_UPDATE_DISPLAY_PARAM:
				if (mUploadingDialog != null) {
					mUploadingDialog.setProgress2Max(msg.arg2);
					mUploadingDialog.setProgress2(msg.arg1);
					String str;
					String foldername = (String) msg.obj;
					if (foldername != null) {
						str = foldername + " - " + String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					}
					else {
						str = String.format(mContext.getString(R.string.uploading), msg.arg1, msg.arg2);
					}
					mUploadingDialog.setMessage2(str);
				}
				break;
			case SkyDriveReurn.DOWNLOAD_DUPLICATE_CONFIRM:
				if (mContext != null && !mContext.isFinishing()) {
					mDuplicateDialog.setFileName((String) msg.obj);	
					mDuplicateDialog.show();
				}
				break;
			case SkyDriveManager.MSG_TRANSFER_BYTES:
				if (mUploadingDialog != null) {
					// arg1 carries the transfer progress of the current file.
					mUploadingDialog.setProgress(msg.arg1);
				}
				break;
			case SkyDriveReurn.STATUS_ERROR_NOT_SUPPORTFILE:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_not_support));
				break;
			case SkyDriveReurn.STATUS_ERROR_CANCEL:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_cancelled_upload));
				break;
			case SkyDriveReurn.STATUS_FAIL:
				Util.showToastLong(mContext, mContext.getString(R.string.msg_fail_upload));
				break;
			default:
				break;
			}
		}
	};	
	
	private void closeDialog(int postResult) {
		
		// The locks are released whether or not the activity is finishing, so they do not outlive
		// the task.
		if (mWakeLock != null) {
			mWakeLock.release();
		}
		if (mWifiLock != null) {
			mWifiLock.release();
		}
		try {
			if (!mContext.isFinishing()) {
				if (mDuplicateDialog != null && mDuplicateDialog.isShowing()) {
					mDuplicateDialog.dismiss();
				}
				if (mUploadingDialog != null && mUploadingDialog.isShowing()) {
					mUploadingDialog.dismiss();
				}
			}
		}
		catch (IllegalArgumentException e) {
			Log.d(TAG, e.getMessage());
		}
		// The result message goes out only if at least one upload succeeded.
		if (mSuccessCount > 0 || mSubSuccessCount > 0) {
			SkyDriveUtil.sendMessage(mContext, "upload", postResult, null);
		}
	}
}
