/*
 * Runs MainActivity's file jobs under Robolectric, with StubCloud's drive as the cloud side and a
 * seeded folder under the app's files dir as the local side. The local helpers open the long-press
 * action bar and read and tap its entries from the latest popup window. They also fill the edit
 * dialog and wait for listings, toasts or started activities, since the jobs finish on background
 * tasks. Each test sets up files with put, opens the cloud pane, performs a job through the UI and
 * checks both the listing and the files on disk, usually followed by a case where the cloud or the
 * file system refuses.
 */
package com.tellevel.skydrivebrowser;

import static com.tellevel.skydrivebrowser.TaskTestBase.put;
import static com.tellevel.skydrivebrowser.TaskTestBase.read;
import static com.tellevel.skydrivebrowser.TaskTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.tellevel.skydrive.StubCloud;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The file jobs through MainActivity against the stand-in: delete, new folders, renames, details,
 * links, taps on files, the share folder, selection and the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFileOpsTest extends MainScreenTestBase {
	/**
	 * Root of StubCloud's drive, read once per test after the reset.
	 */
	private File drive;
	/**
	 * Local pane root; it is rebuilt for each test so that earlier files cannot change the
	 * listings.
	 */
	private File local;

	@Before
	public void setUp() throws Exception {
		StubCloud.reset();
		drive = StubCloud.drive();
		local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sd");
		// Removed first so the tree holds only what this setUp writes.
		StubCloud.delete(local);
		put(local, "Music/Rock/a.mp3", "a");
		put(local, "notes.txt", "n");
		// commit writes synchronously, so launch reads this path.
		prefs().edit().putString("lastpath", local.getPath()).commit();
	}

	/** Long-presses a row and gives the entries of the action bar it opens. */
	private List<String> longPress(int id, String title) {
		// Calls the long-click listener directly instead of touching the screen, passing the row's
		// listing index as both position and id; the popup it opens is then read through
		// entries().
		AdapterView<?> list = (AdapterView<?>) view(id);
		int pos = titles(id).indexOf(title);
		// indexOf gives -1 for a missing row, so this fails early with the title as the message.
		assertTrue(title, pos >= 0);
		list.getOnItemLongClickListener().onItemLongClick(list, list, pos, pos);
		List<String> entries = new ArrayList<String>();
		for (TextView t : entries()) {
			entries.add(t.getText().toString());
		}
		return entries;
	}

	/** Long-presses a row with the finger, as a user does: down, held, then up. */
	private void hold(int id, String title) throws Exception {
		AbsListView list = (AbsListView) view(id);
		// Idle first so the list has laid out its rows; getChildAt counts only rows on screen, so
		// the child index is the listing index minus the first visible position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View row = list.getChildAt(titles(id).indexOf(title) - list.getFirstVisiblePosition());
		// The touch lands 5 px inside the row's top-left corner, so it hits that row.
		float x = row.getLeft() + 5, y = row.getTop() + 5;
		// Down at time 0 and up at 1000 ms, with a second of looper time between them, so the
		// press lasts long enough to count as a long press.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, x, y, 0));
		// Lets any work that the long press starts finish.
		waitScan();
	}

	private List<TextView> entries() {
		// The action bar is the app's latest popup window; the first child of its content view
		// holds one TextView per entry, in order.
		ViewGroup root = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup track = (ViewGroup) root.getChildAt(0);
		List<TextView> list = new ArrayList<TextView>();
		for (int i = 0; i < track.getChildCount(); i++) {
			list.add((TextView) track.getChildAt(i));
		}
		return list;
	}

	/** Taps an entry of the action bar on screen. */
	private void action(int title) throws Exception {
		// Matches the entry by its text, clicks it and waits; an unknown title fails with that
		// title as the message.
		for (TextView t : entries()) {
			if (activity.getString(title).equals(t.getText().toString())) {
				t.performClick();
				waitScan();
				return;
			}
		}
		throw new AssertionError(activity.getString(title));
	}

	private Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types into the edit dialog on screen and presses OK. */
	private void enter(String text) throws Exception {
		((EditText) dialog().findViewById(R.id.edit_input)).setText(text);
		// OK is pressed only after the text is set, and the wait lets the job it starts run.
		dialog().findViewById(R.id.dialog_ok).performClick();
		waitScan();
	}

	private String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}

	private void until(final int pane, String... names) throws Exception {
		final List<String> expected = Arrays.asList(names);
		// Polls, because the listing updates only after a background task; pane may be a list id
		// or a grid id.
		waitFor(() -> expected.equals(titles(pane)));
	}

	private void toast(int message) throws Exception {
		final String text = activity.getString(message);
		// Matches only the text of the latest toast, so a toast left by an earlier step passes
		// too; tests reset ShadowToast between checks that share a message.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private void openDrive() throws Exception {
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
	}

	private Intent started() throws Exception {
		// Waits for a started activity and then takes it off the queue, so each call sees the next
		// one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void cloudDeleteAfterConfirmationRemovesTheItems() throws Exception {
		put(drive, "Docs/Sub/b.txt", "b");
		put(drive, "gone.txt", "g");
		put(drive, "keep.txt", "k");
		openDrive();
		click(R.id.btn_cloud_multi);
		// In multi-select mode the tap selects Docs, so with gone.txt held two items are selected,
		// which desc_delete reports.
		tap(CLOUD, "Docs");
		hold(CLOUD, "gone.txt"); // in multi-select mode it adds to the selection
		action(R.string.delete);
		assertEquals(String.format(activity.getString(R.string.desc_delete), 2), dialogText(R.id.dialog_targetname));
		dialog().findViewById(R.id.dialog_ok).performClick();
		until(CLOUD, "keep.txt");
		// Docs goes together with its subfolder.
		assertFalse(new File(drive, "Docs").exists());
		assertFalse(new File(drive, "gone.txt").exists());
		longPress(CLOUD, "keep.txt");
		StubCloud.delete(new File(drive, "keep.txt")); // the cloud then refuses its delete
		action(R.string.delete);
		dialog().findViewById(R.id.dialog_ok).performClick();
		// The refused delete is reported with msg_fail_download.
		toast(R.string.msg_fail_download);
	}

	@Test
	public void cloudDeleteRefusesSharedItemsTopEntriesAndNoSelection() throws Exception {
		new File(StubCloud.shared(), "Team").mkdirs();
		signedInAndLoaded();
		// With nothing selected, the delete button only toasts no_select.
		click(R.id.btn_cloud_delete);
		toast(R.string.no_select);
		// Top entries offer no delete on long press, and after the long press on SkyDrive the
		// delete button answers msg_error_delete_virtual.
		assertFalse(longPress(CLOUD, "SkyDrive").contains(activity.getString(R.string.delete)));
		click(R.id.btn_cloud_delete);
		toast(R.string.msg_error_delete_virtual);
		tap(CLOUD, "Shared");
		// A shared folder's action bar offers only details, download and sendlink, in that order;
		// delete is refused with msg_error_delete_shared and the folder stays.
		assertEquals(Arrays.asList(activity.getString(R.string.details_panel_title), activity.getString(R.string.download),
				activity.getString(R.string.sendlink)), longPress(CLOUD, "Team"));
		click(R.id.btn_cloud_delete);
		toast(R.string.msg_error_delete_shared);
		assertTrue(new File(StubCloud.shared(), "Team").isDirectory());
	}

	@Test
	public void localDeleteFromTheLongPressRemovesFolderTrees() throws Exception {
		launch();
		hold(LOCAL, "Music");
		action(R.string.delete);
		// Cancel leaves both entries; the delete button then removes the same held folder with its
		// whole tree.
		dialog().findViewById(R.id.dialog_cancel).performClick();
		assertEquals(Arrays.asList("Music", "notes.txt"), titles(LOCAL));
		click(R.id.btn_local_delete);
		dialog().findViewById(R.id.dialog_ok).performClick();
		until(LOCAL, "notes.txt");
		assertFalse(new File(local, "Music").exists());
	}

	@Test
	public void newFoldersFromBothMenusAndTheirFailures() throws Exception {
		put(drive, "Taken/x.txt", "x");
		openDrive();
		popup(R.id.btn_cloud_menu, R.string.create_folder);
		assertEquals(activity.getString(R.string.msg_new_colud_folder), dialogText(R.id.edit_title));
		enter("Fresh");
		until(CLOUD, "Fresh", "Taken");
		popup(R.id.btn_cloud_menu, R.string.create_folder);
		// An empty name fails; ShadowToast is reset afterwards so the next check sees no stale
		// toast.
		enter(""); // refused by the cloud
		toast(R.string.msg_fail_createfolder);
		ShadowToast.reset();
		popup(R.id.btn_cloud_menu, R.string.create_folder);
		enter("taken"); // the folder of that name is kept, as SkyDriveManager.createFolder does
		// A name that differs only in case leaves the existing folder: the dialog closes, the
		// drive still holds only Fresh and Taken, and no toast appears.
		waitFor(() -> !dialog().isShowing());
		assertEquals(Arrays.asList("Fresh", "Taken"), Arrays.asList(drive.list()).stream().sorted().toList());
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		popup(R.id.btn_local_menu, R.string.create_folder);
		assertEquals(activity.getString(R.string.msg_new_folder), dialogText(R.id.edit_title));
		enter("Films");
		assertEquals(Arrays.asList("Films", "Music", "notes.txt"), titles(LOCAL));
		popup(R.id.btn_local_menu, R.string.create_folder);
		// Creating a local folder that already exists adds nothing, so the count stays at three.
		enter("Music");
		assertEquals(3, local.list().length);
	}

	@Test
	public void renamesFromTheLongPressKeepTheExtension() throws Exception {
		put(drive, "report.docx", "r");
		put(drive, "other.docx", "o");
		openDrive();
		longPress(CLOUD, "report.docx");
		action(R.string.rename);
		// The rename dialog shows the name without its extension, and the extension is added back
		// to what is typed.
		assertEquals("report", dialogText(R.id.edit_input));
		enter("final");
		until(CLOUD, "final.docx", "other.docx");
		assertEquals("r", read(drive, "final.docx"));
		longPress(CLOUD, "final.docx");
		action(R.string.rename);
		// Renaming onto a name already taken fails, and the file keeps its content under
		// final.docx.
		enter("other");
		toast(R.string.msg_fail_rename);
		assertEquals("r", read(drive, "final.docx"));

		longPress(LOCAL, "notes.txt");
		action(R.string.rename);
		assertEquals("notes", dialogText(R.id.edit_input));
		enter("memo");
		until(LOCAL, "Music", "memo.txt");
		ShadowToast.reset();
		longPress(LOCAL, "Music");
		action(R.string.rename);
		// An empty local name fails and the folder stays.
		enter("");
		toast(R.string.msg_fail_rename);
		assertTrue(new File(local, "Music").isDirectory());
	}

	/**
	 * Formats a file's creation or modification time in the default SimpleDateFormat pattern, as
	 * the details dialog is expected to show it; dividing by 1000 and multiplying back drops the
	 * milliseconds, so 1234567 ms becomes 1234000.
	 */
	private static String date(File f, boolean created) throws Exception {
		java.nio.file.attribute.BasicFileAttributes a = Files.readAttributes(f.toPath(),
				java.nio.file.attribute.BasicFileAttributes.class);
		long t = (created ? a.creationTime() : a.lastModifiedTime()).toMillis();
		return new SimpleDateFormat().format(new Date(t / 1000 * 1000));
	}

	@Test
	public void detailsShowCountSizeDatesAndAPhotosFields() throws Exception {
		// D holds one file, so its count is 1.
		put(drive, "D/a.txt", "a");
		File file = put(drive, "f.txt", "12345");
		file.setLastModified(1300000000000L);
		File photo = new File(drive, "p.jpg");
		// A 2x2 image written as JPEG and given a camera make and model through ExifInterface; its
		// modified time is set after saveAttributes, because saving rewrites the file.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 1), "jpg", photo);
		android.media.ExifInterface exif = new android.media.ExifInterface(photo.getPath());
		exif.setAttribute(android.media.ExifInterface.TAG_MAKE, "Maker");
		exif.setAttribute(android.media.ExifInterface.TAG_MODEL, "Model 1");
		exif.saveAttributes();
		photo.setLastModified(1200000000000L);
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 2, 1), "png", new File(drive, "q.png"));
		openDrive();
		longPress(CLOUD, "D");
		action(R.string.details_panel_title);
		assertEquals(activity.getString(R.string.details_count), dialogText(R.id.details_size_title));
		assertEquals("1", dialogText(R.id.details_size_value));
		// Runs the folder details task a second time directly and waits for the taken row to
		// exist; the folder keeps count 1 and hides that row.
		new CloudItemInfoAsyncTask(activity, new com.tellevel.skydrive.SkyDriveManager(activity), TaskTestBase.id("D", true)).execute();
		waitFor(() -> dialog().findViewById(R.id.details_taken_row) != null);
		assertEquals("1", dialogText(R.id.details_size_value));
		assertEquals(View.GONE, dialog().findViewById(R.id.details_taken_row).getVisibility());
		longPress(CLOUD, "f.txt");
		action(R.string.details_panel_title);
		// Five bytes show as 5 B, and the created and updated dates match the file times formatted
		// through date().
		assertEquals("5 B", dialogText(R.id.details_size_value));
		assertEquals(date(file, true), dialogText(R.id.details_created_value));
		assertEquals(date(file, false), dialogText(R.id.details_updated_value));
		longPress(CLOUD, "p.jpg");
		action(R.string.details_panel_title);
		waitFor(() -> dialog().findViewById(R.id.details_taken_value) != null);
		assertEquals("p.jpg", dialogText(R.id.details_title));
		assertEquals("photo", dialogText(R.id.details_type_value));
		// The photo's taken date matches its modification time.
		assertEquals(date(photo, false), dialogText(R.id.details_taken_value));
		assertEquals(date(photo, false), dialogText(R.id.details_updated_value));
		assertEquals("Maker", dialogText(R.id.details_camera_maker_value));
		assertEquals("Model 1", dialogText(R.id.details_camera_model_value));
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.details_camera_model_row).getVisibility());
		longPress(CLOUD, "q.png"); // no camera data: those rows are hidden, not "null"
		action(R.string.details_panel_title);
		waitFor(() -> dialog().findViewById(R.id.details_taken_value) != null);
		assertEquals("q.png", dialogText(R.id.details_title));
		assertEquals(View.GONE, dialog().findViewById(R.id.details_camera_maker_row).getVisibility());
		assertEquals(View.GONE, dialog().findViewById(R.id.details_camera_model_row).getVisibility());
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.details_taken_row).getVisibility());
		// Deleting p.jpg behind the listing makes its details fail with msg_fail_getplayurl.
		photo.delete();
		longPress(CLOUD, "p.jpg");
		action(R.string.details_panel_title);
		toast(R.string.msg_fail_getplayurl);
	}

	@Test
	public void sendLinkOffersTheLinkInAChooser() throws Exception {
		put(drive, "a.txt", "a");
		openDrive();
		longPress(CLOUD, "a.txt");
		action(R.string.sendlink);
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with StubCloud's link path and the item id from TaskTestBase.id.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("/stub/link/" + TaskTestBase.id("a.txt", false)));
	}

	@Test
	public void tappingFilesPlaysDownloadsOpensOrViewsThem() throws Exception {
		// Each file holds its own name as content, so a download can be checked by reading it
		// back.
		for (String n : new String[] { "clip.mp4", "song.mp3", "doc.pdf", "read.txt", "word.docx", "pic.jpg" }) {
			put(drive, n, n);
		}
		openDrive();
		String bytes = "https://apis.live.net/stub/bytes/";
		// Video and audio open as ACTION_VIEW on the item's bytes address with a wildcard type.
		tap(CLOUD, "clip.mp4");
		Intent play = started();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(bytes + TaskTestBase.id("clip.mp4", false), play.getDataString());
		assertEquals("video/*", play.getType());
		tap(CLOUD, "song.mp3");
		assertEquals("audio/*", started().getType());
		File download = new File(Environment.getExternalStorageDirectory(), "download");
		// PDF and text files are downloaded into the download folder of external storage and
		// opened from there.
		for (String n : new String[] { "doc.pdf", "read.txt" }) {
			tap(CLOUD, n);
			Intent open = started();
			assertEquals(Uri.fromFile(new File(download, n)), open.getData());
			assertEquals(n, read(download, n));
		}
		// A docx opens its link address instead of being downloaded.
		tap(CLOUD, "word.docx");
		assertEquals("https://apis.live.net/stub/link/" + TaskTestBase.id("word.docx", false), started().getDataString());
		// Pictures go to ViewImage with the item id and the folder id of the drive root.
		tap(CLOUD, "pic.jpg");
		Intent viewer = started();
		assertEquals(ViewImage.class.getName(), viewer.getComponent().getClassName());
		assertEquals(TaskTestBase.id("pic.jpg", false), viewer.getStringExtra("imageid"));
		assertEquals("me/skydrive", viewer.getStringExtra("folderid"));
	}

	@Test
	public void theShareFolderIsKeptShownInTheSettingsAndReceivesSharedContent() throws Exception {
		new File(drive, "Inbox").mkdirs();
		openDrive();
		longPress(CLOUD, "Inbox");
		// share_set stores the folder's display path, which the settings screen shows as the
		// summary.
		action(R.string.share_set);
		assertEquals("SkyDrive/Inbox", prefs().getString("share_folder", null));
		menu(R.id.menu_setting);
		Intent settings = started();
		assertEquals(EditPreferences.class.getName(), settings.getComponent().getClassName());
		EditPreferences screen = Robolectric.buildActivity(EditPreferences.class, settings).setup().get();
		assertEquals("SkyDrive/Inbox", screen.findPreference("share_folder").getSummary().toString());

		// A content provider from FileTasksTest answers the stream's authority, and the registered
		// input stream supplies the content that a share sends.
		Robolectric.setupContentProvider(FileTasksTest.Streams.class, "h7b.streams");
		Uri uri = Uri.parse("content://h7b.streams/note");
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("hi".getBytes()));
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
		// ShareActivity uploads into the share folder and finishes; the upload is named note.txt.
		final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
		waitFor(() -> share.isFinishing());
		assertEquals("hi", read(drive, "Inbox/note.txt"));

		// Once signed out, ShareActivity finishes at once and toasts msg_share_login.
		menu(R.id.menu_logout);
		assertTrue(Robolectric.buildActivity(ShareActivity.class, send).setup().get().isFinishing());
		assertEquals(activity.getString(R.string.msg_share_login), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectAllUnselectAllAndLocalTaps() throws Exception {
		put(local, "app.apk", "apk");
		signedInAndLoaded();
		popup(R.id.btn_cloud_menu, R.string.select_all);
		popup(R.id.btn_local_menu, R.string.select_all);
		// Select all marks every row: the two cloud top entries and the three local entries.
		assertEquals(2, ((SkyDriveAdapter) adapter(CLOUD)).getSelection().size());
		assertEquals(3, ((FileListAdapter) adapter(LOCAL)).getSelection().size());
		tap(LOCAL, "app.apk"); // multi-select mode: the tap unselects
		assertEquals(2, ((FileListAdapter) adapter(LOCAL)).getSelection().size());
		popup(R.id.btn_cloud_menu, R.string.unselect_all);
		popup(R.id.btn_local_menu, R.string.unselect_all);
		assertTrue(((SkyDriveAdapter) adapter(CLOUD)).getSelection().isEmpty());
		assertTrue(((FileListAdapter) adapter(LOCAL)).getSelection().isEmpty());

		// Leaving multi-select, a tap on a local file opens it with a type taken from its
		// extension.
		click(R.id.btn_local_multi);
		tap(LOCAL, "notes.txt");
		Intent open = started();
		assertEquals(Uri.fromFile(new File(local, "notes.txt")), open.getData());
		assertEquals("text/plain", open.getType());
		tap(LOCAL, "app.apk");
		assertEquals("application/vnd.android.package-archive", started().getType());
	}

	@Test
	public void settingsChangesAreHonouredOnResume() throws Exception {
		put(drive, "a.txt", "a");
		put(drive, "b.txt", "b");
		put(local, "alpha.txt", "l");
		openDrive();
		// Drains the services recorded as stopped so far, so the later check sees only the one
		// that the resume stops.
		while (shadowOf(activity).getNextStoppedService() != null) {
		}
		menu(R.id.menu_setting);
		assertEquals(EditPreferences.class.getName(), started().getComponent().getClassName());
		// The settings change while the activity is paused, as if edited on the settings screen;
		// resume must apply sort, grid mode, camera upload and transfer mode.
		controller.pause();
		prefs().edit().putString("cloud_sort", "1").putString("local_sort", "1").putBoolean("view_mode_cloud", false)
				.putBoolean("view_mode_local", false).putBoolean("auto_upload_camera", true)
				.putBoolean("trans_mode", false).commit();
		controller.resume();
		assertEquals(Arrays.asList("b.txt", "a.txt"), titles(R.id.cloudgrid));
		// On the local side the folder stays first and the files come in descending name order.
		assertEquals(Arrays.asList("Music", "notes.txt", "alpha.txt"), titles(R.id.localgrid));
		// With auto_upload_camera true, resume starts MonitorService.
		assertEquals("com.tellevel.skydrive.service.MonitorService",
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		longPress(R.id.cloudgrid, "a.txt");
		click(R.id.btn_down); // trans_mode off: the direct download
		waitFor(() -> "a".equals(read(local, "a.txt")));
		controller.pause();
		// Turning camera upload off stops MonitorService at the next resume.
		prefs().edit().putBoolean("auto_upload_camera", false).commit();
		controller.resume();
		assertEquals("com.tellevel.skydrive.service.MonitorService",
				shadowOf(activity).getNextStoppedService().getComponent().getClassName());
	}
}
