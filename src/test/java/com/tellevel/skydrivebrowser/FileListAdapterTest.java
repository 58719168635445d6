/*
 * Tests FileListAdapter on a temporary tree of two folders and three files. Their names, sizes,
 * times and entry counts make each of the six sort orders give a distinct list. setFolder loads a
 * folder with an order, and setSortBy reorders what is loaded. The tests check that folders stay
 * first, that a negative order or a path that can't be listed keeps the current state, how
 * selection survives a reload, and what a row shows in each view mode.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local pane adapter's rules: its six orders with folders first, and what setFolder keeps. */
@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private FileListAdapter adapter;

	@Before
	public void setUp() throws Exception {
		// A fresh folder for each test, removed by the TemporaryFolder rule afterwards.
		root = tmp.newFolder("root");
		// Folders: A_dir (2 entries, older), b_dir (1 entry, newer). Files: size and time differ.
		File a = dir("A_dir");
		new File(a, "x").createNewFile();
		new File(a, "y").createNewFile();
		// Times are in milliseconds since the epoch; only their order matters to the sort.
		new File(a, "x").setLastModified(4000); // x newer than y
		new File(a, "y").setLastModified(3000);
		a.setLastModified(5000);
		File b = dir("b_dir");
		new File(b, "z").createNewFile();
		b.setLastModified(6000);
		// Files by time: B.txt 1000, a.txt 2000, c.txt 3000. By size: B.txt 100, a.txt 200, c.txt
		// 300. By name the case is ignored: a, B, c.
		file("c.txt", 300, 3000);
		file("B.txt", 100, 1000);
		file("a.txt", 200, 2000);
		adapter = new FileListAdapter(RuntimeEnvironment.getApplication());
	}

	private File dir(String name) {
		File f = new File(root, name);
		f.mkdir();
		return f;
	}

	private void file(String name, int size, long time) throws Exception {
		File f = new File(root, name);
		FileOutputStream out = new FileOutputStream(f);
		// Writes size zero bytes, so the file length is exactly the given size.
		out.write(new byte[size]);
		out.close();
		f.setLastModified(time);
	}

	private List<String> names() {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// getItem gives a File, and only its name is compared.
			list.add(((File) adapter.getItem(i)).getName());
		}
		return list;
	}

	@Test
	public void sortOrdersKeepFoldersFirst() {
		// Row i is the expected list for order i. Folders sort by name (A_dir, b_dir), by time
		// (A_dir 5000 before b_dir 6000) and by entry count (b_dir 1 before A_dir 2), always ahead
		// of the files.
		String[][] expected = {
				{ "A_dir", "b_dir", "a.txt", "B.txt", "c.txt" }, // name
				{ "b_dir", "A_dir", "c.txt", "B.txt", "a.txt" }, // name descending
				{ "A_dir", "b_dir", "B.txt", "a.txt", "c.txt" }, // older first
				{ "b_dir", "A_dir", "c.txt", "a.txt", "B.txt" }, // newer first
				{ "b_dir", "A_dir", "B.txt", "a.txt", "c.txt" }, // smaller first (folders by entries)
				{ "A_dir", "b_dir", "c.txt", "a.txt", "B.txt" }, // larger first
		};
		for (int order = 0; order < expected.length; order++) {
			adapter.setFolder(root.getPath(), order, false);
			assertEquals("setFolder order " + order, Arrays.asList(expected[order]), names());
		}
		// setSortBy on the loaded folder must give the same lists as loading it with each order.
		for (int order = 0; order < expected.length; order++) {
			adapter.setSortBy(order);
			assertEquals("setSortBy " + order, Arrays.asList(expected[order]), names());
		}
	}

	@Test
	public void negativeOrderAndUnreadableFolderKeepCurrent() {
		// Order 3 is newer first: b_dir, A_dir, c.txt, a.txt, B.txt. The -1 that follows keeps
		// that order.
		adapter.setFolder(root.getPath(), 3, false);
		adapter.setFolder(root.getPath(), -1, false);
		assertEquals("b_dir", names().get(0));
		assertEquals("c.txt", names().get(2));
		adapter.setSortBy(-1);
		assertEquals("c.txt", names().get(2));

		File sub = new File(root, "A_dir");
		// The order is still 3, so A_dir lists x (4000) before y (3000), as the last assertion
		// shows.
		adapter.setFolder(sub.getPath(), -1, false);
		assertEquals(sub.getPath(), adapter.getCurrentFolder());
		// Neither a missing path nor a plain file replaces the current folder.
		adapter.setFolder(new File(root, "missing").getPath(), 0, false);
		adapter.setFolder(new File(root, "a.txt").getPath(), 0, false);
		assertEquals(sub.getPath(), adapter.getCurrentFolder());
		assertEquals(Arrays.asList("x", "y"), names());
	}

	@Test
	public void reloadKeepsSelectionOnlyWhenAsked() {
		// Under order 0, row 1 is b_dir and row 4 is c.txt.
		adapter.setFolder(root.getPath(), 0, false);
		adapter.setSelect(1, true);
		adapter.setSelect(4, true);
		adapter.setFolder(root.getPath(), -1, true);
		assertEquals(2, adapter.getSelection().size());
		new File(root, "c.txt").delete();
		// With c.txt gone the list has four rows, so index 4 is dropped and only 1 is kept.
		adapter.setFolder(root.getPath(), -1, true); // the last row is gone
		assertEquals(Arrays.asList(1), new ArrayList<Integer>(adapter.getSelection()));
		adapter.setFolder(root.getPath(), -1, false);
		assertTrue(adapter.getSelection().isEmpty());
		adapter.selectAll(true);
		// Changing the order clears even a full selection.
		adapter.setSortBy(1); // rows move, so the selection goes
		assertTrue(adapter.getSelection().isEmpty());
	}

	@Test
	public void rowsShowNameAndSizeInListSizeOnlyForFoldersInGrid() {
		// Under order 0, row 2 is a.txt with its 200 bytes shown as 200 B, and row 0, A_dir, shows
		// its entry count of 2.
		adapter.setFolder(root.getPath(), 0, false);
		View row = adapter.getView(2, null, null);
		assertEquals("a.txt", ((TextView) row.findViewById(R.id.text)).getText().toString());
		assertEquals("200 B", ((TextView) row.findViewById(R.id.desc_size)).getText().toString());
		assertEquals("2", ((TextView) adapter.getView(0, null, null).findViewById(R.id.desc_size)).getText().toString());
		// After setViewMode(false) a file row hides desc_size while a folder row keeps it visible.
		adapter.setViewMode(false);
		row = adapter.getView(2, null, null);
		assertEquals(View.GONE, row.findViewById(R.id.desc_size).getVisibility());
		assertEquals(View.VISIBLE, adapter.getView(0, null, null).findViewById(R.id.desc_size).getVisibility());
	}
}
