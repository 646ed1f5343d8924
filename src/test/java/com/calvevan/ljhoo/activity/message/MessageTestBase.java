package com.calvevan.ljhoo.activity.message;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.MemberInfoActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.shadows.ShadowDialog;

import stub.server.State;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the message screens: list rows, long press, the app's dialogs, friend rows on the stand-in. */
public abstract class MessageTestBase extends AppTestBase {

	/** Screens left open by an earlier test would count as open (messages stored as read, no notification). */
	@org.junit.Before
	public void forgetOpenScreens() {
		// These are static, so values left by one test would make the next one treat messages as
		// already read.
		ChatActivity.bean = null;
		NoticeActivity.bean = null;
		NoticeActivity.isOpenFriend = false;
		FriendActivity.isRefresh = false;
	}

	/** Opens the member's profile from the main screen, then its 聊天 screen. */
	protected ChatActivity openChat(MainActivity main, long id) {
		main.showMemberInfo(id, false, null, null);
		final MemberInfoActivity info = next(main);
		until(() -> "聊天".equals(text(info, R.id.txtTopRight)));
		info.findViewById(R.id.txtTopRight).performClick();
		return next(info);
	}

	/** Makes a and b friends of each other on the stand-in. */
	protected static void friends(long a, long b) {
		try {
			State.insert("friend", new org.json.JSONObject().put("memberId", a).put("friendId", b));
			State.insert("friend", new org.json.JSONObject().put("memberId", b).put("friendId", a));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Moves the clock on until the condition holds (replies come back on other threads, some after a delay). */
	protected void until(java.util.concurrent.Callable<Boolean> condition) {
		try {
			// Up to 60 steps of 100 ms (6 s of clock). The final call asserts, so a timeout fails
			// with a message, and an exception from the condition becomes an AssertionError.
			for (int i = 0; i < 60 && !condition.call(); i++) later(100);
			org.junit.Assert.assertTrue("condition not reached", condition.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The row view at the list position (headers count), as the list lays it out. */
	protected static View row(ListView list, int position) {
		// Measuring and laying out at 480 by 4000 makes the list create child views. getChildAt
		// counts from the first visible position, so the offset is subtracted.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static void click(ListView list, int position) {
		// Passes the laid-out row so listeners that read the clicked view get a real one.
		list.performItemClick(row(list, position), position, 0);
	}

	/** A long press: the list's context-menu listener gets the row's menu info. */
	protected static void longPress(ListView list, int position) {
		try {
			// The context menu listener has no public getter, so it is read from View's listener
			// info and called with an AdapterContextMenuInfo. The menu passed is null.
			Method m = View.class.getDeclaredMethod("getListenerInfo");
			m.setAccessible(true);
			Object info = m.invoke(list);
			Field f = info.getClass().getDeclaredField("mOnCreateContextMenuListener");
			f.setAccessible(true);
			((View.OnCreateContextMenuListener) f.get(info)).onCreateContextMenu(null, list,
					new AdapterView.AdapterContextMenuInfo(row(list, position), position, 0));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Types into the app's input dialog and confirms it; returns the dialog's title. */
	protected static String input(String value) {
		Dialog d = DialogUtil.dialog;
		// The title is read before confirming, while the dialog is still the one that was typed
		// into.
		String title = ((TextView) d.findViewById(R.id.txtDialogTitle)).getText().toString();
		((TextView) d.findViewById(R.id.txtInput)).setText(value);
		d.findViewById(R.id.btnConfirm).performClick();
		return title;
	}

	/** Presses OK on the latest AlertDialog (confirm), returning its message. */
	protected String confirmYes() {
		android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The message is read before the click that answers the dialog.
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return msg;
	}

	/** All texts of a view tree joined, for asserting what a row or dialog shows. */
	protected static String texts(View v) {
		// Depth first, each text followed by "|", so a check like contains("消息1|") cannot also
		// match message 17; views without text add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
