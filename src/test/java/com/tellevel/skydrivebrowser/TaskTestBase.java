/*
 * Shared setup and helpers for tests that run the transfer tasks directly. Each test gets a reset
 * StubCloud drive, a bare signed-in Activity as host, a SkyDriveManager on it and an emptied local
 * folder. The workers run on real threads while Robolectric's main looper stays paused. waitFor
 * therefore alternates idling the looper with polling a condition. answer, dialog and shown read
 * dialogs through ShadowDialog, and message reads the recorded broadcasts.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.StubCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Signed-in host Activity, a local folder and the stand-in's drive, and waits for the tasks. */
abstract class TaskTestBase {
	Activity activity;
	SkyDriveManager manager;
	File local;
	File drive;

	@Before
	public void setUpTask() {
		StubCloud.reset();
		drive = StubCloud.drive();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		StubCloud.signIn(activity);
		manager = new SkyDriveManager(activity);
		manager.isSessionValid();
		local = new File(activity.getFilesDir(), "local");
		StubCloud.delete(local);
		local.mkdirs();
	}

	/**
	 * Creates missing parent folders and writes the text as UTF-8, replacing any earlier content;
	 * the file is returned for tests that need it.
	 */
	static File put(File dir, String path, String text) throws Exception {
		File f = new File(dir, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	static String read(File dir, String path) throws Exception {
		File f = new File(dir, path);
		// A missing path or a directory reads as null, so tests can assert that nothing arrived.
		return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : null;
	}

	/** The stand-in's id of a drive path. */
	static String id(String path, boolean folder) {
		// id("a.txt", false) is "file." followed by the unpadded URL-safe Base64 of the bytes of
		// "drive/a.txt".
		return (folder ? "folder." : "file.")
				+ Base64.getUrlEncoder().withoutPadding().encodeToString(("drive/" + path).getBytes());
	}

	/** A drive item as the cloud listing gives it to the app. */
	SkyDriveItemInfo item(String path) throws Exception {
		// A path that is not a directory, a missing one included, is looked up with a file id.
		JSONObject o = manager.getJSONData(id(path, new File(drive, path).isDirectory()));
		SkyDriveItemInfo item = new SkyDriveItemInfo();
		item.id = o.getString("id");
		item.type = o.getString("type");
		item.title = o.getString("name");
		item.fullurl = o.optString("source", null);
		// Folders carry a count instead of a size, so size falls back to count and then to 0.
		item.size = o.optLong("size", o.optLong("count"));
		return item;
	}

	@SafeVarargs
	static <T> ArrayList<T> list(T... items) {
		// Copies into a mutable ArrayList, unlike the fixed-size list Arrays.asList returns.
		return new ArrayList<T>(Arrays.asList(items));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (the workers are real threads). */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 30 seconds. Each round first runs the posted main-thread work, then
		// tests the condition, then sleeps 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			// The deadline is checked only after the condition, so a condition that turns true in
			// the last round still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(5);
		}
	}

	static void finish(final android.os.AsyncTask<?, ?, ?> task) throws Exception {
		waitFor(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
	}

	/** Waits for a dialog of the type to show, ticks "do this for all" if asked, and clicks. */
	static void answer(final Class<? extends Dialog> type, boolean all, int button) throws Exception {
		// Requiring isShowing keeps a dismissed dialog of the same type, left from an earlier
		// answer, from matching.
		waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		// The checkbox is looked up only when all is true, so dialogs without it can still be
		// answered with false.
		if (all) {
			((CheckBox) d.findViewById(R.id.check_dothisforall)).setChecked(true);
		}
		d.findViewById(button).performClick();
		// Runs the work the click posted, so the task can go on to its next question before the
		// caller answers again.
		idle();
	}

	static <T extends Dialog> T dialog(Class<T> type) {
		T found = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The last shown match wins; null when none, which the callers' isShowing or cancel
			// turn into a NullPointerException.
			found = type.isInstance(d) ? type.cast(d) : found;
		}
		return found;
	}

	static int shown(Class<? extends Dialog> type) {
		int n = 0;
		// Counts every showing of the type during the test, including dialogs already dismissed.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			n += type.isInstance(d) ? 1 : 0;
		}
		return n;
	}

	/** The last SKYDRIVEMESSAGE broadcast of the type, its code; null when none. */
	Integer message(String type) {
		Integer code = null;
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// Later broadcasts overwrite earlier ones, so the last match wins; a missing code extra
		// reads as 0.
		for (Intent i : sent) {
			if ("bolero.intent.action.SKYDRIVEMESSAGE".equals(i.getAction()) && type.equals(i.getStringExtra("type"))) {
				code = i.getIntExtra("code", 0);
			}
		}
		return code;
	}

	static void assertGone(File f) {
		assertTrue(f + " still there", !f.exists());
	}
}
