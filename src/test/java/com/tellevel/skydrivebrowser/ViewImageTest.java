/*
 * Drives the ViewImage photo viewer under Robolectric against the StubCloud drive, whose files
 * each test writes to disk. setUp signs in and builds a folder of five PNGs, each 30 high with its
 * width taken from WIDTHS, plus a text file, then looks up every id through SkyDriveManager. open
 * starts ViewImage with a folder id and an image id in its Intent. Work the activity posts to the
 * main looper runs only when waitFor idles it, so each check polls a condition while pushing the
 * UI clock forward. The shown photo is told apart by its bitmap's width alone, and the last two
 * tests call ImageGetter and ImageDownloader directly.
 */
package com.tellevel.skydrivebrowser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellevel.skydrive.SkyDriveItemInfo;
import com.tellevel.skydrive.SkyDriveManager;
import com.tellevel.skydrive.StubCloud;
import com.tellevel.utils.ImageDownloader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The photo viewer against the stand-in cloud: a folder of five photos, each as wide as
 * WIDTHS says so the one shown can be told, and a text file that is no photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewImageTest {

	/**
	 * Strictly increasing and all different, so a bitmap's width names exactly one position and
	 * Arrays.binarySearch in slideshow can map it back: width 70 gives 3.
	 */
	private static final int[] WIDTHS = { 40, 50, 60, 70, 80 };

	private SkyDriveManager mManager;
	private String mFolderId;
	private final List<String> mImageIds = new ArrayList<String>();
	private ViewImage mActivity;
	/**
	 * Kept so a test can take the activity through pause, stop, restart and resume after open.
	 */
	private ActivityController<ViewImage> mController;

	@Before
	public void setUp() throws Exception {
		StubCloud.reset();
		File folder = new File(StubCloud.drive(), "Photos");
		folder.mkdirs();
		for (int i = 0; i < WIDTHS.length; i++) {
			ImageIO.write(new BufferedImage(WIDTHS[i], 30, BufferedImage.TYPE_INT_RGB), "png",
					new File(folder, "p" + i + ".png"));
		}
		FileWriter w = new FileWriter(new File(folder, "notes.txt"));
		w.write("not a photo");
		w.close();

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		StubCloud.signIn(host);
		mManager = new SkyDriveManager(host);
		mManager.isSessionValid();
		// Ids are read back from listings rather than built, so they are whatever the cloud hands
		// out; mImageIds keeps them in WIDTHS order, position i being p{i}.png.
		mFolderId = idOf("me/skydrive", "Photos");
		for (int i = 0; i < WIDTHS.length; i++) {
			mImageIds.add(idOf(mFolderId, "p" + i + ".png"));
		}
	}

	/**
	 * Lists folder + "/files" through the manager, where folder is "me/skydrive" or a folder id,
	 * and returns the id of the entry whose name matches exactly; an absent name fails the test
	 * with an AssertionError carrying that name.
	 */
	private String idOf(String folder, String name) throws Exception {
		JSONArray data = mManager.getJSONData(folder + "/files").getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			JSONObject o = data.getJSONObject(i);
			if (name.equals(o.getString("name"))) {
				return o.getString("id");
			}
		}
		throw new AssertionError(name);
	}

	/** Opens photo pos as MainActivity does. */
	private void open(int pos) {
		open(mFolderId, mImageIds.get(pos));
	}

	private void open(String folderId, String imageId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewImage.class);
		intent.putExtra("folderid", folderId);
		intent.putExtra("imageid", imageId);
		// setup() takes the new activity through create, start and resume before get() returns it,
		// so mActivity is live; calling open again replaces both fields.
		mController = Robolectric.buildActivity(ViewImage.class, intent);
		mActivity = mController.setup().get();
	}

	/** Runs the UI thread, its clock going speed times as fast as the real one, until cond. */
	private static void waitFor(String what, int speed, Callable<Boolean> cond) throws Exception {
		// Each pass sleeps 10 ms of real time, then advances the main looper by the real time
		// elapsed times speed: a pass that took 12 ms at speed 5 moves the UI clock 60 ms and runs
		// what falls due. The timeout counts real time only, so a wait fails after about 15 s
		// whatever speed is.
		long start = System.currentTimeMillis();
		long last = start;
		while (!cond.call()) {
			if (last - start > 15000) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(10);
			long now = System.currentTimeMillis();
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis((now - last) * speed));
			last = now;
		}
	}

	private static Bitmap bitmapOf(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/**
	 * -1 when the view holds no bitmap, a width no photo has, so waitShown keeps waiting instead
	 * of matching.
	 */
	private static int widthOf(ImageView v) {
		Bitmap b = bitmapOf(v);
		return b == null ? -1 : b.getWidth();
	}

	private ImageViewTouch image() {
		return (ImageViewTouch) mActivity.findViewById(R.id.image);
	}

	private void waitShown(final int pos) throws Exception {
		waitFor("photo " + pos, 1, new Callable<Boolean>() {
			public Boolean call() {
				return widthOf(image()) == WIDTHS[pos];
			}
		});
	}

	/** Waits for the folder listing to end: the thumbnails are in and swiping is allowed. */
	private void waitListed() throws Exception {
		waitFor("listing", 1, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Reads the activity's private mLoadFinish by reflection; if that field is
				// renamed, every test that waits for the listing fails with NoSuchFieldException.
				java.lang.reflect.Field f = ViewImage.class.getDeclaredField("mLoadFinish");
				f.setAccessible(true);
				return (Boolean) f.get(mActivity);
			}
		});
	}

	private void touch(int action, long down, long at, float x, float y) {
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		mActivity.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * Down, move and up 10 ms apart on the UI clock, all at y 200; 300 to 50 drags leftwards,
	 * which the tests expect to step to the next photo, and 50 to 300 steps to the previous one.
	 */
	private void fling(float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, t, t, fromX, 200);
		touch(MotionEvent.ACTION_MOVE, t, t + 10, (fromX + toX) / 2, 200);
		touch(MotionEvent.ACTION_UP, t, t + 20, toX, 200);
		StubCloud.idle();
	}

	/**
	 * A down and an up 10 ms apart at (150, 150); the caller picks t, so two calls can fall inside
	 * or outside one double-tap.
	 */
	private void tap(long t) {
		touch(MotionEvent.ACTION_DOWN, t, t, 150, 150);
		touch(MotionEvent.ACTION_UP, t, t + 10, 150, 150);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void openShowsPhotoWithThumbnailsAndATapOnOneShowsIt() throws Exception {
		open(1);
		waitShown(1);
		// Thumbnails are added as the listing goes on and each one's bitmap arrives later, so the
		// count and every width are polled together rather than asserted once.
		final ViewGroup track = (ViewGroup) mActivity.findViewById(R.id.tracks);
		// A thumbnail per photo, the text file left out, each showing its photo once fetched.
		waitFor("thumbnails", 1, new Callable<Boolean>() {
			public Boolean call() {
				if (track.getChildCount() != WIDTHS.length) {
					return false;
				}
				for (int i = 0; i < WIDTHS.length; i++) {
					if (widthOf((ImageView) track.getChildAt(i)) != WIDTHS[i]) {
						return false;
					}
				}
				return true;
			}
		});
		assertEquals(1, mActivity.mCurrentPosition);

		// Child index equals photo position, so clicking child 3 should bring up the photo 70
		// wide.
		track.getChildAt(3).performClick();
		waitShown(3);
		assertEquals(3, mActivity.mCurrentPosition);

		// Left and come back to: the photo shows again and, once listed, a swipe moves on.
		mController.pause().stop().restart().resume();
		waitShown(3);
		// The listing runs again after the restart, and a fling before it ends only gets the wait
		// message, so the swipe waits for mLoadFinish first.
		waitListed();
		fling(300, 50);
		waitShown(4);
	}

	@Test
	public void flingsMoveBetweenPhotosUpToEitherEndAndDoubleTapZooms() throws Exception {
		// Before the listing has ended (held up here on the client's lock) a fling only says to wait.
		synchronized (SkyDriveManager.networkLock) {
			open(3);
			fling(300, 50);
			// Read inside the block, while the listing still cannot end, so this message cannot
			// come from a fling made after it.
			assertEquals(mActivity.getString(R.string.msg_use_afterloading), toast());
		}
		waitListed();
		waitShown(3);

		fling(300, 50);
		waitShown(4);
		// Clears the latest toast, so the assertion that follows can pass only on a toast raised
		// by this fling.
		ShadowToast.reset();
		fling(300, 50);
		assertEquals(mActivity.getString(R.string.msg_last_image), toast());
		assertEquals(4, mActivity.mCurrentPosition);

		// From 4 back to 0 one fling at a time, each waited for, so every fling starts from a
		// photo already shown.
		for (int pos = 3; pos >= 0; pos--) {
			fling(50, 300);
			waitShown(pos);
		}
		ShadowToast.reset();
		fling(50, 300);
		assertEquals(mActivity.getString(R.string.msg_last_image), toast());
		assertEquals(0, mActivity.mCurrentPosition);

		// The first pair of taps, 100 ms apart, is a double-tap that zooms to scale 3; the second
		// pair starts 900 ms after the last tap, past Android's default 300 ms double-tap timeout,
		// so it is a new double-tap that zooms back to 1.
		long t = SystemClock.uptimeMillis();
		tap(t);
		tap(t + 100);
		assertEquals(3F, image().getScale(), 0.01F);
		tap(t + 1000);
		tap(t + 1100);
		assertEquals(1F, image().getScale(), 0.01F);
	}

	/**
	 * Runs the slideshow until it ends or count photos have shown, the UI clock going speed times
	 * as fast as the real one; returns the position of each photo shown, with the UI clock's time
	 * in times when not null.
	 */
	private List<Integer> slideshow(final int count, int speed, final List<Long> times) throws Exception {
		final List<Integer> shown = new ArrayList<Integer>();
		// Both slideshow views are watched, since the photo on screen may be in either one.
		final ImageView[] views = { (ImageView) mActivity.findViewById(R.id.image1_slideShow),
				(ImageView) mActivity.findViewById(R.id.image2_slideShow) };
		final View container = mActivity.findViewById(R.id.slideShowContainer);
		// The bitmap counted last; seeing it again, in the same view or the other, adds nothing,
		// so a photo held over many polls counts once.
		final Bitmap[] last = { null };
		mActivity.findViewById(R.id.btn_slideshow).performClick();
		waitFor("slideshow", speed, new Callable<Boolean>() {
			public Boolean call() {
				for (ImageView v : views) {
					Bitmap b = bitmapOf(v);
					if (v.getVisibility() == View.VISIBLE && b != null && b != last[0]) {
						last[0] = b;
						// Width to position, e.g. 60 gives 2; a width outside WIDTHS would give a
						// negative number.
						shown.add(Arrays.binarySearch(WIDTHS, b.getWidth()));
						if (times != null) {
							times.add(SystemClock.uptimeMillis());
						}
					}
				}
				// With count -1 the size never matches, so only the slideshow container leaving
				// VISIBLE ends the wait.
				return shown.size() == count || container.getVisibility() != View.VISIBLE;
			}
		});
		return shown;
	}

	@Test
	public void slideshowShowsEachPhotoInTurnAtTheIntervalBackToTheFirst() throws Exception {
		// Written to the app's default shared preferences before open, so the interval is in place
		// when the viewer starts.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_gallery_slideshow_interval_key", "5").commit();
		open(2);
		waitListed();
		waitShown(2);

		// The step back on the first photo ends it, in the normal view of that photo.
		List<Long> times = new ArrayList<Long>();
		// At speed 5 the UI clock runs five times as fast, so the four 5-second gaps take about 4
		// s of real time, well under waitFor's 15 s limit.
		List<Integer> shown = slideshow(-1, 5, times);
		assertEquals(Arrays.asList(2, 3, 4, 0, 1), shown);
		// Five seconds apart (the default is three), or more when a photo is slow to come.
		for (int i = 1; i < times.size(); i++) {
			// times are UI-clock readings taken when a new bitmap is noticed, and that clock moves
			// in steps of about 50 ms at speed 5, so 4800 allows for a change seen up to a step
			// off instead of demanding 5000 exactly.
			long gap = times.get(i) - times.get(i - 1);
			assertTrue("gap " + gap, gap >= 4800);
		}
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.abs).getVisibility());
		waitShown(2);
	}

	@Test
	public void slideshowShufflesRepeatsAndATapLeavesIt() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_slideshow_shuffle_key", true)
				.putBoolean("pref_slideshow_repeat_key", true).commit();
		open(0);
		waitListed();
		waitShown(0);
		// A fixed seed, so each run shuffles alike and the last photo below is not photo 0.
		java.lang.reflect.Field random = ViewImage.class.getDeclaredField("mRandom");
		random.setAccessible(true);
		random.set(mActivity, new java.util.Random(1));

		// 11 is two rounds of five plus one photo of a third round; speed 20 keeps those rounds
		// short in real time.
		List<Integer> shown = slideshow(11, 20, null);
		// Each round shows every photo once, in an order of its own.
		assertEquals(11, shown.size());
		assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2, 3, 4)),
				new HashSet<Integer>(shown.subList(0, 5)));
		// Fails if the slideshow ignored the shuffle and went round in plain order.
		assertNotEquals(Arrays.asList(0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0), shown);

		// A single tap, with nothing after it, so it cannot be taken for a double-tap.
		tap(SystemClock.uptimeMillis());
		StubCloud.idle();
		assertEquals(View.GONE, mActivity.findViewById(R.id.slideShowContainer).getVisibility());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.abs).getVisibility());
		// The normal view goes on with the photo the slideshow showed last.
		waitShown(shown.get(10));
	}

	@Test
	public void aFolderWithNoPhotoClosesTheViewer() throws Exception {
		new File(StubCloud.drive(), "Empty").mkdir();
		// The folder is empty and the image id is the text file's from Photos, so the viewer has
		// no photo in the folder and none as its image, and is expected to finish itself.
		open(idOf("me/skydrive", "Empty"), idOf(mFolderId, "notes.txt"));
		waitFor("finish", 1, new Callable<Boolean>() {
			public Boolean call() {
				return mActivity.isFinishing();
			}
		});
	}

	/** The bytes' address of the photo named name in the drive, written wide by 40 high. */
	private String photoUrl(String name, int wide) throws Exception {
		ImageIO.write(new BufferedImage(wide, 40, BufferedImage.TYPE_INT_RGB), "png",
				new File(StubCloud.drive(), name));
		// Reads the new file's item JSON by its id and returns its "source", the address its bytes
		// are fetched from.
		return mManager.getJSONData(idOf("me/skydrive", name)).getString("source");
	}

	@Test
	public void getterFitsTheFullImageToTheSizeAskedUnlessNoResizeAndDropsACancelledLoad() throws Exception {
		SkyDriveItemInfo item = new SkyDriveItemInfo();
		item.normalurl = photoUrl("wide.png", 400);
		LinkedList<SkyDriveItemInfo> images = new LinkedList<SkyDriveItemInfo>(Arrays.asList(item));
		ImageGetter getter = new ImageGetter(RuntimeEnvironment.getApplication());
		GetterHandler handler = new GetterHandler();
		// One getter and handler serve both passes; each setPosition brings a fresh callback and
		// list, so each list holds only its own pass's bitmap.
		for (boolean noResize : new boolean[] { false, true }) {
			final List<Bitmap> loaded = new ArrayList<Bitmap>();
			getter.setPosition(0, callback(noResize, loaded), images, handler);
			waitFor("full image", 1, new Callable<Boolean>() {
				public Boolean call() {
					return loaded.size() == 1;
				}
			});
			// 400 by 40 into 50 by 100, either way round: halved until it fits, to 100 by 10.
			assertEquals(noResize ? 400 : 100, loaded.get(0).getWidth());
		}

		List<Bitmap> loaded = new ArrayList<Bitmap>();
		// cancelCurrent follows setPosition at once; the 500 ms of real time and the
		// StubCloud.idle() give a load that was not dropped the chance to arrive before stop, so
		// an empty list shows the cancel took hold.
		getter.setPosition(0, callback(true, loaded), images, handler);
		getter.cancelCurrent();
		Thread.sleep(500);
		StubCloud.idle();
		getter.stop();
		assertTrue(loaded.isEmpty());
	}

	/**
	 * Asks for position 0 only, for the full image only and never a thumbnail, at 50 by 100;
	 * noResize is passed through so one callback covers both paths.
	 */
	private static ImageGetterCallback callback(final boolean noResize, final List<Bitmap> loaded) {
		return new ImageGetterCallback() {
			public void imageLoaded(int pos, int offset, RotateBitmap bitmap, boolean isThumb) {
				loaded.add(bitmap.getBitmap());
			}
			public boolean wantsThumbnail(int pos, int offset) {
				return false;
			}
			public boolean wantsFullImage(int pos, int offset) {
				return true;
			}
			public int[] loadOrder() {
				return new int[] { 0 };
			}
			public boolean noResize() {
				return noResize;
			}
			public Point fullImageSizeToUse(int pos, int offset) {
				return new Point(50, 100);
			}
			public void completed() {
			}
		};
	}

	@Test
	public void downloaderKeepsThePlaceholderOnFailureAndShowsOnlyTheUrlLastAsked() throws Exception {
		String good = photoUrl("thumb.png", 64);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		Bitmap placeholder = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		ImageDownloader downloader = new ImageDownloader();
		// Asked for another url before the first image has come, the view shows only that one,
		// and its failure leaves the placeholder.
		downloader.download(view.getContext(), good, view, placeholder);
		downloader.download(view.getContext(), good + "-missing", view, placeholder);
		Thread.sleep(500);
		StubCloud.idle();
		assertSame(placeholder, bitmapOf(view));

		// The same good url, asked alone now, shows 64 wide, so the placeholder above came from
		// the later missing url and not from a bad first one.
		downloader.download(view.getContext(), good, view, placeholder);
		waitFor("thumbnail", 1, new Callable<Boolean>() {
			public Boolean call() {
				return widthOf(view) == 64;
			}
		});
	}
}
