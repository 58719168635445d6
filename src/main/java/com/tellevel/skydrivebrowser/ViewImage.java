/*
 * Shows the photos of one cloud folder full screen, one at a time or as a timed slideshow.
 * onCreate starts a worker thread, which fetches the opened file first and then pages through the
 * folder. The worker appends photo items to the shared mAllImages list under its lock and posts
 * thumbnails to a strip. It sends messages to mHandler, which ask the image getter to load the
 * current position. onStop stops the getter, clears the views and cache, and sets the list to
 * null, which cancels the worker; onStart builds a new list and starts a new worker.
 */
package com.tellevel.skydrivebrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.utils.ImageDownloader;
import com.tellevel.utils.Util;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewImage extends Activity {

	/**
	 * Load orders handed to the getter through loadOrder(); each lists the single offset 0, and
	 * the callbacks only draw the image at offset 0.
	 */
	private static final int[] sOrderAdjacents = new int[] { 0 };
	private static final int[] sOrderSlideshow = new int[] { 0 };

	/**
	 * setMode switches between these, swapping the normal panel and the slideshow container.
	 */
	static final int MODE_NORMAL = 1;
	static final int MODE_SLIDESHOW = 2;

	/**
	 * Read from the launching intent only when there is no saved state; a saved instance uses
	 * STATE_SLIDESHOW instead.
	 */
	private static final String EXTRA_SLIDESHOW = "slideshow";

	private static final String STATE_SLIDESHOW = "slideshow";
	private static final String STATE_SHOW_CONTROLS = "show_controls";

	/**
	 * Boolean preferences, read again each time slideshow mode is entered.
	 */
	private static final String PREF_SHUFFLE_SLIDESHOW = "pref_slideshow_shuffle_key";
	private static final String PREF_SLIDESHOW_REPEAT = "pref_slideshow_repeat_key";

	/**
	 * Message codes for mHandler; each message's obj is the list of the worker that sent it.
	 */
	public static final int GET_INFO_END = 0;
	public static final int UPDATE_CURRENT_IMAGE = 1;
	public static final String KEY_FOLDER_ID = "folderid";
	public static final String KEY_IMAGE_ID = "imageid";

	/**
	 * Sequence step at which the current slideshow round began; reaching it again completes the
	 * round.
	 */
	private int mLastSlideShowImage;

	/**
	 * Used both for the shuffle and for picking a random transition.
	 */
	private final Random mRandom = new Random(System.currentTimeMillis());
	/**
	 * Maps a slideshow step to an image position; null when shuffle is off and reset to null on
	 * leaving slideshow mode.
	 */
	private int[] mShuffleOrder = null;
	private boolean mUseShuffleOrder = false;
	private boolean mSlideShowLoop = false;
	/**
	 * Milliseconds between slides: the preference is in seconds, so the default 3 gives 3000.
	 */
	private int mSlideShowInterval;

	private int mMode = MODE_NORMAL;

	private View mActionIconPanel;
	private ImageViewTouch mImageView;

	private boolean mShowActionIcons = true;
	private boolean mFullScreenInNormalMode;
	GestureDetector mGestureDetector;
	/**
	 * True before onStart and after onStop; while true, touches are swallowed and the controls are
	 * not shown.
	 */
	boolean mPaused = true;

	// The worker adds to the list under its lock and the getter reads it so; a new list after
	// onStop/onStart also tells an old worker it is dropped.
	volatile LinkedList<SkyDriveItemInfo> mAllImages = new LinkedList<SkyDriveItemInfo>();
	/**
	 * mFileID is the id of the image last passed to setImage. It is carried across a configuration
	 * change, and while it is set, updateImage skips its own initial setImage.
	 */
	private String mFolderID, mFileID;
	private SkyDriveManager mCloudManager;

	private View mProgressView;
	private ViewGroup mTrack;

	/**
	 * Recycler shared by the normal view and both slideshow views; normal mode stores thumbnails
	 * in it per position, and onStop clears it.
	 */
	private BitmapCache mCache;

	/**
	 * Created lazily by makeGetter and set to null in onStop, so every use checks for null.
	 */
	private ImageGetter mGetter;

	/**
	 * Volatile because the worker thread writes it when it finds the opened file, while the UI
	 * thread reads and changes it.
	 */
	volatile int mCurrentPosition = 0;

	private boolean mShowControls = true;

	/**
	 * A value of -1 picks a random transition per slide, and other values index the animation
	 * arrays; onCreate sets -1, and setMode replaces it from preferences.
	 */
	private int mAnimationIndex; // Default should be "Random".

	private SharedPreferences mPrefs;

	/**
	 * Parallel to mSlideShowInAnimation: the same index selects the incoming and outgoing
	 * animation of a slide.
	 */
	private Animation[] mSlideShowOutAnimation;

	private Animation[] mSlideShowInAnimation;

	// This has all the views used in slide show mode.  It's two so we can animate
	// between them and do a cross fade.
	private int mSlideShowImageCurrent = 0;

	private final ImageViewTouchBase[] mSlideShowImageViews = new ImageViewTouchBase[2];

	/**
	 * Runs the delayed slideshow steps and the controls-hiding timer; onStop removes its pending
	 * getter callbacks.
	 */
	final GetterHandler mGetterHandler = new GetterHandler();

	private Thread mGetInfoThread;

	/**
	 * Set by abortWorker and cleared by startWorker; the worker polls it through cancelled().
	 */
	private boolean mThreadCancel;

	private ImageDownloader imageDownloader = new ImageDownloader();

	private Bitmap mdefaultIcon;

	private View.OnClickListener mSlideShowClickListener =
		new View.OnClickListener() {
			public void onClick(View v) {
				playSlideShow();
			}
		};
	/**
	 * Set once GET_INFO_END is handled; moveNextImaage refuses to navigate before then.
	 */
	private boolean mLoadFinish = false;

	/**
	 * Posted 2 seconds after the last touch to fade the controls out.
	 */
	private final Runnable mDismissOnScreenControlRunner = new Runnable() {
		public void run() {
			hideOnScreenControls();
		}
	};

	/**
	 * Used as the full image size in slideshow mode.
	 */
	private int mScreenWidth, mScreenHeight;

	/**
	 * Minimum horizontal fling distance in pixels, four times the platform's touch slop.
	 */
	private int mTouchSlop;
	private ImageButton mBtnSlideShow;

	/**
	 * Created on the UI thread, so the worker's messages and posted thumbnails are handled there.
	 * A message carries its worker's list and is ignored once onStop has dropped that list.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
			case GET_INFO_END:
				if (msg.obj == mAllImages) updateImage();
				break;
			case UPDATE_CURRENT_IMAGE:
				if (msg.obj == mAllImages) updateCurrentImage();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * If the panel is not yet attached to a window, the call retries itself through the getter
	 * handler instead of animating a detached view. Otherwise it fades the controls in over 500
	 * ms, and only when they are hidden.
	 */
	private void showOnScreenControls() { // delayed runner

		if (!mPaused) {
			if (mActionIconPanel.getWindowToken() == null) {
				mGetterHandler.postGetterCallback(new Runnable() {
					public void run() {
						showOnScreenControls();
					}
				});
				return;
			}

			if (mShowActionIcons &&
				mActionIconPanel.getVisibility() != View.VISIBLE) {
				Animation animation = new AlphaAnimation(0F, 1F);
				animation.setDuration(500);
				mActionIconPanel.startAnimation(animation);
				mActionIconPanel.setVisibility(View.VISIBLE);
				mBtnSlideShow.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Launch slideshow.
	 */
	protected void playSlideShow() {
		// setMode runs first, so the shuffle, repeat and interval preferences are read before the
		// first slide is requested with firstCall true.
		mProgressView.setVisibility(View.VISIBLE);
		setMode(MODE_SLIDESHOW);
		loadNextImage(mCurrentPosition, 0, true);
	}

	/**
	 * Fades the controls out over 500 ms; INVISIBLE keeps their layout space, unlike GONE in
	 * setMode.
	 */
	private void hideOnScreenControls() { // delayed runner

		if (mShowActionIcons &&
			mActionIconPanel.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1F, 0F);
			animation.setDuration(500);
			mActionIconPanel.startAnimation(animation);
			mActionIconPanel.setVisibility(View.INVISIBLE);
			mBtnSlideShow.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * List preferences store strings, so the value is parsed. A missing key returns defVal, "5"
	 * returns 5, and text that does not parse is logged and also returns defVal.
	 */
	private static int getPreferencesInteger(
		SharedPreferences prefs, String key, int defVal) {
		String v = prefs.getString(key, null);
		if (v != null) {
			try {
				return Integer.parseInt(v);
			} catch (NumberFormatException e) {
				Log.e(TAG, "couldn't parse preference: " + v, e);
				return defVal;
			}
		}
		return defVal;
	}

	/**
	 * Does nothing when the mode is unchanged. Entering slideshow keeps the screen on, goes full
	 * screen and rereads the slideshow preferences. Leaving it cancels the getter's current load,
	 * restores the normal window flags, empties both slideshow views and reloads the current image
	 * with controls.
	 */
	void setMode(int mode) {
		if (mMode != mode) {
			View slideshowPanel = findViewById(R.id.slideShowContainer);
			View normalPanel = findViewById(R.id.abs);
			Window win = getWindow();
			mMode = mode;
			if (mMode == MODE_SLIDESHOW) {
				slideshowPanel.setVisibility(View.VISIBLE);
				normalPanel.setVisibility(View.GONE);
				win.addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | 
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

				mImageView.clear();

				mActionIconPanel.setVisibility(View.GONE);
				mBtnSlideShow.setVisibility(View.GONE);
				slideshowPanel.getRootView().requestLayout();

				// Reread these in case they've changed.
				mUseShuffleOrder = mPrefs.getBoolean(
					PREF_SHUFFLE_SLIDESHOW, false);
				mSlideShowLoop = mPrefs.getBoolean(PREF_SLIDESHOW_REPEAT, false);
				// A stored default of 0 fixes the first transition pair; a stored "-1" restores
				// random transitions.
				mAnimationIndex = getPreferencesInteger(mPrefs,
						"pref_gallery_slideshow_transition_key", 0);
				mSlideShowInterval = getPreferencesInteger(mPrefs,
						"pref_gallery_slideshow_interval_key", 3) * 1000;
			} else {
				slideshowPanel.setVisibility(View.GONE);
				normalPanel.setVisibility(View.VISIBLE);
				win.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if (mFullScreenInNormalMode) {
					win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				} else {
					win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				if (mGetter != null) {
					mGetter.cancelCurrent();
				}

				if (mShowActionIcons) {
					Animation animation = new AlphaAnimation(0F, 1F);
					animation.setDuration(500);
					mActionIconPanel.setAnimation(animation);
					mActionIconPanel.setVisibility(View.VISIBLE);
					mBtnSlideShow.setVisibility(View.VISIBLE);
				}

				mImageView.mLastXTouchPos = -1;
				mImageView.mLastYTouchPos = -1;
				for (ImageViewTouchBase ivt : mSlideShowImageViews) {
					ivt.clear();
				}

				// Dropped so that the next slideshow builds a fresh permutation at the current
				// list size.
				mShuffleOrder = null;

				// onStop sets mGetter to null before calling setMode, so teardown does not trigger
				// a reload here.
				if (mGetter != null) {
					// go to the image we where viewing in slide show
					setImage(mCurrentPosition, true);
				}
			}
		}
	}

	/**
	 * Refuses while the listing is unfinished or the list has been dropped, and clamps a stale
	 * position first. For example, with 5 images at position 4, a right move gives index 5, which
	 * is at least total, so only the last-image toast appears.
	 */
	public void moveNextImaage(boolean bRight){
		if(!mLoadFinish || mAllImages == null){
			Util.showToastShort(this, getString(R.string.msg_use_afterloading));
			return;
		}

		int total = mAllImages.size();
		if(total == 0){
			Util.showToastShort(this, getString(R.string.msg_one_image));
			return;
		}

		if(total <= mCurrentPosition)
			mCurrentPosition = total - 1;

		int index = 0;
		if(bRight)
			index = mCurrentPosition + 1;
		else
			index = mCurrentPosition - 1;

		if(index < 0 || index >= total)
		{
			Util.showToastShort(this, getString(R.string.msg_last_image));
			return;
		}

		mProgressView.setVisibility(View.VISIBLE);
		setImage(index, false);
	}

	/**
	 * The callback asks for thumbnails only at positions the cache lacks, and for the full image
	 * only at offset 0, sized to 1280x800. It then looks up the file id under the list lock and
	 * hands the position to the getter. The dismiss timer always restarts, even when showControls
	 * is false.
	 */
	void setImage(int pos, boolean showControls) {
		mCurrentPosition = pos;
		ImageGetterCallback cb = new ImageGetterCallback() {
			public void completed() {
			}
			public boolean wantsThumbnail(int pos, int offset) {
				return !mCache.hasBitmap(pos + offset);
			}
			public boolean wantsFullImage(int pos, int offset) {
				return offset == 0;
			}
			public Point fullImageSizeToUse(int pos, int offset) {
				return new Point(1280, 800);
			}
			public int[] loadOrder() {
				return sOrderAdjacents;
			}
			public void imageLoaded(int pos, int offset, RotateBitmap bitmap,
					boolean isThumb) {
				// The user has moved to another position since this load began, so the bitmap is
				// released instead of shown.
				if (pos != mCurrentPosition) {
					// no longer needed
					bitmap.recycle();
					return;
				}
				if (isThumb) {
					mCache.put(pos + offset, bitmap.getBitmap());
				}
				if (offset == 0) {
					mProgressView.setVisibility(View.GONE);

					mImageView.setImageRotateBitmapResetBase(bitmap, isThumb);

				}
			}
			public boolean noResize() {
				return false;
			}
		}; // ImageGetterCallback cb

		// Locked because the worker may be appending at the same time; a position past the end
		// leaves mFileID unchanged.
		if(mAllImages != null) synchronized (mAllImages) {
			SkyDriveItemInfo item = mAllImages.size() > pos ? mAllImages.get(pos) : null;
			if (item != null) {
				mFileID = item.id;
			}
		}

		if (mGetter != null) mGetter.setPosition(pos, cb, mAllImages, mGetterHandler);
		if (showControls) showOnScreenControls();
		scheduleDismissOnScreenControls();

	}
	private Animation makeInAnimation(int id) {
		return AnimationUtils.loadAnimation(ViewImage.this, id);
	}

	private Animation makeOutAnimation(int id) {
		return AnimationUtils.loadAnimation(ViewImage.this, id);
	}

	/**
	 * Views and animations are set up before the worker starts, because the worker's posts touch
	 * the strip and the getter. mFileID must be set before startWorker, since GetInfoThread
	 * captures it and the list when constructed.
	 */
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		Intent intent = getIntent();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.viewimage);

		mProgressView = findViewById(R.id.progress_indicator);
		mImageView = (ImageViewTouch) findViewById(R.id.image);
		mImageView.setEnableTrackballScroll(true);

		if (mCache == null) {
			mCache = new BitmapCache(3);
		}
		mImageView.setRecycler(mCache);

		makeGetter();

		// Random transitions until slideshow mode reads the preference.
		mAnimationIndex = -1;

		mSlideShowInAnimation = new Animation[]{
				makeInAnimation(R.anim.transition_in),
				makeInAnimation(R.anim.slide_in),
				makeInAnimation(R.anim.slide_in_vertical),
		};
		mSlideShowOutAnimation = new Animation[]{
				makeOutAnimation(R.anim.transition_out),
				makeOutAnimation(R.anim.slide_out),
				makeOutAnimation(R.anim.slide_out_vertical),
		};

		mSlideShowImageViews[0] = (ImageViewTouchBase) findViewById(R.id.image1_slideShow);
		mSlideShowImageViews[1] = (ImageViewTouchBase) findViewById(R.id.image2_slideShow);

		for (ImageViewTouchBase v : mSlideShowImageViews) {
			v.setVisibility(View.INVISIBLE);
			v.setRecycler(mCache);
		}

		mActionIconPanel = findViewById(R.id.scroll);
		mBtnSlideShow = (ImageButton)findViewById(R.id.btn_slideshow);
		mBtnSlideShow.setOnClickListener(mSlideShowClickListener);
		mTrack = (ViewGroup)findViewById(R.id.tracks);		

		mFolderID = intent.getStringExtra(KEY_FOLDER_ID);
		// After a configuration change, the retained file id takes precedence over the intent's
		// image id.
		Object o = getLastNonConfigurationInstance();
		if (o != null) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) o;
			mFileID = (String) map.get("mFileID");
		} else {
			mFileID = intent.getStringExtra(KEY_IMAGE_ID);
		}

		if(mCloudManager == null)
		{
			mCloudManager = new SkyDriveManager(this);
		}		

		boolean slideshow;
		if (instanceState != null) {
			slideshow = instanceState.getBoolean(STATE_SLIDESHOW, false);
			mShowControls = instanceState.getBoolean(STATE_SHOW_CONTROLS, true);
		} else {
			slideshow = intent.getBooleanExtra(EXTRA_SLIDESHOW, false);
		}

		if (slideshow) {
			setMode(MODE_SLIDESHOW);
		} else {
			if (mFullScreenInNormalMode) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			if (mShowActionIcons) {
				mActionIconPanel.setVisibility(View.VISIBLE);
			}
		}
		setupOnScreenControls(findViewById(R.id.rootLayout), mImageView);

		Display disp = getWindowManager().getDefaultDisplay();
		mScreenWidth = disp.getWidth();
		mScreenHeight = disp.getHeight();

		// Scaled by 4 so that small drags are not taken as swipes.
		mTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop() * 4;

		mdefaultIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo);
		startWorker();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		HashMap<String, Object> map = new HashMap<String, Object>();

		// Save the file which is necessary for any restore.
		map.put("mFileID", mFileID);

		return map;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_SLIDESHOW, mMode == MODE_SLIDESHOW);
	}

	/**
	 * Handles UPDATE_CURRENT_IMAGE. It does nothing on an empty list, clamps the position, and
	 * shows the image, with controls only on the first display because mShowControls is cleared
	 * afterwards.
	 */
	protected void updateCurrentImage(){
		if(mAllImages != null){
			final int total = mAllImages.size();
			if(total == 0)
				return;
			if(total <= mCurrentPosition)
				mCurrentPosition = total - 1;
		}
		makeGetter();
		setImage(mCurrentPosition, mShowControls);
		mShowControls = false;
		mProgressView.setVisibility(View.GONE);
	}
	/**
	 * Handles GET_INFO_END. A listing with no photos closes the activity. In slideshow mode it
	 * starts the sequence at the current position. In normal mode it shows an image only if none
	 * was shown yet, since UPDATE_CURRENT_IMAGE normally did that.
	 */
	protected void updateImage(){
		if(mAllImages != null){
			final int total = mAllImages.size();
			if(total == 0){
				finish();
				return;
			}

			if(total <= mCurrentPosition)
				mCurrentPosition = total - 1;
		}


		makeGetter();

		if (mMode == MODE_SLIDESHOW) {
			loadNextImage(mCurrentPosition, 0, true);
		} else {
			if(mFileID == null) {
				setImage(mCurrentPosition, mShowControls);
				mShowControls = false;
			}
		}
		mProgressView.setVisibility(View.GONE);
		mLoadFinish = true;
	}

	@Override
	public void onStart() {
		super.onStart();
		mPaused = false;
		// onStop dropped the list and the worker: list the folder again.
		if (mAllImages == null) {
			mAllImages = new LinkedList<SkyDriveItemInfo>();
			mLoadFinish = false;
			startWorker();
		}

		try {
			// StackOverflowError and VerifyError from the analytics call are logged at debug level
			// instead of ending the activity.
			EasyTracker.getInstance(this).activityStart(this);
		} catch(StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch(VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		mPaused = true;

		if (mGetter != null) {
			mGetter.cancelCurrent();
			mGetter.stop();
			mGetter = null;
		}
		setMode(MODE_NORMAL);

		mGetterHandler.removeAllGetterCallbacks();
		hideOnScreenControls();
		mImageView.clear();
		mCache.clear();
		for (ImageViewTouchBase iv : mSlideShowImageViews) {
			iv.clear();
		}

		abortWorker();

		if(mAllImages != null)
		{
			mAllImages.clear();
			mAllImages = null;
		}

		try {
			EasyTracker.getInstance(this).activityStop(this);
		} catch(StackOverflowError e) {
			Log.d(TAG, e.getMessage());
		} catch(VerifyError e) {
			Log.d(TAG, e.getMessage());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches are consumed without dispatch while stopped; otherwise each touch over visible
		// controls restarts the 2-second hide timer.
		if (mPaused) return true;
		if (mActionIconPanel.getVisibility() == View.VISIBLE) {
			scheduleDismissOnScreenControls();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	private static final String TAG = ViewImage.class.getSimpleName();

	/**
	 * A new thread is created only when no reference is held; abortWorker drops the reference so
	 * that the next onStart can start another.
	 */
	private void startWorker(){
		mThreadCancel = false;

		if(mGetInfoThread == null){
			GetInfoThread getInfo = new GetInfoThread();
			mGetInfoThread = new Thread(getInfo);
			// Runs one step above the caller's priority.
			mGetInfoThread.setPriority(mGetInfoThread.getPriority() + 1);
			mGetInfoThread.start();
		}
	}

	/**
	 * The thread is not interrupted; it stops at its next cancelled() check between items and
	 * pages.
	 */
	private void abortWorker(){
		mThreadCancel = true;
		if(mGetInfoThread != null)
		{
			mGetInfoThread = null;
		}
	}

	private void makeGetter() {
		if (mGetter == null) mGetter = new ImageGetter(this);
	}

	/**
	 * requestedPos is a step in the sequence, mapped through mShuffleOrder when shuffling. The
	 * slide is shown at now plus delay, or as soon as it loads if later. For example, with a 3000
	 * ms delay and a load taking 1200 ms, the swap is posted 1800 ms after the load.
	 */
	private void loadNextImage(final int requestedPos, long delay, final boolean firstCall) {
		if (firstCall) mLastSlideShowImage = requestedPos;
		if (firstCall && mUseShuffleOrder) {
			generateShuffleOrder();
		}
		final long targetDisplayTime = System.currentTimeMillis() + delay;
		ImageGetterCallback cb = new ImageGetterCallback() {
			public void completed() {
				// Ignore this event.
			}

			public boolean wantsThumbnail(int pos, int offset) {
				return false;
			}
			public boolean wantsFullImage(int pos, int offset) {
				return true;
			}
			public boolean noResize() {
				return true;
			}
			public int[] loadOrder() {
				return sOrderSlideshow;
			}
			public Point fullImageSizeToUse(int pos, int offset) {
				return new Point(mScreenWidth, mScreenHeight);
			}
			public void imageLoaded(int pos, int offset, RotateBitmap bitmap,
					boolean isThumb) {
				long timeRemaining = Math.max(0, targetDisplayTime - System.currentTimeMillis());

				// Wait until the target display time has been reached.
				mGetterHandler.postDelayedGetterCallback(new Runnable() {
					public void run() {
						// The user left the slideshow while this slide was pending, so it is
						// dropped.
						if (mMode == MODE_NORMAL) return;
						mProgressView.setVisibility(View.GONE);
						// The two views alternate: index 1 becomes 2, which equals the length, and
						// wraps to 0.
						ImageViewTouchBase oldView = mSlideShowImageViews[mSlideShowImageCurrent];
						mSlideShowImageCurrent++;
						if (mSlideShowImageCurrent == mSlideShowImageViews.length) {
							mSlideShowImageCurrent = 0;
						}
						ImageViewTouchBase newView = mSlideShowImageViews[mSlideShowImageCurrent];
						newView.setVisibility(View.VISIBLE);

						newView.setImageRotateBitmapResetBase(bitmap, true);
						newView.bringToFront();

						int animationIndex;
						if (mAnimationIndex == -1) {
							animationIndex = mRandom.nextInt(mSlideShowInAnimation.length);
						} else {
							animationIndex = mAnimationIndex;
						}
						Animation aIn = mSlideShowInAnimation[animationIndex];
						newView.startAnimation(aIn);
						newView.setVisibility(View.VISIBLE);
						Animation aOut = mSlideShowOutAnimation[animationIndex];

						oldView.setVisibility(View.INVISIBLE);
						oldView.startAnimation(aOut);

						// pos is the image shown; requestedPos is the step in the sequence, which
						// differs from it with shuffle on.
						mCurrentPosition  = pos;

						// On reaching step mLastSlideShowImage, the slideshow ends unless repeat is
						// on. The first call is exempt so the starting image does not end it at once.
						// A repeated round gets a fresh shuffle.
						if (requestedPos == mLastSlideShowImage
								&& !firstCall) {
							if (!mSlideShowLoop) {
								setMode(MODE_NORMAL);
								return;
							}
							if (mUseShuffleOrder) {
								generateShuffleOrder();
							}
						}

						// The next step wraps around: with 4 images, step 3 is followed by step 0.
						loadNextImage((requestedPos + 1) % mAllImages.size(),
							mSlideShowInterval, false);
					}
				}, timeRemaining);
			}
		}; // ImageGetterCallback cb

		if (mGetter != null) {
			int pos = requestedPos;
			// With shuffle order [2, 0, 1], step 1 loads image 0.
			if (mShuffleOrder != null) {
				pos = mShuffleOrder[pos];
			}
			mGetter.setPosition(pos, cb, mAllImages, mGetterHandler);
		}
	}

	/**
	 * Each thumbnail view is tagged with its Integer position, so a position already in the strip,
	 * for example one posted again by a restarted worker, is skipped. It is inserted at child
	 * index pos; the worker posts positions 0, 1, 2 and so on in order, so pos matches the child
	 * count. The view shows the placeholder until the download completes.
	 */
	private void addThumbToTrack(int pos, String thumbUrl) {		
		ImageView iv = (ImageView)mTrack.findViewWithTag(pos);
		if(iv == null)
		{
			iv = new ImageView(this);
			ViewGroup.LayoutParams lparams = new LinearLayout.LayoutParams(72,72);
			iv.setLayoutParams(lparams);			 
			iv.setImageBitmap(mdefaultIcon);
			iv.setMaxWidth(72);
			iv.setMaxHeight(72);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setFocusable(true);
			iv.setClickable(true);
			iv.setTag(Integer.valueOf(pos));
			iv.setOnClickListener(mThumbClickListener);
			mTrack.addView(iv, pos);
			imageDownloader.download(ViewImage.this, thumbUrl, iv, mdefaultIcon); 
		}		
	}
	/**
	 * The tag holds the position, and the progress indicator stays visible until the getter
	 * delivers that image.
	 */
	private View.OnClickListener mThumbClickListener = new View.OnClickListener() {				
		public void onClick(View v) 
		{
			if(v != null){
				Integer pos = (Integer)v.getTag();
				if(pos != null){
					mProgressView.setVisibility(View.VISIBLE);
					setImage(pos, mShowControls);
				}
			}
		}
	};

	// Fisher-Yates shuffle of the image positions.
	private void generateShuffleOrder() {
		if (mShuffleOrder == null ||
				mShuffleOrder.length != mAllImages.size()) {
			mShuffleOrder = new int[mAllImages.size()];
			for (int i = 0, n = mShuffleOrder.length; i < n; i++) {
				mShuffleOrder[i] = i;
			}
		}
		for (int i = mShuffleOrder.length - 1; i >= 0; i--) {
			int r = mRandom.nextInt(i + 1);
			if (r != i) {
				int temp = mShuffleOrder[r];
				mShuffleOrder[r] = mShuffleOrder[i];
				mShuffleOrder[i] = temp;
			}
		}
	}

	private void setupOnScreenControls(View rootView, View imageView) {
		setupOnTouchListeners(rootView);
	}

	/**
	 * The root listener returns true, so it consumes every touch it receives; each touch both
	 * restarts the hide timer and feeds the gesture detector.
	 */
	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureListener());

		// Every touch restarts the timer that hides the on-screen controls.
		final View.OnTouchListener buttonListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				scheduleDismissOnScreenControls();
				return false;
			}
		};

		View.OnTouchListener rootListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				buttonListener.onTouch(v, event);
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		};

		rootView.setOnTouchListener(rootListener);
	}

	/**
	 * Removing before posting keeps only one pending hide, 2000 ms after the latest call.
	 */
	private void scheduleDismissOnScreenControls() {
		mGetterHandler.removeCallbacks(mDismissOnScreenControlRunner);
		mGetterHandler.postDelayed(mDismissOnScreenControlRunner, 2000);
	}

	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			ImageViewTouch imageView = mImageView;
			// Dragging pans only when zoomed in past 1x.
			if (imageView.getScale() > 1F) {
				imageView.postTranslateCenter(-distanceX, -distanceY);
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (mMode == MODE_SLIDESHOW) {
				mProgressView.setVisibility(View.VISIBLE);
			}
			setMode(MODE_NORMAL);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			showOnScreenControls();
			scheduleDismissOnScreenControls();
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// At more than 2x, the view zooms back to 1x; otherwise it zooms to 3x around the tap
			// point.
			ImageViewTouch imageView = mImageView;
			if (imageView.getScale() > 2F) {
				mImageView.zoomTo(1f);
			} else {
				mImageView.zoomToPoint(3f, e.getX(), e.getY());
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// A rightward swipe (positive xDiff) goes to the previous image. For example, with
			// mTouchSlop at 64, an 80 px drag to the right moves back one image, while a 40 px
			// drag is ignored.
			float xDiff = e2.getX() - e1.getX();

			int xDiffabs = (int)Math.abs(xDiff);

			if(xDiffabs >= mTouchSlop){
				if(xDiff > 0){
					moveNextImaage(false);
				}else {
					moveNextImaage(true);
				}					
			}									
			return super.onFling(e1, e2, velocityX, velocityY);
		}				
	}

	/**
	 * Runs on its own thread with the list and file id captured at construction. If the session is
	 * neither valid nor refreshable, it does nothing and sends no message. Otherwise it adds the
	 * opened file first so it can be shown at once, then lists the folder in pages, and sends
	 * GET_INFO_END once the listing ends, whether finished, cancelled or stopped by an exception.
	 */
	class GetInfoThread implements Runnable {
		private final LinkedList<SkyDriveItemInfo> mList = mAllImages;
		// The file opened when the worker started; the user may open another while it lists.
		private final String mOpenedID = mFileID;

		// Also true once onStart has put a new list and worker in place of this one.
		private boolean cancelled() {
			return mThreadCancel || mList != mAllImages;
		}

		public void run() {
		
			if (mCloudManager != null && (mCloudManager.isSessionValid() || mCloudManager.refreshToken())){				 
				try {		
					boolean bAddFirst = false;
					if(mOpenedID != null)
					{
						JSONObject file = mCloudManager.getJSONData(mOpenedID);
						if(file != null)
						{
							String fileID = file.getString("id");
							String fileType = file.getString("type");

							if("photo".equalsIgnoreCase(fileType))
							{	
								SkyDriveItemInfo item = new SkyDriveItemInfo();
								item.id = fileID;
								item.type= fileType;
								item.title = file.getString("name");
								item.filetype = 0;

								item.thumb = file.getString("picture");
								item.size = file.getLong("size");
								item.link = file.getString("link");
								item.fullurl = file.getString("source");
								item.width = file.getInt("width");
								item.height = file.getInt("height");

								JSONArray filedatas = file.getJSONArray("images");
								for(int i = 0; i < filedatas.length() && !cancelled(); i++)
								{
									JSONObject image = filedatas.getJSONObject(i);
									if(image == null)
										continue;
									String type = image.getString("type");
									if(type != null)
									{
										if(type.equals("normal")) {
											item.normalurl = image.getString("source");
											item.normalwidth = image.getInt("width");
											item.normalheight = image.getInt("height");
										} else if(type.equals("album")) {
											// org.json's getString renders a JSON null as the text
											// "null", so both count as missing, and the album
											// image's source is used instead.
											if(item.thumb == null || "null".equals(item.thumb))
												item.thumb = image.getString("source");
										}
									}
								}

								// Locked because setImage reads the list on the UI thread.
								synchronized (mList) {
									mList.add(item);
								}
								bAddFirst = true;
								mHandler.obtainMessage(UPDATE_CURRENT_IMAGE, mList).sendToTarget();
							}
						}
					}

					if(!cancelled() && mFolderID != null)
					{
						int count = 0, index = 0;
						JSONObject folder = mCloudManager.getJSONData(mFolderID);
						if(folder != null){
							// If the folder fetch fails, count stays 0 and no pages are requested.
							count = folder.getInt("count");
						}

						// Pages of 50: a count of 120 requests offsets 0, 50 and 100.
						for(int n = 0; n < count && !cancelled(); n+=50)				
						{
							JSONObject files = mCloudManager.getJSONData(mFolderID + "/files?limit=" + 50 + "&offset=" + n);
							// A failed page is skipped, and the loop moves to the next offset.
							if(files == null)
								continue;

							JSONArray filedatas = files.getJSONArray("data");
							for(int i = 0; i < filedatas.length(); i++)
							{	
								if(cancelled())
									break;

								String thumbUrl = null;
								JSONObject file = filedatas.getJSONObject(i);
								String fileID = file.getString("id");
								String fileType = file.getString("type");

								if("photo".equalsIgnoreCase(fileType))
								{
									SkyDriveItemInfo item = new SkyDriveItemInfo();
									item.id = fileID;
									item.type= fileType;
									item.title = file.getString("name");
									item.filetype = 0;

									thumbUrl = file.getString("picture");
									item.size = file.getLong("size");
									item.link = file.getString("link");
									item.fullurl = file.getString("source");
									item.width = file.getInt("width");
									item.height = file.getInt("height");

									JSONArray images = file.getJSONArray("images");							
									for(int j = 0; j < images.length() && !cancelled(); j++)
									{
										JSONObject image = images.getJSONObject(j);
										if(image == null)
											continue;
										String type = image.getString("type");
										if(type != null)
										{
											if(type.equals("normal")) {
												item.normalurl = image.getString("source");
												item.normalwidth = image.getInt("width");
												item.normalheight = image.getInt("height");
											} else if(type.equals("album")) {
												if(thumbUrl == null || "null".equals(thumbUrl))
													thumbUrl = image.getString("source");
											}
										}
									}		

									item.thumb = thumbUrl;

									synchronized (mList) {
										mList.add(item);

										// When the folder listing reaches the opened file, the
										// early copy at index 0 is removed, and the position
										// points at the folder's copy.
										if(mOpenedID != null && mOpenedID.equals(fileID)){
											if(bAddFirst) {
												mList.remove(0);
											}
											mCurrentPosition = mList.size() - 1;
										}
									}

									if(cancelled())
										break;
									// index counts only the photos in listing order, which becomes
									// each thumbnail's slot in the strip.
									final int pos = index;
									final String thumbUrlfinal = thumbUrl;
									index++;

									if(thumbUrl != null)
									{									
										mHandler.post(new Runnable() {
											public void run() {										
												addThumbToTrack(pos, thumbUrlfinal);
											}
										});
									}
								}
							}
						}

						// When the position is not 0, for example when the opened file sat further
						// down the folder, the view is told to show it again.
						if(mCurrentPosition != 0)
							mHandler.obtainMessage(UPDATE_CURRENT_IMAGE, mList).sendToTarget();
					}									
				} catch (Exception e) {					
					Log.e(TAG, e.getMessage(), e);
				}
				// The handler ignores this if onStop has since dropped or replaced the list.
				mHandler.obtainMessage(GET_INFO_END, mList).sendToTarget();
			}			
		}
	}
}
