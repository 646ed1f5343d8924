/*
 * Drives the app's 我的 tab end to end under Robolectric. Each test logs in, opens the tab, taps
 * into one of its screens, and checks both the UI and the member row kept in server State. The tap
 * helpers click a view, run queued work with idle() and return the activity started next, so they
 * can be chained, as in tap(tap(myTab(), R.id.txtSetting), R.id.txtPwd). Validation is checked by
 * submitting with fields left empty and reading the toast. Server replies are awaited with
 * waitUntil before asserting on State.
 */
package com.calvevan.ljhoo.activity.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.wsclient.entity.Member;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;
import stub.server.State;

public class MyJobsTest extends AppTestBase {
	/**
	 * Set by myTab(). The View overload of tap reads the next started activity from it, so myTab()
	 * must run before that overload is used.
	 */
	private MainActivity main;

	/** Logs in and opens the 我的 tab; returns its view. */
	private View myTab() {
		main = login();
		((LinearLayout) main.findViewById(R.id.lltBottom)).getChildAt(4).performClick();
		// Waits 300 ms of simulated time so the tab switch has taken effect before the fragment's
		// view is read.
		later(300);
		return main.fragmenList.get(4).getView();
	}

	/**
	 * Clicks a view inside the tab, lets queued work run, and returns the activity main started,
	 * typed as the caller expects. A wrong expected type fails with ClassCastException at the call
	 * site.
	 */
	private <T extends Activity> T tap(View tab, int id) {
		tab.findViewById(id).performClick();
		idle();
		return next(main);
	}

	/**
	 * Same as above, but for a view in an already open screen, so the returned activity is the one
	 * that screen started.
	 */
	private <T extends Activity> T tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return next(a);
	}

	/**
	 * Clicks without expecting a new screen. Submit buttons use it, and their effect is read from
	 * toasts, dialogs or State.
	 */
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Reads the server row with id 1, which these tests compare against Member.loginer, so it
	 * shows what the app actually saved.
	 */
	private static JSONObject me() {
		return State.byId("member", 1);
	}

	@Test
	public void myTabShowsMemberAndOpensItsScreens() {
		View tab = myTab();
		assertEquals("江湖小虾", text(tab, R.id.txtNickname));
		// Each tap returns the screen opened from the tab, and its top title tells which screen it
		// is.
		assertEquals("个人资料", text(tap(tab, R.id.rltPhoto), R.id.txtTopTitle));
		assertEquals("我的大会", text(tap(tab, R.id.txtActivity), R.id.txtTopTitle));
		assertEquals("我的江湖", text(tap(tab, R.id.txtFaction), R.id.txtTopTitle));
		Activity about = tap(tab, R.id.txtAbout);
		assertEquals("关于我们", text(about, R.id.txtTopTitle));
		assertEquals("我的", text(about, R.id.txtTopBack));
		assertTrue(text(about, R.id.txtAbout).startsWith("同学们的校园生活助手"));
		// When reached from this tab, the about screen must keep its feedback entry hidden.
		assertEquals(View.GONE, about.findViewById(R.id.txtOpinion).getVisibility());
	}

	/**
	 * Works for any TextView, including EditText fields and top-bar labels. An id that is not a
	 * TextView fails with ClassCastException.
	 */
	private static String text(View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void editProfileUploadsAvatarAndSaves() throws Exception {
		EditInfoActivity edit = tap(myTab(), R.id.rltPhoto);
		assertEquals("江湖小虾", text(edit, R.id.txtNickname));
		assertEquals("广州市", text(edit, R.id.txtCity));
		assertEquals("中山大学", text(edit, R.id.txtSchool));
		assertTrue(((RadioButton) edit.findViewById(R.id.rdbBoy)).isChecked());
		Spinner expert = (Spinner) edit.findViewById(R.id.txtExpert);
		// The expert list fills asynchronously, so the test waits for all five entries before
		// reading the selected one.
		waitUntil(() -> expert.getCount() == 5);
		assertEquals("计算机学院", expert.getSelectedItem().toString());

		// The photo entry opens a DialogUtil dialog, and its first bottom button starts the
		// gallery pick checked next.
		click(edit, R.id.rltTextPhoto);
		DialogUtil.dialog.findViewById(R.id.btnBottom1).performClick();
		IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// A real 20x20 PNG is written to the cache dir so that the pick result points at a
		// readable file URI.
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Returning the pick result makes the screen start a crop request. The crop result then
		// carries the bitmap under the data extra.
		shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		idle();
		// The upload runs off the main thread. Polling until the avatar is no longer the seeded
		// m1.png shows the server stored a new one, and the logged-in member must carry the same
		// value.
		waitUntil(() -> !"m1.png".equals(me().optString("avatar")));
		assertEquals(me().optString("avatar"), Member.loginer.getAvatar());

		// An empty nickname must be rejected with a toast before anything is sent.
		type(edit, R.id.txtNickname, "");
		edit.findViewById(R.id.txtTopRight).performClick();
		assertEquals("昵称不能为空", toast());
		type(edit, R.id.txtNickname, "大侠");
		// Expert index 2 should save as expertId 202, and year index 1 as the current year, as
		// checked against the row below.
		expert.setSelection(2);
		((Spinner) edit.findViewById(R.id.txtYear)).setSelection(1);
		((RadioButton) edit.findViewById(R.id.rdbGirl)).setChecked(true);
		click(edit, R.id.txtTopRight);
		// The screen finishes only after the save, so waiting on isFinishing orders the State
		// reads after it.
		waitUntil(edit::isFinishing);
		assertEquals("大侠", me().optString("nickname"));
		assertEquals("女", me().optString("gender"));
		assertEquals(202, me().optLong("expertId"));
		assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), me().optInt("inYear"));
		assertEquals("大侠", Member.loginer.getNickname());
	}

	@Test
	public void feedbackAndOrganisationApplicationAreSent() {
		View tab = myTab();
		OpinionAboutActivity opinion = tap(tab, R.id.txtOpinion);
		assertEquals("提交", text(opinion, R.id.txtTopRight));
		click(opinion, R.id.txtTopRight);
		assertEquals("意见或建议不能为空", toast());
		type(opinion, R.id.txtOpinion, "多办活动");
		click(opinion, R.id.txtTopRight);
		// A count of exactly one shows the feedback was stored once and not duplicated.
		waitUntil(() -> State.count("opinion", "content", "多办活动") == 1);
		waitUntil(() -> dialogText().equals("感谢您对我们提出宝贵的意见\n或建议，我们会认真处理！"));
		// The thanks dialog is followed by the screen closing, and 2000 ms of simulated time
		// covers that delay.
		later(2000);
		assertTrue(opinion.isFinishing());

		// The same tab view is reused. The organisation application is stored in the same opinion
		// table as feedback, as the count below shows.
		RegFactionActivity reg = tap(tab, R.id.txtRegFaction);
		assertEquals("申请注册官方学生组织", text(reg, R.id.txtTopTitle));
		click(reg, R.id.txtTopRight);
		assertEquals("内容不能为空", toast());
		type(reg, R.id.txtOpinion, "广州，中山大学，学生会");
		click(reg, R.id.txtTopRight);
		waitUntil(() -> "感谢您的参与，我们将在24小时内与您联系！".equals(dialogText()));
		assertEquals(1, State.count("opinion", "content", "广州，中山大学，学生会"));
	}

	@Test
	public void feedbackIsSentAsTyped() {
		OpinionAboutActivity opinion = tap(myTab(), R.id.txtOpinion);
		// Characters that have meaning in a form body (&, = and +) and the % sign must arrive
		// unchanged. That shows the content is encoded before it is sent.
		type(opinion, R.id.txtOpinion, "活动多&费用少=满意 100%+");
		click(opinion, R.id.txtTopRight);
		waitUntil(() -> State.count("opinion", "content", "活动多&费用少=满意 100%+") == 1);
	}

	@Test
	public void loginAfterForcedLogoutSeenInFeedbackOpensMain() {
		OpinionAboutActivity opinion = tap(myTab(), R.id.txtOpinion);
		// Logging in elsewhere replaces this session's key, so the next request gets the
		// forced-logout reply.
		Backend.loginElsewhere(MOBILE);
		type(opinion, R.id.txtOpinion, "多办活动");
		click(opinion, R.id.txtTopRight);
		waitUntil(() -> "您的账号已在其它设备登录，被迫下线！".equals(dialogText()));
		later(2000);
		// After the dialog, a new MainActivity shows the login panel. Logging in there again must
		// bring back the main layout and the school title.
		MainActivity again = next(opinion);
		assertEquals(View.VISIBLE, again.findViewById(R.id.includeLogin).getVisibility());
		type(again, R.id.txtLoginName, MOBILE);
		type(again, R.id.txtPwd, "123456");
		click(again, R.id.txtLogin);
		waitUntil(() -> again.findViewById(R.id.rlMain).getVisibility() == View.VISIBLE);
		waitUntil(() -> "中山大学".equals(text(again, R.id.txtTopSchool)));
	}

	@Test
	public void settingsShowTermsAndLogOut() {
		SettingActivity setting = tap(myTab(), R.id.txtSetting);
		assertEquals("设置", text(setting, R.id.txtTopTitle));
		Activity terms = tap(setting, R.id.txtPropty);
		assertEquals("服务条款", text(terms, R.id.txtTopTitle));
		assertTrue(text(terms, R.id.txtAbout).startsWith("服务条款"));

		// Main is stopped while the settings screen is in front, so the restart and result
		// delivery below follow the usual lifecycle order.
		ReflectionHelpers.callInstanceMethod(main, "onStop");
		click(setting, R.id.txtExit);
		assertTrue(setting.isFinishing());
		assertNull(Member.loginer);
		// Logging out clears the in-memory member and deletes the saved member file.
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "memberInfo.app").exists());
		// Android 15 starts the main screen again before it hands over the result.
		ReflectionHelpers.callInstanceMethod(main, "onRestart");
		ReflectionHelpers.callInstanceMethod(main, "onStart");
		// The settings screen's result intent is handed to main by hand, and main must then show
		// the login panel.
		shadowOf(main).receiveResult(setting.getIntent(), Activity.RESULT_OK, shadowOf(setting).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.includeLogin).getVisibility());
	}

	@Test
	public void changePasswordChecksFieldsThenSends() {
		EditPassActivity pass = tap(tap(myTab(), R.id.txtSetting), R.id.txtPwd);
		// Each pass submits with the next field still empty, expects its toast, then fills that
		// field. This proves the three checks in order: old, new, confirm.
		String[] checks = {"原密码不能为空", "新密码不能为空", "确认密码不能为空"};
		int[] fields = {R.id.txtOldPwd, R.id.txtNewPwd, R.id.txtNewPwd2};
		for (int i = 0; i < 3; i++) {
			click(pass, R.id.txtSubmit);
			assertEquals(checks[i], toast());
			type(pass, fields[i], "111111");
		}
		// With all three fields filled, a mismatched confirmation is caught locally. Once they
		// match, the server rejects the old password 111111, and only the real one, 123456,
		// succeeds.
		type(pass, R.id.txtNewPwd2, "222222");
		click(pass, R.id.txtSubmit);
		assertEquals("新密码和确认密码不一致", toast());
		type(pass, R.id.txtNewPwd2, "111111");
		click(pass, R.id.txtSubmit);
		waitUntil(() -> "原密码不正确".equals(toast()));
		type(pass, R.id.txtOldPwd, "123456");
		click(pass, R.id.txtSubmit);
		waitUntil(() -> "密码已经修改，请牢记！".equals(dialogText()));
		// The server keeps the MD5 of the password, so the row is compared with State.md5 of the
		// new one.
		assertEquals(State.md5("111111"), me().optString("pwd"));
	}

	@Test
	public void rebindMobileNeedsCodeAndPassword() {
		EditMobileActivity mobile = tap(tap(myTab(), R.id.txtSetting), R.id.txtMobile);
		assertEquals("绑定手机", text(mobile, R.id.txtTopTitle));
		click(mobile, R.id.txtSubmit);
		assertEquals("手机号码不能为空", toast());
		type(mobile, R.id.txtMobile, "13900000008");
		// Requesting a code makes the backend record one for this number, and the test reads it
		// back with Backend.smsCode.
		click(mobile, R.id.txtGetCode);
		waitUntil(() -> Backend.smsCode("13900000008") != null);
		click(mobile, R.id.txtSubmit);
		assertEquals("验证码不能为空", toast());
		// The wrong code x passes the local check, which then stops at the empty password. The
		// server rejects it only after a password is given.
		type(mobile, R.id.txtCode, "x");
		click(mobile, R.id.txtSubmit);
		assertEquals("登录密码不能为空", toast());
		type(mobile, R.id.txtPwd, "123456");
		click(mobile, R.id.txtSubmit);
		waitUntil(() -> "验证码不正确".equals(toast()));
		type(mobile, R.id.txtCode, Backend.smsCode("13900000008"));
		click(mobile, R.id.txtSubmit);
		waitUntil(() -> "手机号码修改成功，您可以用新手机登录了！".equals(dialogText()));
		assertEquals("13900000008", Member.loginer.getMobilePhone());
		assertEquals("13900000008", me().optString("mobilePhone"));
	}
}
