/*
 * Lists the user's friends from the server with search and paging, and marks friends who have
 * unread chat messages. From the list the user can open a friend's profile, delete a friend after
 * confirming, or open the friend-request screen. getMap shapes each server row for the adapter.
 * The static isRefresh flag is set by ApplyActivity after a request is accepted, and onStart turns
 * it into one reload.
 */
package com.calvevan.ljhoo.activity.message;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.ChatService;
import com.calvevan.ljhoo.service.LastChatService;
import com.calvevan.ljhoo.service.MemberService;

import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONObject;

public class FriendActivity extends ListViewActivity {

	public static boolean isRefresh;
	
	private TextView    txtSearch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_list);
		
		setTopTitle("通讯录", false, "新朋友");
		
		txtSearch = (TextView) findView(R.id.txtSearch);
		txtSearch.setHint("输入好友昵称");
		
		findView(R.id.rltSearch).setOnClickListener(this);
		
		initListView(R.id.ltvList, true);
		setListAdapter();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The flag is cleared before the reload, so each accepted request triggers exactly one
		// refresh.
		if(isRefresh){
			isRefresh = false;
			onUpdate();
		}
	}
	
	@Override
	protected java.util.Map<String,Object> getMap(JSONObject json) throws Exception {
		Map<String, Object> map = EntityUtil.get().jsonToMap(json);
		// "i" records the row's position at the time it is converted, which is the index the row
		// will take in listItem.
		map.put("i", listItem.size());
		// The adapter shows this combined key; for example, realname "A" and nickname "B" give "A
		// -- B".
		map.put("name", json.getString("realname") + " -- " + json.getString("nickname"));
		// showRed is true only when the local store has at least one unread message from this
		// member.
		map.put("showRed", ChatService.get().notReadNum(json.getLong("memberId")) > 0);
		return map;
	};
	
	@Override
	protected String[] getUrlParam() {
		String[] parameterNames = new String[]{"searchName", "page", "pageSize"};
		Object[] parameterValues = new Object[]{getText(txtSearch),  pageBean.getPage() + 1, pageBean.getPageSize()};
		return new String[]{"/friend/appPage.htm", web.getParams(parameterNames, parameterValues)};
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return MemberService.get().getAdapter(listItem, this, "name", false, null);
	}

	@Override
	protected void listItemClick(Map<String, Object> map, View view, int index) {
		try {
			// When the other side no longer counts the user as a friend, the local chat history
			// and last-chat entry for that member are removed, and the profile is not opened. If
			// isRebelFriend is missing, the cast throws and the tap does nothing.
			if((boolean)map.get("isRebelFriend")){
				// The red marker is cleared in the row map when the profile is opened.
				map.put("showRed", false);
				showMemberInfo(Long.parseLong(map.get("memberId").toString()), true, null, null);
			}else{
				ChatService.get().delete(Long.parseLong(map.get("memberId").toString()), 0);
				LastChatService.get().delete(Long.parseLong(map.get("memberId").toString()), 0);
				prompt("您已经不是对方的好友，不能进入");
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void listItemContextClick(final Map<String, Object> map) {
		confirm("您确定要删除该好友吗？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String param = "friendId=" + map.get("memberId");
				requestTck("/friend/delete.htm", param, "正在提交数据....", new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						// The local chat data is deleted only after the server confirms the
						// removal, and then the list reloads from the server.
						ChatService.get().delete(Long.parseLong(map.get("memberId").toString()), 0);
						LastChatService.get().delete(Long.parseLong(map.get("memberId").toString()), 0);
						onUpdate();
					}
				}, false, true, 0);
			}
		}, null);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.rltSearch){
			onUpdate();
		}else if(v.getId() == R.id.txtTopRight){
			jump(ApplyActivity.class, null, null, null, null);
		}
	}

	@Override
	protected String getNoResultPrompt() {
		return "不愿踽踽独行？是时候加一波好友啦~";
	}
}
