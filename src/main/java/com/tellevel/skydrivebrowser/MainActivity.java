/*
 * Runs a two-pane file browser with a cloud drive on one side, driven by SkyDriveManager and
 * SkyDriveAdapter, and local storage on the other, driven by FileListAdapter. Clicks, long-press
 * quick-action popups, toolbar buttons and options-menu items become folder changes, selection
 * changes or background tasks for download, upload, delete, rename, new folder and shared links.
 * Two broadcast receivers turn finished work into a reload of the local folder or a refresh of the
 * cloud folder. View modes, pane layout, orientation, sort orders and last folders are written to
 * the default SharedPreferences and read back in onCreate, InitDelayed and onResume. The adapters,
 * manager and ad manager are carried across configuration changes through
 * onRetainNonConfigurationInstance.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils.TruncateAt;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.SkyDriveReurn;
import com.tellevel.skydrive.service.TransStatusActivity;
import com.tellevel.ui.ActionItem;
import com.tellevel.ui.QuickAction;
import com.tellevel.ui.QuickActionVertical;
import com.tellevel.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Message code posted by onCreate with a 500 ms delay on a first start; the handler answers it
	 * by running InitDelayed, which loads the last cloud folder.
	 */
	private static final int INIT_ACTIVITY = 1;
	/**
	 * Message code posted 100 ms after every quick-action or popup-menu item runs; the handler
	 * answers it by dismissing whichever popup is open.
	 */
	private static final int QICKACTIONBAR_CLOSE = 11;
	/**
	 * The per-item popup built on a long press. It is kept in a field so closeQuickActionBar can
	 * dismiss it later.
	 */
	private QuickAction mQuickAction = null;
	/**
	 * The vertical popup menu opened from the cloud and local menu buttons. It is replaced each
	 * time a menu is opened.
	 */
	private QuickActionVertical mQuickActionMenu = null;
	private RelativeLayout mLayourLocal = null;
	private RelativeLayout mLayourCloud = null;
	private LinearLayout mLayoutDivide;
	private View mLayoutTab;
	private LinearLayout mCloudTab;
	private LinearLayout mLocalTab;
	private LinearLayout mLayoutWorkarea;
	private View mLayoutLocalPosition;
	private View mLayoutCloudPosition;
	private TextView mLocalCurrentPosition;
	private TextView mLocalCurrentPosition2;
	private TextView mCloudCurrentPosition;
	private TextView mCloudCurrentPosition2;
	private FileListAdapter mListAdapter = null;
	private ListView mlvLocal = null;
	private GridView mGvLocal = null;
	private GridView mGvCloud = null;
	private ListView mlvCloud = null;
	/**
	 * Scroll positions are static so they outlive the destroyed instance and reach the next one.
	 * "Course" is the first visible row and "Fine" is that row's top offset in pixels. onDestroy
	 * fills them, and onCreate applies them and resets Course to -1, which means nothing to
	 * restore.
	 */
	private static int mLastListPosCourse = -1;
	private static int mLastListPosFine = -1;
	private static int mCloudLastListPosCourse = -1;
	private static int mCloudLastListPosFine = -1;
	/**
	 * Status bar height in pixels, measured lazily the first time a popup menu opens; 0 means not
	 * measured yet.
	 */
	private int mStatusBarHeight;
	/**
	 * In multi-select mode a tap toggles an item's selection. In single mode a tap opens the item.
	 */
	private boolean mbMultiSelectModeCloud = false;
	private boolean mbMultiSelectModeLocal = false;
	private boolean mbCloudViewMode = true; // true: list, false: grid
	private ImageButton mCloudFolderUp;
	private ImageButton mBtnDownload;
	private ImageButton mBtnUpload;
	private ImageButton mLocalFolderUp;
	private ImageButton mBtnCloudMulti;
	private ImageButton mBtnLocalMulti;
	private ImageButton mBtnCloudDelete;
	private ImageButton mBtnLocalDelete;
	private ImageButton mBtnCloudMenu;
	private ImageButton mBtnLocalMenu;
	/**
	 * Sort index into R.array.sort_titles, persisted as a string under "cloud_sort" ("local_sort"
	 * for the local field). Navigation passes -1, which reaches the adapter but is never written
	 * to preferences.
	 */
	private int mCloudSortBy = 0;
	private int mLocalSortBy = 0;
	private boolean mbLocalViewMode = true; // true: list, false: grid
	private SkyDriveAdapter mCloudAdapter = null;
	private SkyDriveManager mCloudManager = null;
	/**
	 * The scan dialog that is currently loading a cloud folder, if any. onPause cancels and
	 * dismisses it.
	 */
	private SkyDriveScanDialog mCloudScanDialog = null;
	/**
	 * One field is shared by every custom dialog this activity opens; each new dialog replaces the
	 * reference, and onDestroy dismisses the one stored last.
	 */
	private Dialog mAlerDialog = null;
	public static final String EXTRA_DO_AUTOCAMERA_UPLOAD = "SkyBrowser.DoAudioCameraUpload";
	/**
	 * True shows both panes at once with their position bars. False shows the tab strip with one
	 * pane, chosen by mbActivePane (true for local, false for cloud).
	 */
	private boolean mbPaneViewMode;
	private boolean mbActivePane;
	/**
	 * Read from "trans_mode" in onResume, default true. When true, transfers go through the
	 * *AddTask classes; when false, they run directly as *AsyncTask classes.
	 */
	private boolean mbTransMode = false;
	private boolean mbAutoCameraUpload = false;
	/**
	 * Becomes true once a cloud folder has been loaded and its path saved. It is carried across
	 * configuration changes so the delayed first load is not posted again.
	 */
	private boolean mbInitCloud = false;
	private AdManager mAdManager = null;
	/**
	 * Created as a field initializer on the UI thread, so messages are handled on the main looper
	 * and may touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_ACTIVITY:
				InitDelayed();
				break;
			case QICKACTIONBAR_CLOSE:
				closeQuickActionBar();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only a fresh start reapplies the saved orientation. setRequestedOrientation can recreate
		// the activity, and the recreated instance gets a non-null bundle, so this block does not
		// repeat.
		if (savedInstanceState == null) {
			int currentOrientation = getRequestedOrientation();
			// With no saved value, the default is sensor-driven landscape.
			int lastOrientation = prefs.getInt("lastorientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (currentOrientation != lastOrientation) {
				setRequestedOrientation(lastOrientation);
			}
		}
		setContentView(R.layout.main);
		// After a configuration change this returns the map built in
		// onRetainNonConfigurationInstance, so the adapters keep their listings and the manager
		// keeps its session. The keys read here must match the keys written there.
		Object lastInstance = getLastNonConfigurationInstance();
		if (lastInstance != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) lastInstance;
			mListAdapter = (FileListAdapter) map.get("mListAdapter");
			mCloudAdapter = (SkyDriveAdapter) map.get("mCloudAdapter");
			mCloudManager = (SkyDriveManager) map.get("mCloudManager");
			// The unboxing cast is safe only because every retained map stores this key.
			mbInitCloud = (Boolean) map.get("mbInitCloud");
			mAdManager = (AdManager) map.get("mAdManager");
		}
		if (mAdManager == null) {
			mAdManager = new AdManager();
		}
		// The ad manager is given the current UI language again on every creation, including when
		// it was retained.
		String curLanguage = getResources().getConfiguration().locale.getLanguage();
		mAdManager.init(this, curLanguage);
		if (mListAdapter == null) {
			mListAdapter = new FileListAdapter(this);
		}
		if (mCloudAdapter == null) {
			mCloudAdapter = new SkyDriveAdapter(this);
		}
		if (mCloudManager == null) {
			mCloudManager = new SkyDriveManager(this);
		}
		mLayoutTab = findViewById(R.id.layouttab);
		mCloudTab = (LinearLayout) findViewById(R.id.layouttab_cloudposition);
		mCloudTab.setOnClickListener(mChangeTabListener);
		mLocalTab = (LinearLayout) findViewById(R.id.layouttab_localposition);
		mLocalTab.setOnClickListener(mChangeTabListener);
		mLayoutCloudPosition = findViewById(R.id.layout_cloudposition);
		mLayoutLocalPosition = findViewById(R.id.layout_localposition);
		mLayoutWorkarea = (LinearLayout) findViewById(R.id.layoutworkarea);
		mLayourCloud = (RelativeLayout) findViewById(R.id.layoutcloud);
		mLayourLocal = (RelativeLayout) findViewById(R.id.layoutlocal);
		mLayoutDivide = (LinearLayout) findViewById(R.id.layoutdivide);
		mLocalCurrentPosition = (TextView) findViewById(R.id.text_position_lp);
		mLocalCurrentPosition2 = (TextView) findViewById(R.id.text_position_lp2);
		mLocalFolderUp = (ImageButton) findViewById(R.id.btn_local_up);
		mLocalFolderUp.setOnClickListener(mLocalFolderUpListener);
		mCloudCurrentPosition = (TextView) findViewById(R.id.text_position_cp);
		mCloudCurrentPosition2 = (TextView) findViewById(R.id.text_position_cp2);
		// Cloud Status
		if (prefs.contains("view_mode_cloud")) {
			mbCloudViewMode = prefs.getBoolean("view_mode_cloud", true);
		} else {
			mbCloudViewMode = true;
		}
		// Layout Mode Status
		if (prefs.contains("view_pane_mode")) {
			mbPaneViewMode = prefs.getBoolean("view_pane_mode", true);
		} else {
			mbPaneViewMode = true;
		}
		if (prefs.contains("active_pane")) {
			mbActivePane = prefs.getBoolean("active_pane", false);
		} else {
			mbActivePane = false;
		}
		// The view-mode setters run before anything touches mlvCloud, mGvCloud or mlvLocal,
		// because those fields are looked up inside the setters. bSave is false so values just
		// read are not written back.
		setCloudViewMode(mbCloudViewMode, false);
		setPaneViewMode(mbPaneViewMode);
		// Local Status
		if (prefs.contains("view_mode_local")) {
			mbLocalViewMode = prefs.getBoolean("view_mode_local", true);
		} else {
			mbLocalViewMode = true;
		}
		// mlvLocal must be bound here before the scroll restore below and before setFolder in
		// onResume uses it.
		setLocalViewMode(mbLocalViewMode, false);
		mbAutoCameraUpload = prefs.getBoolean("auto_upload_camera", false);
		mCloudFolderUp = (ImageButton) findViewById(R.id.btn_cloud_up);
		mCloudFolderUp.setOnClickListener(mCloudFolderUpListener);
		mBtnUpload = (ImageButton) findViewById(R.id.btn_upload);
		mBtnUpload.setOnClickListener(mBtnUploadListener);
		mBtnDownload = (ImageButton) findViewById(R.id.btn_down);
		mBtnDownload.setOnClickListener(mBtnDownloadListener);
		mBtnCloudMulti = (ImageButton) findViewById(R.id.btn_cloud_multi);
		mBtnCloudMulti.setOnClickListener(mBtnCloudMultiListener);
		mBtnLocalMulti = (ImageButton) findViewById(R.id.btn_local_multi);
		mBtnLocalMulti.setOnClickListener(mBtnLocalMultiListener);
		mBtnCloudDelete = (ImageButton) findViewById(R.id.btn_cloud_delete);
		mBtnCloudDelete.setOnClickListener(mBtnCloudDeleteListener);
		mBtnLocalDelete = (ImageButton) findViewById(R.id.btn_local_delete);
		mBtnLocalDelete.setOnClickListener(mBtnLocalDeleteListener);
		mBtnCloudMenu = (ImageButton) findViewById(R.id.btn_cloud_menu);
		mBtnCloudMenu.setOnClickListener(mBtnCloudMenuListener);
		mBtnLocalMenu = (ImageButton) findViewById(R.id.btn_local_menu);
		mBtnLocalMenu.setOnClickListener(mBtnLocalMenuListener);
		// Must run after mBtnDownload and mBtnUpload are found, because it sets their arrow images
		// for the current orientation.
		updateUIbyOrientation();
		// Restores the local list position saved by the previous instance's onDestroy, then clears
		// the marker so it is applied only once.
		if (mLastListPosCourse >= 0) {
			mlvLocal.setSelectionFromTop(mLastListPosCourse, mLastListPosFine);
			mLastListPosCourse = -1;
		}
		if (mCloudLastListPosCourse >= 0) {
			// The cloud pane restores into whichever view is active. The grid takes only the row
			// index, while the list also takes the pixel offset.
			if (mbCloudViewMode) {
				mlvCloud.setSelectionFromTop(mCloudLastListPosCourse, mCloudLastListPosFine);
			} else {
				mGvCloud.setSelection(mCloudLastListPosCourse);
			}
			mCloudLastListPosCourse = -1;
		}
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("bolero.intent.action.SKYDRIVEMESSAGE");
		// This receiver is registered for the whole lifetime up to onDestroy, so cloud task
		// results still arrive while the activity is paused. mIntentReceiver, by contrast, follows
		// onResume and onPause.
		registerReceiver(mSkyDriveReceiver, intentfilter);
		// Both flags are false on a new instance, so these calls set the single-select icons and
		// clear any selection left in retained adapters.
		changeCloudMulti(mbMultiSelectModeCloud);
		changeLocalMulti(mbMultiSelectModeLocal);
		// The first cloud load is deferred by 500 ms through the handler. It is skipped when a
		// retained instance had already loaded a folder.
		if (!mbInitCloud) {
			mHandler.sendEmptyMessageDelayed(INIT_ACTIVITY, 500);
		}
	}

	/**
	 * Opens a single-choice list with the current sort index checked. A new choice is applied
	 * immediately; picking the same entry only closes the dialog.
	 */
	private void dialogCloudOrder() {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_home).setTitle(R.string.sort_title)
				.setSingleChoiceItems(R.array.sort_titles, mCloudSortBy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mCloudSortBy != whichButton) {
							setCloudFolderSort(whichButton);
						}
						dialog.dismiss();
					}
				}).show();
	}

	private void dialogLocalOrder() {
		new AlertDialog.Builder(this).setIcon(R.drawable.ic_home).setTitle(R.string.sort_title)
				.setSingleChoiceItems(R.array.sort_titles, mLocalSortBy, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (mLocalSortBy != whichButton) {
							setLocalFolderSort(whichButton);
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Builds the cloud popup menu from scratch on each open. Each item runs its action and then
	 * posts QICKACTIONBAR_CLOSE, so the handler dismisses the popup 100 ms later rather than the
	 * item dismissing it directly.
	 */
	protected void popupCloudMenu(View view) {
		Resources res = getResources();
		ActionItem createFolderAction = new ActionItem();
		createFolderAction.setTitle(res.getString(R.string.create_folder));
		createFolderAction.setIcon(res.getDrawable(R.drawable.ic_createfolder));
		createFolderAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createCloudFolder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem selsecAllAction = new ActionItem();
		selsecAllAction.setTitle(res.getString(R.string.select_all));
		selsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectall));
		selsecAllAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectAllCloud();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem unselsecAllAction = new ActionItem();
		unselsecAllAction.setTitle(res.getString(R.string.unselect_all));
		unselsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectnone));
		unselsecAllAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				unselectAllCloud();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem changeViewAction = new ActionItem();
		// The label names the mode the action switches to. In list mode the item offers grid, and
		// in grid mode it offers list.
		if (mbCloudViewMode) {
			changeViewAction.setTitle(res.getString(R.string.viewmode_grid));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_thumb));
		} else {
			changeViewAction.setTitle(res.getString(R.string.viewmode_list));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_list));
		}
		changeViewAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setCloudViewMode(!mbCloudViewMode, true);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem goTopAction = new ActionItem();
		goTopAction.setTitle(res.getString(R.string.go_top_folder));
		goTopAction.setIcon(res.getDrawable(R.drawable.ic_skydrive));
		goTopAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Jumps to the root of the own-files tree. A null id lets the scan dialog choose
				// that tree's root.
				setCloudFolder(SkyDriveManager.CLOUD_TOP_FILE, null, -1);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem goSortAction = new ActionItem();
		goSortAction.setTitle(res.getString(R.string.sort_title));
		goSortAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		goSortAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogCloudOrder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		// The height is measured once and reused by later menus.
		if (mStatusBarHeight == 0) {
			mStatusBarHeight = Util.getStatusBarHeight(getWindow());
		}
		mQuickActionMenu = new QuickActionVertical(view, mStatusBarHeight);
		// Items appear in the order they are added here, which differs from the order they are
		// built above.
		mQuickActionMenu.addActionItem(createFolderAction);
		mQuickActionMenu.addActionItem(selsecAllAction);
		mQuickActionMenu.addActionItem(unselsecAllAction);
		mQuickActionMenu.addActionItem(goSortAction);
		mQuickActionMenu.addActionItem(changeViewAction);
		mQuickActionMenu.addActionItem(goTopAction);
		mQuickActionMenu.show();
	}

	/**
	 * Builds the local popup menu in the same way as the cloud one but without a go-to-top item.
	 * It reuses mQuickActionMenu, so only one popup menu exists at a time.
	 */
	protected void popupLocalMenu(View view) {
		Resources res = getResources();
		ActionItem createFolderAction = new ActionItem();
		createFolderAction.setTitle(res.getString(R.string.create_folder));
		createFolderAction.setIcon(res.getDrawable(R.drawable.ic_createfolder));
		createFolderAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				createLocalFolder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem selsecAllAction = new ActionItem();
		selsecAllAction.setTitle(res.getString(R.string.select_all));
		selsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectall));
		selsecAllAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectAllLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem unselsecAllAction = new ActionItem();
		unselsecAllAction.setTitle(res.getString(R.string.unselect_all));
		unselsecAllAction.setIcon(res.getDrawable(R.drawable.ic_selectnone));
		unselsecAllAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				unselectAllLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem changeViewAction = new ActionItem();
		if (mbLocalViewMode) {
			changeViewAction.setTitle(res.getString(R.string.viewmode_grid));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_thumb));
		} else {
			changeViewAction.setTitle(res.getString(R.string.viewmode_list));
			changeViewAction.setIcon(res.getDrawable(R.drawable.ic_list));
		}
		changeViewAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setLocalViewMode(!mbLocalViewMode, true);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem goSortAction = new ActionItem();
		goSortAction.setTitle(res.getString(R.string.sort_title));
		goSortAction.setIcon(res.getDrawable(android.R.drawable.ic_menu_sort_by_size));
		goSortAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialogLocalOrder();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		if (mStatusBarHeight == 0) {
			mStatusBarHeight = Util.getStatusBarHeight(getWindow());
		}
		mQuickActionMenu = new QuickActionVertical(view, mStatusBarHeight);
		mQuickActionMenu.addActionItem(createFolderAction);
		mQuickActionMenu.addActionItem(selsecAllAction);
		mQuickActionMenu.addActionItem(unselsecAllAction);
		mQuickActionMenu.addActionItem(goSortAction);
		mQuickActionMenu.addActionItem(changeViewAction);
		mQuickActionMenu.show();
	}

	/**
	 * The list and the grid share one adapter. Only the visible view keeps it attached, and the
	 * other is detached and set to GONE. Listeners and the empty view are set again on every call.
	 */
	private void setLocalViewMode(boolean bIsList, boolean bSave) {
		mbLocalViewMode = bIsList;
		mListAdapter.setViewMode(bIsList);
		// List
		mlvLocal = (ListView) findViewById(R.id.locallistview);
		// Grid
		mGvLocal = (GridView) findViewById(R.id.localgrid);
		if (bIsList) {
			mlvLocal.setAdapter(mListAdapter);
			mlvLocal.setOnItemClickListener(mItemClicklistener);
			mlvLocal.setOnItemLongClickListener(mLocalListLongClicklistener);
			mlvLocal.setEmptyView(findViewById(R.id.local_empty));
			mlvLocal.setVisibility(View.VISIBLE);
			mGvLocal.setAdapter(null);
			mGvLocal.setVisibility(View.GONE);
		} else {
			mGvLocal.setAdapter(mListAdapter);
			mGvLocal.setOnItemClickListener(mItemClicklistener);
			mGvLocal.setOnItemLongClickListener(mLocalListLongClicklistener);
			mGvLocal.setEmptyView(findViewById(R.id.local_empty));
			mGvLocal.setVisibility(View.VISIBLE);
			mlvLocal.setAdapter(null);
			mlvLocal.setVisibility(View.GONE);
		}
		mListAdapter.notifyDataSetChanged();
		// Only changes made by the user are saved. Restores from preferences pass false.
		if (bSave) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putBoolean("view_mode_local", mbLocalViewMode);
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Detaches the cloud adapter from both views before a scan starts. The scan dialog's dismiss
	 * listener reattaches it through setCloudViewMode.
	 */
	private void disconnectAdapter() {
		if (mGvCloud != null) {
			mGvCloud.setAdapter(null);
		}
		if (mlvCloud != null) {
			mlvCloud.setAdapter(null);
		}
	}

	private void setCloudViewMode(boolean bIsList, boolean bSave) {
		mbCloudViewMode = bIsList;
		mCloudAdapter.setViewMode(bIsList);
		// List
		mlvCloud = (ListView) findViewById(R.id.cloudlistview);
		// Grid
		mGvCloud = (GridView) findViewById(R.id.cloudgrid);
		if (bIsList) {
			mlvCloud.setAdapter(mCloudAdapter);
			mlvCloud.setOnItemClickListener(mItemClickCloudlistener);
			mlvCloud.setOnItemLongClickListener(mListLongClicklistener);
			mlvCloud.setEmptyView(findViewById(R.id.cloud_empty));
			mlvCloud.setVisibility(View.VISIBLE);
			mGvCloud.setAdapter(null);
			mGvCloud.setVisibility(View.GONE);
		} else {
			mGvCloud.setAdapter(mCloudAdapter);
			mGvCloud.setOnItemClickListener(mItemClickCloudlistener);
			mGvCloud.setOnItemLongClickListener(mListLongClicklistener);
			mGvCloud.setEmptyView(findViewById(R.id.cloud_empty));
			mGvCloud.setVisibility(View.VISIBLE);
			mlvCloud.setAdapter(null);
			mlvCloud.setVisibility(View.GONE);
		}
		mCloudAdapter.notifyDataSetChanged();
		if (bSave) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putBoolean("view_mode_cloud", mbCloudViewMode);
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Pane mode shows both panes, the divider and both position bars, and hides the tabs. Tab mode
	 * hides the position bars and lets setActivePane decide which single pane shows. The choice is
	 * always persisted.
	 */
	private void setPaneViewMode(boolean bPaneViewMode) {
		mbPaneViewMode = bPaneViewMode;
		if (mbPaneViewMode) {
			mLayoutTab.setVisibility(View.GONE);
			mLayoutCloudPosition.setVisibility(View.VISIBLE);
			mLayoutLocalPosition.setVisibility(View.VISIBLE);
			mLayourCloud.setVisibility(View.VISIBLE);
			mLayoutDivide.setVisibility(View.VISIBLE);
			mLayourLocal.setVisibility(View.VISIBLE);
		} else {
			mLayoutTab.setVisibility(View.VISIBLE);
			mLayoutCloudPosition.setVisibility(View.GONE);
			mLayoutLocalPosition.setVisibility(View.GONE);
			setActivePane(mbActivePane);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("view_pane_mode", mbPaneViewMode);
		prefsEditor.commit();
	}

	/**
	 * Flips between the cloud and local panes. It is only reached from the tab strip.
	 */
	private void changePane() {
		setActivePane(!mbActivePane);
	}

	/**
	 * The tab of the pane on screen is selected and disabled, so only the other tab accepts
	 * clicks. The divider stays hidden in both single-pane cases.
	 */
	private void setActivePane(boolean bActivePane) {
		mbActivePane = bActivePane;
		if (mbActivePane) {
			mLayourCloud.setVisibility(View.GONE);
			mLayoutDivide.setVisibility(View.GONE);
			mLayourLocal.setVisibility(View.VISIBLE);
			// Tab
			mCloudTab.setEnabled(true);
			mCloudTab.setSelected(false);
			mLocalTab.setEnabled(false);
			mLocalTab.setSelected(true);
		} else {
			mLayourCloud.setVisibility(View.VISIBLE);
			mLayoutDivide.setVisibility(View.GONE);
			mLayourLocal.setVisibility(View.GONE);
			// Tab
			mCloudTab.setEnabled(false);
			mCloudTab.setSelected(true);
			mLocalTab.setEnabled(true);
			mLocalTab.setSelected(false);
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("active_pane", mbActivePane);
		prefsEditor.commit();
	}

	/**
	 * Runs once from the delayed INIT_ACTIVITY message. It reopens the last cloud folder id and
	 * top-level type that saveCloudCurrnetPath stored. With nothing saved, it passes a null id and
	 * the own-files type.
	 */
	protected void InitDelayed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String cloudFolderID = prefs.getString("lastcloudpath", null);
		int topFolderType = prefs.getInt("lastcloudtoptype", SkyDriveManager.CLOUD_TOP_FILE);
		// The sort order is stored as a string preference, so it is parsed back to an int here.
		mCloudSortBy = Integer.parseInt(prefs.getString("cloud_sort", "0"));
		setCloudFolder(topFolderType, cloudFolderID, mCloudSortBy);
		EditPreferences.ShowUpdate(this, false);
	}

	/**
	 * Hands the adapters, manager, init flag and ad manager to the next instance across a
	 * configuration change. onCreate reads them back by the same keys.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mListAdapter", mListAdapter);
		map.put("mCloudAdapter", mCloudAdapter);
		map.put("mCloudManager", mCloudManager);
		map.put("mbInitCloud", mbInitCloud);
		map.put("mAdManager", mAdManager);
		return map;
	}

	@Override
	protected void onDestroy() {
		// Dismisses only the most recent custom dialog, because mAlerDialog holds one reference.
		if (mAlerDialog != null) {
			mAlerDialog.dismiss();
		}
		if (mSkyDriveReceiver != null) {
			unregisterReceiver(mSkyDriveReceiver);
		}
		// Saves the local and cloud scroll positions into the static fields for the next instance.
		// Fine offsets come from the first visible child and are skipped when no child exists.
		ListView lv = mlvLocal;
		if (lv != null) {
			mLastListPosCourse = lv.getFirstVisiblePosition();
			View cv = lv.getChildAt(0);
			if (cv != null) {
				mLastListPosFine = cv.getTop();
			}
		}
		if (mbCloudViewMode) {
			lv = mlvCloud;
			if (lv != null) {
				mCloudLastListPosCourse = lv.getFirstVisiblePosition();
				View cv = lv.getChildAt(0);
				if (cv != null) {
					mCloudLastListPosFine = cv.getTop();
				}
			}
		} else {
			mCloudLastListPosCourse = mGvCloud.getFirstVisiblePosition();
			mCloudLastListPosFine = mGvCloud.getTop();
		}
		mAdManager.doDestory();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That exception is logged instead of crashing the pause.
		if (mIntentReceiver != null) {
			try {
				unregisterReceiver(mIntentReceiver);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, e.toString());
			}
		}
		mHandler.removeMessages(INIT_ACTIVITY);
		// Drops every pending handler message, including a queued popup close and the delayed
		// first load.
		mHandler.removeCallbacksAndMessages(null);
		// A scan still loading when the activity pauses is cancelled and dismissed, and its
		// reference is dropped.
		if (mCloudScanDialog != null) {
			mCloudScanDialog.doCancel();
			mCloudScanDialog.dismiss();
			mCloudScanDialog = null;
		}
		mAdManager.endAdSolution();
		super.onPause();
	}

	/**
	 * Preferences are reread on every resume, so changes made in the settings screen take effect
	 * on return: view modes, local folder and sort, cloud sort, transfer mode and the camera
	 * monitor service.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Cloud Mode (Thumb/List)
		boolean cloudViewMode = prefs.getBoolean("view_mode_cloud", true); // true: list, false: thumb
		if (cloudViewMode != mbCloudViewMode) {
			setCloudViewMode(cloudViewMode, false);
		}
		// Local Mode (Thumb/List)
		boolean localViewMode = prefs.getBoolean("view_mode_local", true); // true: list, false: grid
		if (localViewMode != mbLocalViewMode) {
			setLocalViewMode(localViewMode, false);
		}
		updateCloudCurrentPath();
		String lastPath = prefs.getString("lastpath", null);
		int sortOrder = Integer.parseInt(prefs.getString("local_sort", "0"));
		// With no saved local path, the browser starts at the root of external storage.
		if (lastPath == null) {
			lastPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// true keeps the current selection while the local folder is reloaded on resume.
		setFolder(lastPath, sortOrder, true);
		// Sort Option Cloud
		sortOrder = Integer.parseInt(prefs.getString("cloud_sort", "0"));
		if (sortOrder != mCloudSortBy) {
			setCloudFolderSort(sortOrder);
		}
		mbTransMode = prefs.getBoolean("trans_mode", true);
		mbAutoCameraUpload = prefs.getBoolean("auto_upload_camera", false);
		// Starts or stops the camera monitor service to match the "auto_upload_camera" preference.
		if (mbAutoCameraUpload) {
			Util.startMonitorService(this);
		} else {
			Util.stopMonitorService(this);
		}
		mAdManager.startAdSolution();
		// This receiver is active only between onResume and onPause. Transfer-finished broadcasts
		// sent while paused are not seen; onResume reloads the local folder anyway.
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction("bolero.intent.action.ACTION_DOWNLOAD_FINISHED");
		intentfilter.addAction("bolero.intent.action.ACTION_UPLOAD_FINISHED");
		registerReceiver(mIntentReceiver, intentfilter);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are wrapped so a StackOverflowError or VerifyError from the
		// tracker is logged instead of ending the activity.
		try {
			EasyTracker.getInstance(this).activityStart(this); // GA
		} catch (StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch (VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			EasyTracker.getInstance(this).activityStop(this); // GA
		} catch (StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch (VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		MenuItem item = menu.findItem(R.id.menu_panechange);
		updateMenuPaneChange(item);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Sets the pane-change item's icon from the current pane mode. A null item is ignored.
	 */
	private void updateMenuPaneChange(MenuItem item) {
		if (item != null) {
			if (mbPaneViewMode) {
				item.setIcon(R.drawable.ic_pane2);
			} else {
				item.setIcon(R.drawable.ic_pane1);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_panechange);
		updateMenuPaneChange(item);
		// The logout item is shown only while the manager reports a logged-in session.
		if (mCloudManager != null) {
			item = menu.findItem(R.id.menu_logout);
			if (item != null) {
				if (!mCloudManager.isLogined()) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home jumps to the own-files tree with a fixed path id. The popup menu's go-to-top
			// item passes null instead.
			setCloudFolder(SkyDriveManager.CLOUD_TOP_FILE, "me/skydrive", -1);
			break;
		case R.id.menu_refresh:
			refreshCloudCurrentFolder();
			break;
		case R.id.menu_rotate:
			rotateScreen();
			break;
		case R.id.menu_panechange:
			// The item's icon is updated at once, because onPrepareOptionsMenu runs only when the
			// menu is next shown.
			setPaneViewMode(!mbPaneViewMode);
			updateMenuPaneChange(item);
			break;
		case R.id.menu_login:
			login();
			break;
		case R.id.menu_logout:
			logout();
			break;
		case R.id.menu_trans:
			transActivity();
			break;
		case R.id.menu_camera_upload:
			addCameraToUpload();
			break;
		case R.id.menu_setting:
			settings();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reloads the manager's current folder through a new scan dialog. With no current folder, it
	 * falls back to the own-files root. A sort order of -1 leaves the saved cloud sort preference
	 * unchanged.
	 */
	private void refreshCloudCurrentFolder() {
		if (mCloudManager != null) {
			SkyDriveItemInfo info = mCloudManager.getCurrentFolderInfo();
			if (info != null) {
				setCloudFolder(info.topfoldertype, info.id, -1);
			} else {
				setCloudFolder(SkyDriveManager.CLOUD_TOP_FILE, null, -1);
			}
		}
	}

	/**
	 * Toggles between landscape and portrait. API 9 and later use the sensor variants, which
	 * appear at that level. Example: SENSOR_LANDSCAPE becomes SENSOR_PORTRAIT, and any other
	 * value, including unspecified, becomes SENSOR_LANDSCAPE.
	 */
	private void rotateScreen() {
		int currentOrientation = getRequestedOrientation();
		int newOrientation;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}
		} else {
			if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			} else {
				newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		setRequestedOrientation(newOrientation);
		// Called right away so the layout matches the requested orientation without waiting for
		// the change to land.
		updateUIbyOrientation();
	}

	/**
	 * Chooses the layout from the requested orientation, not from the measured screen. Portrait
	 * stacks the panes vertically with a 2-pixel horizontal divider and down/up arrows. Anything
	 * else places them side by side with a 2-pixel vertical divider and right/left arrows. The
	 * result is saved as "lastorientation" for onCreate to reapply.
	 */
	private void updateUIbyOrientation() {
		if (mLayoutWorkarea != null) {
			int currentOrientation = getRequestedOrientation();
			if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
					|| currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				mLayoutWorkarea.setOrientation(LinearLayout.VERTICAL);
				ViewGroup.LayoutParams param = mLayourCloud.getLayoutParams();
				param.width = ViewGroup.LayoutParams.MATCH_PARENT;
				param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mLayourCloud.setLayoutParams(param);
				param = mLayourLocal.getLayoutParams();
				param.width = ViewGroup.LayoutParams.MATCH_PARENT;
				param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				mLayourLocal.setLayoutParams(param);
				ViewGroup.LayoutParams lParam = mLayoutDivide.getLayoutParams();
				lParam.width = ViewGroup.LayoutParams.MATCH_PARENT;
				lParam.height = 2;
				mLayoutDivide.setLayoutParams(lParam);
				mBtnDownload.setImageResource(R.drawable.ic_down);
				mBtnUpload.setImageResource(R.drawable.ic_up);
			} else {
				mLayoutWorkarea.setOrientation(LinearLayout.HORIZONTAL);
				ViewGroup.LayoutParams param = mLayourCloud.getLayoutParams();
				param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				param.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mLayourCloud.setLayoutParams(param);
				param = mLayourLocal.getLayoutParams();
				param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				param.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mLayourLocal.setLayoutParams(param);
				ViewGroup.LayoutParams lParam = mLayoutDivide.getLayoutParams();
				lParam.width = 2;
				lParam.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mLayoutDivide.setLayoutParams(lParam);
				mBtnDownload.setImageResource(R.drawable.ic_right);
				mBtnUpload.setImageResource(R.drawable.ic_left);
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putInt("lastorientation", currentOrientation);
			if (!prefsEditor.commit()) {
				Log.d(TAG, "error preference save");
			}
		}
	}

	private void settings() {
		Intent intent = new Intent(this, EditPreferences.class);
		intent.putExtra("call_from", TAG);
		startActivity(intent);
	}

	private void transActivity() {
		Intent intent = new Intent(this, TransStatusActivity.class);
		startActivity(intent);
	}

	private void login() {
		if (mCloudManager != null) {
			mCloudManager.login(this);
		}
	}

	private void logout() {
		if (mCloudManager != null) {
			mCloudManager.logout(this);
		}
		refreshCloudCurrentFolder();
	}

	/**
	 * Unpacks a cloud task result into type, code and message. A missing code becomes -1.
	 */
	private BroadcastReceiver mSkyDriveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction().equals("bolero.intent.action.SKYDRIVEMESSAGE")) {
				String commandType = intent.getStringExtra("type");
				int commandCode = intent.getIntExtra("code", -1);
				String commandMsg = intent.getStringExtra("msg");
				doHandleSkydriveMessage(commandType, commandCode, commandMsg);
			}
		}
	};

	/**
	 * Routes task results by type. download, delete and rename reload the local folder, so new or
	 * changed local files appear. upload, clouddelete, newfolder and cloudrename refresh the cloud
	 * folder. Types that carry a status only refresh on STATUS_OK and otherwise show an error.
	 * Unknown types are ignored.
	 */
	protected void doHandleSkydriveMessage(String commandType, int commandCode, String commandMsg) {
		if ("login".equals(commandType)) {
			if (commandCode == SkyDriveReurn.STATUS_OK) {
				refreshCloudCurrentFolder();
			} else {
				Util.showAlert(this, "Error", commandMsg);
			}
		} else if ("download".equals(commandType) || "delete".equals(commandType)) {
			reloadCurrentFolder();
		} else if ("rename".equals(commandType)) {
			if (commandCode == SkyDriveReurn.STATUS_OK) {
				reloadCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_rename));
			}
		} else if ("upload".equals(commandType) || "clouddelete".equals(commandType)) {
			refreshCloudCurrentFolder();
		} else if ("newfolder".equals(commandType)) {
			if (commandCode == SkyDriveReurn.STATUS_OK) {
				refreshCloudCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_createfolder));
			}
		} else if ("cloudrename".equals(commandType)) {
			if (commandCode == SkyDriveReurn.STATUS_OK) {
				refreshCloudCurrentFolder();
			} else {
				Util.showToastLong(this, getString(R.string.msg_fail_rename));
			}
		}
	}

	/**
	 * Loading happens inside SkyDriveScanDialog, which fills mCloudAdapter. When the dialog is
	 * dismissed, whether finished or cancelled, the listener reattaches the views, applies the
	 * sort, updates the path labels and saves the path. sortOrder is stored as given, so -1
	 * reaches the adapter but is not persisted.
	 */
	private void setCloudFolder(int topFolderType, String pathId, int sortOrder) {
		mCloudSortBy = sortOrder;
		if (mCloudManager != null) {
			// The views are detached while the dialog repopulates the adapter, and the dismiss
			// listener reattaches them.
			disconnectAdapter();
			mCloudScanDialog = new SkyDriveScanDialog(this, mHandler, mCloudManager, mCloudAdapter, topFolderType,
					pathId);
			mCloudScanDialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					setCloudViewMode(mbCloudViewMode, false);
					setCloudFolderSort(mCloudSortBy);
					updateCloudCurrentPath();
					saveCloudCurrnetPath();
				}
			});
			// Showing a dialog for a finishing activity is skipped. The dismiss listener then
			// never runs for this scan.
			if (!isFinishing()) {
				mCloudScanDialog.show();
			}
		} else {
			Toast.makeText(this, getString(R.string.msg_cloud_logged_out), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Any value is applied to the adapter, but only non-negative values are written to
	 * "cloud_sort". -1 therefore leaves the stored preference unchanged.
	 */
	private void setCloudFolderSort(int sortOrder) {
		mCloudSortBy = sortOrder;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (sortOrder >= 0) {
			prefsEditor.putString("cloud_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		if (mCloudAdapter != null) {
			mCloudAdapter.setSortBy(mCloudSortBy);
			mCloudAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the current folder's id and top-level type for InitDelayed to reopen. mbInitCloud is
	 * set whenever a manager exists, even if no folder info is available.
	 */
	protected void saveCloudCurrnetPath() {
		if (mCloudManager != null) {
			SkyDriveItemInfo info = mCloudManager.getCurrentFolderInfo();
			if (info != null) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("lastcloudpath", info.id);
				prefsEditor.putInt("lastcloudtoptype", info.topfoldertype);
				prefsEditor.commit();
			}
			mbInitCloud = true;
		}
	}

	/**
	 * Shows the manager's full path while the session is valid, and the not-logged-in text
	 * otherwise. Both labels get the same text, one per layout mode.
	 */
	private void updateCloudCurrentPath() {
		String title = null;
		if (mCloudManager != null) {
			if (mCloudManager.isSessionValid()) {
				title = mCloudManager.getCurrentFolderFullPath();
			} else {
				title = getString(R.string.not_login);
			}
		}
		if (mCloudCurrentPosition != null && mCloudManager != null) {
			// A marquee scrolls only while the TextView is selected, so setSelected(true) is
			// needed for long paths to scroll.
			mCloudCurrentPosition.setEllipsize(TruncateAt.MARQUEE);
			mCloudCurrentPosition.setSelected(true);
			mCloudCurrentPosition.setHorizontalFadingEdgeEnabled(true);
			mCloudCurrentPosition.setText(title);
		}
		if (mCloudCurrentPosition2 != null && mCloudManager != null) {
			mCloudCurrentPosition2.setEllipsize(TruncateAt.MARQUEE);
			mCloudCurrentPosition2.setSelected(true);
			mCloudCurrentPosition2.setHorizontalFadingEdgeEnabled(true);
			mCloudCurrentPosition2.setText(title);
		}
	}

	/**
	 * The adapter loads the folder synchronously, and the list is disabled only for that call. The
	 * folder is read back from the adapter so the saved "lastpath" and the labels show what was
	 * actually opened. Sort -1 keeps the stored "local_sort".
	 */
	private void setFolder(String path, int sortOrder, boolean bKeepSelection) {
		mLocalSortBy = sortOrder;
		mlvLocal.setEnabled(false);
		mListAdapter.setFolder(path, sortOrder, bKeepSelection);
		mlvLocal.setEnabled(true);
		String currentFolder = mListAdapter.getCurrentFolder();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("lastpath", currentFolder);
		if (sortOrder >= 0) {
			prefsEditor.putString("local_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		mLocalCurrentPosition.setEllipsize(TruncateAt.MARQUEE);
		mLocalCurrentPosition.setSelected(true);
		mLocalCurrentPosition.setHorizontalFadingEdgeEnabled(true);
		mLocalCurrentPosition.setText(currentFolder);
		mLocalCurrentPosition2.setEllipsize(TruncateAt.MARQUEE);
		mLocalCurrentPosition2.setSelected(true);
		mLocalCurrentPosition2.setHorizontalFadingEdgeEnabled(true);
		mLocalCurrentPosition2.setText(currentFolder);
	}

	/**
	 * Re-sorts the current local listing without reloading it from disk. Negative values reach the
	 * adapter but are not persisted.
	 */
	private void setLocalFolderSort(int sortOrder) {
		mLocalSortBy = sortOrder;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (sortOrder >= 0) {
			prefsEditor.putString("local_sort", String.valueOf(sortOrder));
		}
		prefsEditor.commit();
		if (mListAdapter != null) {
			mListAdapter.setSortBy(mLocalSortBy);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Opens the parent folder and stops at the root. Example: "/mnt/sdcard" opens "/mnt", and
	 * "/mnt" opens "/", after which nothing happens. Selection is dropped and the stored sort is
	 * kept.
	 */
	protected void goLocalParentFolder() {
		if (mListAdapter != null) {
			String currenFolder = mListAdapter.getCurrentFolder();
			if (!"/".equals(currenFolder)) {
				File folder = new File(currenFolder);
				setFolder(folder.getParent(), -1, false);
			}
		}
	}

	/**
	 * Reopens the current local folder with the saved sort and without the previous selection.
	 */
	protected void reloadCurrentFolder() {
		if (mListAdapter != null) {
			String currenFolder = mListAdapter.getCurrentFolder();
			setFolder(currenFolder, -1, false);
		}
	}

	/**
	 * Out-of-range indexes are ignored. In multi-select mode a tap toggles the item. Otherwise a
	 * directory is entered, an .apk file is handed to the installer, and any other file is opened
	 * through Util.launchLocalFile.
	 */
	protected void onLocalListClicked(int index) {
		if (mListAdapter != null) {
			int nCount = mListAdapter.getCount();
			if (index >= 0 && index < nCount) {
				if (mbMultiSelectModeLocal) {
					mListAdapter.setSelect(index, !mListAdapter.isSelect(index));
					mListAdapter.notifyDataSetChanged();
				} else {
					File file = (File) mListAdapter.getItem(index);
					if (file != null) {
						if (file.isDirectory()) {
							setFolder(file.getAbsolutePath(), -1, false);
						} else {
							// The name is lowercased before the check, so "App.APK" also matches.
							if (file.getName().toLowerCase().endsWith(APK_EXTENTION)) {
								// Open for install
								Util.installAPP(this, file.getAbsolutePath());
							} else {
								Util.launchLocalFile(this, file);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Moves to the parent the manager reports, or to the own-files root when there is none.
	 */
	protected void goCloudParentFolder() {
		if (mCloudManager != null) {
			SkyDriveItemInfo folderInfo = mCloudManager.getParentFolderInfo();
			if (folderInfo != null) {
				setCloudFolder(folderInfo.topfoldertype, folderInfo.id, -1);
			} else {
				setCloudFolder(SkyDriveManager.CLOUD_TOP_FILE, null, -1);
			}
		}
	}

	/**
	 * The checks run in order and the first match wins. Directories are entered. Video and audio
	 * stream from fullurl. PDF and text are downloaded, then opened. Notebooks and other typed
	 * files open their link in an external viewer. Photos open in ViewImage with the folder id.
	 * Items that match nothing are ignored.
	 */
	protected void onCloudListClicked(int index) {
		if (mCloudAdapter != null) {
			int nCount = mCloudAdapter.getCount();
			if (index >= 0 && index < nCount) {
				if (mbMultiSelectModeCloud) {
					mCloudAdapter.setSelect(index, !mCloudAdapter.isSelect(index));
					mCloudAdapter.notifyDataSetChanged();
				} else {
					SkyDriveItemInfo file = (SkyDriveItemInfo) mCloudAdapter.getItem(index);
					if (file != null) {
						if (file.isDirectory()) {
							setCloudFolder(file.topfoldertype, file.id, -1);
						} else if ("video".equalsIgnoreCase(file.type)) {
							playCloudFile(file.fullurl, file.type);
						} else if ("audio".equalsIgnoreCase(file.type)) {
							playCloudFile(file.fullurl, file.type);
						} else if (file.filetype == SkyDriveManager.FILE_TYPE_PDF || file.filetype == SkyDriveManager.FILE_TYPE_TXT) {
							downloadAndOpen(file);
						} else if ("notebook".equalsIgnoreCase(file.type)
								|| ("file".equalsIgnoreCase(file.type) && file.filetype > 0)) {
							Uri uri = Uri.parse(file.link);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else if ("photo".equalsIgnoreCase(file.type)) {
							// The current folder id is passed with the image id, so the viewer
							// knows which folder the image belongs to.
							Intent intent = new Intent(this, ViewImage.class);
							intent.putExtra("folderid", mCloudManager.getCurrentFolderID());
							intent.putExtra("imageid", file.id);
							startActivity(intent);
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads a single item into the download folder on external storage. The final true
	 * argument sets DownloadAsyncTask to open the file afterwards; download() passes false.
	 */
	private void downloadAndOpen(SkyDriveItemInfo file) {
		// Download
		ArrayList<SkyDriveItemInfo> downloadList = new ArrayList<SkyDriveItemInfo>();
		downloadList.add(file);
		String storePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/download";
		DownloadAsyncTask down = new DownloadAsyncTask(this, mCloudManager, downloadList, storePath, true);
		try {
			down.execute();
		} catch (RejectedExecutionException e) {
			Util.showToastShort(this, getString(R.string.msg_rejected_thread));
		}
	}

	private void playCloudFile(String fullurl, String type) {
		CloudPlayAsyncTask task = new CloudPlayAsyncTask(this, fullurl, type);
		try {
			task.execute();
		} catch (RejectedExecutionException e) {
			Util.showToastShort(this, getString(R.string.msg_rejected_thread));
		}
	}

	/**
	 * Collects every selected cloud item by its adapter index. Example: selection {2, 5} builds a
	 * two-item list. The target is the local folder currently shown. Transfer mode decides whether
	 * the list is queued or downloaded directly.
	 */
	protected void download() {
		Set<Integer> selections = mCloudAdapter.getSelection();
		if (selections.size() >= 1) {
			ArrayList<SkyDriveItemInfo> downloadList = new ArrayList<SkyDriveItemInfo>();
			for (Integer index : selections) {
				SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(index);
				downloadList.add(item);
			}
			String storePath = mListAdapter.getCurrentFolder();
			if (mbTransMode) {
				DownloadAddTask down = new DownloadAddTask(this, mCloudManager, downloadList, storePath);
				try {
					down.execute();
				} catch (RejectedExecutionException e) {
					Util.showToastShort(this, getString(R.string.msg_rejected_thread));
				}
			} else {
				DownloadAsyncTask down = new DownloadAsyncTask(this, mCloudManager, downloadList, storePath, false);
				try {
					down.execute();
				} catch (RejectedExecutionException e) {
					Util.showToastShort(this, getString(R.string.msg_rejected_thread));
				}
			}
		} else {
			Util.showToastShort(this, getString(R.string.no_select));
		}
	}

	/**
	 * Uploads the selected local files into the current cloud folder. Only the own-files tree
	 * accepts uploads, and the shared tree gets an error toast. If the manager reports no current
	 * folder, nothing happens.
	 */
	protected void upload() {
		Set<Integer> selections = mListAdapter.getSelection();
		if (selections.size() >= 1) {
			ArrayList<Object> uploadList = new ArrayList<Object>();
			for (Integer index : selections) {
				File item = (File) mListAdapter.getItem(index);
				uploadList.add(item);
			}
			SkyDriveItemInfo item = mCloudManager.getCurrentFolderInfo();
			if (item != null) {
				if (item.topfoldertype == SkyDriveManager.CLOUD_TOP_FILE) {
					if (mbTransMode) {
						UploadAddTask task = new UploadAddTask(this, mCloudManager, uploadList, item.id, item.title);
						task.execute();
					} else {
						UploadAsyncTask task = new UploadAsyncTask(this, mCloudManager, uploadList, item.id);
						task.execute();
					}
				} else {
					Util.showToastShort(this, getString(R.string.msg_error_upload_shared));
				}
			}
		} else {
			Util.showToastShort(this, getString(R.string.no_select));
		}
	}

	/**
	 * Queues the camera folder for upload when it exists. Otherwise it shows a one-button notice
	 * that reuses the delete dialog layout with its cancel button hidden. The folder comes from
	 * "camera_folder", defaulting to DCIM on external storage.
	 */
	protected void addCameraToUpload() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String camerafolder = prefs.getString("camera_folder",
				Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM);
		File folder = new File(camerafolder);
		if (folder.exists()) {
			UploadAddCameraTask task = new UploadAddCameraTask(this, mCloudManager);
			task.execute();
		} else {
			String warnMsg = String.format(getResources().getString(R.string.msg_no_camera_folder), camerafolder);
			mAlerDialog = new Dialog(this);
			mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAlerDialog.setContentView(R.layout.dialog_delete);
			TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
			msgTv.setText(warnMsg);
			mAlerDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
				}
			});
			TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlerDialog.dismiss();
				}
			});
			TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
			cancelButton.setVisibility(View.GONE);
			mAlerDialog.show();
		}
	}

	/**
	 * Enters multi-select mode first, so later taps toggle items instead of opening them, then
	 * selects every item.
	 */
	protected void selectAllLocal() {
		changeLocalMulti(true);
		if (mListAdapter != null) {
			mListAdapter.selectAll(true);
			mListAdapter.notifyDataSetChanged();
		}
	}

	protected void unselectAllLocal() {
		if (mListAdapter != null) {
			mListAdapter.selectAll(false);
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Leaving multi-select mode clears every local selection. Entering it keeps the current
	 * selection.
	 */
	protected void changeLocalMulti(boolean bMulti) {
		mbMultiSelectModeLocal = bMulti;
		if (mbMultiSelectModeLocal) {
			mBtnLocalMulti.setImageResource(R.drawable.ic_multi);
		} else {
			mBtnLocalMulti.setImageResource(R.drawable.ic_single);
			if (mListAdapter != null) {
				mListAdapter.selectAll(false);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	protected void selectAllCloud() {
		changeCloudMulti(true);
		if (mCloudAdapter != null) {
			mCloudAdapter.selectAll(true);
			mCloudAdapter.notifyDataSetChanged();
		}
	}

	protected void unselectAllCloud() {
		if (mCloudAdapter != null) {
			mCloudAdapter.selectAll(false);
			mCloudAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Mirrors changeLocalMulti for the cloud pane. Leaving multi-select mode clears the cloud
	 * selection.
	 */
	private void changeCloudMulti(boolean bMulti) {
		mbMultiSelectModeCloud = bMulti;
		if (mbMultiSelectModeCloud) {
			mBtnCloudMulti.setImageResource(R.drawable.ic_multi);
		} else {
			mBtnCloudMulti.setImageResource(R.drawable.ic_single);
			if (mCloudAdapter != null) {
				mCloudAdapter.selectAll(false);
				mCloudAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks for confirmation, showing the number of selected items. The selection is read again
	 * when OK is pressed, and that is the set deleted.
	 */
	protected void deleteLocal() {
		Set<Integer> selections = mListAdapter.getSelection();
		if (selections.size() < 1) {
			Util.showToastShort(this, getString(R.string.no_select));
		} else {
			mAlerDialog = new Dialog(this);
			mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAlerDialog.setContentView(R.layout.dialog_delete);
			TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
			String warnMsg = String.format(getResources().getString(R.string.desc_delete), selections.size());
			msgTv.setText(warnMsg);
			mAlerDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
				}
			});
			TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
			okButton.setText(R.string.delete);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mAlerDialog.dismiss();
					deleteLocalFunction();
				}
			});
			TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mAlerDialog != null) {
						mAlerDialog.dismiss();
					}
				}
			});
			mAlerDialog.show();
		}
	}

	/**
	 * Turns the selected indexes into File objects and deletes them in the background. Null items
	 * are skipped.
	 */
	protected void deleteLocalFunction() {
		Set<Integer> selections = mListAdapter.getSelection();
		ArrayList<File> selectList = new ArrayList<File>();
		for (Integer index : selections) {
			File item = (File) mListAdapter.getItem(index);
			if (item != null) {
				selectList.add(item);
			}
		}
		DeleteAsyncTask task = new DeleteAsyncTask(this, selectList);
		task.execute();
	}

	/**
	 * Cloud deletion is refused in the shared tree. It is allowed when the current folder is
	 * unknown. If any selected item is virtual, the whole request is refused before the
	 * confirmation dialog opens.
	 */
	protected void deleteCloud() {
		Set<Integer> selections = mCloudAdapter.getSelection();
		if (selections.size() > 0) {
			SkyDriveItemInfo info = mCloudManager.getCurrentFolderInfo();
			if (info == null || info.topfoldertype != SkyDriveManager.CLOUD_TOP_SHARED) {
				boolean isSelectVirtual = false;
				for (Integer index : selections) {
					SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(index);
					if (item.filetype == SkyDriveManager.FILE_TYPE_VIRTUAL) {
						isSelectVirtual = true;
					}
				}
				if (isSelectVirtual) {
					Util.showToastShort(this, getString(R.string.msg_error_delete_virtual));
					return;
				}
				mAlerDialog = new Dialog(this);
				mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mAlerDialog.setContentView(R.layout.dialog_delete);
				TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.dialog_targetname);
				String warnMsg = String.format(getResources().getString(R.string.desc_delete), selections.size());
				msgTv.setText(warnMsg);
				mAlerDialog.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (mAlerDialog != null) {
							mAlerDialog.dismiss();
						}
					}
				});
				TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
				okButton.setText(R.string.delete);
				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mAlerDialog.dismiss();
						deleteFunction();
					}
				});
				TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mAlerDialog != null) {
							mAlerDialog.dismiss();
						}
					}
				});
				mAlerDialog.show();
			} else {
				Util.showToastShort(this, getString(R.string.msg_error_delete_shared));
			}
		} else {
			Util.showToastShort(this, getString(R.string.no_select));
		}
	}

	/**
	 * Runs after confirmation. It re-reads the selection, filters out virtual items again and
	 * deletes the rest. If nothing remains, the toast tells whether virtual items or an empty
	 * selection was the reason.
	 */
	protected void deleteFunction() {
		ArrayList<SkyDriveItemInfo> deleteList = new ArrayList<SkyDriveItemInfo>();
		boolean isSelectVirtual = false;
		Set<Integer> selections = mCloudAdapter.getSelection();
		for (Integer index : selections) {
			SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(index);
			if (item.filetype == SkyDriveManager.FILE_TYPE_VIRTUAL) {
				isSelectVirtual = true;
			} else {
				deleteList.add(item);
			}
		}
		if (deleteList.size() > 0) {
			CloudDeleteAsyncTask task = new CloudDeleteAsyncTask(this, mCloudManager, deleteList);
			task.execute();
		} else if (isSelectVirtual) {
			Util.showToastShort(this, getString(R.string.msg_error_delete_virtual));
		} else {
			Util.showToastShort(this, getString(R.string.no_select));
		}
	}

	/**
	 * Prompts for a folder name. The local listing is reloaded only if the folder was actually
	 * created.
	 */
	protected void createLocalFolder() {
		mAlerDialog = new Dialog(this);
		mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlerDialog.setContentView(R.layout.edit_dialog);
		TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.edit_title);
		String warnMsg = getResources().getString(R.string.msg_new_folder);
		msgTv.setText(warnMsg);
		mAlerDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newFoldername = null;
				EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
				if (edit != null) {
					newFoldername = edit.getText().toString();
				}
				mAlerDialog.dismiss();
				if (createLocalFoderFunction(newFoldername)) {
					reloadCurrentFolder();
				}
			}
		});
		TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		mAlerDialog.show();
	}

	/**
	 * Returns true only when mkdir creates a new folder. An existing name returns false. Example:
	 * current "/sdcard" with name "a" tries "/sdcard/a". An empty name gives "/sdcard/", which
	 * already exists, so the result is false.
	 */
	protected boolean createLocalFoderFunction(String newFoldername) {
		boolean bRet = false;
		if (newFoldername != null) {
			String currenFolder = mListAdapter.getCurrentFolder();
			if (currenFolder != null) {
				String newFolder = currenFolder + "/" + newFoldername;
				File folder = new File(newFolder);
				if (folder != null) {
					if (!folder.exists()) {
						bRet = folder.mkdir();
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * The cloud variant does no local checking. The task receives the name as typed, and its
	 * result arrives as a "newfolder" broadcast.
	 */
	protected void createCloudFolder() {
		mAlerDialog = new Dialog(this);
		mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAlerDialog.setContentView(R.layout.edit_dialog);
		TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.edit_title);
		String warnMsg = getResources().getString(R.string.msg_new_colud_folder);
		msgTv.setText(warnMsg);
		mAlerDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String newFoldername = null;
				EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
				if (edit != null) {
					newFoldername = edit.getText().toString();
				}
				mAlerDialog.dismiss();
				createCloudFoderFunction(newFoldername);
			}
		});
		TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAlerDialog != null) {
					mAlerDialog.dismiss();
				}
			}
		});
		mAlerDialog.show();
	}

	protected void createCloudFoderFunction(String newFoldername) {
		CloudNewFolderAsyncTask task = new CloudNewFolderAsyncTask(this, mCloudManager, newFoldername);
		task.execute();
	}

	/**
	 * Stores an album or folder as the share target. The stored path is the current full path plus
	 * "/" and the item title, together with the item's id; other item types are ignored. Example:
	 * "/Docs" and "Pics" give "/Docs/Pics".
	 */
	protected void setShareFolder(int position) {
		int nCount = mCloudAdapter.getCount();
		String cloudFullPath = mCloudManager.getCurrentFolderFullPath();
		if (position >= 0 && position < nCount) {
			SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(position);
			if ("album".equals(item.type) || "folder".equals(item.type)) {
				cloudFullPath += "/" + item.title;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("share_folder", cloudFullPath);
				prefsEditor.putString("share_folder_id", item.id);
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Requests a shared link for one item, but only for items marked embeddable.
	 */
	protected void sendSharedLink(int position) {
		int nCount = mCloudAdapter.getCount();
		if (position >= 0 && position < nCount) {
			SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(position);
			if (item != null && item.is_embeddable) {
				CloudSharedLinkAsyncTask linkTask = new CloudSharedLinkAsyncTask(this, mCloudManager, item.id,
						item.title);
				linkTask.execute();
			}
		}
	}

	/**
	 * Builds the long-press popup for one cloud item. Info is always added. Download is added
	 * unless the item is a notebook or virtual. Delete and rename require a non-virtual item in
	 * the own-files tree. Set-share requires a folder or album in that tree. Send-link requires an
	 * embeddable item.
	 */
	protected void showQucikActionBar(View view, final int position) {
		int nCount = mCloudAdapter.getCount();
		if (position >= 0 && position < nCount) {
			SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(position);
			Resources res = getResources();
			ActionItem infoAction = new ActionItem();
			infoAction.setTitle(res.getString(R.string.details_panel_title));
			infoAction.setIcon(res.getDrawable(R.drawable.ic_info));
			infoAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					infoCloudFileOrFolder(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem downloadAction = new ActionItem();
			downloadAction.setTitle(res.getString(R.string.download));
			downloadAction.setIcon(res.getDrawable(R.drawable.ic_down));
			downloadAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Download and delete act on the whole selection, not only on this position.
					// In single-select mode the long press has just made this item the only
					// selection.
					download();
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem deleteAction = new ActionItem();
			deleteAction.setTitle(res.getString(R.string.delete));
			deleteAction.setIcon(res.getDrawable(R.drawable.ic_delete));
			deleteAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					deleteCloud();
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem linkAction = new ActionItem();
			linkAction.setTitle(res.getString(R.string.sendlink));
			linkAction.setIcon(res.getDrawable(R.drawable.ic_sendlink));
			linkAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					sendSharedLink(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			ActionItem renameAction = new ActionItem();
			renameAction.setTitle(res.getString(R.string.rename));
			renameAction.setIcon(res.getDrawable(R.drawable.ic_rename));
			renameAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					renameCloudItem(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			boolean bFolder = false;
			if ("album".equals(item.type) || "folder".equals(item.type)) {
				bFolder = true;
			}
			ActionItem setShareAction = new ActionItem();
			setShareAction.setTitle(res.getString(R.string.share_set));
			setShareAction.setIcon(res.getDrawable(R.drawable.ic_sharefolder));
			setShareAction.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					setShareFolder(position);
					mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
				}
			});
			mQuickAction = new QuickAction(view);
			mQuickAction.addActionItem(infoAction);
			if (!"notebook".equals(item.type) && item.filetype != SkyDriveManager.FILE_TYPE_VIRTUAL) {
				mQuickAction.addActionItem(downloadAction);
			}
			if (item.topfoldertype == SkyDriveManager.CLOUD_TOP_FILE && item.filetype != SkyDriveManager.FILE_TYPE_VIRTUAL) {
				mQuickAction.addActionItem(deleteAction);
				mQuickAction.addActionItem(renameAction);
			}

			if (bFolder && item.topfoldertype == SkyDriveManager.CLOUD_TOP_FILE) {
				mQuickAction.addActionItem(setShareAction);
			}
			if (item.is_embeddable) {
				mQuickAction.addActionItem(linkAction);
			}
			mQuickAction.setAnimStyle(4);
			mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
				}
			});
			mQuickAction.show();
		}
	}

	/**
	 * Builds the local long-press popup. Upload and delete act on the current selection, while
	 * rename acts on the pressed position.
	 */
	protected void showLocalQucikActionBar(View view, final int position) {
		Resources res = getResources();
		mQuickAction = new QuickAction(view);
		ActionItem uploadAction = new ActionItem();
		uploadAction.setTitle(res.getString(R.string.upload));
		uploadAction.setIcon(res.getDrawable(R.drawable.ic_up));
		uploadAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				upload();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem deleteAction = new ActionItem();
		deleteAction.setTitle(res.getString(R.string.delete));
		deleteAction.setIcon(res.getDrawable(R.drawable.ic_delete));
		deleteAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				deleteLocal();
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		ActionItem renameAction = new ActionItem();
		renameAction.setTitle(res.getString(R.string.rename));
		renameAction.setIcon(res.getDrawable(R.drawable.ic_rename));
		renameAction.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				renameLocalItem(position);
				mHandler.sendEmptyMessageDelayed(QICKACTIONBAR_CLOSE, 100);
			}
		});
		mQuickAction.addActionItem(uploadAction);
		mQuickAction.addActionItem(deleteAction);
		mQuickAction.addActionItem(renameAction);
		mQuickAction.setAnimStyle(4);
		mQuickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		mQuickAction.show();
	}

	/**
	 * Dismisses both popup kinds, since the handler does not know which one is open.
	 */
	private void closeQuickActionBar() {
		if (mQuickAction != null) {
			mQuickAction.dismiss();
		}
		if (mQuickActionMenu != null) {
			mQuickActionMenu.dismiss();
		}
	}

	/**
	 * In single-select mode this clears the selection first, so exactly one item stays selected.
	 * In multi-select mode the item is added to the selection. The item is also left selected for
	 * the popup actions that follow.
	 */
	protected void selectAtPosition(int position) {
		if (mCloudAdapter != null) {
			if (!mbMultiSelectModeCloud) {
				mCloudAdapter.selectAll(false);
			}
			int nCount = mCloudAdapter.getCount();
			if (position >= 0 && position < nCount) {
				mCloudAdapter.setSelect(position, true);
				mCloudAdapter.notifyDataSetChanged();
			}
		}
	}

	protected void selectLocalAtPosition(int position) {
		if (mListAdapter != null) {
			if (!mbMultiSelectModeLocal) {
				mListAdapter.selectAll(false);
			}
			int nCount = mListAdapter.getCount();
			if (position >= 0 && position < nCount) {
				mListAdapter.setSelect(position, true);
				mListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Photos with a when_taken value above 0 load their details in the background. Other items
	 * show a local dialog. For folders and albums, size holds an item count shown with
	 * number_format; for files it is bytes, formatted by Formatter. The created and updated values
	 * are passed to Date as milliseconds.
	 */
	protected void infoCloudFileOrFolder(int position) {
		if (mCloudAdapter != null) {
			int nCount = mCloudAdapter.getCount();
			if (position >= 0 && position < nCount) {
				SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(position);
				if (item != null) {
					if (item.when_taken > 0 && "photo".equalsIgnoreCase(item.type)) {
						CloudItemInfoAsyncTask infoTask = new CloudItemInfoAsyncTask(this, mCloudManager, item.id);
						infoTask.execute();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						View detailsView = View.inflate(this, R.layout.detailsview, null);
						TextView textView = (TextView) detailsView.findViewById(R.id.details_title);
						textView.setText(item.title);
						textView = (TextView) detailsView.findViewById(R.id.details_type_value);
						textView.setText(item.type);
						TextView titleView = (TextView) detailsView.findViewById(R.id.details_size_title);
						TextView valueView = (TextView) detailsView.findViewById(R.id.details_size_value);
						if (item.isDirectory()) {
							titleView.setText(R.string.details_count);
							valueView.setText(String.format(getString(R.string.number_format), item.size));
						} else {
							titleView.setText(R.string.details_size);
							valueView.setText(Formatter.formatFileSize(this, item.size));
						}
						Date date = new Date(item.created);
						SimpleDateFormat dateFormat = new SimpleDateFormat();
						String dateText = dateFormat.format(date);
						TextView createdValueView = (TextView) detailsView.findViewById(R.id.details_created_value);
						createdValueView.setText(dateText);
						date = new Date(item.updated);
						dateText = dateFormat.format(date);
						valueView = (TextView) detailsView.findViewById(R.id.details_updated_value);
						valueView.setText(dateText);
						builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.details_panel_title)
								.setView(detailsView).show();
					}
				}
			}
		}
	}

	/**
	 * For anything other than a folder or album, the text after the last dot is split off, so the
	 * user edits only the base name. The extension travels in the EditText tag. Example:
	 * "report.final.pdf" shows "report.final" with tag ".pdf". A name without a dot gives a null
	 * tag, and ".hidden" gives an empty base name.
	 */
	protected void renameCloudItem(int position) {
		if (mCloudAdapter != null) {
			int nCount = mCloudAdapter.getCount();
			if (position >= 0 && position < nCount) {
				final SkyDriveItemInfo item = (SkyDriveItemInfo) mCloudAdapter.getItem(position);
				if (item != null) {
					mAlerDialog = new Dialog(this);
					mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mAlerDialog.setContentView(R.layout.edit_dialog);
					TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.edit_title);
					String warnMsg = getResources().getString(R.string.msg_newname);
					msgTv.setText(warnMsg);
					String title = item.title;
					String fileExt = null;
					if (!"album".equals(item.type) && !"folder".equals(item.type)) {
						int lastDotIndex = title.lastIndexOf('.');
						if (lastDotIndex >= 0) {
							fileExt = title.substring(lastDotIndex);
							title = title.substring(0, lastDotIndex);
						}
					}
					EditText inputEdit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
					inputEdit.setText(title);
					inputEdit.setTag(fileExt);
					mAlerDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String newFoldername = null;
							String newfileExt = null;
							EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
							if (edit != null) {
								newFoldername = edit.getText().toString();
								newfileExt = (String) edit.getTag();
							}
							mAlerDialog.dismiss();
							renameCloudFunction(item, newFoldername, newfileExt);
						}
					});
					TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					mAlerDialog.show();
				}
			}
		}
	}

	/**
	 * Passes the edited base name and the stored extension separately to the rename task. The
	 * result arrives as a "cloudrename" broadcast.
	 */
	protected void renameCloudFunction(SkyDriveItemInfo item, String newFoldername, String newfileExt) {
		CloudRenameAsyncTask task = new CloudRenameAsyncTask(this, mCloudManager, item, newFoldername, newfileExt);
		task.execute();
	}

	/**
	 * Same base-name and extension split as renameCloudItem, but directories are detected with
	 * File.isDirectory.
	 */
	protected void renameLocalItem(int position) {
		if (mListAdapter != null) {
			int nCount = mListAdapter.getCount();
			if (position >= 0 && position < nCount) {
				final File item = (File) mListAdapter.getItem(position);
				if (item != null) {
					mAlerDialog = new Dialog(this);
					mAlerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					mAlerDialog.setContentView(R.layout.edit_dialog);
					TextView msgTv = (TextView) mAlerDialog.findViewById(R.id.edit_title);
					String warnMsg = getResources().getString(R.string.msg_newname);
					msgTv.setText(warnMsg);
					String title = item.getName();
					String fileExt = null;
					if (!item.isDirectory()) {
						int lastDotIndex = title.lastIndexOf('.');
						if (lastDotIndex >= 0) {
							fileExt = title.substring(lastDotIndex);
							title = title.substring(0, lastDotIndex);
						}
					}
					EditText inputEdit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
					inputEdit.setText(title);
					inputEdit.setTag(fileExt);
					mAlerDialog.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					TextView okButton = (TextView) mAlerDialog.findViewById(R.id.dialog_ok);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String newFoldername = null;
							String newfileExt = null;
							EditText edit = (EditText) mAlerDialog.findViewById(R.id.edit_input);
							if (edit != null) {
								newFoldername = edit.getText().toString();
								newfileExt = (String) edit.getTag();
							}
							mAlerDialog.dismiss();
							renameLocalFunction(item, newFoldername, newfileExt);
						}
					});
					TextView cancelButton = (TextView) mAlerDialog.findViewById(R.id.dialog_cancel);
					cancelButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mAlerDialog != null) {
								mAlerDialog.dismiss();
							}
						}
					});
					mAlerDialog.show();
				}
			}
		}
	}

	protected void renameLocalFunction(File item, String newFoldername, String newfileExt) {
		LocalRenameAsyncTask task = new LocalRenameAsyncTask(this, item, newFoldername, newfileExt);
		task.execute();
	}

	/**
	 * Compared against the lowercased file name, so the match ignores case.
	 */
	public static final String APK_EXTENTION = ".apk";
	/**
	 * Shared by the local list and the local grid, so both views behave the same.
	 */
	private OnItemClickListener mItemClicklistener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onLocalListClicked(position);
		}
	};
	private OnItemClickListener mItemClickCloudlistener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onCloudListClicked(position);
		}
	};
	/**
	 * A finished download reloads the local folder. A finished upload refreshes the cloud folder
	 * only when UploadCount is above 0.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("bolero.intent.action.ACTION_DOWNLOAD_FINISHED")) {
					reloadCurrentFolder();
				} else if (action.equals("bolero.intent.action.ACTION_UPLOAD_FINISHED")) {
					int uploadCount = intent.getIntExtra("UploadCount", 0);
					if (uploadCount > 0) {
						refreshCloudCurrentFolder();
					}
				}
			}
		}
	};
	private OnClickListener mLocalFolderUpListener = new View.OnClickListener() {
		public void onClick(View v) {
			goLocalParentFolder();
		}
	};
	private OnClickListener mCloudFolderUpListener = new View.OnClickListener() {
		public void onClick(View v) {
			goCloudParentFolder();
		}
	};
	private OnClickListener mBtnUploadListener = new View.OnClickListener() {
		public void onClick(View v) {
			upload();
		}
	};
	private OnClickListener mBtnDownloadListener = new View.OnClickListener() {
		public void onClick(View v) {
			download();
		}
	};
	private OnClickListener mBtnCloudMultiListener = new View.OnClickListener() {
		public void onClick(View v) {
			changeCloudMulti(!mbMultiSelectModeCloud);
		}
	};
	private OnClickListener mBtnLocalMultiListener = new View.OnClickListener() {
		public void onClick(View v) {
			changeLocalMulti(!mbMultiSelectModeLocal);
		}
	};
	private OnClickListener mBtnCloudDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			deleteCloud();
		}
	};
	private OnClickListener mBtnLocalDeleteListener = new View.OnClickListener() {
		public void onClick(View v) {
			deleteLocal();
		}
	};
	private OnClickListener mBtnCloudMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			popupCloudMenu(v);
		}
	};
	private OnClickListener mBtnLocalMenuListener = new View.OnClickListener() {
		public void onClick(View v) {
			popupLocalMenu(v);
		}
	};
	/**
	 * Selects the pressed cloud item before showing its popup, so popup actions that work on the
	 * selection include it.
	 */
	private OnItemLongClickListener mListLongClicklistener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			selectAtPosition(position);
			showQucikActionBar(view, position);
			// Returns true: the long press is consumed, so no item click follows on release.
			return true;
		}
	};
	private OnItemLongClickListener mLocalListLongClicklistener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Selects the pressed local item before its popup opens, for the same reason as the
			// cloud long press.
			selectLocalAtPosition(position);
			showLocalQucikActionBar(view, position);
			return true;
		}
	};
	/**
	 * Both tabs share this listener. The active tab is disabled, so only the other tab can fire,
	 * and toggling therefore switches to the tab that was clicked.
	 */
	private OnClickListener mChangeTabListener = new View.OnClickListener() {
		public void onClick(View v) {
			changePane();
		}
	};
}
