/*
 * Helpers for Robolectric tests that drive MainActivity. A test signs in through StubCloud on a
 * separate bare Activity, then launches the screen and lets the delayed first cloud load run.
 * After that it reads each pane through its adapter and taps views, menu items, list rows or popup
 * entries. Every action that can start a cloud scan ends in waitScan, so assertions see a settled
 * screen. launch sets the shared controller and activity fields, so every view helper must be
 * called after it.
 */
package com.tellevel.skydrivebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.StubCloud;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests through MainActivity share: launching it, signing in, waiting for the cloud scan,
 * and reading and tapping the panes.
 */
public abstract class MainScreenTestBase {
	/**
	 * View ids of the two panes' AdapterViews, as passed to adapter, titles and tap.
	 */
	protected static final int CLOUD = R.id.cloudlistview;
	protected static final int LOCAL = R.id.locallistview;
	/**
	 * The cloud pane's titles at its root right after sign-in; signedInAndLoaded asserts exactly
	 * this list, in this order.
	 */
	protected static final List<String> TOP = Arrays.asList("Shared", "SkyDrive");
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	protected void launch() {
		// setup() runs the activity through its lifecycle up to resumed and visible before any
		// view is looked up.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	protected void close() {
		// Tears down in lifecycle order; the activity must have been launched and still be
		// running.
		controller.pause().stop().destroy();
	}

	protected void signIn() {
		// StubCloud.signIn gets its own bare Activity, so it can run before MainActivity exists;
		// signedInAndLoaded calls it before launch so the screen starts signed in.
		StubCloud.signIn(Robolectric.buildActivity(Activity.class).setup().get());
	}

	protected void signedInAndLoaded() throws Exception {
		signIn();
		launch();
		firstLoad();
		assertEquals(TOP, titles(CLOUD));
	}

	/** The first cloud load is a message delayed 500 ms. */
	protected static void firstLoad() throws Exception {
		// The main looper is paused, so the delayed message runs only when its clock is moved 500
		// ms ahead; waitScan then waits for the scan that message starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitScan();
	}

	protected static void waitScan() throws Exception {
		// At most 200 rounds with a 50 ms sleep each, about 10 seconds, before the test fails.
		for (int i = 0; i < 200; i++) {
			StubCloud.idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Only the latest dialog is checked: null, any other dialog type, or a scan dialog
			// already dismissed all end the wait. A different dialog shown after the scan dialog
			// therefore also ends it.
			if (!(d instanceof SkyDriveScanDialog) || !d.isShowing()) {
				StubCloud.idle();
				return;
			}
			Thread.sleep(50);
		}
		fail("the cloud scan did not end");
	}

	protected SharedPreferences prefs() {
		// The application's default preferences; tests write settings such as trans_mode or
		// lastpath here before acting.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	protected View view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void click(int id) throws Exception {
		view(id).performClick();
		waitScan();
	}

	protected void menu(int id) throws Exception {
		// Invokes the activity's handler for the item id directly; no menu is inflated or shown.
		shadowOf(activity).clickMenuItem(id);
		waitScan();
	}

	protected boolean logoutShown() {
		// onCreateOptionsMenu and then onPrepareOptionsMenu run on a fresh RoboMenu, in the
		// framework's order, so the visibility read is whatever the prepare step left.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.menu_logout).isVisible();
	}

	protected Adapter adapter(int id) {
		return ((AdapterView<?>) view(id)).getAdapter();
	}

	/** Names shown by a pane's list or grid, in order. */
	protected List<String> titles(int id) {
		// A pane with no adapter yet yields an empty list, because the loop guard checks for null.
		Adapter a = adapter(id);
		List<String> t = new ArrayList<String>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Local rows are File objects and show their file name; every other row is cast to
			// SkyDriveItemInfo, so any other item type throws ClassCastException.
			t.add(o instanceof File ? ((File) o).getName() : ((SkyDriveItemInfo) o).title);
		}
		return t;
	}

	protected void tap(int id, String title) throws Exception {
		// Fails with the title as the message when no row has it. Otherwise the click passes a
		// null view and uses the position as the id.
		int pos = titles(id).indexOf(title);
		assertTrue(title, pos >= 0);
		((AdapterView<?>) view(id)).performItemClick(null, pos, pos);
		waitScan();
	}

	/** Opens a pane's menu popup and taps the entry with the given title. */
	protected void popup(int button, int title) throws Exception {
		view(button).performClick();
		PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The entries are taken to be the TextView children of the first child of the popup's
		// content view. A different layout fails with a cast exception.
		ViewGroup track = (ViewGroup) ((ViewGroup) w.getContentView()).getChildAt(0);
		for (int i = 0; i < track.getChildCount(); i++) {
			TextView item = (TextView) track.getChildAt(i);
			// Entries are matched by their label text against the resource string. When none
			// matches, the test fails with that label.
			if (activity.getString(title).equals(item.getText().toString())) {
				item.performClick();
				waitScan();
				return;
			}
		}
		fail(activity.getString(title));
	}
}
