/*
 * Drives MainActivity through the AppTestBase helpers. It covers the first-run index panel against
 * the later-run welcome panel, the double-back exit, and the five-tab bottom bar with its labels,
 * highlight colour, pager position, red dots and the empty result of the fourth tab's refresh.
 * Views are reached by fixed child positions, so the tests rely on each tab being a RelativeLayout
 * whose child 1 is the label and whose child 2 is the red dot.
 */
package com.calvevan.ljhoo.activity;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.support.v4.view.ViewPager;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

public class MainActivityTest extends AppTestBase {
	/**
	 * Throws NullPointerException, rather than returning false, when the id is not in the
	 * activity's view tree.
	 */
	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void firstRunShowsIndexThenLoginAndLaterRunsWelcome() {
		MainActivity main = startMain();
		assertTrue(shown(main, R.id.rlIndex));
		assertFalse(shown(main, R.id.rlWelcome));
		main.findViewById(R.id.start).performClick();
		assertTrue(shown(main, R.id.includeLogin));
		assertFalse(shown(main, R.id.rlIndex));

		// The second start sees the state left by the first run, so the index panel is not shown
		// again. Instead the welcome panel appears and gives way to login after 2000 ms.
		MainActivity again = startMain();
		assertTrue(shown(again, R.id.rlWelcome));
		later(2000);
		assertTrue(shown(again, R.id.includeLogin));
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		// Both back presses arrive with no clock advance between them, so their gap is zero and
		// falls within the two-second window. The first press only toasts and the second finishes
		// the activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", toast());
		assertFalse(main.isFinishing());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void tabsShowLabelsHighlightAndPageTheirFragment() {
		MainActivity main = login();
		LinearLayout bottom = (LinearLayout) main.findViewById(R.id.lltBottom);
		assertEquals(5, bottom.getChildCount());
		String[] labels = {"首页", "消息", "帮派动态", "秀", "我的"};
		for (int i = 0; i < 5; i++) {
			assertEquals(labels[i], ((TextView) ((RelativeLayout) bottom.getChildAt(i)).getChildAt(1)).getText().toString());
		}
		bottom.getChildAt(4).performClick();
		assertEquals(4, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
		// 0xFF000000 is opaque black: the selected fifth label turns black, while the first label,
		// now unselected, has some other colour.
		assertEquals(0xFF000000, ((TextView) ((RelativeLayout) bottom.getChildAt(4)).getChildAt(1)).getCurrentTextColor());
		assertNotEquals(0xFF000000, ((TextView) ((RelativeLayout) bottom.getChildAt(0)).getChildAt(1)).getCurrentTextColor());

		bottom.getChildAt(3).performClick();
		later(300);
		// Fragment index 3 sits behind the fourth tab. After its refresh view is pulled and the
		// looper idles, child 0 of the refresh layout going GONE and lltNoResult showing mean the
		// load came back empty.
		View sealed = main.fragmenList.get(3).getView();
		com.calvevan.ljhoo.fragment.HomeFragmentTest.pull(sealed.findViewById(R.id.refresh));
		idle();
		assertEquals(View.GONE, ((ViewGroup) sealed.findViewById(R.id.refresh)).getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, sealed.findViewById(R.id.lltNoResult).getVisibility());

		// showRed toggles child 2 of the given tab, here the second one, between VISIBLE and GONE.
		main.showRed(1, true);
		assertEquals(View.VISIBLE, ((RelativeLayout) bottom.getChildAt(1)).getChildAt(2).getVisibility());
		main.showRed(1, false);
		assertEquals(View.GONE, ((RelativeLayout) bottom.getChildAt(1)).getChildAt(2).getVisibility());
	}
}
