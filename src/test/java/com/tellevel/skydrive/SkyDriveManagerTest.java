/*
 * Robolectric tests that drive SkyDriveManager the way the app does, against StubCloud. StubCloud
 * is reset for each test, and its drive folder holds what the cloud's root folder lists, so files
 * written there appear in listings and uploads land there. signedIn runs the sign-in dialog
 * through StubCloud, then builds a fresh manager that must load the stored keys. idOf finds
 * entries by name in a listing. Recorder takes the handler's place to capture progress messages
 * and to cancel a transfer midway. The assertions pin return codes: 1 done, 2 skipped as existing,
 * and negative codes for each failure.
 */
package com.tellevel.skydrive;

import static com.tellevel.skydrive.SkyDriveManager.CLOUD_ROOT_FOLDER;
import static com.tellevel.skydrive.SkyDriveManager.CLOUD_ROOT_URL;
import static com.tellevel.skydrive.SkyDriveManager.CLOUD_SHARED_FOLDER;
import static com.tellevel.skydrive.SkyDriveManager.CLOUD_TOP_FILE;
import static com.tellevel.skydrive.SkyDriveManager.CLOUD_TOP_SHARED;
import static com.tellevel.skydrive.SkyDriveManager.MSG_TRANSFER_BYTES;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * SkyDriveManager as the app calls it, against the stand-in cloud: sign-in, token refresh,
 * listing and breadcrumb, folder changes, uploads, downloads and the quota.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyDriveManagerTest {

	/**
	 * The sign-in redirect address; finishSignIn gets it with the dialog's answer appended, an
	 * error as query parameters or tokens after the #.
	 */
	private static final String REDIRECT = "https://login.live.com/oauth20_desktop.srf";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private Activity activity;
	private File drive;

	@Before
	public void setUp() {
		// Each test starts from a reset StubCloud and a freshly set-up activity for the sign-in
		// dialog.
		StubCloud.reset();
		drive = StubCloud.drive();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Signs in through the dialog and returns a new manager that loads the stored keys. */
	private SkyDriveManager signedIn() {
		StubCloud.signIn(activity);
		// A new manager, not the one the dialog used, so the assertion shows the keys were stored
		// and reloaded.
		SkyDriveManager m = new SkyDriveManager(app);
		assertTrue(m.isSessionValid());
		return m;
	}

	private static File put(File dir, String path, int size) throws IOException {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		byte[] b = new byte[size];
		// Seeded with the size, so the content is fixed for a given size: two files of the same
		// size hold the same bytes.
		new Random(size).nextBytes(b);
		Files.write(f.toPath(), b);
		return f;
	}

	private static byte[] bytes(File f) throws IOException {
		return Files.readAllBytes(f.toPath());
	}

	/** The id of the entry named name in the folder's listing, as the app finds it. */
	private static String idOf(SkyDriveManager m, String folderId, String name) throws JSONException {
		// Reads the whole, unpaged listing; null when no entry has that exact name.
		JSONArray data = m.getJSONData(folderId + "/files").getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			if (name.equals(data.getJSONObject(i).getString("name"))) {
				return data.getJSONObject(i).getString("id");
			}
		}
		return null;
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertFalse(sent.isEmpty());
		Intent i = sent.get(sent.size() - 1);
		// Every sign-in outcome, success or refusal, is checked through this one login-type
		// broadcast.
		assertEquals(SkyDriveReurn.ACTION_SKYDRIVE_MESSAGE, i.getAction());
		assertEquals(SkyDriveReurn.COMMAND_MESSAGE_TYPE_LOGIN, i.getStringExtra(SkyDriveReurn.COMMAND_MESSAGE_TYPE));
		return i;
	}

	/**
	 * Records what the manager sends, at once and from any thread; with a manager set, the first
	 * MSG_TRANSFER_BYTES cancels its transfer.
	 */
	private static class Recorder extends Handler {
		/**
		 * Synchronized since messages are added on whatever thread sends them.
		 */
		final List<Message> got = Collections.synchronizedList(new ArrayList<Message>());
		SkyDriveManager cancel;

		Recorder() {
			// The main looper only satisfies the constructor; messages never reach its queue.
			super(Looper.getMainLooper());
		}

		@Override
		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			// Handler's send methods end up here, so overriding it captures each message at once
			// on the sending thread. The copy keeps the fields after the original is recycled, and
			// returning true without queuing means handleMessage never runs.
			got.add(Message.obtain(msg));
			if (cancel != null && msg.what == MSG_TRANSFER_BYTES) {
				// Sets the cancel flag from inside the first progress report; the transfer then
				// returns -99 in the tests that use this.
				cancel.setProcessCancel(true);
			}
			return true;
		}

		Object obj(int what) {
			for (Message msg : got) {
				if (msg.what == what) {
					// Only the first message with that code is looked at.
					return msg.obj;
				}
			}
			return null;
		}

		long bytes() {
			long sum = 0;
			for (Message msg : got) {
				// Adds up arg1 of the progress messages, for example 20000 for the 20000-byte
				// upload below.
				sum += (msg.what == MSG_TRANSFER_BYTES) ? msg.arg1 : 0;
			}
			return sum;
		}
	}

	// ------------------------------------------------------------------ sign-in and tokens

	@Test
	public void signInStoresTokensBroadcastsAndLogoutClearsThem() {
		SkyDriveManager before = new SkyDriveManager(app);
		// A manager built before any sign-in has no keys.
		assertFalse(before.isLogined());
		assertFalse(before.isSessionValid());

		SkyDriveManager m = signedIn();
		assertTrue(m.isLogined());
		assertNotNull(m.getRefreshToken());
		assertTrue(m.getAccessExpires() > System.currentTimeMillis());
		// Code 1 in the login broadcast marks a successful sign-in.
		assertEquals(1, lastBroadcast().getIntExtra(SkyDriveReurn.COMMAND_MESSAGE_CODE, 0));
		assertNotNull(m.getJSONData(CLOUD_ROOT_FOLDER));

		m.logout(app);
		assertFalse(m.isLogined());
		assertNull(m.getAccessToken());
		// logout also removes the stored keys, since a fresh manager finds no session.
		assertFalse(new SkyDriveManager(app).isSessionValid());
	}

	@Test
	public void refusedSignInBroadcastsCodeAndMessage() {
		new SkyDriveManager(activity).login(activity);
		// The dialog's answer is an error; its percent-encoded description arrives decoded, with
		// each %20 becoming a space.
		StubCloud.finishSignIn(REDIRECT + "?error=access_denied&error_description=The%20user%20denied%20access.");

		Intent i = lastBroadcast();
		assertEquals(SkyDriveReurn.STATUS_ERROR_LOGIN_FAILED, i.getIntExtra(SkyDriveReurn.COMMAND_MESSAGE_CODE, 0));
		assertEquals("The user denied access.", i.getStringExtra(SkyDriveReurn.COMMAND_MESSAGE_MSG));
		assertFalse(new SkyDriveManager(app).isLogined());
	}

	@Test
	public void expiredTokenIsRefreshedAndStored() {
		SkyDriveManager m = signedIn();
		String old = m.getAccessToken();
		// The same tokens, but with an expiry one second in the past, which isSessionValid
		// rejects.
		m.setAuthKeys(old, System.currentTimeMillis() - 1000, m.getRefreshToken());
		assertFalse(m.isSessionValid());

		assertTrue(m.refreshToken());
		assertTrue(m.isSessionValid());
		assertNotEquals(old, m.getAccessToken());
		assertNotNull(m.getJSONData(CLOUD_ROOT_FOLDER));
		// A fresh manager reading the store gets the new token, so refreshToken saved it.
		SkyDriveManager again = new SkyDriveManager(app);
		assertTrue(again.isSessionValid());
		assertEquals(m.getAccessToken(), again.getAccessToken());
	}

	@Test
	public void refusedRefreshKeepsTheOldKeys() {
		// the dialog hands back a token the service never issued, a bogus refresh token and an empty state
		new SkyDriveManager(activity).login(activity);
		// An expires_in of -60 makes the keys expired on arrival, so refreshToken is tried at
		// once.
		StubCloud.finishSignIn(REDIRECT + "#access_token=stale&expires_in=-60&state=&refresh_token=bogus");
		SkyDriveManager m = new SkyDriveManager(app);
		assertFalse(m.isSessionValid());

		assertFalse(m.refreshToken());
		assertFalse(m.isSessionValid());
		assertEquals("stale", m.getAccessToken());
		// the service refuses the token: 401 gives null
		assertNull(m.getJSONData(CLOUD_ROOT_FOLDER));
	}

	// ------------------------------------------------------------------ listing and breadcrumb

	@Test
	public void listsAFolderAndItsPages() throws Exception {
		for (String name : new String[] { "a.txt", "b.txt", "c.txt" }) {
			put(drive, name, 10);
		}
		SkyDriveManager m = signedIn();

		assertEquals(3, m.getJSONData(CLOUD_ROOT_FOLDER).getInt("count"));
		assertEquals(3, m.getJSONData(CLOUD_ROOT_FOLDER + "/files").getJSONArray("data").length());
		// offset 2 skips a.txt and b.txt, leaving one of the three entries even though limit is 2;
		// the listing is in name order here.
		JSONArray page = m.getJSONData(CLOUD_ROOT_FOLDER + "/files?limit=2&offset=2").getJSONArray("data");
		assertEquals(1, page.length());
		assertEquals("c.txt", page.getJSONObject(0).getString("name"));
		// For this id getJSONData returns null rather than throwing.
		assertNull(m.getJSONData("folder.bm9uZQ"));
	}

	@Test
	public void breadcrumbFollowsRootAndNestedFolders() throws Exception {
		new File(drive, "A/B").mkdirs();
		SkyDriveManager m = signedIn();
		String a = idOf(m, CLOUD_ROOT_FOLDER, "A");
		String b = idOf(m, a, "B");

		// Opening the root gives the top name alone, and the root has no parent id.
		m.setCurrentFolder(CLOUD_TOP_FILE, m.getJSONData(CLOUD_ROOT_FOLDER));
		assertEquals("SkyDrive", m.getCurrentFolderFullPath());
		assertEquals(CLOUD_ROOT_FOLDER, m.getCurrentFolderID());
		assertNull(m.getParentFolderID());

		m.setCurrentFolder(CLOUD_TOP_FILE, m.getJSONData(a));
		m.setCurrentFolder(CLOUD_TOP_FILE, m.getJSONData(b));
		assertEquals("SkyDrive/A/B", m.getCurrentFolderFullPath());
		assertEquals(b, m.getCurrentFolderID());
		assertEquals(a, m.getParentFolderID());

		// Opening a folder already in the path cuts the path back to it instead of appending.
		m.setCurrentFolder(CLOUD_TOP_FILE, m.getJSONData(a));
		assertEquals("SkyDrive/A", m.getCurrentFolderFullPath());

		// opened straight away, the walk up the parents rebuilds the path
		SkyDriveManager other = new SkyDriveManager(app);
		other.isSessionValid();
		// Its first setCurrentFolder is on B directly, with no A opened before it in this manager.
		other.setCurrentFolder(CLOUD_TOP_FILE, m.getJSONData(b));
		assertEquals("SkyDrive/A/B", other.getCurrentFolderFullPath());
		assertEquals(a, other.getParentFolderID());
	}

	@Test
	public void breadcrumbFollowsTheSharedTree() throws Exception {
		new File(StubCloud.shared(), "X/Y").mkdirs();
		SkyDriveManager m = signedIn();
		JSONObject sharedList = m.getJSONData(CLOUD_SHARED_FOLDER);
		String x = sharedList.getJSONArray("data").getJSONObject(0).getString("id");
		String y = idOf(m, x, "Y");

		m.setCurrentFolder(CLOUD_TOP_SHARED, sharedList);
		assertEquals("Shared", m.getCurrentFolderFullPath());
		m.setCurrentFolder(CLOUD_TOP_SHARED, m.getJSONData(x));
		assertEquals("Shared/X", m.getCurrentFolderFullPath());
		assertEquals(x, m.getCurrentFolderID());
		// A top-level shared folder's parent is the shared list itself, not a drive folder.
		assertEquals(CLOUD_SHARED_FOLDER, m.getParentFolderID());
		m.setCurrentFolder(CLOUD_TOP_SHARED, m.getJSONData(y));
		assertEquals("Shared/X/Y", m.getCurrentFolderFullPath());
		assertEquals(y, m.getCurrentFolderID());
		assertEquals(x, m.getParentFolderID());

		// both variants rebuild the whole path from a top-level shared folder
		for (int variant = 0; variant < 2; variant++) {
			SkyDriveManager other = new SkyDriveManager(app);
			other.isSessionValid();
			if (variant == 0) {
				other.setCurrentFolder(CLOUD_TOP_SHARED, m.getJSONData(x));
			} else {
				// This overload takes the folder id instead of its JSON and returns 1 here.
				assertEquals(1, other.setCurrentFolder(CLOUD_TOP_SHARED, x));
			}
			assertEquals("Shared/X", other.getCurrentFolderFullPath());
			assertEquals(x, other.getCurrentFolderID());
		}
	}

	// ------------------------------------------------------------------ folder changes

	@Test
	public void createsReusesRenamesAndDeletesFolders() throws Exception {
		SkyDriveManager m = signedIn();

		String docs = m.createFolder(CLOUD_ROOT_FOLDER, "Docs");
		assertNotNull(docs);
		assertTrue(new File(drive, "Docs").isDirectory());
		// A second create with the name in other case returns the existing folder's id and makes
		// no new one.
		assertEquals(docs, m.createFolder(CLOUD_ROOT_FOLDER, "docs"));
		assertEquals(1, drive.list().length);

		// Both missing levels under Docs are made, and the id returned is that of the last one, b.
		String deep = m.recursiveCreateFolder(app, docs, "a/b");
		assertNotNull(deep);
		assertTrue(new File(drive, "Docs/a/b").isDirectory());
		assertEquals("b", m.getJSONData(deep).getString("name"));

		// Renaming moves the whole subtree, a/b included.
		String renamed = m.renameItem(docs, "Papers");
		assertNotNull(renamed);
		assertTrue(new File(drive, "Papers/a/b").isDirectory());
		assertFalse(new File(drive, "Docs").exists());

		assertTrue(m.deleteFile(renamed));
		assertFalse(new File(drive, "Papers").exists());
		// A second delete of the same id fails.
		assertFalse(m.deleteFile(renamed));
	}

	// ------------------------------------------------------------------ uploads

	@Test
	public void uploadsANewFileReportingProgress() throws Exception {
		// 20000 bytes, so the totals reported through the Recorder can be compared with the file
		// length.
		File local = put(tmp.getRoot(), "up.bin", 20000);
		SkyDriveManager m = signedIn();
		Recorder h = new Recorder();

		SkyDriveReurn r = m.uploadToCloud(local.getPath(), CLOUD_ROOT_FOLDER, false, h);
		assertEquals(1, r.getReturnCode());
		assertEquals(idOf(m, CLOUD_ROOT_FOLDER, "up.bin"), r.getUniqueValue());
		assertNotNull(r.getCloudFilePath());
		assertArrayEquals(bytes(local), bytes(new File(drive, "up.bin")));
		// The message whose what is 10 carries the file length as a Long, and the one whose what
		// is 11 carries the file name.
		assertEquals(20000L, h.obj(10));
		assertEquals("up.bin", h.obj(11));
		assertEquals(20000L, h.bytes()); // the file's own bytes: the progress ends at 100%
	}

	@Test
	public void uploadOfAnExistingNameAndItsErrors() throws Exception {
		put(drive, "same.txt", 5);
		File local = put(tmp.getRoot(), "same.txt", 300);
		SkyDriveManager m = signedIn();

		// Existing name without overwrite: code 2, and the 5-byte cloud file is left as it was.
		assertEquals(2, m.uploadToCloud(local.getPath(), CLOUD_ROOT_FOLDER, false, null).getReturnCode());
		assertEquals(5, new File(drive, "same.txt").length());
		assertEquals(1, m.uploadToCloud(local.getPath(), CLOUD_ROOT_FOLDER, true, null).getReturnCode());
		assertArrayEquals(bytes(local), bytes(new File(drive, "same.txt")));

		File missing = new File(tmp.getRoot(), "missing.txt");
		assertEquals(-5, m.uploadToCloud(missing.getPath(), CLOUD_ROOT_FOLDER, true, null).getReturnCode());
		File big = tmp.newFile("big.bin");
		try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
			// 100 MiB made by setLength, with no bytes written, is refused with -3.
			raf.setLength(100L * 1024 * 1024);
		}
		assertEquals(-3, m.uploadToCloud(big.getPath(), CLOUD_ROOT_FOLDER, true, null).getReturnCode());

		Recorder h = new Recorder();
		h.cancel = m;
		// 256 KiB, large enough that the cancel set at the first progress report ends the upload
		// with no file left in the drive.
		File large = put(tmp.getRoot(), "large.bin", 256 * 1024);
		assertEquals(-99, m.uploadToCloud(large.getPath(), CLOUD_ROOT_FOLDER, true, h).getReturnCode());
		assertFalse(new File(drive, "large.bin").exists());
		// a cancel seen only once the whole body has gone out
		m.setProcessCancel(false);
		assertEquals(-99, m.uploadToCloud(local.getPath(), CLOUD_ROOT_FOLDER, true, h).getReturnCode());

		// Cleared again so that only the logout decides the next result, -14.
		m.setProcessCancel(false);
		m.logout(app);
		assertEquals(-14, m.uploadToCloud(local.getPath(), CLOUD_ROOT_FOLDER, true, null).getReturnCode());
	}

	@Test
	public void uploadsByStreamAFolderTreeAndFiltersExistingFiles() throws Exception {
		SkyDriveManager m = signedIn();

		byte[] text = "from a stream".getBytes("UTF-8");
		Recorder h = new Recorder();
		SkyDriveReurn r = m.uploadToCloudByStream(new ByteArrayInputStream(text), "s.txt", CLOUD_ROOT_FOLDER, false, h);
		assertEquals(1, r.getReturnCode());
		// Here the length arrives as a boxed int, so it equals text.length (13) and is not a Long
		// as in the file upload.
		assertEquals(text.length, h.obj(10));
		assertEquals(text.length, h.bytes());
		assertArrayEquals(text, bytes(new File(drive, "s.txt")));
		// S.TXT meets the s.txt just stored, since names are compared ignoring case, so the code
		// is 2.
		assertEquals(2, m.uploadToCloudByStream(new ByteArrayInputStream(text), "S.TXT", CLOUD_ROOT_FOLDER, false, null)
				.getReturnCode());
		// The first upload of the spaced name gives 1; the second finds it and gives 2.
		for (int code = 1; code <= 2; code++) {
			assertEquals(code, m.uploadToCloudByStream(new ByteArrayInputStream(text), "my file.txt", CLOUD_ROOT_FOLDER,
					false, null).getReturnCode());
		}

		File trip = tmp.newFolder("Trip");
		File a = put(trip, "a.txt", 100);
		File b = put(trip, "sub/b.txt", 200);
		// The folder is rebuilt under the root with its subfolder sub, each file in place.
		assertEquals(1, m.uploadFolderToCloud(trip.getPath(), CLOUD_ROOT_FOLDER, false, null).getReturnCode());
		assertArrayEquals(bytes(a), bytes(new File(drive, "Trip/a.txt")));
		assertArrayEquals(bytes(b), bytes(new File(drive, "Trip/sub/b.txt")));

		// a.txt is in the cloud already (names compared ignoring case), sub is a folder: both skip
		String tripId = idOf(m, CLOUD_ROOT_FOLDER, "Trip");
		File dir = new File(trip, "sub");
		File upper = put(tmp.getRoot(), "A.TXT", 1);
		File fresh = put(trip, "new.txt", 1);
		// upper's parent is not trip, yet it is filtered by its name alone; the array returned
		// keeps the order of the files left.
		File[] left = m.existFilesInFolder(tripId, new File[] { dir, upper, fresh });
		assertEquals(Arrays.asList(dir, fresh), Arrays.asList(left));
	}

	// ------------------------------------------------------------------ downloads and quota

	@Test
	public void downloadsThroughTheContentRedirect() throws Exception {
		File cloud = put(drive, "d.bin", 30000);
		SkyDriveManager m = signedIn();
		// The file's content url; the manager follows the cloud's redirect to fetch it.
		String url = CLOUD_ROOT_URL + idOf(m, CLOUD_ROOT_FOLDER, "d.bin") + "/content";
		// dl does not exist yet and is made by the download.
		File dir = new File(tmp.getRoot(), "dl");

		SkyDriveReurn r = m.downFromCloud(url, "d.bin", 30000L, dir.getPath(), false, null);
		assertEquals(1, r.getReturnCode());
		assertArrayEquals(bytes(cloud), bytes(new File(dir, "d.bin")));
		// getLocalPath is the full path of the written file, not the folder.
		assertEquals(new File(dir, "d.bin").getPath(), r.getLocalPath());
	}

	@Test
	public void downloadErrors() throws Exception {
		put(drive, "d.bin", 30000);
		SkyDriveManager m = signedIn();
		String url = CLOUD_ROOT_URL + idOf(m, CLOUD_ROOT_FOLDER, "d.bin") + "/content";
		File dir = tmp.newFolder("dl");
		File old = put(dir, "d.bin", 7);

		// Existing local file without overwrite: code 2, and its 7 bytes are untouched.
		assertEquals(2, m.downFromCloud(url, "d.bin", 30000L, dir.getPath(), false, null).getReturnCode());
		assertEquals(7, old.length());

		Recorder h = new Recorder();
		h.cancel = m;
		// A fresh name, so the check that no c.bin exists shows the cancelled download left no
		// partial file.
		assertEquals(-99, m.downFromCloud(url, "c.bin", 30000L, dir.getPath(), false, h).getReturnCode());
		assertFalse(new File(dir, "c.bin").exists());
		m.setProcessCancel(false);

		// This content url gives -999 and leaves no n.bin behind.
		assertEquals(-999, m.downFromCloud(CLOUD_ROOT_URL + "file.bm9uZQ/content", "n.bin", 1L, dir.getPath(), false, null)
				.getReturnCode());
		assertFalse(new File(dir, "n.bin").exists());
		// A name climbing out of dir is refused with -1 even with overwrite on, and nothing
		// appears in its parent.
		assertEquals(-1, m.downFromCloud(url, "../evil.bin", 30000L, dir.getPath(), true, null).getReturnCode());
		assertFalse(new File(tmp.getRoot(), "evil.bin").exists());
	}

	@Test
	public void downloadsAFolderTree() throws Exception {
		File a = put(drive, "Top/a.txt", 100);
		File p = put(drive, "Top/Sub/p.jpg", 2000);
		File v = put(drive, "Top/Sub/v.mp4", 3000);
		SkyDriveManager m = signedIn();
		File local = tmp.getRoot();

		// The local folder is named after the title given, and each subfolder is recreated below
		// it.
		SkyDriveReurn r = m.downFolderFromCloud(idOf(m, CLOUD_ROOT_FOLDER, "Top"), "Top", local.getPath(), false, null);
		assertEquals(1, r.getReturnCode());
		assertArrayEquals(bytes(a), bytes(new File(local, "Top/a.txt")));
		assertArrayEquals(bytes(p), bytes(new File(local, "Top/Sub/p.jpg")));
		assertArrayEquals(bytes(v), bytes(new File(local, "Top/Sub/v.mp4")));
	}

	@Test
	public void quotaFollowsTheBytesStored() throws Exception {
		SkyDriveManager m = signedIn();
		SkyDriveQuotaInfo before = m.getQuotaInfo(app);
		put(drive, "q.bin", 5000);
		SkyDriveQuotaInfo after = m.getQuotaInfo(app);

		assertEquals(before.quota, after.quota);
		// available drops by exactly the 5000 bytes written into the drive, while quota stays the
		// same.
		assertEquals(before.available - 5000, after.available);
	}
}
