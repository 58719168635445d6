/*
 * Drives MainActivity under Robolectric against StubCloud, whose drive and shared folders are real
 * directories that the tests seed, and checks what each pane lists and what the path labels show.
 * setUp resets StubCloud, builds a small tree on both sides and stores the local root under the
 * lastpath preference, so every launch opens the local pane there. Tests that need the cloud pane
 * sign in first, then launch and wait for the first load. Several close and relaunch to prove that
 * a setting survives in the shared preferences. The later tests cover refused sign-ins, expired
 * sessions, folders removed after listing, multi-select taps and the local root.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen's jobs through MainActivity against the stand-in cloud: the panes at start and
 * the first cloud load, sign-in and sign-out, browsing both panes, and the view settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends MainScreenTestBase {
	/**
	 * Local root under the app's files dir; its path is the one the local pane's label and the
	 * lastpath preference are expected to show.
	 */
	private File local;

	@Before
	public void setUp() {
		// Reset first so that folders and sign-in state from an earlier test cannot leak into this
		// one's listings.
		StubCloud.reset();
		// Alpha/Inner gives a two-level cloud tree, so going up can be checked from a folder whose
		// own listing is empty.
		new File(StubCloud.drive(), "Alpha/Inner").mkdirs();
		new File(StubCloud.drive(), "Beta").mkdirs();
		// Team/Plans lets the shared side be opened three levels deep.
		new File(StubCloud.shared(), "Team/Plans").mkdirs();
		local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sd");
		new File(local, "Music/Rock").mkdirs();
		new File(local, "Photos").mkdirs();
		// commit writes synchronously, unlike apply, so the path is stored before launch reads it.
		prefs().edit().putString("lastpath", local.getPath()).commit();
	}

	@Test
	public void openingShowsBothPanesAndTheFirstLoadListsRootAndShared() throws Exception {
		launch();
		assertEquals(View.VISIBLE, view(R.id.layoutcloud).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutlocal).getVisibility());
		assertEquals(View.GONE, view(R.id.layouttab).getVisibility());
		assertEquals(activity.getString(R.string.not_login), text(R.id.text_position_cp));
		assertEquals(local.getPath(), text(R.id.text_position_lp));
		assertEquals(Arrays.asList("Music", "Photos"), titles(LOCAL));
		// The first load is awaited even while signed out, to prove that it adds nothing to the
		// cloud pane.
		firstLoad();
		assertEquals(activity.getString(R.string.not_login), text(R.id.text_position_cp));
		assertEquals(0, titles(CLOUD).size());
		close();

		// Signed in before launch, the cloud listing is still empty right after launch and fills
		// only once the first load has run, so that load comes after start-up rather than during
		// it.
		signIn();
		launch();
		assertEquals(0, titles(CLOUD).size());
		firstLoad();
		// TOP is the expected root listing; its entries include SkyDrive and Shared, which later
		// tests tap.
		assertEquals(TOP, titles(CLOUD));
		assertEquals("SkyDrive", text(R.id.text_position_cp));
	}

	@Test
	public void signInFromTheMenuFillsTheCloudPaneAndSignOutEmptiesIt() throws Exception {
		launch();
		firstLoad();
		assertFalse(logoutShown());
		// The menu item is clicked through the shadow to start sign-in; finishSignIn(null) takes
		// the success path, in contrast to the error redirect given in the refused sign-in test,
		// and waitScan lets the listing arrive.
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		StubCloud.finishSignIn(null);
		waitScan();
		assertEquals(TOP, titles(CLOUD));
		assertEquals("SkyDrive", text(R.id.text_position_cp));
		assertTrue(logoutShown());

		// Sign-out must clear the listing and the label at once, with no wait.
		menu(R.id.menu_logout);
		assertFalse(logoutShown());
		assertEquals(0, titles(CLOUD).size());
		assertEquals(activity.getString(R.string.not_login), text(R.id.text_position_cp));
	}

	@Test
	public void tappingCloudFoldersOpensThemAndUpGoesBack() throws Exception {
		signedInAndLoaded();
		// Each tap opens a folder; Inner has no children, so an empty listing there is the
		// expected result.
		tap(CLOUD, "SkyDrive");
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(CLOUD));
		tap(CLOUD, "Alpha");
		tap(CLOUD, "Inner");
		assertEquals(0, titles(CLOUD).size());
		assertEquals("SkyDrive/Alpha/Inner", text(R.id.text_position_cp));
		// Both the pane's label and the second label must follow the path.
		assertEquals("SkyDrive/Alpha/Inner", text(R.id.text_position_cp2));
		// Up from Inner lists its parent, Alpha, whose only child is Inner.
		click(R.id.btn_cloud_up);
		assertEquals(Arrays.asList("Inner"), titles(CLOUD));
		assertEquals("SkyDrive/Alpha", text(R.id.text_position_cp));
	}

	@Test
	public void tappingLocalFoldersOpensThemAndUpGoesBack() throws Exception {
		// No sign-in is needed, because the local pane works without the cloud.
		launch();
		tap(LOCAL, "Music");
		assertEquals(Arrays.asList("Rock"), titles(LOCAL));
		assertEquals(new File(local, "Music").getPath(), text(R.id.text_position_lp));
		assertEquals(new File(local, "Music").getPath(), text(R.id.text_position_lp2));
		click(R.id.btn_local_up);
		assertEquals(Arrays.asList("Music", "Photos"), titles(LOCAL));
		assertEquals(local.getPath(), text(R.id.text_position_lp));
		// Leaving a local folder also stores the new folder as lastpath, so the next launch opens
		// there.
		assertEquals(local.getPath(), prefs().getString("lastpath", null));
	}

	@Test
	public void refreshHomeTopAndUpLandWhereTheyShould() throws Exception {
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		tap(CLOUD, "Alpha");
		// Created directly in the drive after the listing, so only a refresh can show it.
		new File(StubCloud.drive(), "Alpha/New").mkdir();
		menu(R.id.menu_refresh);
		assertEquals(Arrays.asList("Inner", "New"), titles(CLOUD));
		assertEquals("SkyDrive/Alpha", text(R.id.text_position_cp));
		// The action bar's app icon, tapped as a user does: its container answers only while enabled.
		View home = (View) activity.getWindow().getDecorView().findViewById(android.R.id.home).getParent().getParent();
		assertTrue(home.isEnabled());
		home.performClick();
		// Home leads to the SkyDrive root, not to the top listing, and the load runs in the
		// background, hence the wait.
		waitScan();
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(CLOUD));
		assertEquals("SkyDrive", text(R.id.text_position_cp));
		// Up from the SkyDrive root reaches the top listing.
		click(R.id.btn_cloud_up);
		assertEquals(TOP, titles(CLOUD));
		tap(CLOUD, "Shared");
		// From inside Shared, go_top_folder lands on the SkyDrive root rather than the top
		// listing, as the label shows.
		popup(R.id.btn_cloud_menu, R.string.go_top_folder);
		assertEquals(TOP, titles(CLOUD));
		assertEquals("SkyDrive", text(R.id.text_position_cp));
		// Pressing up at the top leaves the listing unchanged.
		click(R.id.btn_cloud_up);
		assertEquals(TOP, titles(CLOUD));
	}

	@Test
	public void sharedAndItsFoldersOpenWithTheirPath() throws Exception {
		signedInAndLoaded();
		// Shared paths start with Shared rather than SkyDrive, and up removes one segment.
		tap(CLOUD, "Shared");
		assertEquals(Arrays.asList("Team"), titles(CLOUD));
		assertEquals("Shared", text(R.id.text_position_cp));
		tap(CLOUD, "Team");
		assertEquals(Arrays.asList("Plans"), titles(CLOUD));
		assertEquals("Shared/Team", text(R.id.text_position_cp));
		tap(CLOUD, "Plans");
		assertEquals("Shared/Team/Plans", text(R.id.text_position_cp));
		click(R.id.btn_cloud_up);
		assertEquals("Shared/Team", text(R.id.text_position_cp));
	}

	@Test
	public void sortDialogsReorderThePanesAndAreKept() throws Exception {
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		// Item 1 of the sort dialog gives descending name order for that pane only; each pane
		// keeps its own preference, stored as the string 1.
		popup(R.id.btn_cloud_menu, R.string.sort_title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Beta", "Alpha"), titles(CLOUD));
		popup(R.id.btn_local_menu, R.string.sort_title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Photos", "Music"), titles(LOCAL));
		assertEquals("1", prefs().getString("cloud_sort", null));
		assertEquals("1", prefs().getString("local_sort", null));
		// After the relaunch both orders come back from the preferences.
		close();
		launch();
		firstLoad();
		assertEquals(Arrays.asList("Beta", "Alpha"), titles(CLOUD));
		assertEquals(Arrays.asList("Photos", "Music"), titles(LOCAL));
	}

	@Test
	public void listAndGridSwitchesChangeThePanesAndAreKept() throws Exception {
		signedInAndLoaded();
		// Grid mode hides the list view and fills the grid with the same entries; the empty views
		// stay gone because the grids have entries.
		popup(R.id.btn_cloud_menu, R.string.viewmode_grid);
		popup(R.id.btn_local_menu, R.string.viewmode_grid);
		assertEquals(View.GONE, view(CLOUD).getVisibility());
		assertEquals(TOP, titles(R.id.cloudgrid));
		assertEquals(View.GONE, view(LOCAL).getVisibility());
		assertEquals(Arrays.asList("Music", "Photos"), titles(R.id.localgrid));
		assertEquals(View.GONE, view(R.id.local_empty).getVisibility());
		tap(R.id.cloudgrid, "SkyDrive");
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(R.id.cloudgrid));
		assertEquals(View.GONE, view(R.id.cloud_empty).getVisibility());
		// The default of getBoolean is true here, so false proves that the value was written.
		assertFalse(prefs().getBoolean("view_mode_cloud", true));
		assertFalse(prefs().getBoolean("view_mode_local", true));
		close();
		launch();
		firstLoad();
		// After the relaunch the grids show at once, and the cloud grid reopens at SkyDrive, the
		// folder last shown.
		assertEquals(View.VISIBLE, view(R.id.cloudgrid).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.localgrid).getVisibility());
		assertEquals(Arrays.asList("Alpha", "Beta"), titles(R.id.cloudgrid));
		// Switching back to list changes only the cloud pane.
		popup(R.id.btn_cloud_menu, R.string.viewmode_list);
		assertEquals(View.VISIBLE, view(CLOUD).getVisibility());
		assertEquals(View.GONE, view(R.id.cloudgrid).getVisibility());
		assertEquals(View.GONE, view(R.id.cloud_empty).getVisibility());
		// The default is false here, so true proves a write.
		assertTrue(prefs().getBoolean("view_mode_cloud", false));
	}

	@Test
	public void paneModeAndTabChangeShowOnePaneAndAreKept() throws Exception {
		launch();
		// Pane change shows one pane at a time with a tab bar; the cloud pane comes first and its
		// position bar is hidden.
		menu(R.id.menu_panechange);
		assertEquals(View.VISIBLE, view(R.id.layouttab).getVisibility());
		assertEquals(View.GONE, view(R.id.layout_cloudposition).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutcloud).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutlocal).getVisibility());
		// Tapping the local tab swaps the panes; view_pane_mode false and active_pane true record
		// one-pane mode with the local pane active.
		click(R.id.layouttab_localposition);
		assertEquals(View.GONE, view(R.id.layoutcloud).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutlocal).getVisibility());
		assertFalse(prefs().getBoolean("view_pane_mode", true));
		assertTrue(prefs().getBoolean("active_pane", false));
		close();
		// The relaunch restores the tab layout with the local pane active, and the second local
		// label carries the local path.
		launch();
		assertEquals(View.VISIBLE, view(R.id.layouttab).getVisibility());
		assertEquals(View.GONE, view(R.id.layoutcloud).getVisibility());
		assertEquals(local.getPath(), text(R.id.text_position_lp2));
		// A second pane change brings both panes back.
		menu(R.id.menu_panechange);
		assertEquals(View.VISIBLE, view(R.id.layoutcloud).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.layoutlocal).getVisibility());
		assertTrue(prefs().getBoolean("view_pane_mode", false));
	}

	@Test
	public void rotateStacksThePanesAndIsKept() throws Exception {
		launch();
		// By default the work area lays the panes side by side.
		LinearLayout work = (LinearLayout) view(R.id.layoutworkarea);
		assertEquals(LinearLayout.HORIZONTAL, work.getOrientation());
		// Rotate requests sensor portrait and stacks the panes, with the divider set 2 px high.
		menu(R.id.menu_rotate);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(LinearLayout.VERTICAL, work.getOrientation());
		assertEquals(2, view(R.id.layoutdivide).getLayoutParams().height);
		close();
		launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(LinearLayout.VERTICAL, ((LinearLayout) view(R.id.layoutworkarea)).getOrientation());
		menu(R.id.menu_rotate);
		assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) view(R.id.layoutworkarea)).getOrientation());
		// Rotating back stores landscape as lastorientation; the default 0 differs from it, so a
		// match proves the write.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, prefs().getInt("lastorientation", 0));
	}

	// Error paths and rules of the jobs above.

	@Test
	public void aConfigurationChangeKeepsTheListingWithoutAnotherLoad() throws Exception {
		signedInAndLoaded();
		// The scan dialog from the first load is kept so that the recreate can be checked against
		// it.
		Dialog scan = ShadowDialog.getLatestDialog();
		// Recreate builds a new activity, so the field is reassigned; after a second of looper
		// time no newer dialog may appear and the listing must be intact, which means nothing
		// loaded again.
		controller.recreate();
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(scan, ShadowDialog.getLatestDialog());
		assertEquals(TOP, titles(CLOUD));
	}

	@Test
	public void pausingBeforeTheDelayedFirstLoadSkipsIt() throws Exception {
		signIn();
		launch();
		// Pausing before the delayed first load runs and idling past its delay must cancel it:
		// after resume no scan dialog shows and the cloud pane stays empty.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(ShadowDialog.getLatestDialog() instanceof SkyDriveScanDialog);
		assertEquals(0, titles(CLOUD).size());
	}

	@Test
	public void aRefusedSignInShowsTheErrorAndStaysSignedOut() throws Exception {
		launch();
		firstLoad();
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		// The description carried by the error redirect becomes the alert message under an Error
		// title, and the pane stays signed out.
		StubCloud.finishSignIn("https://login.live.com/oauth20_desktop.srf#error=access_denied&error_description=declined");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Error", shadowOf(alert).getTitle().toString());
		assertEquals("declined", shadowOf(alert).getMessage().toString());
		assertEquals(activity.getString(R.string.not_login), text(R.id.text_position_cp));
		assertFalse(logoutShown());
	}

	@Test
	public void anExpiredSessionIsRefreshedAndABadRefreshLeavesThePaneEmpty() throws Exception {
		signIn();
		// The token saved at sign-in is kept to prove that a refresh replaced it.
		String token = prefs().getString("SkyDriveManager_account_prefs_token", null);
		// Overwriting the authkey preference makes launch go through the session refresh, which
		// the changed token then shows.
		prefs().edit().putLong("SkyDriveManager_account_prefs_authkey", 1).commit();
		launch();
		firstLoad();
		assertEquals(TOP, titles(CLOUD));
		assertNotEquals(token, prefs().getString("SkyDriveManager_account_prefs_token", null));
		close();

		// A bogus refresh token makes the refresh fail: the pane is left empty and signed out, and
		// msg_cloud_logged_out is shown.
		prefs().edit().putLong("SkyDriveManager_account_prefs_authkey", 1)
				.putString("SkyDriveManager_account_prefs_refreshtoken", "bogus").commit();
		launch();
		firstLoad();
		assertEquals(0, titles(CLOUD).size());
		assertEquals(activity.getString(R.string.not_login), text(R.id.text_position_cp));
		assertEquals(activity.getString(R.string.msg_cloud_logged_out),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aCloudFolderGoneSinceListingReloadsTheCurrentOne() throws Exception {
		signedInAndLoaded();
		tap(CLOUD, "SkyDrive");
		// Beta is removed from the drive after it was listed; tapping it makes the activity reload
		// the current folder, which then lists only Alpha.
		StubCloud.delete(new File(StubCloud.drive(), "Beta"));
		tap(CLOUD, "Beta");
		waitScan();
		assertEquals(Arrays.asList("Alpha"), titles(CLOUD));
		assertEquals("SkyDrive", text(R.id.text_position_cp));
	}

	@Test
	public void inMultiSelectModeATapSelectsAFolderInsteadOfOpeningIt() throws Exception {
		signedInAndLoaded();
		// Both multi buttons switch their panes to multi-select, where a tap only marks the row,
		// so neither pane moves.
		click(R.id.btn_cloud_multi);
		click(R.id.btn_local_multi);
		tap(CLOUD, "SkyDrive");
		tap(LOCAL, "Music");
		assertEquals(TOP, titles(CLOUD));
		assertEquals(local.getPath(), text(R.id.text_position_lp));
		// Index 1 is the SkyDrive row in the top listing and index 0 is Music in the local
		// listing.
		assertTrue(((SkyDriveAdapter) adapter(CLOUD)).isSelect(1));
		assertTrue(((FileListAdapter) adapter(LOCAL)).isSelect(0));
	}

	@Test
	public void localUpStopsAtTheRootAndAGoneFolderLeavesThePaneWhereItWas() throws Exception {
		launch();
		// Photos is removed after the listing; tapping it leaves the pane at the root rather than
		// failing.
		StubCloud.delete(new File(local, "Photos"));
		tap(LOCAL, "Photos");
		assertEquals(local.getPath(), text(R.id.text_position_lp));
		close();
		// With lastpath at the filesystem root, up has no parent to go to and the label stays at
		// the root.
		prefs().edit().putString("lastpath", "/").commit();
		launch();
		click(R.id.btn_local_up);
		assertEquals("/", text(R.id.text_position_lp));
	}
}
