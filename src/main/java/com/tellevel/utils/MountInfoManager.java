/*
 * Builds, once in the constructor, a list of readable storage mount points. The primary external
 * storage directory comes first, then each /proc/mounts entry under /mnt/ or /storage/ whose file
 * system type is in STORAGE_FS, skipping the secure, asec and obb mounts and paths already listed.
 * size and getMountPointAt then read the list by index.
 */
package com.tellevel.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The device's storage mount points: the primary external storage first, then the other
 * removable or emulated storages that /proc/mounts lists under /mnt or /storage.
 */
public class MountInfoManager {
	private static final String TAG = "MountInfoManager";

	private static final String[] STORAGE_FS = { "vfat", "exfat", "fuse", "sdcardfs", "texfat", "ntfs" };

	private ArrayList<String> mMountPoints = new ArrayList<String>();

	public MountInfoManager() {
		File primary = Environment.getExternalStorageDirectory();
		if (primary != null) {
			mMountPoints.add(primary.getAbsolutePath());
		}

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// device mountpoint fstype options ...
				String[] fields = line.split("\\s+");
				if (fields.length < 3)
					continue;
				// For example "/dev/block/vold/179:1 /storage/sdcard1 vfat rw 0 0" gives mount
				// point /storage/sdcard1 and type vfat, so it is kept if readable.
				String mountPoint = fields[1];
				if (!mountPoint.startsWith("/mnt/") && !mountPoint.startsWith("/storage/"))
					continue;
				if (mountPoint.startsWith("/mnt/secure") || mountPoint.startsWith("/mnt/asec")
						|| mountPoint.startsWith("/mnt/obb"))
					continue;
				if (!isStorageFs(fields[2]))
					continue;
				if (!mMountPoints.contains(mountPoint) && new File(mountPoint).canRead()) {
					mMountPoints.add(mountPoint);
				}
			}
		} catch (IOException e) {
			// If the file cannot be read, the list keeps whatever was added before, at least the
			// primary storage when there is one.
			Log.w(TAG, "Cannot read mounts: " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static boolean isStorageFs(String fsType) {
		for (String fs : STORAGE_FS) {
			if (fs.equals(fsType))
				return true;
		}
		return false;
	}

	public int size() {
		return mMountPoints.size();
	}

	/**
	 * Throws IndexOutOfBoundsException outside 0 to size() - 1.
	 */
	public String getMountPointAt(int index) {
		return mMountPoints.get(index);
	}
}
