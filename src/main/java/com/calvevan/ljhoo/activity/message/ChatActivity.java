/*
 * Shows a one-to-one chat with another member and sends new messages to the server, while reading
 * the history from the local ChatService store rather than the server. The other member arrives as
 * a JSON string extra whose memberId keys every ChatService call. onUpdate takes a starting page
 * number and size from ChatService, then each setListAdapter call steps the page number down,
 * loads that page and places it above the rows already shown. The scroll listener asks for the
 * next older page once the list comes to rest at its top row. The static bean field holds the most
 * recently created instance.
 */
package com.calvevan.ljhoo.activity.message;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.common.ListViewActivity;
import com.calvevan.ljhoo.service.ChatService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.EntityUtil;
import org.json.JSONObject;

public class ChatActivity extends ListViewActivity {

	private TextView    txtChart;
	private TextView    txtContent;
	
	private long        pageNo;
	private long        chatPageSize;
	
	private Map<String, Object>     rebel;
	private long        rebelId;
	
	public static ChatActivity bean;

	@Override
	@SuppressWarnings("unchecked")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			String json = getIntent().getStringExtra("rebel");
			rebel = EntityUtil.get().jsonToMap(json);
			rebelId = Long.parseLong(rebel.get("memberId").toString());
		} catch (Exception e) {}
		bean = this;
		setContentView(R.layout.activity_chat);
		setTopTitle(rebel.get("realname").toString(), false, null);
		
		txtChart = (TextView) findView(R.id.txtChart);
		txtChart.setOnClickListener(this);
		txtContent = (TextView) findView(R.id.txtContent);
		
		ChatService.get().setRead(rebelId, 0);
		
		initListView(R.id.ltvList, false);
		listView.setOnScrollListener(pageScroll);
		onUpdate();
	}
	
	/**
	 * Example: if getPageInfo gives 4, onUpdate loads page 3, and scrolling to the top loads page
	 * 2, then page 1. Once pageNo is 1, onScroll no longer sets isFirstRow, so loading stops.
	 */
	private AbsListView.OnScrollListener pageScroll = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if(isFirstRow){
				// The load waits for SCROLL_STATE_IDLE so that it runs once per rest at the top,
				// not on every scroll event.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					isFirstRow = false;
					setListAdapter();
				}
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if(firstVisibleItem == 0 && pageNo > 1){
				isFirstRow = true;
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.txtChart){
			if(toolUtil.isBlank(getText(txtContent))){
				prompt("不能没有内容");
			}else{
				// The send button stays disabled until a response arrives, so a second tap cannot
				// post the same text twice.
				txtChart.setEnabled(false);
				String[] parameterNames = new String[]{"acceptId", "content", "sendName"};
				String realname = Member.loginer.getRealname();
				String nickname = Member.loginer.getNickname();
				Object[] parameterValues = new Object[]{rebelId, getText(txtContent),
						!toolUtil.isBlank(realname)? realname:nickname};
				requestTck("/chat/member.htm", web.getParams(parameterNames, parameterValues), 
						null, new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						txtChart.setEnabled(true);
						if(json.getSuccess()){
							JSONObject result = json.getKeyData("result");
							// The server's saved message goes into the local store first, because
							// onUpdate rebuilds the list only from ChatService.
							ChatService.get().add(result);
							txtContent.setText("");
							onUpdate();
						}else {
							prompt(json.getMessage());
						}
					}
				}, false, false, 0);
			}
		}
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		return ChatService.get().getAdapter(listItem, this, true);
	}

	@Override
	protected void listItemClick(Map<String, Object> map, View view, int index) {}
	
	@Override
	protected void setListAdapter() {
		// The rows already shown are copied aside, the older page is added first, and then the
		// copied rows are added after it. Every "i" is renumbered to the row's new position. For
		// example, with 3 rows shown and an older page of 5, the new rows get i 0 to 4 and the old
		// rows get 5 to 7.
		List<Map<String, Object>> list = new ArrayList<>();
		for(int i = 0; i < listItem.size(); i ++){
			list.add(listItem.get(i));
		}
		listItem.clear();
		pageNo --;
		PageBean<Map<String, Object>>  page = ChatService.get().memberPage(rebelId, 0, pageNo, chatPageSize);
		for(int i = 0; i < page.getResult().size(); i ++){
			page.getResult().get(i).put("i", listItem.size());
			listItem.add(page.getResult().get(i));
		}
		for(int i = 0; i < list.size(); i ++){
			list.get(i).put("i", listItem.size());
			listItem.add(list.get(i));
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onUpdate() {
		long[] pageInfo = ChatService.get().getPageInfo(rebelId, 0);
		this.pageNo = pageInfo[0];
		this.chatPageSize = pageInfo[1];
		listItem.clear();      //清除已有内容，重新生成
		// A fresh adapter is built and attached on every update, replacing the old one along with
		// its rows.
		adapter = getAdapter();
		listView.setAdapter(adapter);
		setListAdapter();
		// Selecting the last index jumps the view to the newest message at the bottom.
		listView.setSelection(listItem.size() - 1);
	}
}
