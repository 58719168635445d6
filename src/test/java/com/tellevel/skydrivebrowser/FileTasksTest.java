/*
 * Runs three of the app's tasks on top of TaskTestBase, which supplies the activity, manager,
 * local and drive folders and the put, read, finish, message, id and waitFor helpers. A rename
 * onto an existing local name, a shared-link request for an id the server does not have, and
 * ShareActivity receiving two content streams and one file URI are each run to the end. The
 * results are checked through files, task messages and the latest toast.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A local rename onto a taken name, a shared link that fails and the share target. */
@RunWith(RobolectricTestRunner.class)
public class FileTasksTest extends TaskTestBase {

	/** A taken name gives -1 and leaves the item (the main screen's tests cover the rest). */
	@Test
	public void localRenameOntoATakenName() throws Exception {
		// put returns the written File, which the rename task takes as its source.
		File a = put(local, "a.txt", "a");
		put(local, "b.txt", "b");
		// The new name and the extension are passed separately; together they give b.txt, which
		// already exists.
		finish(new LocalRenameAsyncTask(activity, a, "b", ".txt").execute());
		assertEquals(Integer.valueOf(-1), message("rename"));
		assertEquals("a", read(local, "a.txt"));
		assertEquals("b", read(local, "b.txt"));
	}

	@Test
	public void sharedLinkOfAMissingItemGivesTheMessage() throws Exception {
		// file.gone names no item on the drive, so the request fails and the task shows
		// msg_fail_sharedlink as a toast.
		finish(new CloudSharedLinkAsyncTask(activity, manager, "file.gone", "gone").execute());
		assertEquals(activity.getString(R.string.msg_fail_sharedlink), ShadowToast.getTextOfLatestToast());
	}

	/** Another app's content: its MIME type (the streams are registered with the resolver). */
	public static class Streams extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Every stream from this provider reports text/plain; the copies are expected on the drive
		 * as one.txt and two.txt.
		 */
		public String getType(Uri uri) {
			return "text/plain";
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void sharedStreamsGoToTheShareFolder() throws Exception {
		new File(drive, "Inbox").mkdirs();
		// ShareActivity uploads into the folder whose id share_folder_id holds, here the drive's
		// Inbox.
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putString("share_folder_id", id("Inbox", true)).commit();
		// Registers Streams under the h5.streams authority used by the URIs below.
		Robolectric.setupContentProvider(Streams.class, "h5.streams");
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (String name : new String[] { "one", "two" }) {
			Uri uri = Uri.parse("content://h5.streams/" + name);
			// The resolver's shadow serves these bytes when the activity opens each content URI.
			shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(name.getBytes()));
			uris.add(uri);
		}
		uris.add(Uri.fromFile(put(local, "x.txt", "file"))); // as file managers share: no MIME type
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		final ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		// The activity finishes once the shared items are handled, so its finishing marks the end
		// of the uploads.
		waitFor(() -> share.isFinishing());
		assertEquals("one", read(drive, "Inbox/one.txt"));
		assertEquals("two", read(drive, "Inbox/two.txt"));
		assertEquals("file", read(drive, "Inbox/x.txt"));
	}
}
