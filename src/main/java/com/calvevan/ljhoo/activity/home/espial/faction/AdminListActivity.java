/*
 * Manages a faction's admins in one of two modes chosen by the "type" extra. In admin mode, admins
 * are added through MembersActivity and removed by context click. In premier mode, one listed
 * admin is checked and leadership is handed to them. setListAdapter loads the faction's admins and
 * stamps each row with its index, a combined display name and an unchecked flag. Checking a row
 * clears every other row's flag and stores its memberId in selectPremier. onUpdate resets
 * selectPremier, and the confirm button requires it. Each successful change sets the isRefresh
 * flags of MemberListActivity and FactionDetailActivity.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.MemberService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONArray;

/**
 * 管理员列表
 */
public class AdminListActivity extends ListViewActivity 
	implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Constant names must match the "type" extra exactly, because Type.valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	public enum Type { admin, premier };
	private Type type;
	private long id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// The "id" extra must be a numeric string; parseLong throws on null or non-numeric input.
		id = Long.parseLong(getIntent().getStringExtra("id"));
		type = Type.valueOf(getIntent().getStringExtra("type"));
		setTopTitle(type.equals(Type.admin) ? "设置管理员" : "移交帮主",
				false, type.equals(Type.admin) ? "添加" : "确认");
		
		initListView(R.id.ltvList, true);
		setListAdapter();
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		// The boolean is true only in premier mode, and the activity itself is passed as the
		// checkbox listener.
		return MemberService.get().getAdapter(listItem, this, "name",
				type.equals(Type.premier), this);
	}
	
	@Override
	protected void setListAdapter() {
		
		// Both modes request type=admin, so in premier mode the new leader is chosen from the
		// current admins.
		String param = "type=admin&factionId=" + id;
		requestTck("/factionMember/list.htm", param, "正在加载数据....",
				new ResponseListener() {
			@Override
			public void onSuccess(Json resultJson) {
				try {
					JSONArray adminArr = resultJson.getKeyData("result");
					for (int i = 0; i < adminArr.length(); i++) {
						
						Map<String, Object> map = EntityUtil.get().jsonToMap(adminArr.getJSONObject(i));
						// "i" records the row's position at insertion; for example, the third row
						// gets 2.
						map.put("i", listItem.size());
						// The display name is "realname -- nickname"; a missing field appears as
						// "null".
						map.put("name", map.get("realname") + " -- " + map.get("nickname"));
						map.put("isChecked", false);
						listItem.add(map);
					}
					setNoResult();
					adapter.notifyDataSetChanged();
					refreshHandler.sendEmptyMessage(1);
				} catch (Exception e) {
					DensityUtil.e(AdminListActivity.class.getName() + ".setListAdapter", e);
				}
			}
		}, true, true, 0);
	}

	@Override
	public void listItemContextClick(final Map<String, Object> item) {
		
		// The removal request is sent only from the confirm dialog's click listener.
		this.confirm("您确定要移除该管理员吗？", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String param = "admin=" + item.get("memberId") + "&factionId=" + id;
				requestTck("/factionMember/moveAdmin.htm", param, "正在提交数据....",
						new ResponseListener() {
					@Override
					public void onSuccess(Json resultJson) {
						// The member list and the faction detail are flagged so they reload, and
						// this list reloads at once.
						MemberListActivity.isRefresh = true;
						FactionDetailActivity.isRefresh = true;
						onUpdate();
					}
				}, false, true, 0);
				
			}
		}, null);
	}
	
	@Override
	public void listItemClick(Map<String, Object> item, View view, int position) {
		showMemberInfo(Long.valueOf(item.get("memberId").toString()), true, null, null);
	}
	
	
	@Override
	public void onClick(View view) {
		// In admin mode the top-right button opens MembersActivity with request code 1. In premier
		// mode it submits the transfer, and only when a row is selected.
		if(type.equals(Type.admin)){
			jump(MembersActivity.class, null, new String[]{"id"},
					new Object[]{ id }, 1);
		} else if (selectPremier == 0) {
			prompt("必须选择一个管理员");
		} else {
			String param = "premier=" + selectPremier + "&factionId=" + id;
			requestTck("/factionMember/movePremier.htm", param, "正在提交数据....",
					new ResponseListener() {
				@Override
				public void onSuccess(Json json) {
					MemberListActivity.isRefresh = true;
					FactionDetailActivity.isRefresh = true;
					// After a successful transfer this screen closes instead of reloading.
					AdminListActivity.this.finish();
				}
			}, false, true, 0);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			
		// Any returned intent triggers a reload, whatever the requestCode or resultCode; a null
		// intent does nothing.
		if (data != null) {
			MemberListActivity.isRefresh = true;
			FactionDetailActivity.isRefresh = true;
			onUpdate();
		}
	}
	
	/**
	 * The memberId of the checked admin; 0 means nothing is selected.
	 */
	private long selectPremier;
	@Override
	public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
		
		if (isChecked) {
			// The checkbox tag is taken to be the row map. All flags are cleared before this one
			// is set, and the redraw leaves only this box checked.
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) checkBox.getTag();
			for (int i = 0; i < listItem.size(); i++) {
				listItem.get(i).put("isChecked", false);
			}
			map.put("isChecked", true);
			selectPremier = Long.valueOf(map.get("memberId").toString());
			adapter.notifyDataSetChanged();
		} else {
			// Unchecking clears only the selection, so confirming now prompts again; the row's map
			// flag is left as it was.
			selectPremier = 0;
		}
	}
	
	@Override
	public void onUpdate() {

		// Cleared before the reload so that a selection from the old rows cannot be submitted
		// afterwards.
		selectPremier = 0;
		super.onUpdate();
	}
}
