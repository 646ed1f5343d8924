/*
 * Lets the user pick members of a faction to appoint as admins. Each row built by getMap starts
 * unchecked with a "realname -- nickname" label. The top-right confirm gathers the memberIds of
 * checked rows into a comma-separated list and posts it with the faction id. On success it returns
 * RESULT_OK to the caller and closes.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.MemberService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONObject;

/**
 * 功能：成员列表，选中成员 成为管理员。
 */
public class MembersActivity extends ListViewActivity {
	private long id;
	private TextView txtSearch;//搜索框

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		// The id arrives as a decimal string extra; parseLong throws for anything else.
		id = Long.parseLong(getIntent().getStringExtra("id"));

		setTopTitle("添加管理员", false, "确认");
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入用户昵称");
		findView(R.id.rltSearch).setOnClickListener(this);
		initListView(R.id.ltvList, true);

		setListAdapter();
	}
	/**
	 * 功能：适配器(显示每一项)，在这里 listItem是父类的动态集合。
	 */
	@Override
	protected SimpleAdapter getAdapter() {
		return MemberService.get().getAdapter(listItem, MembersActivity.this, "name", true, null);
	}

	/**
	 * 功能：得到列表每一项信息-转为hashmap-也是获取到该条记录的名称作为key-value存储。
	 */
	@Override
	protected Map<String, Object> getMap(JSONObject json) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(json);
		map.put("i", listItem.size());
		// Real names are always shown here, unlike MemberListActivity, which checks roles; a
		// missing key is concatenated as "null".
		map.put("name", map.get("realname") + " -- " + map.get("nickname"));
		// Every row starts unchecked; the unboxing cast in onClick relies on this key being
		// present.
		map.put("isChecked", false);
		return map;
	}

	/**
	 * 功能：获取加载列表数据url
	 */
	@Override
	protected String[] getUrlParam() {
		String[] keys = new String[] { "factionId", "searchName", "page", "pageSize" };
		// Same query as the member list: the page after pageBean's current one, filtered by the
		// search text.
		Object[] values = new Object[] { id, getText(txtSearch), (pageBean.getPage() + 1L), pageBean.getPageSize() };
		return new String[]{"/factionMember/members.htm", web.getParams(keys, values)};
	}

	/**
	 * 功能：点击事件，显示成员信息。
	 */
	@Override
	public void listItemClick(Map<String, Object> option, View view, int position) {
		showMemberInfo(Long.valueOf(option.get("memberId").toString()), true, null, null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rltSearch) {// 搜索
			onUpdate();
		} else if (v.getId() == R.id.txtTopRight) {
			//确认后，得到选中的管理员ID，添加
			String admins = "";
			for (int i = 0; i < listItem.size(); i++) {
				if ((Boolean) listItem.get(i).get("isChecked")) {
					// A comma goes only between ids, so checked ids 5 then 9 give "5,9".
					admins += (toolUtil.isBlank(admins) ? "" : ",") + listItem.get(i).get("memberId");
				}
			}
			// If nothing is checked, a prompt is shown and no request is sent.
			if (toolUtil.isBlank(admins)) {
				prompt("必须选择一个成员");
			} else {
				String params = "admins=" + admins + "&factionId=" + id;
				requestTck("/factionMember/addAdmin.htm", params, "正在提交数据....", 
					new ResponseListener() {
						@Override
						public void onSuccess(Json json) {
							// The result intent is empty, so the caller learns of success only
							// through RESULT_OK.
							setResult(Activity.RESULT_OK, new Intent());
							finish();
						}
					}, false, true, 0L);
			}
		}
	}
}
