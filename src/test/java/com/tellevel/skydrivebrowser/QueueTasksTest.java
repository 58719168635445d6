/*
 * Robolectric tests of the queued path without MainActivity. Rows are added by DownloadAddTask or
 * directly by Util.addDownloadList and addUploadList. DownloadService is then built and started by
 * the test, and TransStatusActivity renders both queues. One test waits for the broadcast naming
 * the run's end. The other binds the screen to a live service and watches the row text change as
 * the service works.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.skydrive.service.DownloadService;
import com.tellevel.skydrive.service.TransStatusActivity;
import com.tellevel.utils.Util;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The queueing tasks' rows reach the services; the status screen shows and stops them. */
@RunWith(RobolectricTestRunner.class)
public class QueueTasksTest extends TaskTestBase {

	/** Does the host's part: runs the service the task started, until it reports the end. */
	private void runService(Class<? extends android.app.Service> type, final String finished) throws Exception {
		// The task records the service start on the host activity, so the intent is taken from
		// there.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		Robolectric.buildService(type, started).create().startCommand(0, 1);
		// Every broadcast sent so far is searched, not only new ones; each test starts fresh, so
		// only this run can send the finished action.
		waitFor(() -> shadowOf(activity.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> finished.equals(i.getAction())));
	}

	/** A file (over a local copy: the overwrite setting) and a folder are downloaded. */
	@Test
	public void queuedDownloadsReachTheService() throws Exception {
		put(drive, "a.txt", "alpha");
		put(drive, "T/b.txt", "bravo");
		put(local, "a.txt", "old");
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("overwrite_mode", true).commit();
		// The add task must end before the service starts, so its rows are in the queue.
		finish(new DownloadAddTask(activity, manager, list(item("a.txt"), item("T")), local.getPath()).execute());
		runService(DownloadService.class, DownloadService.ACTION_DOWNLOAD_FINISHED);
		assertEquals("alpha", read(local, "a.txt"));
		assertEquals("bravo", read(local, "T/b.txt"));
	}

	private static String row(ListView list, int position) {
		android.view.View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.trans_name)).getText() + ": "
				+ ((TextView) v.findViewById(R.id.trans_status)).getText();
	}

	/** Both queues in words, the row in progress marked as the service reports; stop cancels it. */
	@Test
	public void statusScreenListsAndStops() throws Exception {
		RandomAccessFile big = new RandomAccessFile(new File(drive, "big.bin"), "rw");
		// A 256 MiB file (268,435,456 bytes) keeps the first download in progress long enough to
		// read its row and press stop.
		big.setLength(256L * 1024 * 1024);
		big.close();
		put(drive, "small.txt", "s");
		// One token index is shared by all four rows.
		int token = Util.getTokenIndex(activity, manager);
		Util.addDownloadList(activity, token, item("big.bin"), local.getPath(), false, 0);
		Util.addDownloadList(activity, token, item("small.txt"), local.getPath(), false, 0);
		// The last argument becomes the row's state: 1 shows as Completed and -5 as "Failed (-5)",
		// while the downloads added with 0 show as Waiting.
		Util.addUploadList(activity, token, put(local, "done.txt", "d"), "me/skydrive", "SkyDrive", false, 1);
		Util.addUploadList(activity, token, new File(local, "lost.txt"), "me/skydrive", "SkyDrive", false, -5);

		// The service is created directly and its binder registered for the intent, so any bind to
		// DownloadService gets this very instance.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(activity, DownloadService.class), new ComponentName(activity, DownloadService.class),
				service.onBind(null));
		TransStatusActivity screen = Robolectric.buildActivity(TransStatusActivity.class).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.trans_list);
		String at = " · " + local.getPath();
		assertEquals("big.bin: Download · Waiting" + at, row(list, 0));
		// Download rows come first and upload rows after them. Upload rows end with the cloud
		// folder's title instead of a local path.
		assertEquals("done.txt: Upload · Completed · SkyDrive", row(list, 2));
		assertEquals("lost.txt: Upload · Failed (-5) · SkyDrive", row(list, 3));

		// A null intent starts the run; big.bin becomes Transferring while small.txt still waits.
		service.onStartCommand(null, 0, 1);
		waitFor(() -> row(list, 0).equals("big.bin: Download · Transferring" + at));
		assertEquals("small.txt: Download · Waiting" + at, row(list, 1));
		screen.findViewById(R.id.trans_stop).performClick();
		// Stop cancels only the row in progress, and small.txt stays Waiting. Only the text's
		// start is compared, since what follows Cancelled isn't fixed here.
		waitFor(() -> row(list, 0).startsWith("big.bin: Download · Cancelled"));
		assertEquals("small.txt: Download · Waiting" + at, row(list, 1));
	}
}
