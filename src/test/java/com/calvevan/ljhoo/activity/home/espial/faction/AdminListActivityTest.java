/*
 * Tests the admin-list screens of faction 303 as its premier, reached through the faction page,
 * the member list and its manage menu. The first test adds an admin through the member picker,
 * then removes one, and checks both the shown rows and the role stored in State. The second test
 * hands leadership to an admin and checks the stored roles of both members afterwards.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.State;

public class AdminListActivityTest extends EspialTestBase {
	/** Premier of 摄影兴趣帮: faction page → 成员 → 管理 → the given menu entry. */
	private AdminListActivity admins(int menuEntry) {
		// Each click starts the next screen, and next() builds it, so the calls must follow the
		// on-screen path in this order.
		FactionDetailActivity detail = factionPage("13800000002", 303);
		detail.findViewById(R.id.rltMember).performClick();
		MemberListActivity members = next(detail);
		members.findViewById(R.id.txtTopRight).performClick();
		tapMenu(menuEntry);
		return next(members);
	}

	/**
	 * Finds the factionMember record for this member in faction 303 and returns its role text.
	 */
	private static String role(long member) {
		return State.first("factionMember", "factionId", 303, "memberId", member).optString("role");
	}

	@Test
	public void addAndRemoveAdmins() {
		AdminListActivity list = admins(1);
		assertEquals("设置管理员", text(list, R.id.txtTopTitle));
		assertEquals(Arrays.asList("王五 -- 深大剑客"), rows(list, R.id.txtTextName));

		list.findViewById(R.id.txtTopRight).performClick();
		// Peeks at the request intent without taking it, so that receiveResult below can answer
		// the same request that next(list) turns into the picker.
		Intent toAdd = shadowOf(list).peekNextStartedActivityForResult().intent;
		MembersActivity add = next(list);
		assertEquals("添加管理员", text(add, R.id.txtTopTitle));
		assertEquals(Arrays.asList("赵六 -- 校园跑腿王"), rows(add, R.id.txtTextName));
		add.findViewById(R.id.txtTopRight).performClick();
		// Confirming with nothing checked only shows a toast and leaves the picker open.
		assertEquals("必须选择一个成员", toast());
		((CheckBox) row(add, 0).findViewById(R.id.ckbSelect)).setChecked(true);
		add.findViewById(R.id.txtTopRight).performClick();
		// The add request finishes asynchronously, so the stored role is checked only once the
		// picker has finished.
		waitUntil(add::isFinishing);
		assertEquals("admin", role(501));
		// Feeding the picker's result back to the list makes it reload, which adds the new admin
		// as a second row.
		shadowOf(list).receiveResult(toAdd, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		idle();
		assertEquals(Arrays.asList("王五 -- 深大剑客", "赵六 -- 校园跑腿王"), rows(list, R.id.txtTextName));

		// Pressing the first row asks for confirmation, and confirming removes that admin.
		pressRow(list, 0);
		assertEquals("您确定要移除该管理员吗？", confirmText());
		confirmOk();
		assertEquals(Arrays.asList("赵六 -- 校园跑腿王"), rows(list, R.id.txtTextName));
		// The removed admin is member 3, who stays in the faction as a plain member.
		assertEquals("member", role(3));
	}

	@Test
	public void transferLeadershipToAnAdmin() {
		// Menu entry 2 opens the same list in transfer mode, with a confirm button on the top
		// right.
		AdminListActivity list = admins(2);
		assertEquals("移交帮主", text(list, R.id.txtTopTitle));
		assertEquals("确认", text(list, R.id.txtTopRight));
		list.findViewById(R.id.txtTopRight).performClick();
		assertEquals("必须选择一个管理员", toast());
		((CheckBox) row(list, 0).findViewById(R.id.ckbSelect)).setChecked(true);
		list.findViewById(R.id.txtTopRight).performClick();
		// After the transfer, the chosen admin (member 3) is stored as premier and the former
		// premier (member 2) as admin.
		waitUntil(list::isFinishing);
		assertEquals("premier", role(3));
		assertEquals("admin", role(2));
	}
}
