/*
 * Tests a gathering's comment list and the comment send screen. openComments walks from the
 * gathering detail to CommentListActivity. row and rowText build row views straight from the list
 * adapter. pickImage stands for a gallery pick through the app's dialog and an ACTION_PICK result.
 * The send test checks the toasts for empty content and for an empty nickname, then posts with an
 * image and feeds the result back, so the list grows from three rows to four.
 */
package com.calvevan.ljhoo.activity.home.comment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.wsclient.entity.Member;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CommentListActivityTest extends AppTestBase {

	/** Logs in, opens 武林大会, the gathering 街舞大赛 (second row) and its comments. */
	private CommentListActivity openComments() {
		SaleDetailActivity detail = openGathering(2);
		detail.findViewById(R.id.rltComment).performClick();
		return next(detail);
	}

	private static View row(CommentListActivity comments, int i) {
		ListView list = (ListView) comments.findViewById(R.id.ltvList);
		// Position i + 1 skips one leading header, so i = 0 reads adapter position 1. Each call
		// builds a fresh view with no recycled view, so it shows the adapter's current data.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static String rowText(CommentListActivity comments, int i, int id) {
		return ((TextView) row(comments, i).findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsCommentsAndLikeCounts() {
		CommentListActivity comments = openComments();
		assertEquals("评论列表", text(comments, R.id.txtTopTitle));
		assertEquals("发布评论", text(comments, R.id.txtTopRight));
		assertEquals(3, ((ListView) comments.findViewById(R.id.ltvList)).getCount());
		assertEquals("欢迎大家来参加！", rowText(comments, 0, R.id.txtContent));
		assertEquals("逍遥女侠", rowText(comments, 0, R.id.txtName));
		assertEquals(View.VISIBLE, ((LinearLayout) row(comments, 0).findViewById(R.id.lltImages)).getChildAt(0).getVisibility());
		assertEquals("2", rowText(comments, 0, R.id.txtLoveNum));
		// After the like tap and idle, rebuilding row 0 must show the count up by one, from 2 to
		// 3.
		row(comments, 0).findViewById(R.id.rltLove).performClick();
		idle();
		assertEquals("3", rowText(comments, 0, R.id.txtLoveNum));
	}

	/** Taps the first image slot, 相册, and picks a PNG of that file name; waits for its upload. */
	private void pickImage(CommentSendActivity send, String name) throws Exception {
		((LinearLayout) send.findViewById(R.id.lltImages)).getChildAt(0).performClick();
		DialogUtil.dialog.findViewById(R.id.btnBottom1).performClick();
		// getNext, unlike peek, removes the started intent, so later checks on this activity do
		// not see it again.
		ShadowActivity.IntentForResult pick = shadowOf(send).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File png = new File(send.getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A 40x40 bitmap compressed as PNG gives a real image file. When the name has no
			// extension, as with "pick", its type can only come from its content.
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(send).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		View slot = ((LinearLayout) send.findViewById(R.id.lltImages)).getChildAt(0);
		// A non-null content description on the slot is taken as the sign that the upload
		// finished, so the wait polls for it instead of idling for a fixed time.
		waitUntil(() -> slot.getContentDescription() != null);
	}

	@Test
	public void imageFileWithoutExtensionIsUploaded() throws Exception {
		CommentListActivity comments = openComments();
		comments.findViewById(R.id.txtTopRight).performClick();
		CommentSendActivity send = next(comments);
		pickImage(send, "pick");
		// The static DialogUtil.dialog, which opened the picker choice, must no longer be showing
		// once the upload is done.
		assertFalse(DialogUtil.dialog.isShowing());
	}

	@Test
	public void sendCommentWithImageAndItsChecks() throws Exception {
		CommentListActivity comments = openComments();
		comments.findViewById(R.id.txtTopRight).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(comments).peekNextStartedActivityForResult();
		// Request code 1 must match the code under which the send screen's result is fed back
		// further down.
		assertEquals(1, asked.requestCode);
		CommentSendActivity send = next(comments);
		assertEquals("发布评论", text(send, R.id.txtTopTitle));

		send.findViewById(R.id.txtTopRight).performClick();
		assertEquals("评论内容不能为空", toast());
		// The nickname is cleared on the shared static Member.loginer to trigger the second check.
		// It is restored before the real send, since that send uses the same object.
		Member.loginer.setNickname("");
		type(send, R.id.txtContent, "我也来");
		send.findViewById(R.id.txtTopRight).performClick();
		assertEquals("个人资料中昵称为空，不能发表评论", toast());
		Member.loginer.setNickname("江湖小虾");

		pickImage(send, "pick.png");

		send.findViewById(R.id.txtTopRight).performClick();
		idle();
		assertTrue(send.isFinishing());
		// The successful send sets the static SaleDetailActivity.isRefresh flag.
		assertTrue(SaleDetailActivity.isRefresh);
		shadowOf(comments).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		idle();
		assertEquals(4, ((ListView) comments.findViewById(R.id.ltvList)).getCount());
		// The new comment is at row 0, so the list shows the newest comment first.
		assertEquals("我也来", rowText(comments, 0, R.id.txtContent));
		assertEquals(View.VISIBLE, ((LinearLayout) row(comments, 0).findViewById(R.id.lltImages)).getChildAt(0).getVisibility());
	}
}
