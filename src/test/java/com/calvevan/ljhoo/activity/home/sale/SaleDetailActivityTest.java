/*
 * Opens the first gathering's detail screen and checks, in sequence: the page URL built from the
 * domain string and id 353; following, which disables the follow button; one-click sign-up, which
 * after 2100 ms marks the button applied and disables it; and the comment button, which starts
 * CommentListActivity with type activity and outerId 353.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.content.Intent;
import android.webkit.WebView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.comment.CommentListActivity;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SaleDetailActivityTest extends AppTestBase {

	@Test
	public void detailLoadsPageFollowApplyAndComments() {
		SaleDetailActivity detail = openGathering(1);
		assertEquals("353", detail.getIntent().getStringExtra("id"));
		WebView web = (WebView) detail.findViewById(R.id.wbBrowser);
		assertEquals("http://" + detail.getString(R.string.domain) + "/mobile/activity/detail.htm?id=353", shadowOf(web).getLastLoadedUrl());
		assertEquals("一键报名", text(detail, R.id.txtApply));
		assertTrue(detail.findViewById(R.id.rltFollow).isEnabled());

		// Each action idles so that the server reply's toast or dialog is shown before the
		// assertion.
		detail.findViewById(R.id.rltFollow).performClick();
		idle();
		assertEquals("关注成功", toast());
		assertFalse(detail.findViewById(R.id.rltFollow).isEnabled());

		detail.findViewById(R.id.rltApply).performClick();
		idle();
		assertTrue(dialogText().contains("报名成功！"));
		later(2100);
		assertEquals("已报名", text(detail, R.id.txtApply));
		assertFalse(detail.findViewById(R.id.rltApply).isEnabled());
		// Signing up from the detail screen must leave MainActivity.refreshIndex at 0.
		assertEquals(0, MainActivity.refreshIndex);

		detail.findViewById(R.id.rltComment).performClick();
		Intent comments = shadowOf(detail).getNextStartedActivity();
		assertEquals(CommentListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals("activity", comments.getStringExtra("type"));
		assertEquals("353", comments.getStringExtra("outerId"));
	}
}
