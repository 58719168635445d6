/*
 * doInBackground checks the new name, builds the target beside the file in its parent folder and
 * renames it there, off the UI thread. onPostExecute then passes the 1 or -1 to
 * SkyDriveUtil.sendMessage on the UI thread.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.os.AsyncTask;

import com.tellevel.skydrive.SkyDriveUtil;

import java.io.File;

/**
 * Renames a local file or folder to newName + ext (ext may be null) in the same folder and
 * reports "rename" with 1, or -1 when the name is empty, holds a separator, is taken, or the
 * rename fails.
 */
public class LocalRenameAsyncTask extends AsyncTask<Void, Void, Integer> {
	Activity mContext = null;
	private File mFile = null;
	private String mNewName = null;
	private String mExt = null;

	public LocalRenameAsyncTask(Activity context, File file, String newName, String ext) {
		mContext = context;
		mFile = file;
		mNewName = newName;
		mExt = ext;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		if (mFile == null || mNewName == null || mNewName.length() == 0 || mNewName.indexOf('/') >= 0) {
			return -1;
		}
		String name = mNewName;
		if (mExt != null) {
			name += mExt;
		}
		// ext is appended as given, so "photo" and ".jpg" give "photo.jpg".
		File target = new File(mFile.getParentFile(), name);
		// An existing target is refused rather than overwritten.
		if (target.exists()) {
			return -1;
		}
		// renameTo reports failure by returning false, which becomes -1.
		return mFile.renameTo(target) ? 1 : -1;
	}

	@Override
	protected void onPostExecute(Integer postResult) {
		SkyDriveUtil.sendMessage(mContext, "rename", postResult, null);
	}
}
