/*
 * Tests the gatherings list: three tabs in a ViewPager, the colours of the active tab, keyword
 * search and the prompt for an empty result. names() joins the name field of every Map row in a
 * tab's list and skips any other row. Each name is followed by a comma, so an empty string means
 * the tab has not loaded yet.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SaleListActivityTest extends AppTestBase {

	static String names(SaleListActivity a, int tab) {
		ListView list = (ListView) a.fragmenList.get(tab).getView().findViewById(R.id.ltvList);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Map) s.append(((Map<?, ?>) row).get("name")).append(',');
		}
		return s.toString();
	}

	@Test
	public void threeTabsAndSearch() {
		MainActivity main = login();
		main.findViewById(R.id.rltSales).performClick();
		SaleListActivity sales = next(main);
		assertEquals("武林大会", text(sales, R.id.txtTopTitle));
		assertEquals("输入帮派名称，活动名称", ((TextView) sales.findViewById(R.id.txtSearch)).getHint().toString());
		// The active tab's label is #f7c617 and the others are #646464; tab 0 starts as active.
		assertEquals(Color.parseColor("#f7c617"), ((TextView) sales.findViewById(R.id.txtNew)).getCurrentTextColor());
		assertEquals(Color.parseColor("#646464"), ((TextView) sales.findViewById(R.id.txtTop)).getCurrentTextColor());
		waitUntil(() -> !names(sales, 0).isEmpty());
		// Tabs 0 and 1 list the same four gatherings in different orders. Tab 2 has its own single
		// entry.
		assertEquals("校园摄影展,街舞大赛,迎新晚会,街舞交流会,", names(sales, 0));
		assertEquals("迎新晚会,街舞交流会,街舞大赛,校园摄影展,", names(sales, 1));

		sales.findViewById(R.id.rltProfit).performClick();
		idle();
		assertEquals(2, sales.viewPager.getCurrentItem());
		assertEquals(Color.parseColor("#f7c617"), ((TextView) sales.findViewById(R.id.txtProfit)).getCurrentTextColor());
		assertEquals(Color.parseColor("#646464"), ((TextView) sales.findViewById(R.id.txtNew)).getCurrentTextColor());
		assertEquals("敬老院义工服务,", names(sales, 2));

		// After switching back to tab 0, the search leaves the two names that contain the keyword,
		// in tab 0's order.
		sales.findViewById(R.id.rltNew).performClick();
		type(sales, R.id.txtSearch, "街舞");
		sales.findViewById(R.id.rltSearch).performClick();
		idle();
		assertEquals("街舞大赛,街舞交流会,", names(sales, 0));

		ListView list = (ListView) sales.fragmenList.get(0).getView().findViewById(R.id.ltvList);
		// Clicking position 1 of the list starts SaleDetailActivity.
		list.performItemClick(null, 1, 0);
		assertEquals(SaleDetailActivity.class.getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void emptyListShowsPrompt() {
		MainActivity main = login();
		main.findViewById(R.id.rltSales).performClick();
		SaleListActivity sales = next(main);
		// A keyword matching nothing makes lltNoResult visible with its empty-list message.
		type(sales, R.id.txtSearch, "没有这个");
		sales.findViewById(R.id.rltSearch).performClick();
		idle();
		View page = sales.fragmenList.get(0).getView();
		assertEquals(View.VISIBLE, page.findViewById(R.id.lltNoResult).getVisibility());
		assertTrue(((TextView) page.findViewById(R.id.tvGetSuccess)).getText().toString().startsWith("咦，并没有武林大会的信息"));
	}
}
