/*
 * Starts the main activity through AppHost, then draws its decor view into one bitmap 21 times,
 * advancing the main looper by 100 ms after each draw so time-driven animations move between
 * frames. The last frame drawn is what gets saved as PNG, and the visible-text dump walks the same
 * view tree after the frames have run.
 */
package com.dordevo.freemusic;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric: mvn -q test -Dtest=StartApp. Prints the screen's visible
 * texts and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.start().get();
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size, so the activity must already be laid
		// out; a zero width or height makes createBitmap throw.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		// draw frames for two seconds, as a display would, so the genre thumbnails fade in
		for (int frame = 0; frame <= 20; frame++) {
			// View animations read the attach info's drawing time, so it is set to the current
			// uptime before each draw, letting the animations follow the advancing clock.
			Object attachInfo = ReflectionHelpers.getField(screen, "mAttachInfo");
			ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			screen.draw(new Canvas(shot));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		System.out.println("Visible texts:");
		printTexts(screen);
		File file = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so returning here skips
		// the whole hidden subtree.
		if (!view.isShown()) return;
		// Text views with empty text are skipped so only readable labels are printed.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
