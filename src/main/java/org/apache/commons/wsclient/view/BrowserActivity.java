/*
 * A screen that shows a web page in a WebView. It reads `url`, an optional `runMethod` JSON and
 * `isNewWindow` from the launching intent, then passes the WebView and title view to BrowserUtil
 * to load the URL. A popup menu offers share, open in the system browser, copy link and refresh,
 * all acting on the URL from the intent.
 */
package org.apache.commons.wsclient.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.json.JSONObject;

/**
 * 浏览器页面
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint({ "SetJavaScriptEnabled"})
public class BrowserActivity extends Validate {
	protected BrowserUtil browserUtil;
	protected TextView tvBrowserTitle;
	protected ImageView ivBrowserMenu ;
	protected WebView webview;
	protected String url="";
	protected RightMenu rightMenu;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ComplexRes.layout.browser);
		webview=(WebView) findView(ComplexRes.id.wbBrowser);
		tvBrowserTitle=(TextView) findView(ComplexRes.id.tvBrowserTitle);
		ivBrowserMenu=(ImageView) findView(ComplexRes.id.ivBrowserMenu);
		
		initMenu();
		
		// May be null when the extra is absent; the menu actions reuse this value.
		url=getIntent().getStringExtra("url");
		try{
			// The JSON names a class, a method and a parameter. Any exception, such as a missing
			// key from `getString`, is swallowed so the page still loads.
			JSONObject json=new JSONObject(getIntent().getStringExtra("runMethod"));
			Class<?> clazz=Class.forName(json.getString("class"));
			
			String param=json.getString("param");
			// `invoke(null)` needs a static method: with no arguments when `param` is blank,
			// otherwise taking one String.
			if(toolUtil.isBlank(param)){
				clazz.getMethod(json.getString("method")).invoke(null);
			}else{
				clazz.getMethod(json.getString("method"), String.class).invoke(null, param);
			}
			
			DensityUtil.e("BrowserActivity runMethod："+json.toString());
		}catch(Exception e){}
		
		String isNewWindow=getIntent().getStringExtra("isNewWindow");
		// A blank value gives false, and `parseBoolean` treats any text other than "true"
		// (ignoring case) as false.
		browserUtil=new BrowserUtil(webview, tvBrowserTitle, toolUtil.isBlank(isNewWindow)?false:Boolean.parseBoolean(isNewWindow), null,this );
		browserUtil.loadUrl(url);
		
	}
	
	protected void initMenu(){
		rightMenu=new RightMenu(this, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(rightMenu!=null && rightMenu.isShowing()){rightMenu.dismiss();}
				
				// Positions follow the label array passed below: 0 share, 1 open in browser, 2
				// copy link, 3 refresh.
				switch(position){
				case 0:
					// A share listener set statically on BrowserUtil takes precedence over the
					// default share.
					if(BrowserUtil.shareListener!=null){
						BrowserUtil.shareListener.showShare(getText(tvBrowserTitle), url, webview, BrowserActivity.this);
					}else{
						showShare(getText(tvBrowserTitle), url);
					}
					break;
					
				case 1:
					showDefaultBrowser(url);
					break;
					
				case 2:
					//复制到剪贴板
					ClipboardManager cmb=(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					// Copies the URL from the intent, which can differ from the WebView's current
					// page after navigation.
					cmb.setText(url);
					prompt("已经复制到剪切板");
					break;
					
				case 3:
					//刷新
					webview.loadUrl(webview.getUrl());
					prompt("刷新成功");
					break;
				}
			}
		}, new String[]{"分享", "用浏览器打开", "复制链接", "刷新"});
	}
	
	@Override
	public void toBack(View view) {
		// The page is replaced with a blank one before the activity finishes.
		webview.loadUrl("about:blank");
		finish();
	}
	
	public void menu(View v){
		// `rightMenu` is created in `onCreate`, so this handler relies on that having run.
		rightMenu.showAsDropDown(ivBrowserMenu);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		//返回数据后刷新页面
		if(Constant.REQUEST_CODE_WEB==requestCode && data!=null){
			webview.loadUrl(webview.getUrl());
		}
	}
	
}
