/*
 * Runs one background worker that downloads pending entries of the download table, one at a time,
 * until none is left or a cancel is asked for. onStartCommand starts the DownloadThread unless one
 * runs; the thread holds wake and Wi-Fi locks, queries the provider for the first row still at
 * STATUS_NONE, downloads one file or walks a folder through SkyDriveManager, and writes the result
 * back before querying again. mHandler turns the byte counts SkyDriveManager posts into a
 * notification percentage. The static flags bIsRunning and bStopBackup are shared with the binder
 * stub, through which clients poll state, read the current row id and cancel.
 */
package com.tellevel.skydrive.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrivebrowser.R;
import com.tellevel.utils.MediaScanner;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download Service
 * 
 */
public class DownloadService extends Service {
	private final String TAG = "DownloadService";
	
	/**
	 * Static, so it is shared by every instance; the worker sets it as it starts and clears it
	 * just before its final stopSelf.
	 */
	private static boolean	bIsRunning = false;
	/**
	 * Cancel flag that the worker reads between rows and before each folder item; being public, it
	 * can be set without setCancel, which would then not pass the cancel on to SkyDriveManager.
	 */
	public  static boolean	bStopBackup = false;
	/**
	 * Last start id from onStartCommand; stopSelf(int) with it stops the service only if no later
	 * start request has come in.
	 */
	private int				mServiceStartId = -1;

	private DownloadThread	mDownloadThread;
	private SkyDriveManager	mCloudManager;
	private MediaScanner	mMediaScanner;
	/**
	 * Holds the service only weakly; see ServiceStub.
	 */
	private final IBinder 	mBinder = new ServiceStub(this);
	private static String	mTitle;			// notification title
	private static String	mMode;			// notification mode
	private static int		mProgress;		// notification progress (percent)
	private static long		mTotalCount;	// notification item count
	/**
	 * Bytes received so far in the current transfer; reset when PROGRESS_MAX arrives and divided
	 * by mTotalSize to get mProgress.
	 */
	private static long		mTransferredSize;
	private static long		mTotalSize;
	/**
	 * Provider _id of the row being downloaded, 0 when idle; clients read it through getID after
	 * ACTION_DOWNLOAD_CHANGED.
	 */
	private static int 		mID = 0;
	
	

	/* Broadcast constants */
	public static final String ACTION_DOWNLOAD_STARTED = "bolero.intent.action.ACTION_DOWNLOAD_STARTED";
	public static final String ACTION_DOWNLOAD_FINISHED = "bolero.intent.action.ACTION_DOWNLOAD_FINISHED";
	public static final String ACTION_DOWNLOAD_CHANGED = "bolero.intent.action.ACTION_DOWNLOAD_CHANGED";

	// Progress handler
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SkyDriveReurn.PROGRESS_MAX:	// transfer started, obj holds the total size
				mTotalSize = (Long) msg.obj;
				mTransferredSize = 0;
				mProgress = 0;
				showNotify(0);
				break;
			case SkyDriveManager.MSG_TRANSFER_BYTES:	// transfer progress, arg1 holds the transferred bytes
				mTransferredSize += msg.arg1;
				int percent = 0;
				if (mTotalSize > 0) {
					// Example: 500,000 of 2,000,000 bytes gives 25; a total of 0 keeps the percent
					// at 0 rather than dividing by zero.
					percent = (int) (mTransferredSize * 100 / mTotalSize);
				}
				// Posting only when the whole percent changes gives one notification update per
				// step, however many chunks arrive.
				if (mProgress != percent) {
					mProgress = percent;
					showNotify(mProgress);
				}
				break;
			default:
				break;
			}
		}
	};

	public DownloadService() {
		super();
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
			
	public long getID() {
		return mID;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Stops the service when the last client unbinds and no download runs; returning true asks
		// the system to call onRebind on later binds.
		if (!bIsRunning)
			stopSelf(mServiceStartId);
		return true;
	}

	@Override
	public void onDestroy() {
		// onDestroy does not end the worker thread; only the cancel flag makes it finish.
		setCancel(true);
		super.onDestroy();
	}
	
	public void setCancel(boolean bCancel) {
		bStopBackup = bCancel;
		// Also passes the flag to the active SkyDriveManager so a transfer in progress can stop;
		// the field is null between runs because downloadProcess clears it in its finally block.
		if (mCloudManager != null) {
			mCloudManager.setProcessCancel(bStopBackup);
		}
	}
	
	/**
	 * Returns 1 or 0 rather than a boolean, the int form the binder's isRunning passes on.
	 */
	public int isRunning() {
		int nRet = 0;
		if (bIsRunning) {
			nRet = 1;
		}
		return nRet;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Recorded on every start so the worker's final stopSelf uses the newest id.
		mServiceStartId = startId;
		if (!bIsRunning) {
			downloadThread();
		}
		// START_STICKY: if the process is killed the system recreates the service and calls
		// onStartCommand again, which starts a new worker for the rows still pending.
		return START_STICKY;
	}
	
	/**
	 * download thread
	 */
	private void downloadThread() {
		synchronized (this) {
			// The null check under the monitor keeps a second start from launching a second worker
			// while one exists.
			if (mDownloadThread == null) {
				mMode = getString(R.string.download);
				mDownloadThread = new DownloadThread(this);
				mDownloadThread.start();
			}
		}
	}

	// The worker thread and the progress handler on the main thread both post; one at a time, so
	// a progress post can't carry a title that the worker's last post has already replaced.
	private synchronized void showNotify(String title, int progress, long count) {
		NotifyManager notify = new NotifyManager(this, 8899);

		if (notify != null) {
			mTitle = title;
			mTotalCount = count;
			notify.showNotification(0, title, mMode, progress, count);
		}
	}

	private synchronized void showNotify(int progress) {
		NotifyManager notify = new NotifyManager(this, 8899);
		if (notify != null) {
			notify.showNotification(0, mTitle, mMode, progress, mTotalCount);
		}
	}
	
	/**
	 * sendFinishBroadcast
	 * 
	 * @param errorCode 0: without error
	 */
	public void sendFinishBroadcast(int errorCode) {
			Intent intent = new Intent(ACTION_DOWNLOAD_FINISHED);
			this.sendBroadcast(intent);
	}
	
	
	/** DownloadThread class **/
	@SuppressLint("Wakelock")
	private class DownloadThread extends Thread {
		Context mContext = null;
		/**
		 * Number of pending rows found by the latest query, shown in the notification as the item
		 * count.
		 */
		long 	totalCount = 0;

		public DownloadThread(Context context) {
			super("DownloadThread Service"); //$NON-NLS-1$
			this.mContext = context;
		}

		@Override
		public void run() {
			// Set before the locks are taken, so isRunning reports 1 for the whole run, setup
			// included.
			bIsRunning = true;
			// Clears any earlier cancel so a new run does not stop at once.
			setCancel(false);
			int errorCode = 0;

			/** Lowers the priority of the current thread **/
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			/** Acquire a partial wake lock **/
			PowerManager.WakeLock wakeLock = null;
			WifiManager.WifiLock wifiLock = null;
			// The partial wake lock keeps the CPU running with the screen off, and the Wi-Fi lock
			// keeps the radio up, for the length of the run; both are released after the finish
			// broadcast.
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						TAG); //$NON-NLS-1$
				if (wakeLock != null)
					wakeLock.acquire();
			}

			/** Acquire a wi-fi lock **/
			WifiManager wm = (WifiManager) mContext
					.getSystemService(Context.WIFI_SERVICE);
			if (wm != null) {
				wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
						TAG); //$NON-NLS-1$
				if (wifiLock != null)
					wifiLock.acquire();
			}

			sendBroadcast(new Intent(ACTION_DOWNLOAD_STARTED));
			// A cancel arriving between setCancel(false) and this check skips the download and
			// still sends the finish broadcast, with code 0.
			if (!bStopBackup) {
				showNotify(getString(R.string.notify_download_start), 0, 0);
				errorCode = downloadProcess();
				// Non-negative codes count as success; the negative branch picks a message for the
				// Wi-Fi and cancel codes and a general one for the rest.
				if (errorCode >= 0) {
					showNotify(getString(R.string.notify_download_completed), 100,
							0);
				} else {
					String msg = null;
					
					if (errorCode == SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE) {
						msg = mContext.getString(R.string.notify_error_wifionly);
					} else if (errorCode == SkyDriveReurn.STATUS_ERROR_CANCEL) {
						msg = mContext.getString(R.string.msg_cancelled_download);
					} else {
						msg = mContext.getString(R.string.notify_error);
					}
					showNotify(msg, 100, errorCode);
				}
				
			}

			// Cleared before bIsRunning, so a start command seen after this point creates a fresh
			// thread; see the check at the end.
			mDownloadThread = null;

			bIsRunning = false;

			sendFinishBroadcast(errorCode);

			// Stored under DOWNLOAD_LAST_ERRORCODE so the outcome outlives the service.
			Util.setLastErrorCode(mContext, "DOWNLOAD_LAST_ERRORCODE", errorCode);
			
			if (wifiLock != null)
				wifiLock.release();

			if (wakeLock != null)
				wakeLock.release();

			// Disconnected only after all rows are done, since addScanFile is called for each
			// finished file.
			if (mMediaScanner != null)
				mMediaScanner.disconnect();

			Log.i(TAG, "DownloadThread end");
			// A start command after bIsRunning was cleared has started a new thread, which keeps
			// its reference and the service. Otherwise the service stops only if no newer start
			// request has arrived since mServiceStartId was recorded.
			synchronized (DownloadService.this) {
				if (mDownloadThread == null)
					stopSelf(mServiceStartId);
			}
		}

		// Download process
		private int downloadProcess() {
			// Handles one pending row per pass: query, take the first row, download it, write its
			// status, repeat. Returns the last row's code (0 if there was none) when no pending
			// row remains, STATUS_FAIL when the provider gives no cursor, STATUS_ERROR_CANCEL
			// after a cancel, or the Wi-Fi or login code that ended the run.
			int errorCode = 0;
			Cursor cur = null;

			//if new processing is started, reset all cancel operation status
			Util.resetAllDownloadCancel(mContext);
			
			// A new manager and scanner for each run; mCloudManager is the object that setCancel
			// talks to.
			mCloudManager = new SkyDriveManager(mContext);
			mMediaScanner = new MediaScanner(mContext);

			StringBuilder where = new StringBuilder();
			where.append("status").append(" = ")
			.append(ProviderConstants.STATUS_NONE);
			// Only rows still at STATUS_NONE are picked; the next pass moves on only if
			// updateDownloadStatus has changed this row's status from STATUS_NONE.
			String whereclause = where.toString();
			Uri uri = ProviderConstants.CONTENT_URI_DOWNLOAD_INFO;
			totalCount = 0;
			try {

				do {
					cur = getContentResolver().query(uri, null, whereclause, null, null);
					if (cur == null) {
						showNotify(mContext.getString(R.string.notify_download_nofiles), 100, 0);
						Log.d(TAG, "No database ");
						return SkyDriveReurn.STATUS_FAIL;
					} else if (!cur.moveToFirst()) {
						Log.d(TAG, "No database or complete ");
						return errorCode;
					} else {
						// Counts the rows still pending, so as each handled row leaves STATUS_NONE
						// the number falls: 5 pending rows show 5, then 4, and so on.
						totalCount = cur.getCount();
						int mIdColumn = cur.getColumnIndexOrThrow("_id");
						int mCloudIdColumn = cur.getColumnIndexOrThrow("cloudId");
						int mTypeColumn = cur.getColumnIndexOrThrow("type");
						int mFullUrlColumn = cur.getColumnIndexOrThrow("fullurl");
						int mSizeColumn = cur.getColumnIndexOrThrow("size");
						int mTitleColumn = cur.getColumnIndexOrThrow("title");
						int mFullpathColumn = cur.getColumnIndexOrThrow("fullpath");
						int mModeColumn = cur.getColumnIndexOrThrow("mode");
						int mAccessTokenColumn = cur.getColumnIndexOrThrow("accessToken");
						int mExpireColumn = cur.getColumnIndexOrThrow("expire");
						int mRefreshTokenColumn = cur.getColumnIndexOrThrow("refreshToken");
						
						// Checked before each row; on failure the row stays pending and the run
						// ends.
						boolean bWifiConn = Util.isValidDataConnection(mContext);
						if (!bWifiConn) {
							Log.w(TAG, "Not Wi-Fi connection");
							return SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE;
						}

						// Published before the broadcast so listeners that call getID get this
						// row.
						mID = cur.getInt(mIdColumn);
						sendBroadcast(new Intent(ACTION_DOWNLOAD_CHANGED));

						String cloudID = cur.getString(mCloudIdColumn);
						String type = cur.getString(mTypeColumn);
						String fullUrl = cur.getString(mFullUrlColumn);
						long filesize = cur.getLong(mSizeColumn);
						String title = cur.getString(mTitleColumn);
						String fullpath = cur.getString(mFullpathColumn);
						int mode = cur.getInt(mModeColumn);
						String accessToken = cur.getString(mAccessTokenColumn);
						long expire = cur.getLong(mExpireColumn);
						String refreshToken = cur.getString(mRefreshTokenColumn);
						
						// The cursor is closed before the transfer so it is not held through a
						// long download; nulling it keeps the finally block from closing it twice.
						cur.close();
						cur = null;
						
						// Tokens come from the row, so the manager is given new keys on every
						// pass.
						mCloudManager.setAuthKeys(accessToken, expire, refreshToken);
						
						showNotify(title, 0, totalCount);

						boolean bOverwrite = false;
						if (mode == ProviderConstants.MODE_OVERWRITE)
							bOverwrite = true;

						// Albums and folders go through the recursive folder walk; any other type
						// is one file fetched from fullUrl.
						if ("album".equals(type) || "folder".equals(type)) {
							SkyDriveReurn ret = downFolderFromCloud(cloudID, title, fullpath, bOverwrite);
							errorCode = ret.getReturnCode();
						} else {
							// An expired session is refreshed once; if that fails the run ends
							// with the row still pending.
							if (!mCloudManager.isSessionValid()) {
								if (!mCloudManager.refreshToken())
									return SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
							}
							SkyDriveReurn ret = mCloudManager.downFromCloud(fullUrl, title,
									filesize, fullpath, bOverwrite, mHandler);
							errorCode = ret.getReturnCode();
							if (errorCode == SkyDriveReurn.STATUS_OK) {
								if (mMediaScanner != null) 
									mMediaScanner.addScanFile(ret.getLocalPath());
							}
						}

						// A Wi-Fi loss mid-transfer marks the row STATUS_ERROR_CANCEL instead of
						// leaving it pending, and ends the run.
						if (errorCode == SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE) {
							Log.w(TAG, "Not Wi-Fi connection");
							Util.updateDownloadStatus(mContext, mID,
									SkyDriveReurn.STATUS_ERROR_CANCEL);
							return errorCode;
						} else {
							Util.updateDownloadStatus(mContext, mID, errorCode);
						}
					}

				} while (!bStopBackup);
				// The loop condition fails only after a cancel; every other exit returns from
				// inside the loop.
				errorCode = SkyDriveReurn.STATUS_ERROR_CANCEL;
			} finally {
				if (cur != null)
					cur.close();
			
				// With the manager dropped, setCancel calls reach no manager until the next run.
				if (mCloudManager != null) {
					mCloudManager = null;
				}

				// Reset so getID reports no current row.
				mID = 0;
			}

			return errorCode;
		}

		/**
		 * downFolderFromCloud
		 *
		 * @param folderID        skyDrive ID
		 * @param foldername        skyDrive folder name
		 * @param localFilePath        local file path
		 * @param bOverwrite        overwrite existing local files
		 * @return return code
		 */
		private SkyDriveReurn downFolderFromCloud(String folderID, String foldername,
				String localFilePath, boolean bOverwrite) {
			// Starts as STATUS_FAIL, which is what a null id or a rejected name returns.
			SkyDriveReurn returnValue = new SkyDriveReurn();
			returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
			
			if (folderID != null) {
				// Keeps the joined local path exactly one level below localFilePath.
				if (!isPlainName(foldername)) {
					Log.w(TAG, "Invalid folder name: " + foldername);
					return returnValue;
				}
				StringBuffer localfileFullPath = new StringBuffer();
				localfileFullPath.append(localFilePath);
				// Adds a separator only when missing: "/sdcard/Download" and "/sdcard/Download/"
				// with "Album" both give "/sdcard/Download/Album".
				if (!localFilePath.endsWith("/"))
					localfileFullPath.append("/");
				localfileFullPath.append(foldername);
				String newlocalPath = localfileFullPath.toString();
				File localFolder = new File(newlocalPath);
				if (localFolder.exists()) {
					// A plain file with the folder's name blocks the folder, so the walk stops
					// with STATUS_ERROR_FOLDER_CREATE.
					if (localFolder.isFile()) {
						returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE);
						return returnValue;
					}
				} else {
					localFolder.mkdirs();
				}
				
				try {
					if (!mCloudManager.isSessionValid()) {
						if (!mCloudManager.refreshToken()) {
							returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED);
							return returnValue;
						}
					}
					int count = 0;
					JSONObject folderInfo = mCloudManager.getJSONData(folderID);
					if (folderInfo != null) {
						// A missing folder record leaves count at 0, which takes the empty-folder
						// branch and returns STATUS_OK.
						count = folderInfo.getInt("count");
					}

					if (count > 0) {
						int currIndex = 0;
						int queryLimit = 50;

						int lastCount = count - currIndex;
						showNotify(foldername,
								0, lastCount);

						// Pages of 50 items: a count of 120 asks for offsets 0, 50 and 100.
						for (int offset = 0; offset < count; offset += queryLimit) {
							StringBuilder sbPath = new StringBuilder();
							sbPath.append(folderID).append("/files?limit=").append(queryLimit).append("&offset=").append(offset);
							
							JSONObject files = mCloudManager.getJSONData(sbPath.toString());
							// A page that fails to load is skipped; its items are not retried.
							if (files == null)
								continue;
							JSONArray filedatas = files.getJSONArray("data");
							if (filedatas.length() == 0) {
								returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
								continue;
							}
							for (int j = 0; j < filedatas.length(); j++) {
								// Cancel and Wi-Fi checks run before each item; break leaves only
								// this page's loop, and the outer loop still requests the next
								// page.
								if (bStopBackup) {
									returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
									break;
								}
								
								boolean bWifiConn = Util.isValidDataConnection(mContext);
								if (!bWifiConn) {
									returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE);
									break;
								}

								// Parse file data
								JSONObject file = filedatas.getJSONObject(j);
								String fileID = file.getString("id");
								String fileType = file.getString("type");
								String filename = file.getString("name");

								// Skipped names do not advance currIndex, so the remaining count
								// shown does not drop for them.
								if (!isPlainName(filename)) {
									Log.w(TAG, "Invalid file name: " + filename);
									continue;
								}

								if ("album".equals(fileType) || "folder".equals(fileType)) {
									// The subfolder's result replaces this one; a negative code
									// ends the current page.
									returnValue = downFolderFromCloud(fileID, filename, newlocalPath, bOverwrite);				
									if (returnValue.getReturnCode() < SkyDriveReurn.STATUS_OK)
										break;
								} else {
									if (!mCloudManager.isSessionValid()) {
										if (!mCloudManager.refreshToken()) {
											returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED);
											return returnValue;
										}
									}
									
									// The last argument is the number of items not yet done in
									// this folder, counted across all pages.
									showNotify(foldername + " - " + filename, 0, count - currIndex);

									String fileUrl = null;
																	
									// Photos and other files use the item's content address built
									// from its id; videos use the item's own source field.
									if ("photo".equalsIgnoreCase(fileType) == true) {									
										sbPath = new StringBuilder();
										sbPath.append("https://apis.live.net/v5.0/").append(fileID).append("/content");
										fileUrl = sbPath.toString();
									} else if ("video".equalsIgnoreCase(fileType) == true) {
										fileUrl = file.getString("source");
									} else {
										sbPath = new StringBuilder();
										sbPath.append("https://apis.live.net/v5.0/").append(fileID).append("/content");
										fileUrl = sbPath.toString();
									}
									
									long filesize = file.getLong("size");
									returnValue = mCloudManager.downFromCloud(
											fileUrl, filename, filesize, 
											newlocalPath, bOverwrite, mHandler);
									// On success the file's result stands as the folder's result
									// and the file is queued for media scanning.
									if (returnValue.getReturnCode() >= SkyDriveReurn.STATUS_OK) {
										if (mMediaScanner != null) {
											mMediaScanner.addScanFile(returnValue.getLocalPath());
										}									
									} else
										break;
								}
								
								currIndex += 1;
								// Posted at 100 after each item with the remaining count one
								// lower: in a 3-item folder, 2, then 1, then 0.
								showNotify(foldername + " - " + filename, 100, count - currIndex);
							}
						}
					} else {
						returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
					}
				} catch (JSONException e) {
					Log.d(TAG, "JSONException : "+e.getMessage());
					// The rest of the folder is abandoned, so it does not count as done.
					returnValue.setReturnCode(SkyDriveReurn.STATUS_FAIL);
				} 
			}

			return returnValue;
		}

		/**
		 * Checks that a name is a single path component.
		 */
		private boolean isPlainName(String name) {
			// True for "IMG_1.jpg" or "..x"; false for null, "", ".", "..", "a/b" or a name
			// holding a NUL character.
			return name != null && name.length() > 0
					&& !".".equals(name) && !"..".equals(name)
					&& name.indexOf('/') < 0 && name.indexOf('\0') < 0;
		}
	};

	
	/** Binder stub implementation **/
	static class ServiceStub extends IServiceInterface.Stub {
		/**
		 * Weak reference, so a client still holding the binder does not keep a destroyed service
		 * in memory; once it is gone the calls return 0 or do nothing.
		 */
		WeakReference<DownloadService> mService;

		ServiceStub(DownloadService service) {
			mService = new WeakReference<DownloadService>(service);
		}

		@Override
		public int isRunning() {
			int result = 0;
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null)
					result = service.isRunning();
			}
			return result;
		}

		@Override
		public void stop() {
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null)
					service.setCancel(true);
			}
		}

		@Override
		public long getID() {
			long id = 0;
			if (mService != null) {
				DownloadService service = mService.get();
				if (service != null)
					id = service.getID();
			}
			return id;
		}	
		
	}
}
