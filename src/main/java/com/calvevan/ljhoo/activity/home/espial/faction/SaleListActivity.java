/*
 * Lists a faction's activities page by page and opens SaleDetailActivity for a tapped row. Row
 * mapping and the adapter come from SaleService. When the adapter callback fires, or when onStart
 * finds the static isRefresh set, MainActivity.refreshIndex is reset to 0, the faction detail
 * screen is flagged for reload and this list reloads. The top-right button only shows a message
 * pointing to the faction admin system.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.SaleService;

import java.util.Map;

import org.apache.commons.wsclient.listener.CallbackListener;
import org.json.JSONObject;

/**
 * 功能：帮活动，活动列表，可以点进详细活动。
 */
public class SaleListActivity extends ListViewActivity {
	/**
	 * Public static flag; onStart clears it and triggers the reload together with the shared-state
	 * updates.
	 */
	public static boolean isRefresh;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list);
		setTopTitle("帮派活动", false, "发布活动");
		initListView(R.id.ltvList, true);
		
		setListAdapter();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(isRefresh) {
			isRefresh = false;
			MainActivity.refreshIndex = 0;
			FactionDetailActivity.isRefresh = true;
			onUpdate();
		}
	}
	
	
	/**
	 * 活动列表，适配器，显示每个活动的信息，继承了基类的适配器。
	 */
	@Override
	protected SimpleAdapter getAdapter() {
		// Whenever the adapter calls onOver, this repeats the onStart refresh steps, so the main
		// screen, the faction detail screen and this list are all updated.
		return SaleService.get().getAdapter(listItem, this, new CallbackListener() {
			@Override
			public void onOver(Map<String, Object> option) {
				MainActivity.refreshIndex = 0;
				FactionDetailActivity.isRefresh = true;
				SaleListActivity.this.onUpdate();
			}
		});
	}


	/**
	 * 功能：获取加载列表数据url
	 */
	@Override
	protected String[] getUrlParam() {
		String[] keys = new String[]{"page", "pageSize", "factionId"};
		Object[] values = new Object[]{
			(pageBean.getPage() + 1L), 
			pageBean.getPageSize(), 
			getIntent().getStringExtra("id")};
		return new String[]{"/activity/list.htm", web.getParams(keys, values)};
	}
	/**
	 * 功能：将活动信息转为列表项
	 */
	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		// The current row count is passed as the index for the new row.
		return SaleService.get().turn(json,listItem.size());
	}
	
	/**
	 * 功能：点击事件，跳转至活动页面。(显示每一项的详细信息的方法)
	 */
	@Override	
	public void listItemClick(Map<String, Object> option, View view, int position) {
		jump(SaleDetailActivity.class,null,new String[]{"id"},new Object[]{option.get("id")},null);
	}

	@Override
	public void onClick(View v) {//发布活动-提示到后台发布
		if(v.getId() == R.id.txtTopRight) {
			DialogUtil.showSuccess("请登录帮派后台管理系统，\n发布“帮派活动”和“帮派动态，\n只有帮主和管理员有权限哦~”", SaleListActivity.this, null);
		}
	}
}
