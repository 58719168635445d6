/*
 * Loads the preference screen from XML and shows the stored share folder as a summary. ShowUpdate
 * is static and works from any Context: it compares the installed version code with the one stored
 * last time, always stores the new one, and shows the what's-new dialog on a change or when
 * forced.
 */
package com.tellevel.skydrivebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen over res/xml/preferences.xml. The keys are the ones the app reads from the
 * default shared preferences; the sort orders are kept as the strings "0" to "5".
 */
public class EditPreferences extends PreferenceActivity {
	/**
	 * The version code seen at the previous ShowUpdate; when it is missing, getInt's -1 stands for
	 * a first run.
	 */
	private static final String PREF_LAST_VERSION = "last_version_code";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The share folder is set from the cloud pane's item menu; here it is only shown.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Preference shareFolder = findPreference("share_folder");
		// Shows the stored folder, or the "none" text when the key is unset.
		shareFolder.setSummary(prefs.getString("share_folder", getString(R.string.pref_share_folder_none)));
	}

	/**
	 * Shows what is new in this version: once after the app's version code changes, or whenever
	 * bForce is true. The first run after install only remembers the version.
	 */
	public static void ShowUpdate(Context context, boolean bForce) {
		int versionCode = 0;
		try {
			// On NameNotFoundException the code stays 0, and 0 is what gets stored.
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int lastVersion = prefs.getInt(PREF_LAST_VERSION, -1);
		// Stored before the check, so the dialog appears at most once per version change unless
		// forced.
		prefs.edit().putInt(PREF_LAST_VERSION, versionCode).commit();
		// Example: stored 3, now 4, so the dialog shows; stored -1 just remembers 4; stored 4, now
		// 4, shows nothing.
		if (!bForce && (lastVersion == -1 || lastVersion == versionCode)) {
			return;
		}
		new AlertDialog.Builder(context).setIcon(R.drawable.icon).setTitle(R.string.whats_new_title)
				.setMessage(R.string.whats_new_text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
}
