/*
 * addRows runs on the background thread after QueueAddTask has checked the token. It reads the
 * camera folder setting, creates the cloud path from the root, and queues the folder with one call
 * to Util.addUploadList under the device model's name.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.utils.Util;

import java.io.File;

/**
 * Queues the camera folder (setting camera_folder, DCIM on external storage by default) for
 * upload into CameraUpload/<Build.MODEL> in the cloud, the folder MonitorService fills with new
 * photos, then starts UploadService.
 */
public class UploadAddCameraTask extends QueueAddTask {

	public UploadAddCameraTask(Activity context, SkyDriveManager manager) {
		super(context, manager, true);
	}

	/**
	 * Returns the new row's id, -1 when it could not be added and -2 when the cloud folder could
	 * not be made.
	 */
	@Override
	protected int addRows(int tokenId, boolean overwriteMode) {
		// The default joins the external storage path with DCIM, e.g. /sdcard/DCIM when that is
		// the storage root.
		String camerafolder = PreferenceManager.getDefaultSharedPreferences(mContext).getString("camera_folder",
				Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		String storeId = mCloudManager.recursiveCreateFolder(mContext, SkyDriveManager.CLOUD_ROOT_FOLDER,
				"CameraUpload/" + Build.MODEL);
		// A null id means the folder could not be made, and nothing is queued.
		if (storeId == null) {
			return SkyDriveReurn.STATUS_ERROR_FOLDER_CREATE;
		}
		return Util.addUploadList(mContext, tokenId, new File(camerafolder), storeId, Build.MODEL,
				overwriteMode, ProviderConstants.STATUS_NONE);
	}
}
