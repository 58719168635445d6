/*
 * Tests UploadService against the drive CloudStubServer serves. Rows are queued into the drive's
 * root with Util.addUploadList under the signed-in manager's token index. The service runs until
 * its error code is stored and its worker thread is gone. The checks read the drive's files, the
 * upload rows' status, the upload count of the finish broadcast and the rows in the upload-info
 * table. The await, start, status, read and write helpers come from DownloadServiceTest.
 */
package com.tellevel.skydrive.service;

import static com.tellevel.skydrive.service.DownloadServiceTest.await;
import static com.tellevel.skydrive.service.DownloadServiceTest.read;
import static com.tellevel.skydrive.service.DownloadServiceTest.start;
import static com.tellevel.skydrive.service.DownloadServiceTest.status;
import static com.tellevel.skydrive.service.DownloadServiceTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.StubCloud;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.utils.Util;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

	/**
	 * Preference key for the run's last error code; start clears it and await waits for it.
	 */
	static final String LAST = "UPLOAD_LAST_ERRORCODE";
	/**
	 * The upload worker thread's name, which await waits on to end.
	 */
	static final String THREAD = "UploadThread Service";

	private Application app;
	private File local;
	private SkyDriveManager manager;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StubCloud.reset();
		StubCloud.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		local = new File(app.getFilesDir(), "local");
		manager = new SkyDriveManager(app);
		// Called once here; the same manager later gives the token index for queued rows and the
		// expected accessToken.
		manager.isSessionValid();
	}

	/** An upload row as the tasks queue it, into the drive's root. */
	private int queue(File file) {
		// Targets CLOUD_ROOT_FOLDER with the title SkyDrive; the last two arguments are false and
		// 0, as in the download queue.
		return Util.addUploadList(app, Util.getTokenIndex(app, manager), file, SkyDriveManager.CLOUD_ROOT_FOLDER,
				"SkyDrive", false, 0);
	}

	private int uploadCount() {
		// Starts at -1, so -1 means no finish broadcast was sent. When there are several, the last
		// one wins.
		int count = -1;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (UploadService.ACTION_UPLOAD_FINISHED.equals(i.getAction()))
				count = i.getIntExtra(UploadService.UPLOADCOUNT, -1);
		}
		return count;
	}

	@Test
	public void queuedFilesAndFolderAreUploaded() throws Exception {
		File one = new File(local, "one.txt");
		write(one, "one");
		File folder = new File(local, "Up");
		write(new File(folder, "a.txt"), "local a");
		write(new File(folder, "b.txt"), "local b");
		RandomAccessFile big = new RandomAccessFile(new File(folder, "big.bin"), "rw");
		// setLength makes a 100 MiB file without writing its bytes; the upload skips it and
		// records it as failed.
		big.setLength(100L * 1024 * 1024);
		big.close();
		// The cloud already holds Up/a.txt with different text, which the upload leaves alone.
		write(new File(StubCloud.drive(), "Up/a.txt"), "cloud a");
		int fileRow = queue(one);
		int folderRow = queue(folder);

		start(UploadService.class, LAST);
		// The run's code is not checked here; the results are read from the drive and the rows.
		await(LAST, THREAD);

		assertEquals("one", read(new File(StubCloud.drive(), "one.txt")));
		assertEquals("local b", read(new File(StubCloud.drive(), "Up/b.txt")));
		// Without overwrite the file the cloud has is skipped.
		assertEquals("cloud a", read(new File(StubCloud.drive(), "Up/a.txt")));
		assertFalse(new File(StubCloud.drive(), "Up/big.bin").exists());
		assertEquals(1, status(app, ProviderConstants.CONTENT_URI_UPLOAD, fileRow));
		// The folder row only has to be non-zero, since one of its files failed.
		assertNotEquals(0, status(app, ProviderConstants.CONTENT_URI_UPLOAD, folderRow));
		// 2 counts one.txt and Up/b.txt, the only files actually sent.
		assertEquals(2, uploadCount());

		// The file that failed (too large) is queued again with its code.
		Cursor cur = app.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD_INFO, null,
				"fullpath = ?", new String[] { new File(folder, "big.bin").getAbsolutePath() }, null);
		assertTrue(cur.moveToFirst());
		assertEquals(-3, cur.getInt(cur.getColumnIndexOrThrow("status")));
		assertEquals("Up", cur.getString(cur.getColumnIndexOrThrow("title")));
		assertEquals(manager.getAccessToken(), cur.getString(cur.getColumnIndexOrThrow("accessToken")));
		// Exactly one info row for the failed file, which carries its folder's title Up and status
		// -3.
		assertEquals(1, cur.getCount());
		cur.close();
	}

	@Test
	public void foldersWithNothingToSendEndTheirRows() throws Exception {
		File same = new File(local, "Same");
		write(new File(same, "x.txt"), "local x");
		write(new File(StubCloud.drive(), "Same/x.txt"), "cloud x");
		File hidden = new File(local, ".thumbs");
		write(new File(hidden, "t.jpg"), "thumb");
		int sameRow = queue(same);
		int hiddenRow = queue(hidden);

		start(UploadService.class, LAST);
		// Nothing is sent, so the run ends with STATUS_SKIP rather than 1.
		assertEquals(ProviderConstants.STATUS_SKIP, await(LAST, THREAD));

		// A folder whose only file already exists in the cloud still ends with 1, while the
		// dot-named folder ends with STATUS_SKIP and is not created.
		assertEquals(1, status(app, ProviderConstants.CONTENT_URI_UPLOAD, sameRow));
		assertEquals(ProviderConstants.STATUS_SKIP, status(app, ProviderConstants.CONTENT_URI_UPLOAD, hiddenRow));
		assertEquals("cloud x", read(new File(StubCloud.drive(), "Same/x.txt")));
		assertFalse(new File(StubCloud.drive(), ".thumbs").exists());
		// 0 rather than -1 shows that a finish broadcast was sent, reporting no uploads.
		assertEquals(0, uploadCount());
	}
}
