/*
 * Tests the faction detail page for visitors, members and managers. The first test opens faction
 * 303 from the category list and checks the shown fields. It then follows the faction, opens the
 * premier's profile and files a join application through the apply form, whose fields are
 * validated in order. The page is then cycled through its lifecycle so that it reloads and shows
 * the pending state. Other tests cover the member's group-chat notice, the manager-only name flag,
 * the incomplete-profile prompt, and the gathering and news lists of faction 302.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialActivity;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.activity.home.outer.MemberInfoActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.activity.dynamic.DetailActivity;
import com.calvevan.ljhoo.activity.dynamic.FactionDynamicActivity;

import java.util.Arrays;

import org.apache.commons.wsclient.entity.Member;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

import stub.server.State;

public class FactionDetailActivityTest extends EspialTestBase {
	/**
	 * Reads a TextView found inside a given container, for layouts whose child ids repeat outside
	 * it.
	 */
	private static String sub(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void homePageShowsFactionFollowsAndAppliesToJoin() {
		EspialActivity espial = espial(MOBILE);
		((ViewGroup) espial.findViewById(R.id.lltList)).getChildAt(2).performClick();
		FactionListActivity list = next(espial);
		tapRow(list, 0);
		// The controller is kept, rather than using next(), so the page can be paused and resumed
		// later to force a reload.
		ActivityController<FactionDetailActivity> c = Robolectric.buildActivity(FactionDetailActivity.class, nextIntent(list)).setup();
		FactionDetailActivity detail = c.get();
		idle();
		assertEquals("摄影兴趣帮.中山大学", text(detail, R.id.txtFactionName));
		assertEquals("成员\n3", text(detail, R.id.txtMember));
		assertEquals("用镜头记录校园。", text(detail, R.id.txtSummary));
		assertEquals("逍遥女侠", text(detail, R.id.txtPremierName));
		assertEquals(1, ((ViewGroup) detail.findViewById(R.id.lltAdmins)).getChildCount());
		assertEquals("外拍回顾", sub(detail.findViewById(R.id.lltDynamics), R.id.txtTitle));
		assertEquals("校园摄影展", sub(detail.findViewById(R.id.lltActivitys), R.id.txtSaleName));
		// Following raises the count from 2 to 3 and disables the follow button, so a second
		// follow is not possible.
		assertEquals("2", text(detail, R.id.txtFollowNum));

		detail.findViewById(R.id.rltFollow).performClick();
		idle();
		assertEquals("3", text(detail, R.id.txtFollowNum));
		assertFalse(detail.findViewById(R.id.rltFollow).isEnabled());

		detail.findViewById(R.id.rltPremier).performClick();
		Intent info = nextIntent(detail);
		assertEquals(MemberInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("2", info.getStringExtra("id"));
		// A visitor opens the premier's profile with showName false, and the manager in the second
		// test gets true.
		assertEquals("false", info.getStringExtra("showName"));

		assertEquals("申请加入", text(detail, R.id.txtJoin));
		detail.findViewById(R.id.txtJoin).performClick();
		SendApplyActivity apply = next(detail);
		assertEquals("申请加入组织", text(apply, R.id.txtTopTitle));
		apply.findViewById(R.id.txtTopRight).performClick();
		assertEquals("申报部门不能为空", toast());
		type(apply, R.id.txtBranch, "摄影部");
		apply.findViewById(R.id.txtTopRight).performClick();
		assertEquals("申请理由不能为空", toast());
		type(apply, R.id.txtReason, "爱拍照");
		apply.findViewById(R.id.txtTopRight).performClick();
		idle();
		// The success dialog stays up for about two seconds before the form closes itself, hence
		// later(2100).
		assertTrue(dialogText().contains("申请成功，请耐心等待\n组织管理员的审核！"));
		later(2100);
		assertTrue(apply.isFinishing());
		// The application notifies the premier (member 2) of faction 303 with a fixed title.
		assertEquals(1, State.count("notice", "acceptId", 2, "factionId", 303, "title", "申请加入组织提醒帮主审核"));

		// Restarting the page reloads it, and the join button then shows the waiting state and is
		// disabled.
		c.pause().stop().restart().start().resume();
		idle();
		assertEquals("等待审核", text(detail, R.id.txtJoin));
		assertFalse(detail.findViewById(R.id.txtJoin).isEnabled());
	}

	@Test
	public void memberGetsGroupChatNoticeAndManagerSeesNames() {
		FactionDetailActivity detail = factionPage("13800000005", 303);
		// For a member the join button becomes a group-chat button, which only shows a
		// not-yet-available dialog.
		assertEquals("发起群聊", text(detail, R.id.txtJoin));
		detail.findViewById(R.id.txtJoin).performClick();
		assertTrue(dialogText().contains("该功能暂未开通，请耐心等待..."));

		FactionDetailActivity admin = factionPage("13800000003", 303);
		admin.findViewById(R.id.rltPremier).performClick();
		assertEquals("true", nextIntent(admin).getStringExtra("showName"));
	}

	@Test
	public void pendingApplyWaitsAndIncompleteProfileIsAsked() {
		FactionDetailActivity detail = factionPage("13800000005", 302);
		assertEquals("等待审核", text(detail, R.id.txtJoin));
		assertFalse(detail.findViewById(R.id.txtJoin).isEnabled());

		FactionDetailActivity other = factionPage(MOBILE, 302);
		// Clearing the year of entry leaves the logged-in profile incomplete, which blocks
		// applying and offers to open the profile editor.
		Member.loginer.setInYear(0);
		other.findViewById(R.id.txtJoin).performClick();
		assertEquals("必须完善个人资料才能申请加入，是否立即去完善资料？", confirmText());
		confirmOk();
		assertEquals(EditInfoActivity.class.getName(), nextIntent(other).getComponent().getClassName());
	}

	/**
	 * Dialog text shown when a non-manager taps the publish button on either the gathering list or
	 * the news list.
	 */
	private static final String ONLY_MANAGERS = "请登录帮派后台管理系统，\n发布“帮派活动”和“帮派动态，\n只有帮主和管理员有权限哦~”";

	/** A22. */
	@Test
	public void gatheringsAndNewsOfOneFaction() throws Exception {
		// The default user is neither premier nor admin of 302, so both publish buttons show the
		// same manager-only dialog.
		FactionDetailActivity detail = factionPage(MOBILE, 302);
		detail.findViewById(R.id.txtFactionSale).performClick();
		SaleListActivity sales = next(detail);
		assertEquals("帮派活动", text(sales, R.id.txtTopTitle));
		assertEquals(Arrays.asList("街舞大赛", "街舞交流会"), rows(sales, R.id.txtSaleName));
		tapRow(sales, 0);
		Intent sale = nextIntent(sales);
		assertEquals(SaleDetailActivity.class.getName(), sale.getComponent().getClassName());
		assertEquals("351", sale.getStringExtra("id"));
		sales.findViewById(R.id.txtTopRight).performClick();
		assertTrue(dialogText().contains(ONLY_MANAGERS));

		detail.findViewById(R.id.txtFactionDynamic).performClick();
		FactionDynamicActivity news = next(detail);
		assertEquals("帮派动态", text(news, R.id.txtTopTitle));
		assertEquals(Arrays.asList("排练通知"), rows(news, R.id.txtTitle));
		news.findViewById(R.id.txtTopRight).performClick();
		assertTrue(dialogText().contains(ONLY_MANAGERS));
		tapRow(news, 0);
		// The news detail is taken from main, not from the news list, and carries the news item as
		// a JSON string extra.
		Intent open = nextIntent(main);
		assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("排练通知", new JSONObject(open.getStringExtra("dynamic")).getString("title"));
	}
}
