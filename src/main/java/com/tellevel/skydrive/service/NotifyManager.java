/*
 * Posts the progress notification for a transfer service. Every call replaces the previous
 * notification under the same id, so a service can call showNotification as progress moves and a
 * single entry in the status bar follows it. Tapping the entry opens the transfer status screen.
 */
package com.tellevel.skydrive.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.tellevel.skydrivebrowser.R;

/**
 * The status bar notification of a transfer service: one notification per notification id,
 * reposted with the title, the mode, the progress and the items left.
 */
public class NotifyManager {

	private Context mContext;
	private int mNotificationId;

	public NotifyManager(Context context, int notificationId) {
		mContext = context;
		mNotificationId = notificationId;
	}

	/**
	 * @param iconType 0 download, 1 upload (the icon)
	 * @param title the item or the state
	 * @param mode the service's mode ("Download" or "Upload")
	 * @param progress percent of the current item; below 100 the notification stays ongoing
	 * @param count items left; 0 or less shows none
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(int iconType, String title, String mode, int progress, long count) {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm == null)
			return;

		String text;
		// For example, mode "Upload", progress 40 and count 3 use notify_progress_left with
		// ("Upload", 40, 3). A count of 0 uses notify_progress with ("Upload", 40).
		if (count > 0)
			text = mContext.getString(R.string.notify_progress_left, mode, progress, count);
		else
			text = mContext.getString(R.string.notify_progress, mode, progress);

		// Tapping the notification opens the transfer status screen.
		Intent intent = new Intent();
		// The activity is named by its class name as a string, so a renamed class is not caught at
		// compile time.
		intent.setClassName(mContext, "com.tellevel.skydrive.service.TransStatusActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With request code 0 and flags 0, every post reuses the same PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		boolean bRunning = progress < 100;
		// Below 100 the entry is ongoing and cannot be swiped away. At 100 it can. Only the first
		// post makes a sound, and later reposts update the entry silently.
		Notification.Builder builder = new Notification.Builder(mContext)
				.setSmallIcon(iconType == 1 ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(bRunning)
				.setOnlyAlertOnce(true)
				.setProgress(100, progress, false);
		// Using the same id replaces the earlier notification instead of adding a new one.
		nm.notify(mNotificationId, builder.getNotification());
	}
}
