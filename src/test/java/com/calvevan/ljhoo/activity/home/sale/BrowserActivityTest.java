/*
 * Exercises the in-app browser opened from a gathering's detail page, the WebView's location and
 * download prompts, and the lottery WebView on MainActivity. WebView callbacks are invoked
 * directly through the shadows' clients and listeners. Activity results are delivered by hand with
 * receiveResult. The menu helper clicks the popup's items by position, so the tests depend on the
 * item order: 0 share, 1 open elsewhere, 2 copy link, 3 refresh.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.net.ConnectivityManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.widget.ListView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.GalleryActivityTest;

import org.apache.commons.wsclient.view.BrowserActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import stub.server.Backend;

public class BrowserActivityTest extends AppTestBase {

	/**
	 * Calls menu() with the menu icon, then takes the latest popup window's content view as the
	 * ListView. performItemClick passes the index as both position and id.
	 */
	private void menu(BrowserActivity browser, int item) {
		browser.menu(browser.findViewById(R.id.ivBrowserMenu));
		ListView items = (ListView) shadowOf(browser.getApplication()).getLatestPopupWindow().getContentView();
		items.performItemClick(null, item, item);
		idle();
	}

	@Test
	public void pageLinkOpensBrowserAndItsMenuWorks() throws Exception {
		SaleDetailActivity detail = openGathering(1);
		WebView web = (WebView) detail.findViewById(R.id.wbBrowser);
		String link = GalleryActivityTest.pageLink("/mobile/activity/detail.htm?id=353", "link");
		// A link intercepted by the detail page's WebViewClient starts BrowserActivity, which
		// loads the same URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
		BrowserActivity browser = next(detail);
		WebView page = (WebView) browser.findViewById(R.id.wbBrowser);
		assertEquals(link, shadowOf(page).getLastLoadedUrl());

		menu(browser, 2);
		assertEquals("已经复制到剪切板", toast());
		assertEquals(link, ((ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		menu(browser, 3);
		assertEquals("刷新成功", toast());
		menu(browser, 1);
		// Opening elsewhere starts an ACTION_VIEW intent for the link. Sharing starts a chooser
		// whose inner intent carries the link as EXTRA_TEXT.
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(link, view.getDataString());
		menu(browser, 0);
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, share.getAction());
		assertEquals(link, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pageAsksBeforeUsingLocationAndDownloadsAFile() throws Exception {
		SaleDetailActivity detail = openGathering(1);
		WebView web = (WebView) detail.findViewById(R.id.wbBrowser);
		// A one-element array lets the anonymous callback record its answer. Null right after the
		// prompt proves the app asks before answering.
		final Boolean[] allowed = { null };
		shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(Backend.BASE, new GeolocationPermissions.Callback() {
			public void invoke(String origin, boolean allow, boolean retain) {
				allowed[0] = allow;
			}
		});
		assertNull(allowed[0]);
		// The negative button must answer the callback with allow set to false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Boolean.FALSE, allowed[0]);

		// The download first shows a confirmation. The toast after accepting names the URL path,
		// /image.htm, not the filename query, and it arrives after background work, hence the
		// polling.
		shadowOf(web).getDownloadListener().onDownloadStart(Backend.BASE + "/image.htm?filename=act353.png", "", "", "image/png", 2048);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> "/image.htm已下载到/download/tck/".equals(toast()));
	}

	@Test
	public void lotteryShownOfflineShowsOnceOnline() {
		MainActivity main = login();
		// Keeps the current network info so it can be restored later. With no active network
		// showLottery leaves the WebView invisible; a second call once online makes it visible.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		main.showLottery(Backend.BASE + "/mobile/lottery.htm");
		WebView lottery = (WebView) main.findViewById(R.id.webLottery);
		assertEquals(View.INVISIBLE, lottery.getVisibility());
		shadowOf(cm).setActiveNetworkInfo(online);
		main.showLottery(Backend.BASE + "/mobile/lottery.htm");
		assertEquals(View.VISIBLE, lottery.getVisibility());
	}

	@Test
	public void lotteryPageFinishLinkReachesMainActivity() throws Exception {
		MainActivity main = login();
		// On a logged-in MainActivity, txtReg starts an activity for result. The returned
		// lotteryUrl extra makes main show the lottery panel and load that URL.
		main.findViewById(R.id.txtReg).performClick();
		ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
		String url = Backend.BASE + "/mobile/lottery.htm";
		shadowOf(main).receiveResult(reg.intent, Activity.RESULT_OK, new Intent().putExtra("lotteryUrl", url));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lltLottery).getVisibility());
		WebView lottery = (WebView) main.findViewById(R.id.webLottery);
		assertEquals(url, shadowOf(lottery).getLastLoadedUrl());
		// A finish link intercepted by the lottery WebViewClient hides the lottery panel and shows
		// rlMain again.
		shadowOf(lottery).getWebViewClient().shouldOverrideUrlLoading(lottery, GalleryActivityTest.pageLink("/mobile/lottery.htm", "finish"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.rlMain).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.lltLottery).getVisibility());
	}
}
