/*
 * Checks which files under the external DCIM folder MonitorService turns into upload rows. old.jpg
 * is written before the service starts. The tests feed FileObserver events straight to
 * MonitorService.mObserver, then inspect the upload provider, the CameraUpload folders on the
 * drive, the next started service, the latest toast and the broadcasts. The service is destroyed
 * after each test.
 */
package com.tellevel.skydrive.service;

import static com.tellevel.skydrive.service.DownloadServiceTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.os.FileObserver;

import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.StubCloud;
import com.tellevel.skydrive.provider.ProviderConstants;
import com.tellevel.skydrivebrowser.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {

	private Application app;
	private File dcim;
	private ServiceController<MonitorService> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StubCloud.reset();
		StubCloud.signIn(Robolectric.buildActivity(Activity.class).setup().get());
		dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
		// Written before the service is created, so it already exists when watching starts.
		write(new File(dcim, "old.jpg"), "taken before");
		// Kept so that tearDown can destroy the same service instance after each test.
		controller = Robolectric.buildService(MonitorService.class).create().startCommand(0, 1);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private int uploadRows() {
		// Counts every upload row, with no filter, so any row a test causes is seen.
		Cursor cur = app.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/** The kernel's part of a file written and closed: the observer's events. */
	private void closeWrite(File f) {
		((FileObserver) MonitorService.mObserver).onEvent(FileObserver.CLOSE_WRITE, f.getPath());
	}

	@Test
	public void newPhotoInACameraFolderIsQueued() throws Exception {
		// A folder made after watching started is watched too.
		File camera = new File(dcim, "Camera");
		// The one-second pause gives the service time to start watching the new folder before the
		// photo is written into it.
		camera.mkdirs();
		Thread.sleep(1000);
		File photo = new File(camera, "IMG_1.jpg");
		write(photo, "jpeg bytes");
		// The close is reported once the observer has seen the create.
		long end = System.currentTimeMillis() + 10000;
		// Sends the close every 50 ms until the first row appears, for at most 10 seconds; the
		// loop stops as soon as a row exists.
		while (uploadRows() == 0 && System.currentTimeMillis() < end) {
			closeWrite(photo);
			Thread.sleep(50);
		}
		StubCloud.idle();

		// The drive folder repeats the photo's folder path below external storage, under
		// CameraUpload and the device model.
		assertTrue(new File(StubCloud.drive(), "CameraUpload/" + Build.MODEL + "/DCIM/Camera").isDirectory());
		Cursor cur = app.getContentResolver().query(ProviderConstants.CONTENT_URI_UPLOAD, null, null, null, null);
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		int id = cur.getInt(cur.getColumnIndexOrThrow("_id"));
		assertEquals(photo.getPath(), cur.getString(cur.getColumnIndexOrThrow("fullpath")));
		// Status 0 is the queued state: the row exists but nothing has been sent yet.
		assertEquals(0, cur.getInt(cur.getColumnIndexOrThrow("status")));
		cur.close();

		assertEquals(UploadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(app.getString(R.string.msg_start_upload_service), ShadowToast.getTextOfLatestToast());
		boolean announced = false;
		// Only the last broadcast typed upload_add counts; its code must equal the new row's _id.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("upload_add".equals(i.getStringExtra(SkyDriveReurn.COMMAND_MESSAGE_TYPE)))
				announced = i.getIntExtra(SkyDriveReurn.COMMAND_MESSAGE_CODE, 0) == id;
		}
		assertTrue(announced);
	}

	@Test
	public void rewritesAndOddNamesAreNotQueued() throws Exception {
		// Written before watching started: its close is a rewrite.
		closeWrite(new File(dcim, "old.jpg"));
		// One name has no extension and one starts with a dot; each gets a create and then a
		// close.
		for (String name : new String[] { "noext", ".probe" }) {
			File f = new File(dcim, name);
			write(f, "x");
			((FileObserver) MonitorService.mObserver).onEvent(FileObserver.CREATE, f.getPath());
			closeWrite(f);
		}
		StubCloud.idle();

		// No row, no started service and no CameraUpload folder on the drive.
		assertEquals(0, uploadRows());
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(new File(StubCloud.drive(), "CameraUpload").exists());
	}
}
