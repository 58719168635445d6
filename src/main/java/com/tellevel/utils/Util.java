/*
 * Static helpers shared by the app's screens and transfer services: toasts and dialogs, opening or
 * installing local files, the network check against the Wi-Fi-only setting, and the rows of the
 * provider's token, upload and download tables. Queue rows are added through addUploadList or
 * addDownloadList with a token row from getTokenIndex, and their status is changed by _id. The
 * start methods wake the matching service. Rows a stopped run left at STATUS_CANCELLED are turned
 * back to ProviderConstants.STATUS_NONE by the reset methods.
 */
package com.tellevel.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrive.provider.ProviderConstants.DownloadDBColumns;
import com.tellevel.skydrive.provider.ProviderConstants.TokenDBColumns;
import com.tellevel.skydrive.provider.ProviderConstants.UploadDBColumns;
import com.tellevel.skydrive.service.DownloadService;
import com.tellevel.skydrive.service.MonitorService;
import com.tellevel.skydrive.service.UploadService;
import com.tellevel.skydrivebrowser.R;

import java.io.File;

public class Util {
	private static final String TAG = "Util";

	/**
	 * Settings key of "transfer over Wi-Fi only" (off by default).
	 */
	public static final String PREF_WIFI_ONLY = "wifi_only";

	/**
	 * Status of a queue row that a stopped or interrupted run left behind.
	 */
	private static final int STATUS_CANCELLED = -99;

	/**
	 * Toasts may come from the services' threads; they are shown on the main thread.
	 */
	private static void showToast(final Context context, final String msg, final int duration) {
		// Toast needs a Looper thread; from any other thread the same toast is posted to the main
		// looper, so it shows after the caller has moved on.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Toast.makeText(context, msg, duration).show();
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, msg, duration).show();
				}
			});
		}
	}

	public static void showToastLong(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_LONG);
	}

	public static void showToastShort(Context context, String msg) {
		showToast(context, msg, Toast.LENGTH_SHORT);
	}

	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, null)
			.show();
	}

	/**
	 * The top of the window's visible frame: the height of the status bar above it.
	 */
	public static int getStatusBarHeight(Window window) {
		Rect rect = new Rect();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// Measured in pixels, from the window's current layout.
		return rect.top;
	}

	/**
	 * Hands an .apk file to the package installer.
	 */
	public static void installAPP(Context context, String path) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// Needed because the context may be an application or service context, from which an
		// activity can only be started as a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installer takes the file: a short toast instead of an exception.
			showToastShort(context, context.getString(R.string.msg_no_application));
		}
	}

	/**
	 * Opens a local file in the app that views its MIME type (by its extension).
	 */
	public static void launchLocalFile(Context context, File file) {
		String mimeType = null;
		String name = file.getName();
		int index = name.lastIndexOf('.');
		if (index >= 0) {
			// The last dot decides, so "backup.tar.gz" gives "gz", and "Photo.JPG" is looked up as
			// "jpg".
			String ext = name.substring(index + 1).toLowerCase();
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		}
		if (mimeType == null) {
			// Unknown or missing extension: any app that accepts every type may offer to open it.
			mimeType = "*/*";
		}

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "No activity for " + mimeType);
			showToastShort(context, context.getString(R.string.msg_no_application));
		}
	}

	/**
	 * A connected network, and Wi-Fi when the Wi-Fi-only setting is on.
	 */
	public static boolean isValidDataConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service counts as no connection.
		if (cm == null)
			return false;
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return false;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Off when never set, so any connected network then passes.
		if (prefs.getBoolean(PREF_WIFI_ONLY, false)) {
			// Any other connected type, such as mobile data, fails while the setting is on.
			return info.getType() == ConnectivityManager.TYPE_WIFI;
		}
		return true;
	}

	public static void setLastErrorCode(Context context, String key, int code) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so the code is stored before this returns.
		prefs.edit().putInt(key, code).commit();
	}

	/**
	 * Rows that a stopped run left at -99 go back to pending (0).
	 */
	public static void resetAllDownloadCancel(Context context) {
		// Downloads and uploads share resetCancel, differing only in table and status column.
		resetCancel(context, ProviderConstants.CONTENT_URI_DOWNLOAD, DownloadDBColumns.COLUMN_STATUS);
	}

	public static void resetAllUploadCancel(Context context) {
		resetCancel(context, ProviderConstants.CONTENT_URI_UPLOAD, UploadDBColumns.COLUMN_STATUS);
	}

	private static void resetCancel(Context context, Uri uri, String statusColumn) {
		ContentValues values = new ContentValues();
		// Only rows whose status is exactly STATUS_CANCELLED change; the status is bound as the
		// string "-99" through selectionArgs.
		values.put(statusColumn, ProviderConstants.STATUS_NONE);
		context.getContentResolver().update(uri, values, statusColumn + " = ?",
				new String[] { String.valueOf(STATUS_CANCELLED) });
	}

	public static void updateDownloadStatus(Context context, int id, int status) {
		ContentValues values = new ContentValues();
		values.put(DownloadDBColumns.COLUMN_STATUS, status);
		// Matches one row by _id; an id with no row updates nothing and reports no error.
		context.getContentResolver().update(ProviderConstants.CONTENT_URI_DOWNLOAD, values, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	public static void updateUploadStatus(Context context, int id, int status) {
		ContentValues values = new ContentValues();
		values.put(UploadDBColumns.COLUMN_STATUS, status);
		// Same as updateDownloadStatus, but on the upload table.
		context.getContentResolver().update(ProviderConstants.CONTENT_URI_UPLOAD, values, BaseColumns._ID + " = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * _id of the token row holding the manager's current tokens; a new row is inserted for new
	 * tokens. -1 when it cannot be stored.
	 */
	public static int getTokenIndex(Context context, SkyDriveManager manager) {
		String accessToken = manager.getAccessToken();
		long expire = manager.getAccessExpires();
		String refreshToken = manager.getRefreshToken();

		ContentResolver resolver = context.getContentResolver();
		String selection;
		String[] selectionArgs;
		// A null token cannot be bound as a selection argument, so the null case spells out IS
		// NULL instead.
		if (accessToken != null) {
			selection = TokenDBColumns.COLUMN_ACCESSTOKEN + " = ? AND " + TokenDBColumns.COLUMN_EXPIRE + " = ?";
			selectionArgs = new String[] { accessToken, String.valueOf(expire) };
		} else {
			selection = TokenDBColumns.COLUMN_ACCESSTOKEN + " IS NULL AND " + TokenDBColumns.COLUMN_EXPIRE + " = ?";
			selectionArgs = new String[] { String.valueOf(expire) };
		}

		// Candidates match on access token and expiry; the refresh token may be null too, so it is
		// compared in the loop below, where two nulls count as equal.
		Cursor cur = resolver.query(ProviderConstants.CONTENT_URI_TOKEN,
				new String[] { TokenDBColumns._ID, TokenDBColumns.COLUMN_REFRESHTOKEN }, selection, selectionArgs, null);
		if (cur != null) {
			try {
				while (cur.moveToNext()) {
					String stored = cur.getString(1);
					// The first row that matches all three is reused, so signing in with the same
					// keys again inserts no second row.
					if (stored == null ? refreshToken == null : stored.equals(refreshToken))
						return cur.getInt(0);
				}
			} finally {
				cur.close();
			}
		}

		ContentValues values = new ContentValues();
		values.put(TokenDBColumns.COLUMN_ACCESSTOKEN, accessToken);
		values.put(TokenDBColumns.COLUMN_EXPIRE, expire);
		values.put(TokenDBColumns.COLUMN_REFRESHTOKEN, refreshToken);
		// No matching row: a new one holds all three keys, and its _id is the last segment of the
		// returned uri.
		Uri uri = resolver.insert(ProviderConstants.CONTENT_URI_TOKEN, values);
		if (uri == null)
			return -1;
		return (int) ContentUris.parseId(uri);
	}

	/**
	 * Queues a local file or folder for upload into the cloud folder cloudId.
	 * 
	 * @return _id of the new upload row, -1 on failure
	 */
	public static int addUploadList(Context context, int tokenId, File file, String cloudId, String title,
			boolean overwrite, int status) {
		ContentValues values = new ContentValues();
		values.put(UploadDBColumns.COLUMN_TOKEN_ID, tokenId);
		values.put(UploadDBColumns.COLUMN_CLOUD_ID, cloudId);
		values.put(UploadDBColumns.COLUMN_TITLE, title);
		// The absolute path is stored, so the row does not depend on the caller's working
		// directory.
		values.put(UploadDBColumns.COLUMN_FULLPATH, file.getAbsolutePath());
		// overwrite is stored as ProviderConstants.MODE_OVERWRITE or MODE_SKIP, and status as the
		// caller gives it.
		values.put(UploadDBColumns.COLUMN_MODE, overwrite ? ProviderConstants.MODE_OVERWRITE : ProviderConstants.MODE_SKIP);
		values.put(UploadDBColumns.COLUMN_STATUS, status);
		Uri uri = context.getContentResolver().insert(ProviderConstants.CONTENT_URI_UPLOAD, values);
		if (uri == null)
			return -1;
		return (int) ContentUris.parseId(uri);
	}

	/**
	 * Queues a cloud file or folder for download into the local folder fullpath.
	 * 
	 * @return _id of the new download row, -1 on failure
	 */
	public static int addDownloadList(Context context, int tokenId, SkyDriveItemInfo item, String fullpath,
			boolean overwrite, int status) {
		ContentValues values = new ContentValues();
		values.put(DownloadDBColumns.COLUMN_TOKEN_ID, tokenId);
		// The item's id, title, type, urls and size are copied into the row; later changes to item
		// do not reach it.
		values.put(DownloadDBColumns.COLUMN_CLOUD_ID, item.id);
		values.put(DownloadDBColumns.COLUMN_TITLE, item.title);
		values.put(DownloadDBColumns.COLUMN_TYPE, item.type);
		values.put(DownloadDBColumns.COLUMN_FULLPATH, fullpath);
		values.put(DownloadDBColumns.COLUMN_MODE, overwrite ? ProviderConstants.MODE_OVERWRITE : ProviderConstants.MODE_SKIP);
		values.put(DownloadDBColumns.COLUMN_THUMBURL, item.thumb);
		values.put(DownloadDBColumns.COLUMN_FULLURL, item.fullurl);
		values.put(DownloadDBColumns.COLUMN_SIZE, item.size);
		values.put(DownloadDBColumns.COLUMN_STATUS, status);
		Uri uri = context.getContentResolver().insert(ProviderConstants.CONTENT_URI_DOWNLOAD, values);
		if (uri == null)
			return -1;
		return (int) ContentUris.parseId(uri);
	}

	public static void startDownloadService(Context context) {
		// Starting a service that is already running delivers this intent to it again rather than
		// making a second one.
		context.startService(new Intent(context, DownloadService.class));
	}

	public static void startUploadService(Context context) {
		context.startService(new Intent(context, UploadService.class));
	}

	public static void startMonitorService(Context context) {
		context.startService(new Intent(context, MonitorService.class));
	}

	public static void stopMonitorService(Context context) {
		context.stopService(new Intent(context, MonitorService.class));
	}
}
