/*
 * Tests DownloadService against the drive CloudStubServer serves. Each test signs in, seeds the
 * drive with a.txt and a Tree folder, and queues rows through Util.addDownloadList as the app's
 * tasks do. It then starts the service and waits until the run has stored its error code in shared
 * preferences and its worker thread has ended. The checks cover local files, row status in the
 * download provider, broadcasts and notification 8899, for a normal run, a stop over the binder, a
 * connection that drops mid-run and a refused token refresh. Its static helpers are also used by
 * UploadServiceTest and MonitorServiceTest.
 */
package com.tellevel.skydrive.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.StubCloud;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrivebrowser.R;
import com.tellevel.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * The preference key the run's last error code is stored under; start removes it and await
	 * polls for it.
	 */
	static final String LAST = "DOWNLOAD_LAST_ERRORCODE";
	/**
	 * The worker thread's name; await also waits for this thread to end, so the run's writes are
	 * finished before any assertion.
	 */
	static final String THREAD = "DownloadThread Service";

	private Application app;
	private File local;

	/** The connection answers for this many checks, then is gone. */
	@Implements(ConnectivityManager.class)
	public static class DroppingConnectivity extends ShadowConnectivityManager {
		/**
		 * Static because Robolectric creates the shadow instance; a test sets it before starting
		 * the service.
		 */
		static int sChecksLeft;

		@Implementation
		protected NetworkInfo getActiveNetworkInfo() {
			// Post-decrement: with 1, the first call sees 1 > 0 and answers normally, and every
			// later call sees 0 or less and gets null. Integer.MAX_VALUE keeps the network present
			// for any realistic number of checks.
			return sChecksLeft-- > 0 ? super.getActiveNetworkInfo() : null;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The drive is emptied before signIn, so no file from an earlier test is still listed.
		StubCloud.reset();
		StubCloud.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		local = new File(app.getFilesDir(), "local");
		local.mkdirs();
		// Written after sign-in straight into the server's drive folder, which the server lists
		// and serves.
		write(new File(StubCloud.drive(), "a.txt"), "alpha");
		write(new File(StubCloud.drive(), "Tree/b.txt"), "bravo");
		write(new File(StubCloud.drive(), "Tree/Sub/c.txt"), "charlie");
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A root entry of the drive as the listing gives it, queued as the tasks queue it. */
	private int queue(String name) throws Exception {
		SkyDriveManager m = new SkyDriveManager(app);
		m.isSessionValid();
		// Only the first 50 root entries are searched; a name beyond them ends in the
		// AssertionError below.
		JSONArray data = m.getJSONData("me/skydrive/files?limit=50&offset=0").getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			if (name.equals(o.getString("name"))) {
				SkyDriveItemInfo item = new SkyDriveItemInfo();
				item.id = o.getString("id");
				item.type = o.getString("type");
				item.title = name;
				item.fullurl = o.optString("source", null);
				// Folders have no size, so count is used instead; with neither field the size is
				// 0.
				item.size = o.optLong("size", o.optLong("count"));
				// Returns the new row's _id, which the tests later pass to status.
				return Util.addDownloadList(app, Util.getTokenIndex(app, m), item, local.getPath(), false, 0);
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/**
	 * Asserts that the row exists, then returns its status column. The cursor is closed even when
	 * the assertion fails.
	 */
	static int status(Context c, android.net.Uri uri, int id) {
		Cursor cur = c.getContentResolver().query(uri, new String[] { "status" }, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		try {
			assertTrue(cur.moveToFirst());
			return cur.getInt(0);
		} finally {
			cur.close();
		}
	}

	/** The host's part: creates and starts the service; its run reports under key. */
	static <T extends Service> T start(Class<T> cls, String key) {
		Context c = RuntimeEnvironment.getApplication();
		// Removing the key first keeps await from reading a previous run's code. This matters when
		// one test starts the service twice.
		PreferenceManager.getDefaultSharedPreferences(c).edit().remove(key).commit();
		return Robolectric.buildService(cls).create().startCommand(0, 1).get();
	}

	/** Waits for the run's end (its last error code stored and its thread gone); returns the code. */
	static int await(String key, String thread) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		long end = System.currentTimeMillis() + 60000;
		// Both conditions are needed: the code can be stored before the thread has ended. Idling
		// lets main-looper work posted by the run, such as broadcasts and notifications, take
		// place. The wait gives up after 60 seconds.
		while (!PreferenceManager.getDefaultSharedPreferences(c).contains(key) || alive(thread)) {
			if (System.currentTimeMillis() > end)
				fail("run did not end");
			StubCloud.idle();
			Thread.sleep(20);
		}
		// One more idle runs anything posted right before the thread ended.
		StubCloud.idle();
		return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, 0);
	}

	static boolean alive(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (name.equals(t.getName()) && t.isAlive())
				return true;
		}
		return false;
	}

	static ArrayList<String> broadcasts(Application app) {
		ArrayList<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents())
			actions.add(i.getAction());
		return actions;
	}

	static Notification notification(Application app, int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void queuedFilesAndFolderAreDownloaded() throws Exception {
		int file = queue("a.txt");
		int folder = queue("Tree");

		start(DownloadService.class, LAST);
		// A code of 1 marks the run that downloaded everything.
		assertEquals(1, await(LAST, THREAD));

		assertEquals("alpha", read(new File(local, "a.txt")));
		assertEquals("bravo", read(new File(local, "Tree/b.txt")));
		assertEquals("charlie", read(new File(local, "Tree/Sub/c.txt")));
		assertEquals(1, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, file));
		assertEquals(1, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, folder));
		// ShadowMediaScannerConnection records the paths handed to the media scanner; files inside
		// the nested folder are among them.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(local, "Tree/Sub/c.txt").getPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(local, "a.txt").getPath()));
		assertTrue(broadcasts(app).containsAll(Arrays.asList(DownloadService.ACTION_DOWNLOAD_STARTED,
				DownloadService.ACTION_DOWNLOAD_CHANGED, DownloadService.ACTION_DOWNLOAD_FINISHED)));
		// 8899 is the notification id the service's run is checked under, in every test here.
		Notification n = notification(app, 8899);
		assertEquals(app.getString(R.string.notify_download_completed), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS));
	}

	@Test
	public void stopOverTheBinderEndsTheRunWithMinus99() throws Exception {
		// A 2 MiB file keeps the first row downloading long enough for the binder to report it and
		// stop it.
		RandomAccessFile big = new RandomAccessFile(new File(StubCloud.drive(), "big.bin"), "rw");
		big.setLength(2L * 1024 * 1024);
		big.close();
		int first = queue("big.bin");
		int second = queue("a.txt");

		DownloadService service = start(DownloadService.class, LAST);
		IServiceInterface binder = IServiceInterface.Stub.asInterface(service.onBind(new Intent()));
		long end = System.currentTimeMillis() + 30000;
		// Polls until the worker reports the row it is on, with a 30-second limit.
		while (binder.getID() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(1);
		assertEquals(first, binder.getID());
		assertEquals(1, binder.isRunning());
		binder.stop();

		// A stop ends the run with -99 and marks the current row -99. The second row never starts,
		// so it stays 0, and afterwards getID is back to 0.
		assertEquals(-99, await(LAST, THREAD));
		assertEquals(-99, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, first));
		assertEquals(0, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, second));
		assertEquals(0, binder.getID());
		assertEquals(app.getString(R.string.msg_cancelled_download),
				notification(app, 8899).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	@Config(shadows = DroppingConnectivity.class)
	public void lostConnectionLeavesTheRowForTheNextRun() throws Exception {
		// Runs under DroppingConnectivity; sChecksLeft decides how many network checks pass.
		int folder = queue("Tree");

		// The queue's check passes; the connection is gone at the folder's first file.
		DroppingConnectivity.sChecksLeft = 1;
		start(DownloadService.class, LAST);
		// -98 ends the run, while the folder row is left at -99 and the notification shows the
		// Wi-Fi-only error.
		assertEquals(-98, await(LAST, THREAD));
		assertEquals(-99, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, folder));
		assertEquals(app.getString(R.string.notify_error_wifionly),
				notification(app, 8899).extras.getString(Notification.EXTRA_TITLE));

		// The second run sees the network on every check; it takes up the same row and completes
		// it with 1.
		DroppingConnectivity.sChecksLeft = Integer.MAX_VALUE;
		start(DownloadService.class, LAST);
		assertEquals(1, await(LAST, THREAD));
		assertEquals(1, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, folder));
		assertEquals("charlie", read(new File(local, "Tree/Sub/c.txt")));
	}

	@Test
	public void refusedTokenRefreshEndsTheRunWithMinus14() throws Exception {
		int file = queue("a.txt");
		// An expired session whose refresh token the sign-in service does not know.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("SkyDriveManager_account_prefs_token", "stale")
				.putLong("SkyDriveManager_account_prefs_authkey", 1L)
				.putString("SkyDriveManager_account_prefs_refreshtoken", "unknown").commit();

		// The run ends with -14 before anything is fetched: the row stays queued at 0 and a.txt is
		// never written.
		start(DownloadService.class, LAST);
		assertEquals(-14, await(LAST, THREAD));
		assertEquals(0, status(app, ProviderConstants.CONTENT_URI_DOWNLOAD, file));
		assertFalse(new File(local, "a.txt").exists());
	}
}
