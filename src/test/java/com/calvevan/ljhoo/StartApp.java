/*
 * Starts Backend, then builds and sets up MainActivity under Robolectric with native graphics. It
 * runs the main looper for thirty 100 ms steps so that timed screen changes posted during start-up
 * can take effect. It then measures and lays out the decor view at the display's pixel size and
 * prints the text of every shown, non-empty TextView. Last, it draws the view tree into an
 * ARGB_8888 bitmap and writes it as a PNG to target/start.png.
 */
package com.calvevan.ljhoo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;

/**
 * The host's part of the start: the backend stand-in, then Android starts LjhooApp and MainActivity;
 * waits out the welcome panel, prints the texts on the screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Backend.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Thirty rounds of 100 ms add up to 3 s of main-looper time, enough to outlast the welcome
		// panel. The 20 ms real sleep between rounds gives work running off the main thread time
		// to post its results to the looper.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(20);
		}
		View root = main.getWindow().getDecorView();
		int width = main.getResources().getDisplayMetrics().widthPixels, height = main.getResources().getDisplayMetrics().heightPixels;
		// EXACTLY specs force the decor view to the full display size, so a 320x470 display lays
		// out at 320x470 and matches the bitmap created below.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/start.png");
	}

	/**
	 * Walks the tree depth-first in child order. Returning when isShown() is false prunes any view
	 * that is hidden or has a hidden ancestor, so only visible texts are printed, and empty texts
	 * are skipped.
	 */
	private static void print(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
