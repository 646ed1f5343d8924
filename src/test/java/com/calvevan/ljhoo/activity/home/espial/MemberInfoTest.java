/*
 * Checks what MemberInfoActivity reveals to different viewers. profile starts the activity from an
 * intent and polls until the nickname is filled in. In the first test a manager of faction 302
 * reaches an applicant through the member list, menu entry 0 and the apply list, and sees the real
 * name, phone, apply fields and a dial row. In the second test a member of faction 303 views the
 * premier, who stays a stranger until two friend rows, one in each direction, are inserted.
 */
package com.calvevan.ljhoo.activity.home.espial;

import android.content.Intent;
import android.view.View;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.faction.ApplyListActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.MemberListActivity;
import com.calvevan.ljhoo.activity.home.outer.MemberInfoActivity;

import org.junit.Test;

import static org.junit.Assert.*;

import stub.server.Backend;
import stub.server.State;

/** A25: real name and phone only for managers or mutual friends. */
public class MemberInfoTest extends EspialTestBase {
	/**
	 * The nickname text is non-empty only once the profile has loaded, so it serves as the ready
	 * signal before any other field is read.
	 */
	private MemberInfoActivity profile(Intent intent) {
		MemberInfoActivity info = start(MemberInfoActivity.class, intent);
		waitUntil(() -> text(info, R.id.txtTextName).length() > 0);
		return info;
	}

	@Test
	public void managerSeesApplicantWithNameApplyRowsAndCallRow() {
		FactionDetailActivity detail = factionPage("13800000002", 302);
		detail.findViewById(R.id.rltMember).performClick();
		MemberListActivity members = next(detail);
		members.findViewById(R.id.txtTopRight).performClick();
		tapMenu(0);
		ApplyListActivity review = next(members);
		tapRow(review, 0);
		MemberInfoActivity info = profile(nextIntent(review));
		assertEquals("查看报名信息", text(info, R.id.txtTopTitle));
		assertEquals("校园跑腿王", text(info, R.id.txtTextName));
		assertEquals("赵六", text(info, R.id.txtRealname));
		assertEquals("13800000005", text(info, R.id.txtMobile));
		assertEquals("舞蹈部", text(info, R.id.txtBranch));
		assertEquals("喜欢街舞，想和大家一起练习。", text(info, R.id.txtReason));
		String[] shown = {text(info, R.id.txtGender), text(info, R.id.txtCity), text(info, R.id.txtSchool),
				text(info, R.id.txtExpert), text(info, R.id.txtSquad), text(info, R.id.txtYear),
				text(info, R.id.txtSpecial), text(info, R.id.txtSummary)};
		// The eight profile fields are compared as one array, so a failure shows all of them
		// together.
		assertArrayEquals(new String[] {"女", "广州市", "中山大学", "计算机学院", "计科2班", "2015", "跑步", "使命必达"}, shown);
		assertEquals("加好友", text(info, R.id.txtTopRight));
		info.findViewById(R.id.rltMobile).performClick();
		Intent dial = nextIntent(info);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone row starts ACTION_DIAL with a tel: URI of the shown number; it does not call
		// directly.
		assertEquals("tel:13800000005", dial.getDataString());
	}

	@Test
	public void realNameOnlyForMutualFriends() {
		FactionDetailActivity detail = factionPage(MOBILE, 303);
		detail.findViewById(R.id.rltPremier).performClick();
		Intent toPremier = nextIntent(detail);
		MemberInfoActivity stranger = profile(toPremier);
		assertEquals("查看个人资料", text(stranger, R.id.txtTopTitle));
		assertEquals("逍遥女侠", text(stranger, R.id.txtTextName));
		assertEquals(View.GONE, stranger.findViewById(R.id.rltRealname).getVisibility());
		assertEquals(View.GONE, stranger.findViewById(R.id.rltMobile).getVisibility());

		// Both directions are inserted because only mutual friends qualify. The same toPremier
		// intent is reused, so the server data is the only difference between the two views.
		State.insert("friend", Backend.data("memberId", 1, "friendId", 2));
		State.insert("friend", Backend.data("memberId", 2, "friendId", 1));
		MemberInfoActivity friend = profile(toPremier);
		assertEquals(View.VISIBLE, friend.findViewById(R.id.rltRealname).getVisibility());
		assertEquals("李四", text(friend, R.id.txtRealname));
		// Friends get 聊天 as the top-right action, where the applicant in the first test got 加好友.
		assertEquals("聊天", text(friend, R.id.txtTopRight));
	}
}
