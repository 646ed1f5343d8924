/*
 * Builds an AdvertView over three blank 4×4 bitmaps and lays it out 480 by 200. It then drives
 * swipes through dispatchTouchEvent and records the index reported to its GlideChangedListener.
 * One right-to-left swipe is expected to report 1. Two left-to-right swipes after it are expected
 * to end at 2.
 */
package org.apache.commons.wsclient.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.entity.Advert;
import org.apache.commons.wsclient.listener.GlideChangedListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdvertViewTest {

	@Test
	public void swipeReportsShownIndex() {
		AdvertView view = new AdvertView(RuntimeEnvironment.getApplication());
		List<Advert> adverts = new ArrayList<Advert>();
		for (int i = 0; i < 3; i++) {
			Advert advert = new Advert();
			advert.setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
			adverts.add(advert);
		}
		view.setAdverts(adverts);
		// The first child layout is added by hand so the view has content before layout and
		// touches.
		view.addView(view.getChildLayout(0));
		view.layout(0, 0, 480, 200);
		// A one-element array lets the anonymous listener write the result; -1 means nothing was
		// reported.
		final int[] shown = { -1 };
		view.setOnViewChangedListener(new GlideChangedListener() {
			public void onViewChanged(int index) {
				shown[0] = index;
			}
		});

		swipe(view, 400, 100);
		assertEquals(1, shown[0]);
		swipe(view, 100, 400);
		swipe(view, 100, 400);
		assertEquals(2, shown[0]);
	}

	private void swipe(AdvertView view, float from, float to) {
		long now = SystemClock.uptimeMillis();
		// Each swipe runs along y = 100: down at the start x, a move to the end x 50 ms later, and
		// up at 100 ms.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, to, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, to, 100, 0));
	}
}
