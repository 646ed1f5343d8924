/*
 * Callback that shares a page's title and URL from the browser screen.
 */
package org.apache.commons.wsclient.listener;

import android.webkit.WebView;

import org.apache.commons.wsclient.view.BrowserActivity;

/**
 * 浏览器分享
 */
public interface BrowserShareListener {
	public void showShare(String title, String url, WebView webview, BrowserActivity activity);
}
