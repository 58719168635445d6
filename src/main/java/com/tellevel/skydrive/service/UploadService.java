/*
 * Uploads queued files and folders to cloud storage from a content-provider queue, one pending row
 * per loop pass, on a background thread. onStartCommand starts a single UploadThread unless one is
 * already running. The thread holds wake and Wi-Fi locks, runs uploadProcess, shows a final
 * notification, broadcasts the finish and stops the service. Byte progress reaches mHandler, which
 * turns it into a percentage notification. Static fields hold the current row id, progress, title
 * and counts, which the thread, the handler and the binder stub share; cancellation flows through
 * setCancel into bStopBackup and the manager's cancel flag.
 */
package com.tellevel.skydrive.service;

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
import android.os.Process;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrivebrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class UploadService extends Service {
    private final String TAG = "UploadService";

    /**
     * Set true when the upload thread starts and false once its work is done; it gates both
     * onStartCommand and onUnbind.
     */
    private static boolean bIsRunning = false;
    /**
     * Cancel flag, reset to false at the start of each run and checked between queued rows and
     * between folder entries.
     */
    public static boolean bStopBackup = false;
    private UploadThread mUploadThread;

    /**
     * Id of the row being uploaded, or 0 when none; getID returns it through the binder.
     */
    private static int mID;
    private static int mProgress = 0;
    private static long mTransferredSize = 0;
    private static long mTotalSize = 0;
    private static String mTitle;
    private static String mMode;
    private static long mTotalCount = 0;

    /**
     * Latest start id, used by stopSelf so that a stop only applies when no newer start command
     * has arrived.
     */
    private int mServiceStartId = -1;

    public static final String ACTION_UPLOAD_STARTED = "bolero.intent.action.ACTION_UPLOAD_STARTED";
    public static final String ACTION_UPLOAD_CHANGED = "bolero.intent.action.ACTION_UPLOAD_CHANGED";
    public static final String ACTION_UPLOAD_FINISHED = "bolero.intent.action.ACTION_UPLOAD_FINISHED";
    public static final String UPLOADCOUNT = "UploadCount";
    private SkyDriveManager mCloudManager;
    /**
     * Bound to the looper of the thread that builds the service, and passed to uploadToCloud.
     * PROGRESS_MAX starts a new transfer at 0%, MSG_TRANSFER_BYTES adds arg1 bytes, and any other
     * message is ignored.
     */
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case SkyDriveReurn.PROGRESS_MAX:
		mTotalSize = (Long) msg.obj;
		mTransferredSize = 0;
		mProgress = 0;
		showNotify(0);
		return;
	    case SkyDriveManager.MSG_TRANSFER_BYTES:
		mTransferredSize += msg.arg1;
		break;
	    default:
		return;
	    }
	    // Example: with mTotalSize 2000 and mTransferredSize 500, percent is 500*100/2000 = 25.
	    // The long arithmetic keeps large files from overflowing, and a total of 0 leaves percent
	    // at 0.
	    int percent = 0;
	    if (mTotalSize > 0) {
		percent = (int) (mTransferredSize * 100 / mTotalSize);
	    }
	    // The notification is redrawn only when the whole percent changes, not for every chunk.
	    if (mProgress != percent) {
		mProgress = percent;
		showNotify(mProgress);
	    }
	}
    };
    /**
     * Number of files uploaded with STATUS_OK in the current run; it is reset in uploadProcess and
     * sent in the finish broadcast.
     */
    private static int mUploadCount;

    @Override
    public IBinder onBind(Intent intent) {
	return mBinder;
    }

    public long getID() {
	return mID;
    }

    /**
     * The service stops here only if no upload is running; otherwise the thread stops it when it
     * ends. Returning true asks Android to call onRebind on later binds.
     */
    public boolean onUnbind(Intent intent) {
	if (!bIsRunning) {
	    stopSelf(mServiceStartId);
	}
	return true;
    }

    /**
     * Sets the cancel flag so that a running upload leaves at its next check.
     */
    public void onDestroy() {
	setCancel(true);
	super.onDestroy();
    }

    /**
     * Also forwards the flag to the current manager, so a transfer in progress can react, not only
     * the checks in the loop.
     */
    public void setCancel(boolean bCancel) {
	bStopBackup = bCancel;
	if (mCloudManager != null) {
	    mCloudManager.setProcessCancel(bStopBackup);
	}
    }

    public int isRunning() {
	if (bIsRunning) {
	    return 1;
	}
	return 0;
    }

    /**
     * Synchronized on the service, like uploadThread and the end of run, so a start command and
     * the thread's end cannot interleave. START_STICKY asks the system to recreate the service if
     * it is killed.
     */
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
	mServiceStartId = startId;
	if (!bIsRunning) {
	    uploadThread();
	}
	return START_STICKY;
    }

    private void uploadThread() {
	synchronized (this) {
	    // The null check keeps a second start command from launching a second thread.
	    if (mUploadThread == null) {
		mMode = getString(R.string.upload);
		mUploadThread = new UploadThread(this);
		mUploadThread.start();
	    }
	}
    }

    /**
     * Stores the title and count so the progress-only overload below reuses them.
     * The worker and the progress handler post one at a time, as in DownloadService.
     */
    private synchronized void showNotify(String title, int progress, long total) {
	NotifyManager notify = new NotifyManager(this, 8898);
	if (notify == null)
	    return;
	mTitle = title;
	mTotalCount = total;
	notify.showNotification(1, title, mMode,
		progress, total);
    }

    /**
     * Reuses the title and total from the last three-argument call; the progress handler calls
     * this one.
     */
    private synchronized void showNotify(int progress) {
	NotifyManager notify = new NotifyManager(this, 8898);
	if (notify == null)
	    return;
	notify.showNotification(1, mTitle, mMode,
		progress, mTotalCount);
    }

    /**
     * Tells listeners the run is over, with the number of files uploaded successfully.
     */
    public void sendFinishBroadcast(int errorCode) {
	Intent intent = new Intent(ACTION_UPLOAD_FINISHED);

	intent.putExtra(UPLOADCOUNT, mUploadCount);

	sendBroadcast(intent);

	return;
    }

    /**
     * Holds the service weakly so that the binder does not keep it alive; each call returns 0 or
     * does nothing once the service is gone.
     */
    static class ServiceStub extends IServiceInterface.Stub {
	WeakReference<UploadService> mService;

	ServiceStub(UploadService service) {
	    mService = new WeakReference<UploadService>(service);
	}

	public int isRunning() {
	    if (mService != null) {
		UploadService service = mService.get();
		if (service != null) {
		    return service.isRunning();
		}
	    }
	    return 0;
	}

	public void stop() {
	    if (mService != null) {
		UploadService service = mService.get();
		if (service != null) {
		    service.setCancel(true);
		}
	    }
	}

	public long getID() {
	    if (mService != null) {
		UploadService service = mService.get();
		if (service != null) {
		    return service.getID();
		}
	    }
	    return 0;
	}
    };
    private final IBinder mBinder = new ServiceStub(this);

    private class UploadThread extends Thread {
	Context mContext;

	public UploadThread(Context context) {
	    super("UploadThread Service");
	    mContext = context;
	}

	/**
	 * Order: mark running and clear cancel, take the locks, broadcast the start, upload, report,
	 * clear state, broadcast the finish, store the error code, release the locks, then stop.
	 */
	public void run() {
	    bIsRunning = true;
	    setCancel(false);
	    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

	    int errorCode = 0;
	    PowerManager.WakeLock wakeLock = null;
	    WifiManager.WifiLock wifiLock = null;

	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	    if (pm != null) {
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
			"UploadService");
		if (wakeLock != null)
		    wakeLock.acquire();
	    }
	    WifiManager wm = (WifiManager) mContext
		    .getSystemService(Context.WIFI_SERVICE);
	    if (wm != null) {
		wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
			"UploadService");
		if (wifiLock != null)
		    wifiLock.acquire();
	    }
	    sendBroadcast(new Intent(ACTION_UPLOAD_STARTED));
	    // When cancel is already set, no upload runs and errorCode stays 0.
	    if (!bStopBackup) {
		showNotify(mContext.getString(R.string.notify_upload_start), 0,
			0);
		errorCode = uploadProcess();
		// Codes of zero or more count as success. A negative code chooses a message and is passed
		// as the total argument of the notification.
		if (errorCode >= 0) {
		    showNotify(
			    mContext.getString(R.string.notify_upload_completed),
			    100, 0);
		} else {
		    String errorMsg = "";
		    if (errorCode == SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE)
			errorMsg = mContext
				.getString(R.string.notify_error_wifionly);
		    else if (errorCode == SkyDriveReurn.STATUS_ERROR_CANCEL)
			errorMsg = mContext
				.getString(R.string.msg_cancelled_upload);
		    else
			errorMsg = mContext.getString(R.string.notify_error);
		    showNotify(errorMsg, 100, errorCode);
		}
	    }
	    // Clearing the thread reference and the flag lets a later start command launch a new
	    // thread.
	    mUploadThread = null;
	    bIsRunning = false;

	    sendFinishBroadcast(errorCode);

	    Util.setLastErrorCode(mContext,
		    "UPLOAD_LAST_ERRORCODE", errorCode);
	    if (wifiLock != null)
		wifiLock.release();
	    if (wakeLock != null)
		wakeLock.release();

	    Log.i(TAG, "UploadThread end");
	    // A start command after bIsRunning was cleared has started a new thread, which keeps its
	    // reference and the service. Per Android, stopSelf(startId) does nothing if a newer start
	    // command has arrived since.
	    synchronized (UploadService.this) {
		if (mUploadThread == null)
		    stopSelf(mServiceStartId);
	    }
	}

	/**
	 * Number of pending rows found by the latest query, shown as the total in the notifications.
	 */
	long totalCount = 0;

	/**
	 * Each pass queries the rows whose status is STATUS_NONE, takes only the first one, uploads it
	 * and writes a status back before the next query. Returns 0 when no rows remain, STATUS_FAIL
	 * when the query yields no cursor, or the code that stopped the loop.
	 */
	private int uploadProcess() {
	    int errorCode = 0; // ResultOK

	    Util.resetAllUploadCancel(mContext);
	    mCloudManager = new SkyDriveManager(mContext);
	    StringBuilder where = new StringBuilder();

	    where.append("status").append(" = ")
		    .append(ProviderConstants.STATUS_NONE);
	    String whereclause = where.toString();
	    Uri contentUri = ProviderConstants.CONTENT_URI_UPLOAD_INFO;

	    totalCount = 0;
	    mUploadCount = 0;

	    String cloudID;
	    String fullpath;
	    int mode;
	    String accessToken;
	    long expire;
	    String refreshToken;
	    File file;
	    String title;
	    while (true) {
		mID = 0;
		Cursor cursor = null;
		try {
		    cursor = getContentResolver().query(contentUri, null,
			    whereclause, null, null);
		    if (null == cursor) {
			// 데이터 없음. 데이터 읽기 에러
			showNotify(
				mContext.getString(R.string.notify_upload_nofiles),
				100, 0);
			Log.d(TAG, "No database ");
			return SkyDriveReurn.STATUS_FAIL;
		    } else {
			if (cursor.moveToFirst()) {
			    totalCount = cursor.getCount();
			    // 데이터 찾았음.
			    int idColumn = cursor
				    .getColumnIndexOrThrow("_id");
			    int pathColumn = cursor
				    .getColumnIndexOrThrow("fullpath");
			    int cloudIDColumn = cursor
				    .getColumnIndexOrThrow("cloudId");
			    int modeColumn = cursor
				    .getColumnIndexOrThrow("mode");
			    int accessTokenColumn = cursor
				    .getColumnIndexOrThrow("accessToken");
			    int expireColumn = cursor
				    .getColumnIndexOrThrow("expire");
			    int refreshTokenColumn = cursor
				    .getColumnIndexOrThrow("refreshToken");
			    mID = cursor.getInt(idColumn);
			    // Sent after mID is set, so a listener that calls getID sees the new row.
			    sendBroadcast(new Intent(ACTION_UPLOAD_CHANGED));
			    cloudID = cursor.getString(cloudIDColumn);
			    fullpath = cursor.getString(pathColumn);
			    mode = cursor.getInt(modeColumn);
			    accessToken = cursor.getString(accessTokenColumn);
			    expire = cursor.getLong(expireColumn);
			    refreshToken = cursor.getString(refreshTokenColumn);
			    // Each row carries its own tokens, so the manager's credentials are replaced for
			    // every row.
			    mCloudManager
				    .setAuthKeys(accessToken, expire, refreshToken);
			} else {
			    // 데이터 없음.
			    showNotify(
				    mContext.getString(R.string.notify_upload_nofiles),
				    100, 0);
			    Log.d(TAG, "No database or completed ");
			    return errorCode;
			}
		    }
		} finally {
		    if (cursor != null) {
			cursor.close();
			cursor = null;
		    }
		}
		// Checking Network Mode.
		if (!Util.isValidDataConnection(mContext)) {
		    Log.w(TAG, "Not Wi-Fi connection");
		    errorCode = SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE;
		    break;
		}
		// Database.
		if (mID <= 0)
		    continue;
		// Cloud Storage.
		if (!mCloudManager.isSessionValid()
			&& !mCloudManager.refreshToken()) {
		    errorCode = SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
		    break;
		}
		file = new File(fullpath);
		title = file.getName();
		showNotify(title, 0, totalCount);
		// Uploading to cloud

		boolean bOverwrite = false;
		if (mode == ProviderConstants.MODE_OVERWRITE) {
		    bOverwrite = true;
		} else {
		    bOverwrite = false;
		}
		SkyDriveReurn ret = new SkyDriveReurn();
		// The result starts at STATUS_SKIP, so a hidden folder (a name starting with ".") is
		// skipped and recorded as skipped.
		ret.setReturnCode(ProviderConstants.STATUS_SKIP);

		if (file.isDirectory()) {
		    if (!title.startsWith(".")) {
			ret = uploadFolderToCloud(fullpath, cloudID, bOverwrite);
		    }
		    errorCode = ret.getReturnCode();
		} else {
		    if (!mCloudManager.isSessionValid()
			    && !mCloudManager.refreshToken()) {
			errorCode = SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
			break;
		    }
		    ret = mCloudManager.uploadToCloud(fullpath, cloudID,
			    bOverwrite, mHandler);
		    errorCode = ret.getReturnCode();
		    if (errorCode == SkyDriveReurn.STATUS_OK) {
			mUploadCount++;
		    }
		}
		// Losing Wi-Fi during a transfer records the row as cancelled, while the run returns the
		// Wi-Fi error.
		if (errorCode == SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE) {
		    Log.w(TAG, "Not Wi-Fi connection");
		    Util.updateUploadStatus(mContext, mID, SkyDriveReurn.STATUS_ERROR_CANCEL);
		    break;
		}
		// Any other result, failures included, is stored as the row's status, and the loop goes on
		// to the next row unless cancelled.
		Util.updateUploadStatus(mContext, mID, errorCode);
		if (bStopBackup) {
		    errorCode = SkyDriveReurn.STATUS_ERROR_CANCEL;
		    break;
		}
	    }
	    // Dropping the manager means a later setCancel no longer reaches it.
	    if (mCloudManager != null) {
		mCloudManager = null;
	    }
	    mID = 0;
	    return errorCode;
	}

	/**
	 * Recursive: creates the cloud folder, then uploads its children into it. The result is that
	 * of the last child processed, or the cancel or Wi-Fi code that stopped the loop; a path that
	 * does not exist returns STATUS_INIT. Each file that fails is queued again through
	 * Util.addUploadList with its result code.
	 */
	private SkyDriveReurn uploadFolderToCloud(String localFolderPath,
		String destinationId, boolean bOverwrite) {
	    SkyDriveReurn returnValue = new SkyDriveReurn();
	    returnValue.setReturnCode(SkyDriveReurn.STATUS_INIT);
	    File folder = new File(localFolderPath);
	    if (folder != null && folder.exists()) {
		String foldername = folder.getName();
		if (!mCloudManager.isSessionValid()
			&& !mCloudManager.refreshToken()) {
		    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED);
		    return returnValue;
		}
		String cloudfolderId = mCloudManager.createFolder(destinationId,
			foldername);
		// A null folder id gives -2. An empty or unreadable folder gives 1, and so does a folder
		// whose files were all skipped.
		if (cloudfolderId != null) {
		    returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
		    File[] files = folder.listFiles();
		    if (files != null && files.length != 0) {
			// Without overwrite, the list is replaced by what existFilesInFolder returns for the
			// new cloud folder.
			if (!bOverwrite)
			    files = mCloudManager.existFilesInFolder(
				    cloudfolderId, files);
			for (int i = 0; i < files.length; ++i) {
			    if (bStopBackup) {
				returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_CANCEL);
				break;
			    }
			    if (!Util.isValidDataConnection(mContext)) {
				returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_WIFI_IS_NOT_AVAILABLE);
				break;
			    }
			    // Shows how many entries remain: with 5 files it shows 5 before the first and 4
			    // after it.
			    showNotify(foldername, 0, files.length - i);
			    if (files[i].isDirectory()) {
				// A hidden subfolder is skipped and leaves returnValue as it was.
				if (!files[i].getName().startsWith("."))
				    returnValue = uploadFolderToCloud(
					    files[i].getAbsolutePath(),
					    cloudfolderId, bOverwrite);
			    } else {
				if (!mCloudManager.isSessionValid()
					&& !mCloudManager.refreshToken()) {
				    returnValue
					    .setReturnCode(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED);
				    return returnValue;
				}
				String filename = files[i].getName();
				showNotify(foldername + " - " + filename, 0,
					files.length - i);
				returnValue = mCloudManager
					.uploadToCloud(
						files[i].getAbsolutePath(),
						cloudfolderId, bOverwrite,
						mHandler);
				if (returnValue.getReturnCode() == SkyDriveReurn.STATUS_OK) {
				    mUploadCount++;
				} else {
				    // The failed file is added back as a queue entry that targets this cloud
				    // folder, with the result code it got.
				    int tokenIndex = Util.getTokenIndex(mContext,
					    mCloudManager);
				    Util.addUploadList(mContext, tokenIndex, files[i],
					    cloudfolderId, foldername,
					    bOverwrite,
					    returnValue.getReturnCode());
				}
			    }
			    showNotify(foldername, 0, files.length - (i + 1));
			}
		    } else {
			// Folder is empty.
			returnValue.setReturnCode(SkyDriveReurn.STATUS_OK);
		    }
		} else {
		    // Cannot create folder.
		    returnValue.setReturnCode(SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE);
		}
	    }
	    return returnValue;
	}
    };
};
