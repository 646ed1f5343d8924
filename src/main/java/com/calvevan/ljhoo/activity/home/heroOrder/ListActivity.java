/*
 * Lists hero orders near the device, page by page, from /heroOrder/list.htm; the ListViewActivity
 * base drives paging and calls getUrlParam, getMap and getAdapter. Row taps open DetailActivity as
 * the list type, and the top-right button opens SendActivity, both with request code 1.
 * onActivityResult reloads the list when either returns data.
 */
package com.calvevan.ljhoo.activity.home.heroOrder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.HeroService;
import com.calvevan.ljhoo.service.RegionService;

import java.util.Map;

import org.apache.commons.wsclient.util.PointUtil;
import org.json.JSONObject;

public class ListActivity extends ListViewActivity {
	
	private double[] point;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		setTopTitle("江湖英雄令", false, "发任务");
		point = PointUtil.get().getPoint();
		// Without a located city the list view is never initialised, so nothing loads.
		if (RegionService.point_city_id <= 0) {
			prompt("定位失败");
		} else {
			initListView(R.id.ltvList, true);
			setListAdapter();
		}
	}

	@Override
	protected SimpleAdapter getAdapter() {
		return HeroService.get().getAdapter(listItem, this);
	}

	@Override
	protected String[] getUrlParam() {
		String[] name = new String[]{"longitude", "latitude", "page", "pageSize"};
		// Asks for the page after pageBean's current one, e.g. getPage() of 2 sends page=3;
		// point[0] and point[1] go out as longitude and latitude.
		Object[] value = new Object[]{point[0], point[1], pageBean.getPage()+1L, pageBean.getPageSize()};
		return new String[]{"/heroOrder/list.htm", web.getParams(name, value)};
	}
	
	@Override
	protected Map<String, Object> getMap(JSONObject jData) throws Exception {
		return HeroService.get().turn(jData, listItem.size(), HeroService.DetailType.list);
	}

	@Override
	public void listItemClick(Map<String, Object> map, View view, int position) {
		jump(DetailActivity.class, null, new String[]{"id", "detailType"}, new Object[]{map.get("id"), HeroService.DetailType.list.toString()}, 1);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.txtTopRight) {
			if (RegionService.point_city_id <= 0) {
				prompt("定位失败");
			} else {
				jump(SendActivity.class, null, null, null, 1);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request and result codes are ignored; both child screens return a non-null Intent on
		// success, while backing out returns null and skips the reload.
		if (data != null) {
			onUpdate();
		}
	}
}
