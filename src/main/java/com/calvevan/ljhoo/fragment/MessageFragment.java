/*
 * Shows the message tab: a searchable, paged list of the latest conversations, plus unread markers
 * for notices and contacts. onStart refreshes both markers from local unread counts and then
 * reloads the list. setListAdapter fetches the next page from LastChatService, filtered by the
 * search box text, and appends the rows to listItem. Each row keeps its own index under "i", which
 * the adapter's binder uses to look up the row when it loads an avatar. Tapping a person's row
 * checks friendship with the server before opening the chat. A long press deletes the conversation
 * entry after the user confirms.
 */
package com.calvevan.ljhoo.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.message.ChatActivity;
import com.calvevan.ljhoo.activity.message.FriendActivity;
import com.calvevan.ljhoo.activity.message.NoticeActivity;
import com.calvevan.ljhoo.service.ChatService;
import com.calvevan.ljhoo.service.LastChatService;
import com.calvevan.ljhoo.service.NoticeService;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONObject;

public class MessageFragment extends ListViewFragment {
	
	private MainActivity main;
	
	private TextView txtSearch; //搜索
	/**
	 * Static, so it can be reached without the fragment instance; it is null until onCreateView
	 * has run.
	 */
	public static ImageView imgNewNotice; //通知
	public static ImageView imgNewContact; //好友
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		main = getFragmentActivity();
		view = inflater.inflate(R.layout.fragment_message, container, false);
		
		//初始化视图
		txtSearch = (TextView) view.findViewById(R.id.txtSearch);
		txtSearch.setHint("输入用户昵称");
		imgNewNotice = (ImageView) view.findViewById(R.id.imgNewNotice);
		imgNewContact = (ImageView) view.findViewById(R.id.imgNewContact);
		
		view.findViewById(R.id.rltSearch).setOnClickListener(this);
		view.findViewById(R.id.rltNotice).setOnClickListener(this);
		view.findViewById(R.id.rltContact).setOnClickListener(this);
		
		initListView(R.id.ltvList, false);
		return view;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		//更新有无新通知
		imgNewNotice.setVisibility(NoticeService.get().notReadNum() > 0 ? View.VISIBLE : View.GONE);
		// Passing 0 as sendId counts unread chats from all senders, not from one.
		imgNewContact.setVisibility(ChatService.get().notReadNum(0) > 0 ? View.VISIBLE : View.GONE);
		
		//更新数据
		onUpdate();
	}
	
	@Override
	protected SimpleAdapter getAdapter() {
		// The "i" value is the row index, not an image, so the binder below must handle imgPhoto
		// itself. When the binder returns false, SimpleAdapter falls back to its default text
		// binding.
		SimpleAdapter adapter = new SimpleAdapter(main, listItem, R.layout.item_message, 
				new String[] {"i", "sendName", "content", "showRed", "createTime"}, 
				new int[] {R.id.imgPhoto, R.id.txtName, R.id.txtTime, R.id.imgShowRed, R.id.txtCreateTime});
		
		//加载头像
		SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				if(view.getId() == R.id.imgPhoto) {
					// data is the index stored under "i" in setListAdapter, which points back to
					// this row's full map in listItem.
					Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
					ChatService.get().loadAvatar(map, (ImageView) view, main, true);
					return true;
				} else if(view.getId() == R.id.imgShowRed) {
					// The showRed value must be a Boolean, or this cast throws.
					view.setVisibility((Boolean) data ? View.VISIBLE : View.GONE);
					return true;
				} else {
					return false;
				}
			}
		};
		adapter.setViewBinder(binder);
		return adapter;
	}
	
	@Override
	protected void setListAdapter() {
		// Asks for the page after the current one, so each call appends more rows rather than
		// replacing them. The search box text filters the rows by sender nickname.
		PageBean<Map<String, Object>> entity = LastChatService.get().msgPage(pageBean.getPage() + 1, pageBean.getPageSize(), main.getText(txtSearch));
		// Keeps only the paging numbers of the new page; the rows themselves go into listItem.
		pageBean = new PageBean<Map<String, Object>>(entity.getPage(), entity.getPageSize(), entity.getTotalItems());
		for(int i = 0; i < entity.getResult().size(); i ++) {
			Map<String, Object> map = entity.getResult().get(i);
			// Stores the index the row will have once it is added, so for example the first row of
			// an empty list gets 0.
			map.put("i", listItem.size());
			map.put("sendName", ToolUtil.get().cutStr(map.get("sendName").toString(), 31));
			map.put("content", ToolUtil.get().cutStr(map.get("content").toString(), 35));
			try {
				Date createTime = DateUtil.get().formatDateTime().parse(map.get("createTime").toString());
				map.put("createTime", DateUtil.get().formatDateTimeJieStr(createTime));
			} catch(Exception e) {
				map.put("createTime", "");
			}
			listItem.add(map);
		}
		adapter.notifyDataSetChanged();
		setNoResult();
	}
	
	@Override
	protected void listItemClick(final Map<String, Object> data, View view, int position) {
		final long id = Long.parseLong(data.get("sendId").toString());
		// Only one-to-one rows with a positive sender open a chat; faction rows (factionId > 0) do
		// nothing on tap.
		if(Long.parseLong(data.get("factionId").toString()) <= 0 && id > 0) {
			main.requestTck("/memberPoint/getRecord.htm", "id=" + id, null, new ResponseListener() {
				public void onSuccess(Json json) {
					try {
						JSONObject result = json.getKeyData("result");
						if(result.getBoolean("isRebelFriend")) {
							// The member record from the server is passed to ChatActivity as a
							// JSON string under the "rebel" extra.
							main.jump(ChatActivity.class,
									null, new String[] {"rebel"}, new Object[] {result.toString()}, null);
						} else {
							// Once the friendship is gone, both the stored messages and the
							// conversation entry are removed, so the row drops out on the next
							// refresh.
							ChatService.get().delete(id, 0);
							LastChatService.get().delete(id, 0);
							onUpdate();
							prompt("您已经不是对方的好友，不能聊天");
						}
					} catch(Exception e) {}
				}
			}, true, true, 0);
		}
	}
	
	@Override
	protected void listItemContextClick(final Map<String, Object> data) {
		main.confirm("您确定要删除该消息吗？", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Removes only the latest-chat entry, keyed by the row's refId; the messages in
				// the chats table are not touched.
				LastChatService.get().delete(data.get("refId").toString());
				onUpdate();
			}
		}, null);
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.rltSearch) {
			// Searching is a reload: setListAdapter reads txtSearch each time.
			onUpdate();
		} else if(view.getId() == R.id.rltNotice) {
			main.jump(NoticeActivity.class, "消息", null, null, null);
		} else if(view.getId() == R.id.rltContact) {
			main.jump(FriendActivity.class, "消息", null, null, null);
		}
	}
	
	public void doRefresh() {
		// The listView null check skips the reload when the list has not been set up yet, so it is
		// safe to call before the view exists.
		if(listView != null)
			onUpdate();
	}
	
	@Override
	protected String getNoResultPrompt() {
		return "消息从不凭空出现~\n咦，右上角这个难道是通讯录？\n咦，左上角这个难道是通知栏？";
	}
	
}
