/*
 * Tests the application review list of faction 302 as its premier, opened through menu entry 0 of
 * the member list. One applicant is shown. Notifying them needs non-empty text and stores a
 * notice, and accepting turns them into a member. Rejecting also needs a reason, marks apply 521
 * as refused and adds no member record.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.view.View;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import static org.junit.Assert.*;

import stub.server.State;

public class ApplyListActivityTest extends EspialTestBase {
	/** Premier of 街舞社: faction page → 成员 → 管理 → 面试审核. */
	private ApplyListActivity review() {
		FactionDetailActivity detail = factionPage("13800000002", 302);
		detail.findViewById(R.id.rltMember).performClick();
		MemberListActivity members = next(detail);
		members.findViewById(R.id.txtTopRight).performClick();
		// Menu entry 0 is the review screen.
		tapMenu(0);
		return next(members);
	}

	@Test
	public void notifyThenAcceptMakesAMember() {
		ApplyListActivity list = review();
		assertEquals("面试审核", text(list, R.id.txtTopTitle));
		assertEquals(Arrays.asList("赵六"), rows(list, R.id.txtTextName));
		row(list, 0).findViewById(R.id.txtNotice).performClick();
		// Submitting empty text only shows a toast, so the row's button is tapped again for a
		// second attempt.
		input("");
		assertEquals("通知内容不能为空", toast());
		row(list, 0).findViewById(R.id.txtNotice).performClick();
		input("周六下午面试");
		// The notice goes to applicant 501 under a fixed title, with the typed text as its
		// content.
		assertEquals(1, State.count("notice", "acceptId", 501, "title", "面试通知", "content", "周六下午面试"));
		// Once the notice is sent, the notify button on that row is hidden.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.txtNotice).getVisibility());

		// Accepting runs asynchronously. After idle() the row is gone and a member record with
		// role member exists for 501.
		row(list, 0).findViewById(R.id.txtOver).performClick();
		idle();
		assertEquals(Collections.emptyList(), rows(list, R.id.txtTextName));
		assertEquals("member", State.first("factionMember", "factionId", 302, "memberId", 501).optString("role"));
	}

	@Test
	public void rejectNeedsAReason() {
		ApplyListActivity list = review();
		row(list, 0).findViewById(R.id.txtNot).performClick();
		input("");
		assertEquals("拒绝理由不能为空", toast());
		row(list, 0).findViewById(R.id.txtNot).performClick();
		// A valid reason both removes the row and updates the stored application, without a
		// separate idle().
		input("名额已满");
		assertEquals(Collections.emptyList(), rows(list, R.id.txtTextName));
		assertEquals("refuse", State.byId("factionApply", 521).optString("status"));
		assertNull(State.first("factionMember", "factionId", 302, "memberId", 501));
	}
}
