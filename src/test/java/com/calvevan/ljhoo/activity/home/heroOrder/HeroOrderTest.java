/*
 * Tests the errand feature: the nearby list, the user's own errand tabs, sending an errand, and
 * its detail page for a visitor, the sender and the taker. Each test resets the resolved city id,
 * and fix() sets a GPS position and waits until RegionService resolves a city, so a test without
 * fix() runs without a location. Helpers start activities directly with string extras, read list
 * rows as "title|status|other" strings, and walk the tabs of the user's errands. Some helpers also
 * drive the date dialog, the send button, and the confirm dialog with the success layer after it.
 */
package com.calvevan.ljhoo.activity.home.heroOrder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.service.RegionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class HeroOrderTest extends AppTestBase {

	@Before
	public void noFix() {
		// Clearing the static city id before each test keeps one test's resolved location out of
		// the next.
		RegionService.point_city_id = 0;
	}

	/** The device reports a position near Guangzhou; the app resolves its city. */
	private void fix() {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(113.2644);
		location.setLatitude(23.1291);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		// Waits for the asynchronous resolution, since the nearby list needs a positive city id.
		waitUntil(() -> RegionService.point_city_id > 0);
	}

	/** Started as the system starts a declared activity. */
	private <T extends Activity> T start(Class<T> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras come as key/value pairs, so start(cls, "id", "551") puts id=551. An odd count
		// would run past the array.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		T activity = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** "title|status|other" of each row the list shows. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// Skips header and footer views, so only data rows are read.
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.add(t(row, R.id.txtTitle) + "|" + t(row, R.id.txtStatus) + "|" + t(row, R.id.txtOther));
		}
		return rows;
	}

	private static String t(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the list's first row (below the pull-to-refresh header). */
	private static void tapFirst(ListView list) {
		// Position 1 assumes exactly one header view, the pull-to-refresh one.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
	}

	/** Opens the date-time dialog, moves its date on by the given days and confirms it. */
	private static void pickTime(SendActivity send, int days) {
		send.findViewById(R.id.txtTime).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.btnConfirm).performClick();
		assertTrue(text(send, R.id.txtTime).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(c.getTime())));
	}

	/** Sends and returns the message the user then sees. */
	private String send(SendActivity send) {
		// Resetting first makes toast() return this send's message and not an earlier one.
		ShadowToast.reset();
		send.findViewById(R.id.txtTopRight).performClick();
		idle();
		return toast();
	}

	/** Confirms the 提示 question, then returns the text of the success layer that follows. */
	private String confirm(String question) {
		// Fails if the question differs. After the positive button and idle(), the newest dialog
		// is the success layer.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		return texts(root);
	}

	/**
	 * Joins the text of every TextView under v, depth-first, without separators.
	 */
	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Rows of each tab of my errands, keyed by the detail type a tap on its first row opens. */
	private static Map<String, List<String>> tabs(Activity my) {
		ViewPager pager = (ViewPager) my.findViewById(R.id.viewPager);
		Map<String, List<String>> tabs = new HashMap<String, List<String>>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.ltvList);
			tapFirst(list);
			tabs.put(shadowOf(my).getNextStartedActivity().getStringExtra("detailType"), rows(list));
		}
		return tabs;
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void nearbyListShowsOpenErrandsAroundTheFix() {
		login();
		fix();
		ListActivity list = start(ListActivity.class);
		assertEquals("江湖英雄令", text(list, R.id.txtTopTitle));
		assertEquals("发任务", text(list, R.id.txtTopRight));
		ListView listView = (ListView) list.findViewById(R.id.ltvList);
		List<String> rows = rows(listView);
		assertEquals(2, rows.size());
		String row = texts(listView.getAdapter().getView(1, null, listView));
		// The -1 limit keeps trailing empty parts, so 4 parts means the labels time, place and
		// content occur three times in all.
		assertEquals(row, 4, row.split("时间：|地点：|内容：", -1).length);
		assertTrue(rows.get(0), rows.get(0).matches("主题：帮取快递\\|等待接单\\|距离：\\d+m"));
		// The nearer errand shows whole metres and the farther one kilometres with two decimals.
		assertTrue(rows.get(1), rows.get(1).matches("主题：代买午饭\\|等待接单\\|距离：\\d\\.\\d\\dkm"));
	}

	@Test
	public void nearbyListWithoutFixSaysLocationFailed() {
		login();
		ListActivity list = start(ListActivity.class);
		// Without a fix the list reports a location failure, and the send button then starts
		// nothing.
		assertEquals("定位失败", toast());
		list.findViewById(R.id.txtTopRight).performClick();
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void myErrandsShowSentAndTakenOnTheirTabs() {
		login("13800000005", "123456");
		com.calvevan.ljhoo.activity.my.heroOrder.ListActivity my = start(com.calvevan.ljhoo.activity.my.heroOrder.ListActivity.class);
		assertEquals("我的英雄令", text(my, R.id.txtTopTitle));
		Map<String, List<String>> tabs = tabs(my);
		// The sent tab holds a waiting errand with an empty message, and the taken tab holds a
		// running one.
		assertEquals("[主题：代买午饭|等待接单|留言：]", tabs.get("send").toString());
		assertEquals("[主题：送文件到学院|跑腿中|留言：急]", tabs.get("meet").toString());
		// Tapping the taken header moves the pager to page 1 and colours its title.
		my.findViewById(R.id.rltMeet).performClick();
		assertEquals(1, ((ViewPager) my.findViewById(R.id.viewPager)).getCurrentItem());
		assertEquals(Color.parseColor("#f7c617"), ((TextView) my.findViewById(R.id.txtMeet)).getCurrentTextColor());
	}

	@Test
	public void sendPaysFromTheWalletAndTheErrandIsListedNearby() {
		login();
		fix();
		ListActivity list = start(ListActivity.class);
		list.findViewById(R.id.txtTopRight).performClick();
		SendActivity send = next(list);
		assertEquals("发布英雄令", text(send, R.id.txtTopTitle));
		RadioButton wallet = (RadioButton) send.findViewById(R.id.rdbWallet);
		// The wallet shows a balance of 50.0 and is the default way to pay.
		assertEquals("钱包(余额:50.0元)", wallet.getText().toString());
		assertTrue(wallet.isChecked());
		type(send, R.id.txtTitle, "帮拿外卖");
		type(send, R.id.txtMoney, "10");
		pickTime(send, 1);
		type(send, R.id.txtAddress, "东门");
		type(send, R.id.txtSecret, "2468");
		type(send, R.id.txtContent, "一份外卖");
		send(send);
		assertTrue(send.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

		// The list's result handler is called directly with request code 1 and the send screen's
		// result, which makes it reload.
		list.onActivityResult(1, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		idle();
		// The new errand is at the fix itself, so it shows 0m.
		assertEquals("主题：帮拿外卖|等待接单|距离：0m", rows((ListView) list.findViewById(R.id.ltvList)).get(0));
		list.findViewById(R.id.txtTopRight).performClick();
		// Paying 10 from the wallet leaves 50.0 − 10 = 40.0.
		assertEquals("钱包(余额:40.0元)", text(next(list), R.id.rdbWallet));
	}

	@Test
	public void sendChecksEachFieldInOrderAndAmountAboveBalanceGoesByAlipayUnpaid() {
		login("13800000005", "123456");
		SendActivity send = start(SendActivity.class);
		RadioButton wallet = (RadioButton) send.findViewById(R.id.rdbWallet);
		// This user's balance is 20.0. Each send below is expected to fail on the first empty or
		// invalid field, in the order asserted.
		assertEquals("钱包(余额:20.0元)", wallet.getText().toString());
		assertEquals("任务主题不能为空", send(send));
		type(send, R.id.txtTitle, "帮拿外卖");
		assertEquals("奖励金额不能为空", send(send));
		type(send, R.id.txtMoney, "0");
		assertEquals("奖励金额必须大于0", send(send));
		type(send, R.id.txtMoney, "30");
		// 30 is above the 20.0 balance, which disables the wallet and selects Alipay. Going back
		// to 5 re-enables and re-selects the wallet.
		assertFalse(wallet.isEnabled());
		assertTrue(((RadioButton) send.findViewById(R.id.rdbAlipay)).isChecked());
		type(send, R.id.txtMoney, "5");
		assertTrue(wallet.isEnabled() && wallet.isChecked());
		assertEquals("完成时间不能为空", send(send));
		pickTime(send, 0);
		// Picks today's date and waits over a second, so the picked time is expected to fail the
		// later-than-now check.
		sleep(1100);
		assertEquals("完成时间必须晚于当前时间", send(send));
		pickTime(send, 1);
		assertEquals("交办地点不能为空", send(send));
		type(send, R.id.txtAddress, "东门");
		assertEquals("收货密令不能为空", send(send));
		type(send, R.id.txtSecret, "2468");
		assertEquals("具体内容不能为空", send(send));
		type(send, R.id.txtContent, "一份外卖");
		// Going back to 30 sends by Alipay with no payment made, so the errand appears on the sent
		// tab as waiting for publication.
		type(send, R.id.txtMoney, "30");
		send(send);
		assertTrue(send.isFinishing());
		List<String> sent = tabs(start(com.calvevan.ljhoo.activity.my.heroOrder.ListActivity.class)).get("send");
		assertEquals("主题：帮拿外卖|等待发布|留言：", sent.get(0));
	}

	@Test
	public void takeAnErrandFromTheNearbyList() {
		login();
		fix();
		ListActivity list = start(ListActivity.class);
		tapFirst((ListView) list.findViewById(R.id.ltvList));
		DetailActivity detail = next(list);
		assertEquals("任务详情", text(detail, R.id.txtTopTitle));
		assertEquals("帮取快递", text(detail, R.id.txtTitle));
		assertEquals("等待接单", text(detail, R.id.txtStatus));
		// A visitor does not see the order code, pay type or secret rows.
		assertFalse(shown(detail, R.id.rltOrderCode) || shown(detail, R.id.rltPayType) || shown(detail, R.id.rltSecret));
		assertEquals("立即抢单", text(detail, R.id.txtMeet));
		detail.findViewById(R.id.txtMeet).performClick();
		// The success layer shows for about two seconds before the detail closes itself.
		assertEquals("抢单成功，赶紧去跑腿吧！\nLet` go!", confirm("您确定要接这个任务吗？"));
		later(2000);
		assertTrue(detail.isFinishing());

		list.onActivityResult(1, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		idle();
		// The taken errand leaves the nearby list, and only the other one remains, at 4.16km.
		assertEquals("[主题：代买午饭|等待接单|距离：4.16km]", rows((ListView) list.findViewById(R.id.ltvList)).toString());
	}

	@Test
	public void ownErrandCannotBeTakenButCanBeCancelled() {
		login("13800000002", "123456");
		// In list mode, tapping your own errand is refused with a toast.
		DetailActivity listed = start(DetailActivity.class, "id", "551", "detailType", "list");
		listed.findViewById(R.id.txtMeet).performClick();
		assertEquals("不能抢自己的英雄令", toast());

		DetailActivity sent = start(DetailActivity.class, "id", "551", "detailType", "send");
		// In send mode the sender sees the order code, pay type and secret, but no catch-time row,
		// since the errand has not been taken.
		assertEquals("20240101090000551", text(sent, R.id.txtOrderCode));
		assertEquals("钱包", text(sent, R.id.txtPayType));
		assertEquals("8866", text(sent, R.id.txtSecret));
		assertFalse(shown(sent, R.id.rltCatchTime));
		assertEquals("取消任务", text(sent, R.id.txtMeet));
		sent.findViewById(R.id.txtMeet).performClick();
		// Cancelling refunds the 5.00 reward to the wallet, which the send screen then shows as
		// 105.0.
		assertEquals("任务已取消\n5.00元已退回钱包", confirm("您确定要取消这个任务吗？"));
		later(2000);
		assertTrue(sent.isFinishing());
		assertEquals("钱包(余额:105.0元)", text(start(SendActivity.class), R.id.rdbWallet));
	}

	@Test
	public void takenErrandShowsTakerRowsAndRunningButtons() {
		login("13800000005", "123456");
		DetailActivity met = start(DetailActivity.class, "id", "554", "detailType", "meet");
		assertEquals("跑腿中", text(met, R.id.txtStatus));
		assertTrue(shown(met, R.id.rltOrderCode) && shown(met, R.id.rltCatchTime));
		// The taker sees the catch time, ending in 12:30, but neither the pay type nor the finish
		// time.
		assertTrue(text(met, R.id.txtCatchTime).endsWith(" 12:30"));
		assertFalse(shown(met, R.id.rltPayType) || shown(met, R.id.rltFinishTime));
		assertEquals("协商取消", text(met, R.id.txtMeet));
		assertEquals("确认收货", text(met, R.id.txtTopRight));
		// The same taken errand opened in list mode shows only a running label on its button.
		assertEquals("跑腿中...", text(start(DetailActivity.class, "id", "554", "detailType", "list"), R.id.txtMeet));
	}
}
