/*
 * Tests adding a friend from a profile, handling friend requests reached through their notice, and
 * the friends list with its search and delete. Tests prepare server rows through State and wait
 * with until(), because replies come back asynchronously.
 */
package com.calvevan.ljhoo.activity.message;

import android.widget.ListView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.MemberInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stub.server.State;

import static org.junit.Assert.*;

/** A25's add-friend button, A31 friend requests (from the notice they leave, A29) and A30 friends. */
public class FriendJobsTest extends MessageTestBase {

	@Test
	public void addFriendFromProfileLeavesTheOtherANotice() {
		MainActivity main = login();
		// Waits for the profile's top-right add-friend label. The reason typed into the input
		// dialog becomes the content of a notice addressed to member 2.
		main.showMemberInfo(2, false, null, null);
		final MemberInfoActivity info = next(main);
		until(() -> "加好友".equals(text(info, R.id.txtTopRight)));
		info.findViewById(R.id.txtTopRight).performClick();
		assertEquals("请求加好友", input("我是张三"));
		until(() -> texts(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).contains("请求已经发送\n请耐心等待对方的确认！"));
		assertTrue(State.hasApply(1, 2));
		assertEquals("我是张三", State.first("notice", "acceptId", 2, "title", "申请加好友等待对方确认").optString("content"));
	}

	@Test
	public void noticeOpensRequestsAcceptingMakesFriendsThenFriendIsDeleted() throws Exception {
		// The request from 3 to 1 shows the new-notice marker after login. Row 1 of the notice
		// list is that request, starting with the sender's school text.
		apply(3, 1);
		MainActivity main = login();
		until(() -> com.calvevan.ljhoo.fragment.MessageFragment.imgNewNotice.getVisibility() == android.view.View.VISIBLE);
		main.findViewById(R.id.rltNotice).performClick();
		NoticeActivity notices = next(main);
		ListView list = (ListView) notices.findViewById(R.id.ltvList);
		assertTrue(texts(row(list, 1)).startsWith("深大剑客|"));
		click(list, 1);
		final ApplyActivity apply = next(notices);
		final ListView applies = (ListView) apply.findViewById(R.id.ltvList);
		until(() -> applies.getAdapter().getCount() == 3);
		// Accepting row 1 makes 1 and 3 friends both ways and sets NoticeActivity.isOpenFriend.
		// FriendActivity is only started from onStart, which is called here by reflection.
		row(applies, 1).findViewById(R.id.txtOver).performClick();
		assertEquals("同意请求", input("欢迎"));
		until(() -> NoticeActivity.isOpenFriend);
		assertTrue(State.isFriend(1, 3) && State.isFriend(3, 1));

		org.robolectric.util.ReflectionHelpers.callInstanceMethod(notices, "onStart");
		final FriendActivity friends = next(notices);
		final ListView rows = (ListView) friends.findViewById(R.id.ltvList);
		until(() -> rows.getAdapter().getCount() == 3);
		assertTrue(texts(row(rows, 1)).contains("王五 -- 深大剑客"));
		// A long press and confirmation remove only this friendship, shrinking the list from 3
		// rows to 2.
		longPress(rows, 1);
		assertEquals("您确定要删除该好友吗？", confirmYes());
		until(() -> !State.isFriend(1, 3));
		until(() -> rows.getAdapter().getCount() == 2);
	}

	@Test
	public void rejectSearchAndFriendsWhoDroppedMe() throws Exception {
		// With two pending requests the list shows four rows and the search narrows it to three.
		// The rejected row 1 is member 2's request, as hasApply(2, 1) then turns false.
		apply(3, 1);
		apply(2, 1);
		login();
		MainActivity main = (MainActivity) com.calvevan.ljhoo.common.LjhooUtil.getMain();
		main.jump(FriendActivity.class, null, null, null, null);
		FriendActivity friends = next(main);
		friends.findViewById(R.id.txtTopRight).performClick();
		final ApplyActivity apply = next(friends);
		final ListView applies = (ListView) apply.findViewById(R.id.ltvList);
		until(() -> applies.getAdapter().getCount() == 4);
		type(apply, R.id.txtSearch, "逍遥");
		apply.findViewById(R.id.rltSearch).performClick();
		until(() -> applies.getAdapter().getCount() == 3);
		row(applies, 1).findViewById(R.id.txtNot).performClick();
		assertEquals("拒绝请求", input(""));
		until(() -> applies.getAdapter().getCount() == 2);
		assertFalse(State.isFriend(1, 2) || State.hasApply(2, 1));
		// Rejecting a request must not flag the friends list for refresh.
		assertFalse(FriendActivity.isRefresh);

		// Afterwards member 1 lists 3 as a friend, but 3 no longer lists 1, so that row is
		// refused. After the search is cleared, row 1 opens a profile with showName true.
		friends(1, 2);
		friends(1, 3);
		State.remove("friend", "memberId", 3, "friendId", 1);
		friends.onUpdate();
		final ListView rows = (ListView) friends.findViewById(R.id.ltvList);
		until(() -> rows.getAdapter().getCount() == 4);
		type(friends, R.id.txtSearch, "深大");
		friends.findViewById(R.id.rltSearch).performClick();
		until(() -> rows.getAdapter().getCount() == 3);
		click(rows, 1);
		assertEquals("您已经不是对方的好友，不能进入", toast());
		type(friends, R.id.txtSearch, "");
		friends.findViewById(R.id.rltSearch).performClick();
		until(() -> rows.getAdapter().getCount() == 4);
		click(rows, 1);
		MemberInfoActivity info = next(friends);
		assertEquals("true", info.getIntent().getStringExtra("showName"));
	}

	/** A friend request from a to b, as the stand-in stores it, with b's notice. */
	static void apply(long a, long b) throws Exception {
		// Reads a's member row first, so a must exist in State. The stored request has status
		// wait, and b's notice carries a's nickname, avatar and school.
		org.json.JSONObject m = State.byId("member", a);
		State.insert("friendApply", new org.json.JSONObject().put("applyId", a).put("acceptId", b)
				.put("reason", "交个朋友").put("status", "wait").put("createTime", "2024-05-01 10:00:00"));
		State.notice(b, "申请加好友等待对方确认", "交个朋友", 0, a, m.optString("nickname"), m.optString("avatar"), m.optString("schoolName"));
	}
}
