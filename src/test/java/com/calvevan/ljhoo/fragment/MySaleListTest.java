/*
 * Checks the 我的大会 list reached from the 我的 tab: gatherings the member applied to or followed, and
 * that the applied list comes back after recreation. Each test first makes the member apply to
 * gathering 353 through SchoolService.operate. Page 0 of the ViewPager is then read as 报名的 and
 * page 1 as 关注的.
 */
package com.calvevan.ljhoo.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.my.sale.SaleListActivity;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

/** A35 (first half): 我的大会 from the 我的 tab, tabs 报名的 / 关注的. */
public class MySaleListTest extends AppTestBase {

	@Test
	public void appliedTabListsAppliedGatheringsAndFollowedTabShowsEmptyPrompt() {
		MainActivity main = login();
		SchoolService.get().operate(353, "activityApply", main, null);
		// idle() lets the apply request finish before the list is opened.
		idle();
		((LinearLayout) main.findViewById(R.id.lltBottom)).getChildAt(4).performClick();
		main.findViewById(R.id.txtActivity).performClick();
		SaleListActivity mine = next(main);
		assertEquals("我的大会", text(mine, R.id.txtTopTitle));
		assertEquals("报名的", text(mine, R.id.txtSend));
		assertEquals("关注的", text(mine, R.id.txtMeet));
		ViewPager pager = (ViewPager) mine.findViewById(R.id.viewPager);
		ListView applied = (ListView) pager.getChildAt(0).findViewById(R.id.ltvList);
		// The list holds three entries, with the applied gathering at position 1, and the
		// adapter's row for it must show 已报名.
		waitUntil(() -> applied.getCount() == 3);
		assertEquals("校园摄影展", ((Map<?, ?>) applied.getItemAtPosition(1)).get("name"));
		View row = applied.getAdapter().getView(1, null, applied);
		assertEquals("已报名", ((TextView) row.findViewById(R.id.txtApply)).getText().toString());

		View followed = pager.getChildAt(1);
		// With nothing followed yet, the page shows the no_result_prompt string.
		assertEquals(View.VISIBLE, followed.findViewById(R.id.lltNoResult).getVisibility());
		assertEquals(mine.getString(R.string.no_result_prompt), ((TextView) followed.findViewById(R.id.tvGetSuccess)).getText().toString());

		// After following 351, switching to 关注的 and pulling must hide the prompt and list 街舞大赛 at
		// position 1.
		SchoolService.get().operate(351, "activityFollow", mine, null);
		idle();
		mine.findViewById(R.id.rltMeet).performClick();
		HomeFragmentTest.pull(followed.findViewById(R.id.refresh));
		idle();
		assertEquals(View.GONE, followed.findViewById(R.id.lltNoResult).getVisibility());
		assertEquals("街舞大赛", ((Map<?, ?>) ((ListView) followed.findViewById(R.id.ltvList)).getItemAtPosition(1)).get("name"));
	}

	@Test
	public void appliedListIsBackAfterRotation() {
		MainActivity main = login();
		SchoolService.get().operate(353, "activityApply", main, null);
		idle();
		// Built directly rather than from the tab. recreate() destroys and rebuilds the activity,
		// and the applied page must load its three entries again.
		ActivityController<SaleListActivity> c = Robolectric.buildActivity(SaleListActivity.class).setup();
		c.recreate();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewPager);
		waitUntil(() -> ((ListView) pager.getChildAt(0).findViewById(R.id.ltvList)).getCount() == 3);
	}
}
