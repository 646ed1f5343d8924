/*
 * Drives the login panel, the registration screen and the password recovery screen, checking that
 * each form reports one validation error per click in a fixed order before it contacts the server.
 * It also checks that success sets the static Member.loginer and hands a result back to
 * MainActivity. The helpers open the login panel from the start view, click and then idle, select
 * a spinner entry by its text, and test a view's visibility. Member.loginer is shared static
 * state, so each test reads it only after its own login step.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.util.DensityUtil;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;

public class LoginRegTest extends AppTestBase {
	/**
	 * No idle follows this click; the first test relies on the includeLogin panel being shown.
	 */
	private MainActivity loginPanel() {
		MainActivity main = startMain();
		main.findViewById(R.id.start).performClick();
		return main;
	}

	/**
	 * Runs idle() after the click so that work posted by the click is done before the caller
	 * asserts.
	 */
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Compares each item's toString() and selects the first match. A missing item fails the test
	 * instead of leaving the spinner unchanged.
	 */
	private static void pick(Activity a, int spinner, String item) {
		Spinner s = (Spinner) a.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i).toString())) {
				s.setSelection(i);
				return;
			}
		}
		fail(item + " not in spinner");
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void loginChecksNameAndPasswordThenServer() {
		MainActivity main = loginPanel();
		// The checks run in order: empty name, then empty password, and only then the server,
		// which rejects 000000.
		type(main, R.id.txtLoginName, "");
		click(main, R.id.txtLogin);
		assertEquals("用户名不能为空", toast());
		type(main, R.id.txtLoginName, MOBILE);
		click(main, R.id.txtLogin);
		assertEquals("密码不能为空", toast());
		type(main, R.id.txtPwd, "000000");
		click(main, R.id.txtLogin);
		// The server reply is asynchronous, so the toast is polled. A failed login must leave
		// Member.loginer null and the login panel still showing.
		waitUntil(() -> "密码错误".equals(toast()));
		assertNull(Member.loginer);
		assertTrue(shown(main, R.id.includeLogin));

		// login() replaces main. The password field is then cleared, but a fresh startMain() shows
		// the mobile number prefilled as the login name.
		main = login();
		assertTrue(shown(main, R.id.rlMain));
		assertEquals("", text(main, R.id.txtPwd));
		assertEquals(MOBILE, Member.loginer.getMobilePhone());
		assertEquals(MOBILE, text(startMain(), R.id.txtLoginName));
	}

	@Test
	public void registerPicksSchoolGetsCodeChecksFieldsAndLogsIn() {
		MainActivity main = loginPanel();
		click(main, R.id.txtReg);
		RegActivity reg = next(main);
		assertEquals("注册", text(reg, R.id.txtTopTitle));
		assertEquals("登录", text(reg, R.id.txtTopBack));
		Spinner school = (Spinner) reg.findViewById(R.id.txtSchool);
		// The city list depends on the province, so idle() runs before the city is picked. The
		// school list loads after the city and holds four entries, with the expected school at
		// position 1.
		pick(reg, R.id.txtProvince, "广东省");
		idle();
		pick(reg, R.id.txtCity, "广州市");
		waitUntil(() -> school.getCount() == 4);
		assertEquals("中山大学", school.getItemAtPosition(1).toString());

		// One error per click, in this order: mobile empty, mobile format (2390000009 starts with
		// 2), terms unchecked, school, code, password, nickname.
		click(reg, R.id.txtReg);
		assertEquals("手机号码不能为空", toast());
		type(reg, R.id.txtMobile, "2390000009");
		click(reg, R.id.txtReg);
		assertEquals("手机号码必须是1开头的11位数字", toast());
		type(reg, R.id.txtMobile, "13900000009");
		((CheckBox) reg.findViewById(R.id.ckbAuto)).setChecked(false);
		click(reg, R.id.txtReg);
		assertEquals("您必须同意服务条款才能注册", toast());
		((CheckBox) reg.findViewById(R.id.ckbAuto)).setChecked(true);
		click(reg, R.id.txtReg);
		assertEquals("请选择学校", toast());
		school.setSelection(1);
		click(reg, R.id.txtReg);
		assertEquals("验证码不能为空", toast());
		type(reg, R.id.txtCode, "000000");
		click(reg, R.id.txtReg);
		assertEquals("密码不能为空", toast());
		type(reg, R.id.txtPwd, "abc123");
		click(reg, R.id.txtReg);
		assertEquals("昵称不能为空", toast());
		type(reg, R.id.txtNickname, "新同学");

		// Requesting a code disables the button and shows a seconds countdown. The test lowers
		// DensityUtil.sendCodeSecond to 2 and sleeps, after which the button must be enabled again
		// with its first label.
		TextView getCode = (TextView) reg.findViewById(R.id.txtGetCode);
		click(reg, R.id.txtGetCode);
		waitUntil(() -> getCode.getText().toString().matches("\\d+秒"));
		assertFalse(getCode.isEnabled());
		String code = Backend.smsCode("13900000009");
		assertNotNull(code);
		DensityUtil.sendCodeSecond = 2;
		sleep(1100);
		waitUntil(() -> getCode.isEnabled());
		assertEquals("获取验证码", getCode.getText().toString());

		// Picks a code that surely differs from the issued one: 111111 if the issued code is
		// 000000, otherwise 000000.
		type(reg, R.id.txtCode, code.equals("000000") ? "111111" : "000000");
		click(reg, R.id.txtReg);
		waitUntil(() -> "验证码不正确".equals(toast()));
		assertNull(Member.loginer);
		type(reg, R.id.txtCode, code);
		click(reg, R.id.txtReg);
		// Success finishes RegActivity with RESULT_OK. The result is delivered to MainActivity by
		// hand with receiveResult, after which home shows the lottery panel and the chosen school.
		waitUntil(reg::isFinishing);
		assertEquals("新同学", Member.loginer.getNickname());
		assertEquals("中山大学", Member.loginer.getSchoolName());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
		shadowOf(main).receiveResult(reg.getIntent(), Activity.RESULT_OK, shadowOf(reg).getResultIntent());
		assertTrue(shown(main, R.id.lltLottery));
		assertEquals("中山大学", text(main, R.id.txtTopSchool));
	}

	@Test
	public void findPasswordChecksThenResetsAndLogsIn() {
		MainActivity main = loginPanel();
		click(main, R.id.txtFindPwd);
		FindPwdActivity find = next(main);
		assertEquals("找回密码", text(find, R.id.txtTopTitle));
		// The order here is mobile, then code, then new password. The code is read from
		// Backend.smsCode once the server has issued it.
		click(find, R.id.txtSubmit);
		assertEquals("手机号码不能为空", toast());
		type(find, R.id.txtMobile, MOBILE);
		click(find, R.id.txtGetCode);
		waitUntil(() -> Backend.smsCode(MOBILE) != null);
		click(find, R.id.txtSubmit);
		assertEquals("验证码不能为空", toast());
		type(find, R.id.txtCode, Backend.smsCode(MOBILE));
		click(find, R.id.txtSubmit);
		assertEquals("登录密码不能为空", toast());
		type(find, R.id.txtPwd, "654321");
		click(find, R.id.txtSubmit);
		waitUntil(find::isFinishing);
		assertEquals(MOBILE, Member.loginer.getMobilePhone());
		shadowOf(main).receiveResult(find.getIntent(), Activity.RESULT_OK, shadowOf(find).getResultIntent());
		assertTrue(shown(main, R.id.rltOpreateIndex));

		// Clearing Member.loginer and logging in again with 654321 shows that the reset password
		// was stored on the server.
		Member.loginer = null;
		login(MOBILE, "654321");
		assertEquals(MOBILE, Member.loginer.getMobilePhone());
	}
}
