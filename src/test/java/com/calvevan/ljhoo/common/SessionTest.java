/*
 * Covers work that runs in the background after MainActivity starts: the version check, the forced
 * logout on a stale key, and the first location report. Each test advances simulated time with
 * later() so the delayed work fires. It then polls with waitUntil for the effect on views,
 * Member.loginer or the member row in State.
 */
package com.calvevan.ljhoo.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.service.RegionService;

import org.apache.commons.wsclient.entity.Member;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;
import stub.server.State;

/** Version check, forced logout and location report: what the app does in the background after start. */
public class SessionTest extends AppTestBase {
	private static boolean shown(MainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void versionCheckOffersLotteryOnceAndOnlyWhenLoggedIn() {
		// Logged out, the check must leave the start screen showing.
		MainActivity out = startMain();
		later(5000);
		assertTrue(shown(out, R.id.rlIndex));

		// After login, the check must open the lottery panel and load the lottery page from the
		// backend.
		MainActivity main = login();
		later(5000);
		waitUntil(() -> shown(main, R.id.lltLottery));
		String url = shadowOf((WebView) main.findViewById(R.id.webLottery)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Backend.BASE + "/mobile/lottery.htm"));

		// On a second start the main layout shows without the lottery panel, so the offer is made
		// only once.
		MainActivity again = startMain();
		later(5000);
		assertTrue(shown(again, R.id.rlMain));
		assertFalse(shown(again, R.id.lltLottery));
	}

	@Test
	public void oldVersionOffersTheUpdate() {
		// A reported latest version of 9.0.0 makes the app ask to update. Accepting opens the apk
		// download address with ACTION_VIEW.
		Backend.setLatestVersion("9.0.0");
		MainActivity main = startMain();
		later(5000);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本，是否前往更新？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://127.0.0.1:8091/upload/file/ljhoo.apk", intent.getDataString());
	}

	@Test
	public void staleKeyForcesLogout() {
		MainActivity main = login();
		Backend.loginElsewhere(MOBILE);
		later(5000);
		waitUntil(() -> Member.loginer == null);
		assertEquals("您的账号已在其它设备登录，被迫下线！", dialogText());
		later(2000);
		// The forced-logout dialog closes by itself within two seconds of simulated time, and then
		// the login panel is shown.
		assertFalse(DialogUtil.dialog.isShowing());
		assertTrue(shown(main, R.id.includeLogin));
	}

	@Test
	public void firstFixSetsCityAndIsSentForMember() {
		// Resetting the city id to 0 lets the next fix set it.
		RegionService.point_city_id = 0;
		login();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(113.27);
		fix.setLatitude(23.13);
		fix.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		// Polling on the stored latitude waits until the report arrives. The fix at 23.13, 113.27
		// must set city id 4.
		waitUntil(() -> State.byId("member", 1).optDouble("latitude", 0) == 23.13);
		assertEquals(4, RegionService.point_city_id);
		assertEquals(113.27, State.byId("member", 1).optDouble("longitude"), 1e-9);
	}
}
