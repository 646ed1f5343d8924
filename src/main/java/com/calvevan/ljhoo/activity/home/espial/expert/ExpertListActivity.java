/*
 * Shows a searchable list of entries for the current school, fetched from
 * "/expert/listBySchool.htm", and opens a member list for the tapped entry. onCreate wires up the
 * search bar and the list, then setListAdapter sends the school id with the search text. Each
 * returned JSON object is appended to listItem as a map, and the adapter from getAdapter is
 * notified. Tapping the search bar reloads through onUpdate. Tapping a row passes its id and name
 * on to MemberListActivity.
 */
package com.calvevan.ljhoo.activity.home.espial.expert;

import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.SchoolService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONArray;

/**
 * 专家界面
 */
public class ExpertListActivity extends ListViewActivity {

	private TextView txtSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		setTopTitle("院系", false, null);
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入院系名称");
		findView(R.id.rltSearch).setOnClickListener(this);
		initListView(R.id.ltvList, true);
		setListAdapter();
	}

	@Override
	protected SimpleAdapter getAdapter() {
		return SchoolService.get().getListAdapter(listItem, this);
	}

	@Override
	protected void setListAdapter() {

		// The school id is the first element of SchoolService's current school array, and the
		// search box text is sent as the "name" filter.
		String param = web.getParams(new String[]{ "schoolId", "name" }, new Object[]{
				SchoolService.get().getSchool()[0], getText(txtSearch) });
		requestTck("/expert/listBySchool.htm", param, "正在加载数据....",
				new ResponseListener() {
			@Override
			public void onSuccess(Json resultJson) {
				// Each element of "result" becomes one map row. If any step throws, the error is
				// logged under "setListAdapter" and the adapter is not notified for this response.
				try {
					JSONArray expertArr = resultJson.getKeyData("result");
					for (int i = 0; i < expertArr.length(); i++) {

						Map<String, Object> map = EntityUtil.get().jsonToMap(expertArr.getJSONObject(i));
						listItem.add(map);
					}
					setNoResult();
					adapter.notifyDataSetChanged();
					// After the rows are added and the empty-state check has run, refreshHandler
					// receives message 1.
					refreshHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					DensityUtil.e("setListAdapter");
				}
			}
		}, true, true, 0);
	}
	
	@Override
	public void listItemClick(Map<String, Object> item, View view, int position) {
		// MemberListActivity reads "id" as its expertId filter and "name" as its page title.
		jump(MemberListActivity.class, null, new String[]{"id","name"}, new Object[]{
				item.get("id"), item.get("name") }, null);
	}
	
	@Override
	public void onClick(View view) {
		// onCreate registers this listener on the search bar, so a click reruns the load with the
		// current search text.
		onUpdate();
	}
}
