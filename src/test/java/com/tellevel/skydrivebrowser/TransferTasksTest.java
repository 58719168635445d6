/*
 * Robolectric tests for DownloadAsyncTask and UploadAsyncTask run directly on a bare host
 * Activity, answering their dialogs from the test thread while the tasks work. Each scenario lays
 * out files on both sides and starts a task. It answers DuplicateDialog, DialogSkip or
 * TransferDialog in the order the task raises them and waits for the task to finish. Then it
 * checks file contents on disk and how many dialogs of each type were shown.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import com.tellevel.skydrive.SkyDriveItemInfo;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The direct transfers: the duplicate and skip dialogs' answers, and a cancel. */
@RunWith(RobolectricTestRunner.class)
public class TransferTasksTest extends TaskTestBase {
	/**
	 * The two top-level files and folder F's two files, which together are the three items
	 * transfer sends.
	 */
	static final String[] NAMES = { "a.txt", "b.txt", "F/x.txt", "F/y.txt" };

	private AsyncTask<Void, Void, Integer> transfer(boolean down) throws Exception {
		if (down) {
			return new DownloadAsyncTask(activity, manager, list(item("a.txt"), item("b.txt"), item("F")),
					local.getPath(), false).execute();
		}
		// The Object cast makes list build an ArrayList<Object> of Files; the upload goes to the
		// "me/skydrive" folder.
		return new UploadAsyncTask(activity, manager, list((Object) new File(local, "a.txt"),
				new File(local, "b.txt"), new File(local, "F")), "me/skydrive").execute();
	}

	/**
	 * Replace, don't copy, then "copy all" on the folder's first file covers its second; a
	 * second run's "don't copy all" keeps everything and asks once.
	 */
	private void duplicates(boolean down) throws Exception {
		// Every name exists on both sides, so each file raises a duplicate question unless an
		// earlier "for all" answer covers it.
		File from = down ? drive : local, to = down ? local : drive;
		for (String n : NAMES) {
			put(from, n, "new");
			put(to, n, "old");
		}
		AsyncTask<Void, Void, Integer> task = transfer(down);
		// Answers in order: a.txt replace gives "new", b.txt don't copy keeps "old", and F/x.txt
		// replace for all gives "new". F/y.txt then gets "new" without asking, which matches
		// expected.
		answer(DuplicateDialog.class, false, R.id.cloud_copynreplace);
		answer(DuplicateDialog.class, false, R.id.cloud_dontcopy);
		answer(DuplicateDialog.class, true, R.id.cloud_copynreplace);
		finish(task);
		String[] expected = { "new", "old", "new", "new" };
		for (int i = 0; i < NAMES.length; i++) {
			assertEquals(NAMES[i], expected[i], read(to, NAMES[i]));
			// The sources now hold "newer", so anything the second run copied would show.
			put(from, NAMES[i], "newer");
		}
		task = transfer(down);
		// Don't copy for all on the first question leaves every destination as it was.
		answer(DuplicateDialog.class, true, R.id.cloud_dontcopy);
		finish(task);
		for (int i = 0; i < NAMES.length; i++) {
			assertEquals(NAMES[i], expected[i], read(to, NAMES[i]));
		}
		// Three questions in the first run plus one in the second make four.
		assertEquals(4, shown(DuplicateDialog.class));
	}

	@Test
	public void downloadDuplicateAnswers() throws Exception {
		duplicates(true);
	}

	@Test
	public void uploadDuplicateAnswers() throws Exception {
		duplicates(false);
	}

	/**
	 * A failed file asks: skip goes on, "skip all" stops asking (a folder's last file included,
	 * the run goes on past the folder), and cancel ends the run.
	 */
	@Test
	public void downloadSkipAnswers() throws Exception {
		put(drive, "good.txt", "g");
		put(drive, "F/x.txt", "x");
		put(drive, "F/y.txt", "y");
		new File(local, "F/y.txt").mkdirs(); // a folder where the file would go: it can't be written
		SkyDriveItemInfo bad = item("good.txt");
		bad.title = "../bad.txt"; // refused: it would land outside the folder
		AsyncTask<Void, Void, Integer> task = new DownloadAsyncTask(activity, manager,
				list(bad, item("F"), bad, item("good.txt")), local.getPath(), false).execute();
		// Expected questions, in order: a skip for the first bad item, and a duplicate for F,
		// which already exists locally because of the folder made above. The last is a skip for
		// all at F/y.txt. The second bad item then passes without asking, for two skip dialogs in
		// all.
		answer(DialogSkip.class, false, R.id.btn_skip);
		answer(DuplicateDialog.class, false, R.id.cloud_copynreplace);
		answer(DialogSkip.class, true, R.id.btn_skip);
		finish(task);
		assertEquals("x", read(local, "F/x.txt"));
		assertEquals("g", read(local, "good.txt"));
		assertEquals(2, shown(DialogSkip.class));

		put(drive, "later.txt", "l");
		task = new DownloadAsyncTask(activity, manager, list(bad, item("later.txt")), local.getPath(), false)
				.execute();
		// Cancel on the bad item's dialog ends the run before later.txt.
		answer(DialogSkip.class, false, R.id.btn_skip_cancel);
		finish(task);
		assertNull(read(local, "later.txt"));
	}

	/**
	 * Cancel ends the run at once: in a folder's skip dialog (its next page is not fetched), in the
	 * duplicate dialog (in a folder and at the top level, without a skip dialog), and when the
	 * activity is finishing and can't show the dialogs.
	 */
	@Test
	public void downloadCancelAnswers() throws Exception {
		for (int i = 0; i <= 50; i++) {
			// 51 files, F/00.txt to F/50.txt, so F/50.txt comes well after the failing F/00.txt.
			put(drive, String.format("F/%02d.txt", i), "f");
		}
		put(drive, "a.txt", "a");
		put(drive, "b.txt", "b");
		put(local, "a.txt", "old");
		// Making this folder also creates local F, so downloading F first raises a duplicate
		// question, and F/00.txt then fails.
		new File(local, "F/00.txt").mkdirs();
		AsyncTask<Void, Void, Integer> task = new DownloadAsyncTask(activity, manager, list(item("F"), item("b.txt")),
				local.getPath(), false).execute();
		// Replace for F, then cancel in F/00.txt's skip dialog; b.txt and F/50.txt are never
		// written.
		answer(DuplicateDialog.class, false, R.id.cloud_copynreplace);
		answer(DialogSkip.class, false, R.id.btn_skip_cancel);
		finish(task);
		assertNull(read(local, "F/50.txt"));
		// F and a.txt both exist locally, so each run opens with a duplicate question. Cancelling
		// that dialog ends the run without a skip dialog, which is why the skip count stays 1.
		for (String n : new String[] { "F", "a.txt" }) {
			task = new DownloadAsyncTask(activity, manager, list(item(n), item("b.txt")), local.getPath(), false).execute();
			waitFor(() -> dialog(DuplicateDialog.class).isShowing());
			dialog(DuplicateDialog.class).cancel();
			finish(task);
		}
		assertEquals(1, shown(DialogSkip.class));
		// Once the host is finishing, the tasks can't show their dialogs. Whether the first item
		// is the duplicate a.txt or the refused bad title, b.txt is never downloaded.
		activity.finish();
		SkyDriveItemInfo bad = item("b.txt");
		bad.title = "../bad.txt";
		for (SkyDriveItemInfo first : list(item("a.txt"), bad)) {
			finish(new DownloadAsyncTask(activity, manager, list(first, item("b.txt")), local.getPath(), false).execute());
		}
		assertNull(read(local, "b.txt"));
		// The latest wake lock taken by a run has been released by the end.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/** Cancelling the progress dialog mid-file removes the partial file and ends the run. */
	@Test
	public void downloadCancelMidTransfer() throws Exception {
		RandomAccessFile big = new RandomAccessFile(new File(drive, "big.bin"), "rw");
		// 64 MiB keeps the download running after its first bytes land, so the cancel comes
		// mid-file.
		big.setLength(64L * 1024 * 1024);
		big.close();
		put(drive, "small.txt", "s");
		final File part = new File(local, "big.bin");
		AsyncTask<Void, Void, Integer> task = new DownloadAsyncTask(activity, manager,
				list(item("big.bin"), item("small.txt")), local.getPath(), false).execute();
		waitFor(() -> part.length() > 0);
		// Cancelling the progress dialog raises a skip dialog. Even answered with skip, the run
		// ends: big.bin's partial file is removed and small.txt never arrives.
		dialog(TransferDialog.class).cancel();
		answer(DialogSkip.class, false, R.id.btn_skip);
		finish(task);
		assertGone(part);
		assertGone(new File(local, "small.txt"));
		assertEquals(activity.getString(R.string.msg_cancelled_download), ShadowToast.getTextOfLatestToast());
	}
}
