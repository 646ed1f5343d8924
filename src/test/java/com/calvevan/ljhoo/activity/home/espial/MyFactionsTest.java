/*
 * Checks 我的江湖, reached from the fifth tab. tab reads FactionListActivity's private fragmenList by
 * reflection and returns the view of fragment i, which is null until that fragment has one. Before
 * login the test adds a follow row for member 501 on faction 302. It then checks the joined tab's
 * rows and the intent a row opens, the followed tab after switching, and that the top-right action
 * starts CreateActivity for a result.
 */
package com.calvevan.ljhoo.activity.home.espial;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.CreateActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.activity.my.faction.FactionListActivity;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.wsclient.adapter.AbstractFragment;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;
import stub.server.State;

/** A35 (second half): 我的江湖, the factions I joined and those I follow. */
public class MyFactionsTest extends EspialTestBase {
	private static View tab(FactionListActivity mine, int i) {
		List<AbstractFragment> tabs = ReflectionHelpers.getField(mine, "fragmenList");
		return tabs.get(i).getView();
	}

	@Test
	public void joinedAndFollowedFactions() {
		State.insert("factionFollow", Backend.data("memberId", 501, "factionId", 302, "createTime", "2024-01-01 10:00:00"));
		main = login("13800000005", "123456");
		((ViewGroup) main.findViewById(R.id.lltBottom)).getChildAt(4).performClick();
		idle();
		main.findViewById(R.id.txtFaction).performClick();
		FactionListActivity mine = next(main);
		assertEquals("我的江湖", text(mine, R.id.txtTopTitle));
		// Yellow #f7c617 marks the active joined tab and grey #646464 the inactive followed tab.
		assertEquals(Color.parseColor("#f7c617"), ((TextView) mine.findViewById(R.id.txtSend)).getCurrentTextColor());
		assertEquals(Color.parseColor("#646464"), ((TextView) mine.findViewById(R.id.txtMeet)).getCurrentTextColor());
		waitUntil(() -> !rows(tab(mine, 0), R.id.txtTextName).isEmpty());
		assertEquals(Arrays.asList("中山大学学生会", "摄影兴趣帮"), rows(tab(mine, 0), R.id.txtTextName));
		// Row 1 is 摄影兴趣帮, whose page must open with the string extra id "303".
		tapRow(tab(mine, 0), 1);
		Intent open = nextIntent(mine);
		assertEquals(FactionDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("303", open.getStringExtra("id"));

		mine.findViewById(R.id.rltMeet).performClick();
		idle();
		// The second fragment's view may not exist right after the switch, so the null check runs
		// before the rows are read.
		waitUntil(() -> tab(mine, 1) != null && !rows(tab(mine, 1), R.id.txtTextName).isEmpty());
		assertEquals(Arrays.asList("街舞社"), rows(tab(mine, 1), R.id.txtTextName));

		mine.findViewById(R.id.txtTopRight).performClick();
		Intent create = shadowOf(mine).getNextStartedActivityForResult().intent;
		assertEquals(CreateActivity.class.getName(), create.getComponent().getClassName());
	}
}
