/*
 * Tests the member list of faction 303 as seen by the premier, an admin and a plain member. The
 * premier sees real names with nicknames, can search, can remove a member after confirming, and
 * gets three manage entries. An admin gets only the review entry. A plain member sees nicknames
 * only, cannot remove anyone, and can leave the faction.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

import stub.server.State;

public class MemberListActivityTest extends EspialTestBase {
	/**
	 * The mobile number chooses the logged-in user, and so the role in faction 303.
	 */
	private MemberListActivity members(String mobile) {
		FactionDetailActivity detail = factionPage(mobile, 303);
		detail.findViewById(R.id.rltMember).performClick();
		return next(detail);
	}

	@Test
	public void premierSeesNamesSearchesRemovesAndManages() {
		MemberListActivity list = members("13800000002");
		assertEquals("成员列表", text(list, R.id.txtTopTitle));
		assertEquals("管理", text(list, R.id.txtTopRight));
		assertEquals("李四 -- 逍遥女侠", text(list, R.id.txtPremierName));
		assertEquals("(女)", text(list, R.id.txtPremierGender));
		ViewGroup admins = (ViewGroup) list.findViewById(R.id.lltAdmins);
		assertEquals("王五 -- 深大剑客", ((TextView) admins.getChildAt(0).findViewById(R.id.txtTextName)).getText().toString());
		assertEquals(Arrays.asList("赵六 -- 校园跑腿王"), rows(list, R.id.txtTextName));
		tapRow(list, 0);
		Intent info = nextIntent(list);
		assertEquals("501", info.getStringExtra("id"));
		// The premier opens a member's profile with showName true.
		assertEquals("true", info.getStringExtra("showName"));

		// A nickname with no match empties the list, and a matching one brings the single member
		// back for the removal below.
		type(list, R.id.txtSearch, "侠客");
		list.findViewById(R.id.rltSearch).performClick();
		idle();
		assertEquals(Collections.emptyList(), rows(list, R.id.txtTextName));
		type(list, R.id.txtSearch, "跑腿");
		list.findViewById(R.id.rltSearch).performClick();
		idle();
		// Removing member 501 deletes its factionMember record outright.
		pressRow(list, 0);
		assertEquals("您确定要移除该成员吗？", confirmText());
		confirmOk();
		assertEquals(Collections.emptyList(), rows(list, R.id.txtTextName));
		assertNull(State.first("factionMember", "factionId", 303, "memberId", 501));

		list.findViewById(R.id.txtTopRight).performClick();
		// The manage menu of the premier has review, set admins and transfer leadership, in that
		// order.
		assertEquals(Arrays.asList("面试审核", "设置管理员", "移交帮主"), menu());
		tapMenu(0);
		Intent review = nextIntent(list);
		assertEquals(ApplyListActivity.class.getName(), review.getComponent().getClassName());
		assertEquals("303", review.getStringExtra("factionId"));
	}

	@Test
	public void adminGetsReviewMenuOnly() {
		MemberListActivity list = members("13800000003");
		assertEquals("管理", text(list, R.id.txtTopRight));
		list.findViewById(R.id.txtTopRight).performClick();
		assertEquals(Arrays.asList("面试审核"), menu());
	}

	@Test
	public void memberSeesNicknamesAndExits() {
		MemberListActivity list = members("13800000005");
		// A plain member sees only nicknames, without the real name before the dash.
		assertEquals("逍遥女侠", text(list, R.id.txtPremierName));
		assertEquals(Arrays.asList("校园跑腿王"), rows(list, R.id.txtTextName));
		pressRow(list, 0);
		// Pressing a row as a plain member opens no dialog.
		assertNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("退出组织", text(list, R.id.txtTopRight));
		list.findViewById(R.id.txtTopRight).performClick();
		assertEquals("您确定要退出该组织吗？", confirmText());
		confirmOk();
		assertNull(State.first("factionMember", "factionId", 303, "memberId", 501));
		// After leaving, the exit button is no longer shown.
		assertNotEquals(View.VISIBLE, list.findViewById(R.id.txtTopRight).getVisibility());
	}
}
