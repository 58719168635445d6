/*
 * Has no screen of its own. onCreate collects the shared Uris and gives up at once when there are
 * none or the user is not logged in. Otherwise it hands them to an UploadAsyncTask whose
 * completion or cancellation finishes the activity.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.Util;

import java.util.ArrayList;

/**
 * The share target: uploads the streams of ACTION_SEND and ACTION_SEND_MULTIPLE into the share
 * folder (share_folder_id, the drive's root when none is set) and ends when the upload ends.
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		ArrayList<Object> uploadList = new ArrayList<Object>();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			// Streams that are not Uris are dropped, so a share holding none leaves the list empty
			// and the activity closes without a message.
			Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (stream instanceof Uri) {
				uploadList.add(stream);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			// A missing extra gives null, which is treated as an empty share.
			ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			if (streams != null) {
				for (Parcelable stream : streams) {
					if (stream instanceof Uri) {
						uploadList.add(stream);
					}
				}
			}
		}

		SkyDriveManager manager = new SkyDriveManager(this);
		if (uploadList.isEmpty()) {
			finish();
			return;
		}
		if (!manager.isLogined()) {
			Util.showToastLong(this, getString(R.string.msg_share_login));
			finish();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String folderId = prefs.getString("share_folder_id", SkyDriveManager.CLOUD_ROOT_FOLDER);
		// Both overrides call super first, so the task's own result handling runs before the
		// activity ends.
		new UploadAsyncTask(this, manager, uploadList, folderId) {
			@Override
			protected void onPostExecute(Integer postResult) {
				super.onPostExecute(postResult);
				finish();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				finish();
			}
		}.execute();
	}
}
