/*
 * Shows the paged list from /faction/dynamicList.htm by filling the ListViewFragment hooks with
 * its path, page parameters, row mapping and DynamicService adapter. After onPause, the next
 * setListAdapter reads the page from JdbcUtil's local store instead of requesting it, and onUpdate
 * brings back network loading. Tapping a row opens DetailActivity with that row converted to JSON.
 */
package com.calvevan.ljhoo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.dynamic.DetailActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.DynamicService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONObject;

/**
 * 帮派动态列表
 * 
 */
public class DynamicFragment extends ListViewFragment {

	private boolean isLoadData = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_title_list, container, false);
		((TextView) view.findViewById(R.id.txtTopTitle)).setText("帮派动态");
		view.findViewById(R.id.rltTopBack).setVisibility(View.GONE);
		initListView(R.id.ltvList, true);
		setFirst();
		setListAdapter();
		return view;
	}

	@Override
	protected String[] getUrlParam() {
		String[] names = { "page", "pageSize" };
		// The page number is one past pageBean's current page, and fillAdapter updates pageBean
		// from each reply.
		Object[] values = { pageBean.getPage() + 1, pageBean.getPageSize() };
		return new String[] { "/faction/dynamicList.htm",
				WebUtil.get().getParams(names, values) };
	}

	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		// The current list size is the index the new row will take.
		return DynamicService.get().turn(json, listItem.size());
	}

	@Override
	protected void setListAdapter() {
		if (isLoadData) {
			super.setListAdapter();
		} else {
			// Reset first, so only the single load after a pause comes from the store.
			isLoadData = true;
			// Looked up by the root URL plus path and the same parameter string. Unlike the
			// network path, this does not update the no-result prompt or end the refresh.
			Json resultJson = JdbcUtil.get().getJson(
					getString(R.string.root_url) + getUrlParam()[0],
					getUrlParam()[1]);
			fillAdapter(resultJson);
		}
	}

	protected SimpleAdapter getAdapter() {
		return DynamicService.get().getAdapter(listItem, LjhooUtil.getMain());
	}

	@Override
	protected void listItemClick(Map<String, Object> clickMap, View view,
			int position) {
		try {
			Object[] param = new Object[] { EntityUtil.get().toJson(clickMap) };
			LjhooUtil.getMain().jump(DetailActivity.class, "帮派动态",
					new String[] { "dynamic" }, param, null);
		} catch (Exception e) {
		}
	}

	@Override
	public void onUpdate() {
		// Forces a network load, so a pull is never served from the store.
		isLoadData = true;
		super.onUpdate();
	}

	@Override
	protected String getNoResultPrompt() {
		return "伙计~你是不是忘记去加入一个帮派了？";
	}

	/**
	 * 暂停后，下一次加载改用本地缓存的数据
	 */
	@Override
	public void onPause() {
		super.onPause();
		isLoadData = false;
	}
}
