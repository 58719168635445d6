/*
 * Watches each mounted volume's DCIM folder and queues new camera files for upload. onStartCommand
 * builds a PathFileObserver over those folders unless one is active; its events record created
 * paths in mFiles, and when a recorded file is closed after writing, or any file is moved in,
 * uploadFile mirrors its folder under CameraUpload/<model> on the cloud drive, adds an upload-list
 * entry and starts the upload service. setCancel, reached from onDestroy and the binder's stop,
 * stops the observer.
 */
package com.tellevel.skydrive.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.SkyDriveUtil;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrivebrowser.R;
import com.tellevel.utils.MountInfoManager;
import com.tellevel.utils.Util;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Monitor Service
 * watches the camera folders and queues new files for upload
 */
public class MonitorService extends Service {	
	private final String TAG = MonitorService.class.getSimpleName();
	
	/**
	 * Static, so shared by all instances; startMonitor sets it after watching begins and
	 * stopMonitor clears it.
	 */
	private static boolean		bIsRunning = false;
	public  static boolean		bStopService = false;
	private int					mServiceStartId = -1;

	private SkyDriveManager		mCloudManager;
	private final IBinder 		mBinder = new ServiceStub(this);
	/**
	 * Not assigned anywhere in this class, so getID returns 0.
	 */
	private static int 			mID = 0;
	/**
	 * Paths seen in CREATE events and not yet uploaded; a CLOSE_WRITE uploads only paths found
	 * here, and removes them.
	 */
	private TreeSet<String> 	mFiles = new TreeSet<String>();
	
	/**
	 * Static and public, so the active observer can be reached from outside; stopMonitor clears
	 * it.
	 */
	public static PathFileObserver	mObserver;
	
    public MonitorService() {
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
		// Returns true either way, so later binds go through onRebind; unbinding never stops the
		// watcher.
		if (bIsRunning)
			return true;
		else
			return true;
	}

	@Override
	public void onDestroy() {
		setCancel(true);
		super.onDestroy();
	}
	
	public void setCancel(boolean bCancel) {
		// Stops watching whatever bCancel is, so even setCancel(false) ends monitoring.
		bStopService = bCancel;		
		stopMonitor();
	}
	
	public int isRunning() {
		int nRet = 0;
		if (bIsRunning) {
			nRet = 1;
		}
		return nRet;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mServiceStartId = startId;
		// A start while watching only updates mServiceStartId.
		if (!bIsRunning) {
			startMonitor();
		}
		return START_STICKY;
	}
	
	/**
	 * start watching the DCIM folders of all mount points
	 */
	private void startMonitor() {
	      MountInfoManager manager = new MountInfoManager();
		  String dcimDir = null;
		  
		    ArrayList<String> folders = new ArrayList<String>();    	
			// Only folders that exist are watched: with two mount points where only the first has
			// DCIM, one folder is watched.
			for(int i=0; i<manager.size(); i++) {
				dcimDir = manager.getMountPointAt(i) + "/" + Environment.DIRECTORY_DCIM;
				File testWrite = new File(dcimDir);
				if (testWrite.exists()) {
					folders.add(dcimDir);
				}
			}
			
			if (folders.size() < 1) {
				// Falls back to the primary external storage's DCIM even when it does not exist.
				dcimDir = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM;
				folders.add(dcimDir);
			}
		
			mObserver = new PathFileObserver(folders);		
		
			mObserver.startWatching();
			
			// Set only after startWatching, so onStartCommand tries again if an earlier start
			// failed before this point.
			bIsRunning = true;
			bStopService = false;
	}

	private void stopMonitor() {
		
		if (mObserver != null) {
			mObserver.stopWatching();
			mObserver = null;
		}
		
		bIsRunning = false;
	}
		
	private class PathFileObserver extends RecursiveFileObserver {
		static final String TAG = "PathFileObserver";
		/**
		 * The mask also asks for modify, move-out, delete and move-self events, which onEvent
		 * ignores.
		 */
		static final int mask = (FileObserver.MODIFY | FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
				| FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVE_SELF);
		
		public PathFileObserver(ArrayList<String> root) {
			super(root, mask);
		}
		
		@Override
		public void onEvent(int event, String path) {
			switch (event) {
			// A file created while watching is uploaded when closed after writing; a file moved in
			// is uploaded without that check.
			case FileObserver.CLOSE_WRITE:
				// upload only files created while watching
				uploadFile(path, true);
				break;
			case FileObserver.MOVED_TO:
				uploadFile(path, false);
				break;
			case FileObserver.CREATE:
				addNewFile(path);
				break;
			default:
				break;
			}
		}
	}
	
	public void addNewFile(String path) {
		File upFile = new File(path);
		String filename = upFile.getName();
		// Names without a dot, and ".probe" (dot at index 0), are ignored: "IMG_1.jpg" is kept,
		// "README" is not.
		int index = filename.lastIndexOf('.');
		if (index < 0 || filename.compareToIgnoreCase(".probe") == 0) {
			return;
		}
		
		mFiles.add(path);
	}
	
	/** 
	 * uploadFile
	 * @param path file reported by the observer
	 * @param bCheckCreate upload only if the file was created while watching
	 * @return order number of the upload entry, or an error code
	 */
	public int uploadFile(String path, boolean bCheckCreate) {
		
		// Stays -1 for ignored files, unrecorded paths and any exception; a login failure returns
		// its own code instead.
		int orderno = -1;
		try {
			File upFile = new File(path);
			
			String filename = upFile.getName();
			int index = filename.lastIndexOf('.');
			if (index < 0 || filename.compareToIgnoreCase(".probe") == 0) {
				return orderno;
			}
		
			if (bCheckCreate) {
				// Removing the path means a second CLOSE_WRITE on the same file does not upload it
				// again.
				if (!mFiles.contains(path))
					return orderno;
				else
					mFiles.remove(path);
			}
			
			//make skydrive path
			int rootLen = 0;
			// The cloud folder mirrors the parent's path below the first mount point that holds it
			// (the primary external storage first). With root "/mnt/sdcard" (11 characters) and
			// parent "/mnt/sdcard/DCIM/Camera", the rest is "/DCIM/Camera", so files go under
			// "CameraUpload/<model>/DCIM/Camera"; "/storage/extSdCard/DCIM/Camera" gives the same.
			MountInfoManager mounts = new MountInfoManager();
			// Takes the first matching mount point; with no match rootLen stays 0 and the whole
			// parent is kept, so "/data/pics" gives "CameraUpload/<model>/data/pics".
			for (int i = 0; i < mounts.size() && rootLen == 0; i++) {
				if (upFile.getParent().startsWith(mounts.getMountPointAt(i) + "/"))
					rootLen = mounts.getMountPointAt(i).length();
			}
			String raletiveFolder = upFile.getParent().substring(rootLen);
			
			StringBuilder filePath = new StringBuilder();
			filePath.append("CameraUpload").append("/").append(Build.MODEL).append(raletiveFolder);

			String skyDrivePath = filePath.toString();
			
			// A new manager for each upload; a session that cannot be refreshed ends this upload
			// with STATUS_ERROR_LOGIN_FAILED.
			mCloudManager = new SkyDriveManager(this);
			if (!mCloudManager.isSessionValid()) {
				if (!mCloudManager.refreshToken())
					return SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED;
			}
			
			// Creates the mirrored folders below the drive root and returns where to upload; a
			// null result leaves orderno at -1.
			String mStorePath = mCloudManager.recursiveCreateFolder(this, "me/skydrive", skyDrivePath);
			
			if (mStorePath != null) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				// overwrite_mode is false when never set.
				boolean overwriteMode = preferences.getBoolean("overwrite_mode", false);
				int tokenid = Util.getTokenIndex(this, mCloudManager);
				orderno = Util.addUploadList(this, tokenid, upFile, mStorePath, Environment.DIRECTORY_DCIM, overwriteMode, ProviderConstants.STATUS_NONE);
				// A positive order number means the entry was added; only then is the upload
				// service started and the change announced.
				if (orderno > 0) {
					Util.startUploadService(this);	
					Util.showToastLong(this, getString(R.string.msg_start_upload_service));
					SkyDriveUtil.sendMessage(this, "upload_add", orderno, null);
				}
			}
		} catch (Exception e){
			Log.e(TAG, e.getMessage(), e);
		}
		return orderno;
	}


	
	/** Binder stub implementation **/
	static class ServiceStub extends IServiceInterface.Stub {
		/**
		 * Weak reference, so a client holding the binder does not keep a destroyed service alive;
		 * calls then return 0 or do nothing.
		 */
		WeakReference<MonitorService> mService;

		ServiceStub(MonitorService service) {
			mService = new WeakReference<MonitorService>(service);
		}		

		@Override
		public int isRunning() {
			int result = 0;
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null)
					result = service.isRunning();
			}
			return result;
		}

		@Override
		public void stop() {
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null)
					service.setCancel(true);
			}
		}

		@Override
		public long getID() {
			long id = 0;
			if (mService != null) {
				MonitorService service = mService.get();
				if (service != null)
					id = service.getID();
			}
			return id;
		}	
	}

}
