/*
 * Shows one activity's detail page in a WebView and, from a separate JSON request for the same id,
 * sets up the apply and follow buttons below it, plus a link to the activity's comments. onCreate
 * reads the id, wires the three buttons to onClick and starts loading both the page and the data.
 * Applying or following goes through a service and then setRefresh, which requests the data again,
 * sets MainActivity.refreshIndex to 0 and reloads the page. The static isRefresh flag asks for the
 * same refresh on the next onStart.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.comment.CommentListActivity;
import com.calvevan.ljhoo.common.WebViewImpl;
import com.calvevan.ljhoo.service.SaleService;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.BrowserUtil;
import org.json.JSONObject;

/**
 * 活动详情activity
 *
 */
public class SaleDetailActivity extends WebViewImpl {

	/**
	 * Static, so it stays set across instances; onStart clears it before refreshing, so each time
	 * it is set causes one refresh.
	 */
	public static boolean isRefresh;
	
	private RelativeLayout rltApply;
	private RelativeLayout rltFollow;
	private RelativeLayout rltComment;
	
	private TextView txtApply;
	private TextView txtFollow;
	
	private WebView webView;
	
	private JSONObject json;
	private long id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "id" extra must be a decimal string; getStringExtra returns null when it is absent,
		// and parseLong then throws NumberFormatException, so the activity cannot start without
		// it.
		id = Long.parseLong(getIntent().getStringExtra("id"));
		setContentView(R.layout.activity_sale_detail);
		setTopTitle("活动详情", false, null);
		
		rltApply = (RelativeLayout)findView(R.id.rltApply);
		rltFollow = (RelativeLayout)findView(R.id.rltFollow);
		rltComment = (RelativeLayout)findView(R.id.rltComment);
		
		txtApply = (TextView)findView(R.id.txtApply);
		txtFollow = (TextView)findView(R.id.txtFollow);
		
		rltApply.setOnClickListener(this);
		rltFollow.setOnClickListener(this);
		rltComment.setOnClickListener(this);
		
		webView = (WebView)findView(R.id.wbBrowser);
		// The host comes from the domain string resource; for example, id 42 ends the URL with
		// detail.htm?id=42.
		String url = "http://"+ getString(R.string.domain) +"/mobile/activity/detail.htm?id="+ id;
		BrowserUtil browser = new BrowserUtil(webView, (TextView)findView(R.id.txtTopTitle), true, null, this);
		browser.loadUrl(url);
		
		loadData();
	}
	
	private void loadData(){
		requestTck("/activity/detail.htm", "id="+ id, null, new ResponseListener() {
			@Override
			public void onSuccess(Json result) {
				try{
					// Any exception in this block, such as a missing key or a non-numeric drawable
					// id, is caught and ignored, and the buttons keep their previous state.
					json = result.getKeyData("result");
					Map<String, Object> map = SaleService.get().getApplyInfo(json);
					rltApply.setEnabled((Boolean)map.get("applyEnabled"));
					txtApply.setText(map.get("applyText").toString());
					txtApply.setBackgroundDrawable(getResources().getDrawable(Integer.parseInt(map.get("detailDrawable").toString())));
					
					// An activity already followed gets a disabled follow button with
					// collect_normal; one not followed stays clickable with collect_pressed.
					Boolean isFollow = json.getBoolean("isFollow");
					rltFollow.setEnabled(!isFollow);
					txtFollow.setCompoundDrawablesWithIntrinsicBounds(isFollow ? R.drawable.collect_normal : R.drawable.collect_pressed, 0, 0, 0);
				}catch(Exception e){}
			}
		},true,true,0L);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(isRefresh){
			isRefresh = false;
			setRefresh();
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rltApply){
			SaleService.get().apply(this, new CallbackListener() {
				@Override
				public void onOver(Map<String, Object> map) {
					setRefresh();
				}
			}, id);
		}else if (v.getId() == R.id.rltFollow) {
			SchoolService.get().operate(id, "activityFollow", this, new CallbackListener() {
				@Override
				public void onOver(Map<String, Object> map) {
					prompt("关注成功");
					setRefresh();
				}
			});
		}else if (v.getId() == R.id.rltComment) {
			jump(CommentListActivity.class, null, new String[]{"type","outerId"}, new Object[]{"activity",id}, null);
		}
	}

	private void setRefresh(){
		loadData();
		MainActivity.refreshIndex = 0;
		// Reloads the WebView's current URL instead of rebuilding it, so whatever page the WebView
		// is showing is the one refreshed.
		webView.loadUrl(webView.getUrl());
	}
	
}
