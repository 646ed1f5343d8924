/*
 * Lists one faction's dynamics page by page, taking the faction id from the "id" extra and using
 * DynamicService to build the adapter and convert each JSON item. Tapping an item sends it as JSON
 * to DetailActivity. The top-right button only shows a notice that dynamics are published from the
 * faction's back-end system by leaders and admins.
 */
package com.calvevan.ljhoo.activity.dynamic;

import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.DialogUtil;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.service.DynamicService;

import java.util.Map;

import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONObject;

public class FactionDynamicActivity extends ListViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);		
		setTopTitle("帮派动态",false,"发布动态");
		initListView(R.id.ltvList, true);
		setListAdapter();
	}
	
	@Override
	protected SimpleAdapter getAdapter() {		
		return DynamicService.get().getAdapter(listItem, this);
	}
	
	@Override
	protected Map<String, Object> getMap(JSONObject data)
			throws Exception {
		// Passes the count of items already loaded along with each new JSON item.
		return DynamicService.get().turn(data,listItem.size());
	}
	
	@Override
	protected String[] getUrlParam() {
		String[] names = new String[]{"factionId","page", "pageSize"};
		// The page value is the next page to fetch, one past the current page; for example, it is
		// 2 after page 1 has loaded.
		Object[] values = new Object[]{getIntent().getStringExtra("id"),pageBean.getPage() + 1L, pageBean.getPageSize()};
		return new String[]{"/faction/dynamicList.htm",web.getParams(names, values)};
	}
	
	@Override
	protected void listItemClick(Map<String, Object> item, View view,int position) {
		try {
			// The item map travels as a JSON string, which DetailActivity parses back; if the
			// conversion throws, nothing opens.
			LjhooUtil.getMain().jump(DetailActivity.class, null, new String[]{"dynamic"},new Object[]{EntityUtil.get().toJson(item)},null);
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.txtTopRight){
			DialogUtil.showSuccess("请登录帮派后台管理系统，\n发布“帮派活动”和“帮派动态，\n只有帮主和管理员有权限哦~”", FactionDynamicActivity.this, null);
		}
	}
	
}
