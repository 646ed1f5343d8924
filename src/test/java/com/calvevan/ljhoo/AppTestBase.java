package com.calvevan.ljhoo;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleListActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.service.RegionService;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.wsclient.entity.Member;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;

/** Starts the backend stand-in, then the app as Android does; helpers to drive its screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** Seeded member with password 123456. */
	protected static final String MOBILE = "13800000001";

	@Before
	public void startBackend() {
		// Called every test. reset() then restores the seeded data, so tests do not see each
		// other's changes.
		Backend.start();
		Backend.reset();
		// These statics live on across tests in the same JVM, so they are reset by hand.
		Member.loginer = null;
		MainActivity.isSingleLogin = 0;
		MainActivity.showOpreateIndex = 0;
		MainActivity.refreshIndex = -1;
		RegionService.point_city_id = 0;
	}

	/**
	 * Lets the app's worker threads of this test finish, so that none of them opens the next test's
	 * database before the app has copied it in from its assets.
	 */
	@After
	public void settleWorkerThreads() {
		// Waits at most 400 × 25 ms = 10 s, then moves on anyway.
		for (int i = 0; i < 400 && appThreadRunning(); i++) sleep(25);
	}

	private static boolean appThreadRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// The test thread itself always has app frames (this class), so it is skipped.
			if (thread.getKey() == Thread.currentThread()) continue;
			for (StackTraceElement frame : thread.getValue()) {
				String cls = frame.getClassName();
				if (cls.startsWith("org.apache.commons.wsclient.") || cls.startsWith("com.calvevan.ljhoo.")) return true;
			}
		}
		return false;
	}

	/** Android starts the launcher activity. */
	protected MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return main;
	}

	/** Runs the main looper's due tasks while server replies arrive on worker threads. */
	protected void idle() {
		// 15 rounds × 30 ms, about 450 ms, for replies to post back.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(30);
		}
	}

	/** Moves the clock on, running what falls due. */
	protected void later(long millis) {
		// idleFor moves the looper clock on, so delayed posts run before the ordinary idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		idle();
	}

	/** Idles until the condition holds (server replies come back on other threads). */
	protected void waitUntil(Callable<Boolean> condition) {
		try {
			// Up to 200 × 25 ms, about 5 s. The final assert checks once more and shows the latest
			// toast.
			for (int i = 0; i < 200; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) return;
				sleep(25);
			}
			assertTrue("condition not reached; last toast: " + toast(), condition.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the app, passes the first-run index panel and logs in. */
	protected MainActivity login(String mobile, String pwd) {
		MainActivity main = startMain();
		main.findViewById(R.id.start).performClick();
		((TextView) main.findViewById(R.id.txtLoginName)).setText(mobile);
		((TextView) main.findViewById(R.id.txtPwd)).setText(pwd);
		main.findViewById(R.id.txtLogin).performClick();
		final MainActivity m = main;
		// Waits for both the login and the operation panel before clicking it.
		waitUntil(() -> Member.loginer != null && m.findViewById(R.id.rltOpreateIndex).getVisibility() == View.VISIBLE);
		main.findViewById(R.id.rltOpreateIndex).performClick();
		return main;
	}

	protected MainActivity login() {
		return login(MOBILE, "123456");
	}

	/** Logs in, opens 武林大会 and the gathering in the given row of its first tab. */
	protected SaleDetailActivity openGathering(int row) {
		MainActivity main = login();
		main.findViewById(R.id.rltSales).performClick();
		SaleListActivity sales = next(main);
		ListView list = (ListView) sales.fragmenList.get(0).getView().findViewById(R.id.ltvList);
		waitUntil(() -> list.getCount() > 2);
		list.performItemClick(null, row, 0);
		return next(sales);
	}

	/** Starts the activity that the given one asked for, as Android would. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T next(Activity from) {
		// Taking the intent removes it, so a second call sees the next one or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		try {
			// Unchecked: the caller's T must match the started activity's class.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(cls, intent).setup().get();
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/** The texts of the app's shared dialog (DialogUtil), joined. */
	protected static String dialogText() {
		// DialogUtil.dialog must already have been shown.
		return texts(DialogUtil.dialog.getWindow().getDecorView());
	}

	private static String texts(View v) {
		// Depth-first, joined without separators.
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}
}
