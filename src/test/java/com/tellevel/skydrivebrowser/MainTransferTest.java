/*
 * Robolectric tests that run transfers end to end through MainActivity, against StubCloud's drive
 * folder and a local folder under the app's files. Direct transfers (trans_mode false) run on the
 * screen, and the test answers the duplicate, skip and transfer dialogs with TaskTestBase.answer.
 * Queued transfers start a service, which runService builds and runs until the service's last
 * error-code preference appears. Each test then checks the files on disk with read and the panes
 * with titles.
 */
package com.tellevel.skydrivebrowser;

import static com.tellevel.skydrivebrowser.TaskTestBase.answer;
import static com.tellevel.skydrivebrowser.TaskTestBase.dialog;
import static com.tellevel.skydrivebrowser.TaskTestBase.put;
import static com.tellevel.skydrivebrowser.TaskTestBase.read;
import static com.tellevel.skydrivebrowser.TaskTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevel.skydrive.StubCloud;
import com.tellevel.skydrive.service.DownloadService;
import com.tellevel.skydrive.service.MonitorService;
import com.tellevel.skydrive.service.TransStatusActivity;
import com.tellevel.skydrive.service.UploadService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The transfer jobs through MainActivity against the stand-in: direct and queued downloads and
 * uploads, camera upload, and the transfer status screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTransferTest extends MainScreenTestBase {
	/**
	 * local is an app-files folder emptied for every test and stored as the lastpath preference;
	 * drive is StubCloud's folder, whose files the cloud pane lists.
	 */
	private File local;
	private File drive;

	@Before
	public void setUp() {
		StubCloud.reset();
		drive = StubCloud.drive();
		local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sd");
		// Deleting before mkdirs clears files left by an earlier test, so each test starts with an
		// empty local folder.
		StubCloud.delete(local);
		local.mkdirs();
		prefs().edit().putString("lastpath", local.getPath()).commit();
	}

	/** Does the host's part for the service the screen started, and waits for its end. */
	private void runService(Class<? extends Service> type, final String lastCode) throws Exception {
		// Pops the screen's next service start. A wrong class fails the assertion, and no start at
		// all throws on the null intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(type.getName(), started.getComponent().getClassName());
		// Removing the key first makes the wait below end only on this run's write, never on a
		// value left by an earlier run.
		prefs().edit().remove(lastCode).commit();
		// The service is built from the very intent the screen sent and started with flags 0 and
		// start id 1.
		Robolectric.buildService(type, started).create().startCommand(0, 1);
		// The service writes the error-code key when it ends. waitScan then lets any pane reload
		// that the end triggers finish before the assertions.
		waitFor(() -> prefs().contains(lastCode));
		waitScan();
	}

	private void waitDialogGone(Class<? extends Dialog> type) throws Exception {
		// dialog returns the last shown dialog of the type, so the dialog must have appeared at
		// least once or isShowing throws on null.
		waitFor(() -> !dialog(type).isShowing());
		waitScan();
	}

	@Test
	public void directDownloadAsksAboutDuplicatesAndFailuresAndReloadsTheLocalPane() throws Exception {
		// False selects the direct transfer on the screen; without it, as in the queued tests, the
		// screen hands the job to a service.
		prefs().edit().putBoolean("trans_mode", false).commit();
		put(drive, "F/x.txt", "x");
		put(drive, "a.txt", "new");
		put(drive, "b.txt", "b");
		put(drive, "c.txt", "c");
		put(local, "a.txt", "old");
		new File(local, "c.txt").mkdir(); // a folder where the file would go
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		popup(R.id.btn_cloud_menu, R.string.select_all);
		click(R.id.btn_down);
		// The duplicate question is answered replace for all, so local a.txt gets the cloud's
		// text. The folder named c.txt then makes that file fail, and its skip dialog is answered
		// skip once.
		answer(DuplicateDialog.class, true, R.id.cloud_copynreplace);
		answer(DialogSkip.class, false, R.id.btn_skip);
		waitDialogGone(TransferDialog.class);
		// c.txt is still the folder made above. It is listed with F ahead of the files.
		assertEquals(Arrays.asList("c.txt", "F", "a.txt", "b.txt"), titles(LOCAL));
		assertEquals("new", read(local, "a.txt"));
		assertEquals("x", read(local, "F/x.txt"));

		// A file gone from the cloud since the listing fails; cancel ends the run there.
		put(drive, "d.txt", "d");
		put(drive, "e.txt", "e");
		// Refresh makes d.txt and e.txt appear, and unselecting clears the earlier select-all so
		// only the two taps count.
		menu(R.id.menu_refresh);
		popup(R.id.btn_cloud_menu, R.string.unselect_all);
		tap(CLOUD, "d.txt");
		tap(CLOUD, "e.txt");
		new File(drive, "d.txt").delete();
		click(R.id.btn_down);
		// Cancel in d.txt's skip dialog stops the run, so e.txt is never written.
		answer(DialogSkip.class, false, R.id.btn_skip_cancel);
		waitDialogGone(TransferDialog.class);
		assertNull(read(local, "e.txt"));
	}

	/** The service the screen starts does the run; the status screen from the menu lists its rows. */
	@Test
	public void queuedDownloadReloadsTheLocalPaneAndTheStatusScreenListsIt() throws Exception {
		put(drive, "T/t.txt", "t");
		put(drive, "a.txt", "a");
		put(drive, "gone.txt", "g");
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		popup(R.id.btn_cloud_menu, R.string.select_all);
		new File(drive, "gone.txt").delete();
		click(R.id.btn_down);
		// The toast is the sign that the screen queued the rows and asked for the service, and it
		// is polled because it appears only after the worker's result.
		waitFor(() -> activity.getString(R.string.msg_start_download_service).equals(ShadowToast.getTextOfLatestToast()));
		// gone.txt was deleted after it was selected, so only the service finds it missing and
		// marks its row failed.
		runService(DownloadService.class, "DOWNLOAD_LAST_ERRORCODE");
		assertEquals(Arrays.asList("T", "a.txt"), titles(LOCAL));
		assertEquals("t", read(local, "T/t.txt"));

		menu(R.id.menu_trans);
		// The menu item only starts TransStatusActivity through an intent; the test builds that
		// activity from the intent itself.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		ListView list = (ListView) Robolectric.buildActivity(TransStatusActivity.class, intent).setup().get()
				.findViewById(R.id.trans_list);
		// Download rows end with " · " and the destination folder's path, e.g. "a.txt: Download ·
		// Completed · " followed by local's path.
		String at = " · " + local.getPath();
		assertEquals("T: Download · Completed" + at, row(list, 0));
		assertEquals("a.txt: Download · Completed" + at, row(list, 1));
		assertEquals("gone.txt: Download · Failed (-999)" + at, row(list, 2));
	}

	/**
	 * Renders the adapter's view for one position and joins its name and status texts with ": ".
	 */
	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.trans_name)).getText() + ": "
				+ ((TextView) v.findViewById(R.id.trans_status)).getText();
	}

	@Test
	public void directUploadAsksAboutDuplicatesAndTheCloudPaneShowsTheFiles() throws Exception {
		prefs().edit().putBoolean("trans_mode", false).commit();
		put(local, "up.txt", "new");
		put(local, "Dir/in.txt", "i");
		put(drive, "up.txt", "old");
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		popup(R.id.btn_local_menu, R.string.select_all);
		click(R.id.btn_upload);
		// Only up.txt exists on both sides. Replace without "for all" overwrites the cloud copy,
		// and Dir goes up with its file.
		answer(DuplicateDialog.class, false, R.id.cloud_copynreplace);
		waitDialogGone(TransferDialog.class);
		// The cloud pane is read once the transfer dialog is gone, and it already shows the new
		// folder and file.
		assertEquals(Arrays.asList("Dir", "up.txt"), titles(CLOUD));
		assertEquals("new", read(drive, "up.txt"));
		assertEquals("i", read(drive, "Dir/in.txt"));
	}

	@Test
	public void queuedUploadRunsInTheServiceAndItsEndRefreshesTheCloudPane() throws Exception {
		put(local, "up.txt", "u");
		put(local, "Dir/in.txt", "i");
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		popup(R.id.btn_local_menu, R.string.select_all);
		click(R.id.btn_upload);
		waitFor(() -> activity.getString(R.string.msg_queued_upload).equals(ShadowToast.getTextOfLatestToast()));
		runService(UploadService.class, "UPLOAD_LAST_ERRORCODE");
		assertEquals(Arrays.asList("Dir", "up.txt"), titles(CLOUD));
		assertEquals("i", read(drive, "Dir/in.txt"));
	}

	@Test
	public void cameraUploadFromTheMenuQueuesTheCameraFolder() throws Exception {
		// The camera folder is local/DCIM. The test below shows its own name kept under
		// CameraUpload/<Build.MODEL>, so local/DCIM/Camera/p.jpg becomes
		// CameraUpload/<model>/DCIM/Camera/p.jpg.
		File camera = new File(local, "DCIM");
		put(camera, "Camera/p.jpg", "photo");
		prefs().edit().putString("camera_folder", camera.getPath()).commit();
		signedInAndLoaded();
		menu(R.id.menu_camera_upload);
		waitFor(() -> activity.getString(R.string.msg_queued_upload).equals(ShadowToast.getTextOfLatestToast()));
		runService(UploadService.class, "UPLOAD_LAST_ERRORCODE");
		assertEquals("photo", read(drive, "CameraUpload/" + Build.MODEL + "/DCIM/Camera/p.jpg"));
	}

	@Test
	public void autoCameraUploadWatchesDcimFromResumeUntilTurnedOff() throws Exception {
		// Automatic upload works on the external storage's DCIM folder, not on the camera_folder
		// preference used above.
		File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
		new File(dcim, "Camera").mkdirs();
		prefs().edit().putBoolean("auto_upload_camera", true).commit();
		signedInAndLoaded();
		Application app = RuntimeEnvironment.getApplication();
		// With auto_upload_camera on, launching the screen starts MonitorService, which the test
		// then creates and starts itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(MonitorService.class.getName(), started.getComponent().getClassName());
		ServiceController<MonitorService> monitor = Robolectric.buildService(MonitorService.class, started).create()
				.startCommand(0, 1);
		final File photo = put(dcim, "Camera/IMG_1.jpg", "jpeg");
		// The kernel's part: the close once the observer has seen the create.
		waitFor(() -> {
			((FileObserver) MonitorService.mObserver).onEvent(FileObserver.CLOSE_WRITE, photo.getPath());
			// peek leaves the start in the queue, so runService can still pop it and check its
			// class.
			return shadowOf(app).peekNextStartedService() != null;
		});
		runService(UploadService.class, "UPLOAD_LAST_ERRORCODE");
		assertEquals("jpeg", read(drive, "CameraUpload/" + Build.MODEL + "/DCIM/Camera/IMG_1.jpg"));

		prefs().edit().putBoolean("auto_upload_camera", false).commit();
		// With the preference now off, the pause and resume cycle makes the screen stop
		// MonitorService.
		controller.pause().resume();
		assertEquals(MonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Destroying the service clears its static observer, which the next assertion checks.
		monitor.destroy();
		assertNull(MonitorService.mObserver);
	}

	// Error paths of the jobs above.

	@Test
	public void transfersWithNothingSelectedOrIntoSharedAreRefused() throws Exception {
		put(local, "up.txt", "u");
		signedInAndLoaded();
		// With nothing selected, both buttons only toast no_select. The toast is reset between
		// them so the second check can't pass on the first toast.
		click(R.id.btn_upload);
		assertEquals(activity.getString(R.string.no_select), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		click(R.id.btn_down);
		assertEquals(activity.getString(R.string.no_select), ShadowToast.getTextOfLatestToast());
		// Uploading into Shared is refused even with a full local selection, and no service is
		// ever started.
		tap(CLOUD, "Shared");
		popup(R.id.btn_local_menu, R.string.select_all);
		click(R.id.btn_upload);
		assertEquals(activity.getString(R.string.msg_error_upload_shared), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/** A shared item that fails after one that went up is reported as a failure. */
	@Test
	public void shareWithAGoneFileAfterAGoodOneReportsTheFailure() throws Exception {
		// Only sign-in is needed; MainActivity is never launched. The share intent carries two
		// file Uris, and the second file doesn't exist.
		signIn();
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(put(local, "ok.txt", "ok")));
		uris.add(Uri.fromFile(new File(local, "gone.txt")));
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// The share activity finishes itself when its uploads end.
		waitFor(() -> share.isFinishing());
		assertEquals("ok", read(drive, "ok.txt"));
		assertEquals(share.getString(R.string.msg_fail_upload), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraUploadWithoutTheCameraFolderOrACloudFolderForItIsRefused() throws Exception {
		File camera = new File(local, "DCIM");
		prefs().edit().putString("camera_folder", camera.getPath()).commit();
		signedInAndLoaded();
		menu(R.id.menu_camera_upload);
		// The camera folder doesn't exist yet, so a notice with its path in the message appears,
		// and ok dismisses it.
		Dialog notice = ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.msg_no_camera_folder, camera.getPath()),
				((TextView) notice.findViewById(R.id.dialog_targetname)).getText().toString());
		notice.findViewById(R.id.dialog_ok).performClick();
		assertFalse(notice.isShowing());

		camera.mkdirs();
		// A file named CameraUpload stands at the drive root, so queueing the camera folder fails
		// with msg_fail_add_queue and no service starts.
		put(drive, "CameraUpload", "a file where the folder would go");
		menu(R.id.menu_camera_upload);
		waitFor(() -> activity.getString(R.string.msg_fail_add_queue).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}
}
