/*
 * Wraps a WebView for a host Validate screen. The full constructor sets up the WebView and
 * installs a navigation client, a chrome client, a back-key listener and a download listener,
 * which are inner objects sharing this instance's fields. Links the page follows are recorded in
 * urls and then loaded in place, passed to validate.showBrowser, sent to an allowed host method
 * for app: links, or handed to the system as a VIEW intent. A download is confirmed in a dialog,
 * runs on a DownloadThread, and reports back through webviewDownloadHandler, which offers to
 * install .apk files.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.listener.BrowserShareListener;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.view.Validate;

/**
 * 浏览器相关支持类
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "HandlerLeak" })
public final class BrowserUtil {

	public static final String MIME_TYPE_XML = "text/xml";
	public static final String MIME_TYPE_PLAIN = "text/plain";
	public static final String MIME_TYPE_HTML = "text/html";
	// Only used as text in the finished-download message; the save location itself comes from
	// FileUtil.download.
	public static final String DOWNLOAD_FOLDER = "/download/tck/";
	// Prefix that marks a link as a host call rather than a web address; see isAppUrl and
	// webRunAndroid.
	public static final String WEB_RUN_ANDROID = "app:";
	public static final String ABOUT_BLANK = "about:blank";
	/** 网页通过app:method(param)可调用的Activity方法 */
	private static final List<String> APP_METHODS = Arrays.asList("webShowNav", "showGallery", "showUploadImg", "lotteryFinish");

	// Static, so it is shared by every BrowserUtil instance.
	public static BrowserShareListener shareListener = null;

	private WebView webView = null;
	private TextView tvBrowserTitle = null;
	private Validate validate = null;
	// When true, followed web links are passed to validate.showBrowser instead of being loaded in
	// this WebView.
	private boolean isNewWindow = false;
	// Makes onPageFinished report to overListener once per instance, on the first finished page
	// only.
	private boolean isRunOver = false;
	// History of followed web links, in order. A link equal to the last entry is not added again,
	// but earlier repeats are kept.
	private List<String> urls = null;
	private CallbackListener overListener = null;

	// Throws a RuntimeException when webview is null, so a built instance always has a WebView and
	// a url list.
	public BrowserUtil(WebView webview, TextView tv, boolean isNewWindow, CallbackListener overListener, Validate validate) {
		if (webview != null) {
			this.overListener = overListener;
			this.webView = webview;
			this.tvBrowserTitle = tv;
			this.isNewWindow = isNewWindow;
			this.validate = validate;
			this.urls = new ArrayList<String>();
			// Keeps the soft keyboard hidden at start and resizes the window when it appears, so
			// page inputs stay visible.
			validate.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			WebSettings setting = webview.getSettings();
			setting.setJavaScriptEnabled(true);
			setting.setDomStorageEnabled(true);
			setting.setUseWideViewPort(true);
			setting.setLoadWithOverviewMode(true);
			// Adds the app's user-agent suffix only if it is not already there, so building again
			// on the same WebView does not repeat it.
			if (setting.getUserAgentString().indexOf(ComplexRes.context.userAgent) == -1) {
				setting.setUserAgentString(setting.getUserAgentString() + ComplexRes.context.userAgent);
			}
			setting.setDatabaseEnabled(true); // enable database support
			setting.setGeolocationEnabled(true); // enable geolocation support
			// The app-private "database" directory serves both web databases and geolocation data;
			// clearCache deletes this same directory.
			String dir = validate.getDir("database", Context.MODE_PRIVATE).getPath();
			setting.setDatabasePath(dir); // set database path
			setting.setGeolocationDatabasePath(dir); // set geolocation database path
			setting.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);// Use the default caching mechanism to load the page
			setting.setAllowFileAccess(true);// Whether access to file systems
			setting.setRenderPriority(WebSettings.RenderPriority.HIGH);// rendering priority is high
			setting.setJavaScriptCanOpenWindowsAutomatically(true);// js JavaScript will automatically open the window
			setting.setBuiltInZoomControls(true);// set to support zoom screen
			setting.setDisplayZoomControls(false);// Hide the zoom controls on the screen
			webview.setWebViewClient(client);
			webview.setOnKeyListener(keyListener);
			webview.setWebChromeClient(chromeClient);
			webview.setDownloadListener(downloadListener);
		} else {
			throw new RuntimeException("加载浏览器出错");
		}
	}

	// Only sets validate; webView and urls stay null, so methods that use them do not work on this
	// instance.
	public BrowserUtil(Validate validate) {
		this.validate = validate;
	}

	/**
	 * 加载网址，网址为空或无网络时显示空白页并隐藏浏览器
	 * 
	 * @param url
	 */
	public void loadUrl(String url) {
		// A blank URL or no network gives a blank page and hides the WebView, and the url field
		// keeps its old value.
		if (ToolUtil.get().isBlank(url) || !WebUtil.get().isNet()) {
			webView.loadUrl(ABOUT_BLANK);
			webView.setVisibility(View.INVISIBLE);
		} else {
			this.url = (url.indexOf("://") == -1) ? "http://" + url : url;
			webView.setVisibility(View.VISIBLE);
			webView.loadUrl(this.url);
		}
	}

	private WebViewClient client = new WebViewClient() {
		// Returns true in every case, so the WebView never loads a link by itself; each branch
		// below decides where the link goes.
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (WebUtil.get().isUrl(url)) {
				// Skips only a repeat of the latest entry: following A, A, B, A stores A, B, A.
				if (urls.size() == 0 || (urls.size() > 0 && !urls.get(urls.size() - 1).equals(url))) {
					urls.add(url);
				}
				if (!isNewWindow) {
					view.loadUrl(url);
				} else {
					validate.showBrowser(url, isNewWindow);
				}
			} else if (isAppUrl(url)) {
				webRunAndroid(url);
			} else {
				// Links that are neither web links nor app: links go to the system; if no app can
				// open one, an alert shows the URL.
				try {
					validate.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
				} catch (Exception e) {
					validate.alert(null, "很抱歉，无法打开[" + url + "]", null);
				}
			}
			return true;
		}

		public void onPageFinished(WebView view, String url) {
			// isRunOver is set before the callback, so the listener gets a map with the first
			// finished page's lastUrl only once.
			if (overListener != null && !isRunOver) {
				isRunOver = true;
				overListener.onOver(ToolUtil.get().createMap(new String[] { "lastUrl" }, new Object[] { url }));
			}
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	};

	public WebChromeClient chromeClient = new WebChromeClient() {

		private View myView = null;
		private CustomViewCallback myCallback = null;

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// 用户允许后才启用地理定位
			validate.confirm(origin + " 请求获取您的位置，是否允许？", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, true, false);
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback.invoke(origin, false, false);
				}
			});
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {// 地理定位暂停
			super.onGeolocationPermissionsHidePrompt();
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onConsoleMessage(String message, int lineNumber, String sourceID) { // 控制台信息
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {// 现在进入的页面形成与进度的改变
			// Window progress runs from 0 to 10000, so the WebView's 0–100 is scaled by 100; 45%
			// becomes 4500.
			validate.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the size the page asked for, e.g. an estimate of 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(requiredStorage * 2);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// If a custom view is already showing, this call only tells its callback it is hidden
			// and does not swap views.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			}
			// Puts the custom view (such as full-screen video) into the WebView's parent in place
			// of the WebView; onHideCustomView reverses this swap.
			ViewGroup parent = (ViewGroup) webView.getParent();
			parent.removeView(webView);
			parent.addView(view);
			myView = view;
			myCallback = callback;
			chromeClient = this;
		}

		@Override
		public void onHideCustomView() {
			// Puts the WebView back into the parent that holds the custom view, and clears the
			// callback so the next onShowCustomView works.
			if (myView != null) {
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				parent.addView(webView);
				myView = null;
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true means the page's alert waits until the user taps OK in the host
			// dialog, which then calls result.confirm.
			validate.alert(null, message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			});
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// The page's confirm() gets true from the first button and false from the second,
			// through result.confirm or result.cancel.
			validate.confirm(message, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.confirm();
				}
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					result.cancel();
				}
			});
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			// 设置浏览器标题
			if (tvBrowserTitle != null) {
				// Long titles are shortened with cutStrEl to a limit of 23.
				tvBrowserTitle.setText(ToolUtil.get().cutStrEl(title, 23));
			}
		}
	};

	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean result = false;
			if (v != null && v instanceof WebView) {
				// Acts on the down press of the back key only, so the matching up event does not
				// trigger a second step back.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						// With no history left, a blank page is loaded before the screen is
						// finished; otherwise the WebView goes back one page.
						if (isFinish((WebView) v)) {
							((WebView) v).loadUrl(ABOUT_BLANK);
							validate.finish();
						} else {
							((WebView) v).goBack();
						}
						// Returns true so the back key is consumed here and the host screen does
						// not also handle it.
						result = true;
					}
				}
			}
			return result;
		}
	};

	private String url = "";

	private DownloadListener downloadListener = new DownloadListener() {
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// The file name is the last path part with the query cut off; names without a dot get
			// ".apk", e.g. ".../files/app?v=2" gives "app.apk".
			String cutUrl = url;
			if (url.indexOf("?") != -1) {
				cutUrl = url.substring(0, url.indexOf("?"));
			}
			String fileName = cutUrl.substring(cutUrl.lastIndexOf("/") + 1);
			if (fileName.indexOf(".") == -1)
				fileName += ".apk";
			BigDecimal size = BigDecimal.valueOf(contentLength);
			BigDecimal defaultSize = new BigDecimal(1024 * 1024);
			// Converts bytes to MB, cut down to two decimals: 1,500,000 bytes gives 1.43.
			float mbSize = size.divide(defaultSize, 2, BigDecimal.ROUND_DOWN).floatValue();
			String confirmMsg = validate.getString(ComplexRes.string.confirm_download, fileName, String.valueOf(mbSize));
			webviewDownload(url, fileName, confirmMsg);
		}
	};

	public void webviewDownload(String url, final String fileName, String msg) {
		// The URL and name are put in a map, and nothing downloads until the user confirms. The
		// cancel button has no listener.
		final Map<String, Object> map = ToolUtil.get().createMap(new String[] { "url", "fileName" }, new Object[] { url, fileName });
		validate.confirm(msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String promptMsg = validate.getString(ComplexRes.string.start_download, map.get("fileName"));
				validate.prompt(promptMsg);
				new DownloadThread(map).start();
			}
		}, null);
	}

	// Latest successful download path, read by the install and finished-message dialog buttons
	// when they are tapped.
	private String downloadedPath = null;
	// Created with no Looper, so messages are handled on the thread that built this BrowserUtil,
	// not on the DownloadThread.
	private Handler webviewDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// If the first screen is finishing, the field is replaced with the global validate, so
			// later dialogs in this instance use it too.
			validate = (validate.isFinishing()) ? ComplexRes.context.validate : validate;// 原Activity已结束时改用全局的validate
			boolean success = msg.getData().getBoolean("success");
			if (success) {
				String filePath = msg.getData().getString("filePath");
				String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				// The suffix includes the dot, so only names ending in ".apk" get the install
				// prompt; declining install shows the finished message.
				String suffix = fileName.substring(fileName.lastIndexOf("."));
				downloadedPath = filePath;
				if (".apk".equals(suffix)) {
					validate.confirm(validate.getString(ComplexRes.string.download_over_setup, fileName), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							setupApp(downloadedPath);
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showDownloadOver();
						}
					});
				} else {
					showDownloadOver();
				}
			} else {
				String message = msg.getData().getString("message");
				message = validate.getString(ComplexRes.string.download_err, message);
				validate.prompt(message);
			}
		}
	};

	private void showDownloadOver() {
		// The file name passed here keeps its leading slash, e.g. "/app.apk".
		String msg = validate.getString(ComplexRes.string.download_over, downloadedPath.substring(downloadedPath.lastIndexOf("/")), DOWNLOAD_FOLDER);
		validate.prompt(msg);
	}

	public void setupApp(String downloadedPath) {
		Intent i = new Intent();
		// NEW_TASK is added because validate may be the global one and not the screen that started
		// the download.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.fromFile(new File(downloadedPath)), "application/vnd.android.package-archive");
		validate.startActivity(i);
	}

	public boolean isFinish(WebView v) {
		// A WebView with no URL counts as finished; a URL containing a filtered address also
		// counts as finished, whatever its history.
		boolean result = true;
		if (v.getUrl() != null) {
			String[] filterUrl = new String[] { "http://map.baidu.com/mobile/webapp/place/list" };
			for (String fURL : filterUrl) {
				if (v.getUrl().indexOf(fURL) != -1) {
					return result;
				}
			}
			result = !v.canGoBack();
		}
		return result;
	}

	public void webRunAndroid(String url) {
		try {
			int len = WEB_RUN_ANDROID.length();
			// Strips "app:" and splits name and argument: "app:showGallery(3)" calls
			// showGallery("3"), and "app:webShowNav()" calls the no-argument webShowNav().
			url = url.substring(len, url.length());
			int index = url.indexOf("(");
			String methodStr = url.substring(0, index);
			// Only names in APP_METHODS may be called; any other name, a missing bracket or a
			// failed reflective call ends in the "invalid url" alert.
			if (!APP_METHODS.contains(methodStr)) {
				throw new NoSuchMethodException(methodStr);
			}
			String param = url.substring(methodStr.length() + 1, url.lastIndexOf(")"));
			Method method = null;
			Validate validate = this.validate;
			int flag = 0;
			// A blank argument looks up the no-argument method and a non-blank one looks up the
			// one-String method; flag records which one was found for the call.
			if (ToolUtil.get().isBlank(param)) {
				method = validate.getClass().getMethod(methodStr);
			} else {
				method = validate.getClass().getMethod(methodStr, String.class);
				flag = 1;
			}
			if (flag == 0) {
				method.invoke(validate);
			} else {
				method.invoke(validate, param);
			}
		} catch (Exception e) {
			validate.alert(null, "无效的url：" + url, null);
		}
	}

	public boolean isAppUrl(String url) {
		int len = WEB_RUN_ANDROID.length();
		// Needs something after the prefix: "app:" alone is not an app link, but "app:x" is.
		return url.length() > len && WEB_RUN_ANDROID.equals(url.substring(0, len));
	}

	public void clearCache() {
		// Deletes the same database directory the constructor gave the WebView, plus the
		// app-private "cache" directory.
		String dbPath = validate.getDir("database", Context.MODE_PRIVATE).getPath();
		FileUtil.get().deleteFolder(dbPath);
		String cachePath = validate.getDir("cache", Context.MODE_PRIVATE).getPath();
		FileUtil.get().deleteFolder(cachePath);
	}

	public List<String> getUrls() {
		return urls;
	}

	public class DownloadThread extends Thread {
		private Map<String, Object> param = null;

		public DownloadThread(Map<String, Object> param) {
			this.param = param;
		}

		@Override
		public void run() {
			// filePath stays empty and message holds the exception text when the download fails.
			String filePath = "";
			boolean success = false;
			String message = "";
			try {
				filePath = FileUtil.get().download((String) param.get("url"), (String) param.get("fileName"));
				success = true;
			} catch (Exception e) {
				message = e.getMessage();
			} finally {
				// Sent in finally, so the handler gets exactly one result message whether the
				// download worked or failed.
				Bundle data = new Bundle();
				data.putBoolean("success", success);
				data.putString("filePath", filePath);
				data.putString("message", message);
				Message m = new Message();
				m.setData(data);
				webviewDownloadHandler.sendMessage(m);
			}
		}
	}
}
