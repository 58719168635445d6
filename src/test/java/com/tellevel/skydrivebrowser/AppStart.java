/*
 * Fills the drive with a Documents folder holding a text file and a Pictures folder holding a
 * generated PNG. It then opens MainActivity, signs in through its menu and renders the window into
 * a PNG. NATIVE graphics mode makes Bitmap and Canvas produce real pixels, and the qualifiers fix
 * the window's size and orientation.
 */
package com.tellevel.skydrivebrowser;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.tellevel.skydrive.StubCloud;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches MainActivity as its host does, against the stand-in
 * server filled with a few sample files, signs in through the stand-in sign-in, lets the first
 * cloud load finish and writes a screenshot of the window to target/app-start.png. Not a test:
 * its name keeps it out of the test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppStart {

	@Test
	public void start() throws Exception {
		StubCloud.reset();
		File drive = StubCloud.drive();
		new File(drive, "Documents").mkdirs();
		new File(drive, "Pictures").mkdirs();
		FileWriter w = new FileWriter(new File(drive, "Documents/readme.txt"));
		w.write("Sample document\n");
		w.close();
		// A solid 64 by 48 bitmap, saved as a lossless PNG so the picture folder has real image
		// data.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(60, 140, 200));
		FileOutputStream out = new FileOutputStream(new File(drive, "Pictures/photo.png"));
		photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The login menu item opens the sign-in dialog that finishSignIn then completes.
		shadowOf(activity).clickMenuItem(R.id.menu_login);
		StubCloud.finishSignIn(null);
		waitForCloudLoad();

		View decor = activity.getWindow().getDecorView();
		// The decor view's size follows from the configured qualifiers.
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		// FileOutputStream throws if target does not exist under the working directory.
		File png = new File(System.getProperty("user.dir"), "target/app-start.png");
		out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png);
	}

	private static void waitForCloudLoad() throws InterruptedException {
		// Polls for at most 200 × 50 ms, about 10 seconds, until no dialog is showing. On timeout
		// it returns quietly, and the screenshot is taken anyway.
		for (int i = 0; i < 200; i++) {
			StubCloud.idle();
			if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
				return;
			}
			Thread.sleep(50);
		}
	}
}
