/*
 * Checks the home tab: the school title, the new-gathering mark, the gathering rows, its two entry
 * buttons, and pull-to-refresh. saleName and sales read the rows inflated into lltActivity. pull()
 * sends a downward drag so the refresh view reloads.
 */
package com.calvevan.ljhoo.fragment;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.service.SchoolService;

import org.apache.commons.wsclient.util.JdbcUtil;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HomeFragmentTest extends AppTestBase {

	/**
	 * The rows are children of a LinearLayout, not a ListView, so index i is the i-th inflated
	 * row.
	 */
	static String saleName(MainActivity main, int i) {
		LinearLayout list = (LinearLayout) main.findViewById(R.id.lltActivity);
		return ((TextView) list.getChildAt(i).findViewById(R.id.txtSaleName)).getText().toString();
	}

	static int sales(MainActivity main) {
		return ((LinearLayout) main.findViewById(R.id.lltActivity)).getChildCount();
	}

	public static void pull(View v) {
		// Goes down at y=10, moves to 200 and then 600, and lifts at 600, giving a 590-pixel
		// downward drag with rising event times.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, 600, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, 600, 0));
	}

	@Test
	public void homeShowsSchoolNewMarkGatheringsRowsAndPull() {
		MainActivity first = login();
		// Waits until the first screen has loaded the school and gatherings, and only then writes
		// the flag and starts a second MainActivity.
		waitUntil(() -> "中山大学".equals(text(first, R.id.txtTopSchool)) && "校园摄影展".equals(saleName(first, 0)));
		// haveNewActivity=1 in local settings makes the next MainActivity show the new mark.
		JdbcUtil.get().write("haveNewActivity", 1);
		MainActivity main = startMain();
		later(2000);
		assertEquals("中山大学", text(main, R.id.txtTopSchool));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgNewSale).getVisibility());
		assertEquals(3, sales(main));
		assertEquals("校园摄影展", saleName(main, 0));
		assertEquals("街舞大赛", saleName(main, 1));

		// Opening the gathering list hides the mark and resets the flag to 0.
		main.findViewById(R.id.rltSales).performClick();
		assertEquals(View.GONE, main.findViewById(R.id.imgNewSale).getVisibility());
		assertEquals("0", JdbcUtil.get().getSetting("haveNewActivity"));
		assertEquals("com.calvevan.ljhoo.activity.home.sale.SaleListActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.rltEspial).performClick();
		assertEquals("com.calvevan.ljhoo.activity.home.espial.EspialActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// After the saved school is switched to 104, a pull reloads both the title and the rows:
		// one gathering for that school instead of three.
		SchoolService.get().saveSchool(104, "深圳大学");
		pull(main.findViewById(R.id.refresh));
		idle();
		assertEquals("深圳大学", text(main, R.id.txtTopSchool));
		assertEquals(1, sales(main));
		assertEquals("新生杯辩论赛", saleName(main, 0));
	}
}
