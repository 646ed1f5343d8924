/*
 * Stores chat messages in the local "chats" table and queries them by conversation, with a single
 * lazily created instance. add saves incoming messages once per id and updates the latest-chat
 * record. notReadNum, setRead, memberPage, getPageInfo and delete all work on the conversation
 * between the logged-in member and one other member, using getSqlInfo's shared where clause. The
 * adapter and click listener display those messages as left or right bubbles.
 */
package com.calvevan.ljhoo.service;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.message.ChatActivity;
import com.calvevan.ljhoo.common.AbstractActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONObject;

public class ChatService extends AbstractService {
	
	private static ChatService bean;
	
	private ChatService() {}
	
	public String getTable() {
		return "chats";
	}
	
	public String[] getProps() {
		return new String[] {"id", "createTime", "content", "isRead", "acceptId", "sendId", "factionId", "sendName", "fileName", "del"};
	}
	
	public static ChatService get() {
		if(bean == null)
			bean = new ChatService();
		return bean;
	}
	
	public void add(JSONObject chat) {
		try {
			// A message whose id is already stored is ignored, so receiving it again does not
			// duplicate it.
			Map<String, Object> map = one(chat.getString("id"));
			if(map != null)
				return;
			
			//聊天界面已打开时视为已读
			int isRead = ChatActivity.bean != null && !ChatActivity.bean.isFinishing() ? 1 : 0;
			Date createTime = DateUtil.get().formatDateTime().parse(chat.getString("createTime"));
			
			// The values follow getProps() order: id, createTime, content, isRead, acceptId,
			// sendId, factionId, sendName, fileName, del.
			add(new Object[] { 
					chat.get("id"), DateUtil.get().formatDateTimeStr(createTime), chat.get("content"), isRead, 
					chat.get("acceptId"), chat.get("sendId"), chat.get("factionId"), chat.getString("sendName"), chat.get("fileName"), 0
			});
			
			// Runs only after the insert succeeds; any exception before this point skips the
			// latest-chat update.
			LastChatService.get().save(chat.getLong("sendId"), chat.getLong("factionId"), chat.getLong("id"), chat.getLong("acceptId"));
		} catch(Exception e) {
			DensityUtil.e(getClass().getName() + ".add", e);
		}
	}
	
	public int notReadNum(long sendId) {
		try {
			String sql = "select count(*) from " + getTable() + " where isRead = 0 and del = 0 and acceptId = ?";
			// With no logged-in member, the count is taken for acceptId 0.
			long acceptId = Member.loginer != null ? Member.loginer.getId() : 0;
			List<Object> list = new ArrayList<Object>();
			list.add(acceptId);
			if(sendId > 0) {
				sql += " and sendId = ?";
				list.add(sendId);
			}
			// Any failure counts as zero unread.
			return Integer.parseInt(JdbcUtil.get().getValue(sql, list.toArray()));
		} catch(Exception e) {
			return 0;
		}
	}
	
	public void setRead(long sendId, long factionId) {
		try {
			// Marks messages in both directions between the member and sendId as read, outside
			// factions only.
			String sql = "update " + getTable() + " set isRead = 1 where " + getSqlInfo(sendId)[0];
			JdbcUtil.get().manage(sql, (Object[]) getSqlInfo(sendId)[1]);
		} catch(Exception e) {}
	}
	
	public PageBean<Map<String, Object>> memberPage(long sendId, long factionId, long pageIndex, long pageSize) {
		try {
			// Oldest first, leaving out rows flagged del.
			String sql = "select * from " + getTable() + " where " + getSqlInfo(sendId)[0] + " and del = 0 order by createTime asc";
			return JdbcUtil.get().getMapPage(sql, (Object[]) getSqlInfo(sendId)[1], (int) pageIndex, (int) pageSize, getProps());
		} catch(Exception e) {
			return new PageBean<Map<String, Object>>();
		}
	}
	
	/**
	 * Returns the where clause and its parameters together. The parameters are ordered loginer,
	 * sendId, sendId, loginer to match the two (acceptId, sendId) pairs.
	 */
	private Object[] getSqlInfo(long sendId) {
		long loginerId = Member.loginer != null ? Member.loginer.getId() : 0;
		String str = " ((acceptId = ? and sendId = ?) or (acceptId = ? and sendId = ?)) and factionId = 0";
		return new Object[] {str, new Object[] {loginerId, sendId, sendId, loginerId}};
	}
	
	/**
	 * factionId > 0 clears every faction message the member received. Otherwise sendId > 0 clears
	 * the private conversation. If both are 0, nothing is deleted.
	 */
	public void delete(long sendId, long factionId) {
		try {
			if(factionId > 0) {
				long loginerId = Member.loginer != null ? Member.loginer.getId() : 0;
				String sql = "delete from " + getTable() + " where factionId = ? and acceptId = ?";
				JdbcUtil.get().manage(sql, new Object[] {factionId, loginerId});
			} else if(sendId > 0) {
				String sql = "delete from " + getTable() + " where " + getSqlInfo(sendId)[0];
				JdbcUtil.get().manage(sql, (Object[]) getSqlInfo(sendId)[1]);
			}
		} catch(Exception e) {}
	}
	
	public long[] getPageInfo(long sendId, long factionId) {
		try {
			String sql = "select count(*) from " + getTable() + " where " + getSqlInfo(sendId)[0] + " and del = 0";
			long total = Long.parseLong(JdbcUtil.get().getValue(sql, (Object[]) getSqlInfo(sendId)[1]));
			
			long pageSize = 15; //每页的记录数
			// Grows the page size until the last page is empty or at least half full (pageSize / 2
			// uses integer division). For 31 messages, 15 leaves 1, so the size grows to 16, which
			// leaves 15, giving {1 + 2 = 3, 16}. For 45, 15 divides evenly, giving {3 + 1 = 4,
			// 15}.
			if(total > pageSize) {
				while(true) {
					long remainder = total % pageSize;
					if(remainder == 0 || remainder >= pageSize / 2)
						break;
					pageSize ++;
				}
				return new long[] {total / pageSize + (total % pageSize == 0 ? 1 : 2), pageSize};
			} else {
				// Up to 15 messages, or any error, gives the default pair of 2 and 15.
				return new long[] {2, 15};
			}
		} catch(Exception e) {
			return new long[] {2, 15};
		}
	}
	
	/* 加载头像 */
	public void loadAvatar(final Map<String, Object> map, final ImageView imgPhoto, 
			final AbstractActivity act, boolean skipFactionRows) {
		long sendId = Long.parseLong(map.get("sendId").toString());
		// When skipFactionRows is true, faction rows keep their existing image.
		if(Long.parseLong(map.get("factionId").toString()) > 0 && skipFactionRows) return;
		if(sendId > 0) {
			// Uses the cached member first. Only on a cache miss does it ask the server for the
			// member record to get the avatar.
			Map<String, Object> friend = MemberService.get().getCacheMember(sendId, act);
			if(friend != null) {
				String url = DatabaseService.get().getImgRoundedUrl(friend.get("avatar"), 40);
				act.loadImage(url, imgPhoto, SaleService.get().getPhoto());
			} else {
				act.requestTck("/memberPoint/getRecord.htm", "id=" + sendId, null, new ResponseListener() {
					@Override
					public void onSuccess(Json json) {
						try {
							JSONObject result = json.getKeyData("result");
							String url = DatabaseService.get().getImgRoundedUrl(result.get("avatar"), 40);
							act.loadImage(url, imgPhoto, SaleService.get().getPhoto());
						} catch(Exception e) {}
					}
				}, true, true, 0);
			}
		}
	}
	
	public SimpleAdapter getAdapter(final List<Map<String, Object>> listItem, final AbstractActivity activity, final boolean showName) {
		SimpleAdapter adapter = new SimpleAdapter(activity, listItem, R.layout.item_chat, 
				new String[] {"i", "i", "i", "i", "i", "i"}, 
				new int[] {R.id.lltRebel, R.id.imgRebelPhoto, R.id.txtRebelContent, R.id.lltMy, R.id.imgMyPhoto, R.id.txtMyContent});
		
		SimpleAdapter.ViewBinder binder = new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				Map<String, Object> map = listItem.get(Integer.parseInt(data.toString()));
				String[] keys = {"sendId", "showName", "createTime", "content", "activity"};
				Object[] values = {map.get("sendId"), showName, map.get("createTime"), map.get("content"), activity};
				Map<String, Object> result = ToolUtil.get().createMap(keys, values);
				// A row sent by the logged-in member shows only the lltMy bubble; any other row
				// shows only lltRebel.
				boolean isOwn = Long.parseLong(map.get("sendId").toString()) == Member.loginer.getId();
				
				if(view.getId() == R.id.lltRebel) {
					view.setVisibility(isOwn ? View.GONE : View.VISIBLE);
					return true;
				} else if(view.getId() == R.id.imgRebelPhoto) {
					// The tag is stored under the view's own id, which is the key the shared
					// listener reads it back with.
					view.setTag(view.getId(), result);
					view.setOnClickListener(listener);
					// false means faction rows also load the sender's avatar here, unlike the
					// message list.
					loadAvatar(map, (ImageView) view, activity, false);
					return true;
				} else if(view.getId() == R.id.txtRebelContent) {
					view.setTag(view.getId(), result);
					view.setOnClickListener(listener);
					((TextView) view).setText(map.get("content").toString());
					return true;
				} else if(view.getId() == R.id.lltMy) {
					view.setVisibility(isOwn ? View.VISIBLE : View.GONE);
					return true;
				} else if(view.getId() == R.id.imgMyPhoto) {
					view.setTag(view.getId(), result);
					view.setOnClickListener(listener);
					String url = DatabaseService.get().getImgRoundedUrl(Member.loginer.getAvatar(), 36);
					activity.loadImage(url, (ImageView) view, SaleService.get().getPhoto());
					return true;
				} else if(view.getId() == R.id.txtMyContent) {
					view.setTag(view.getId(), result);
					view.setOnClickListener(listener);
					((TextView) view).setText(map.get("content").toString());
					return true;
				} else {
					return false;
				}
			}
		};
		adapter.setViewBinder(binder);
		return adapter;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View view) {
			// Reads the map that the binder tagged on this view: sender, showName flag, time,
			// content and activity.
			final Map<String, Object> map = (Map<String, Object>) view.getTag(view.getId());
			final AbstractActivity activity = (AbstractActivity) map.get("activity");
			if(view instanceof ImageView) {
				// A tap on an avatar opens that member's info.
				activity.showMemberInfo(Long.parseLong(map.get("sendId").toString()), (Boolean) map.get("showName"), null, null);
			} else if(view instanceof TextView) {
				String createTime = map.get("createTime").toString();
				final String content = map.get("content").toString();
				DialogUtil.showTwo(new String[] {createTime, "复制聊天内容"}, activity, new View.OnClickListener() {
					public void onClick(View view) {
						DialogUtil.closeDialog();
						// Only the copy option acts; tapping the time just closes the dialog.
						if("复制聊天内容".equals(activity.getText((TextView) view))) {
							ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
							clipboard.setText(content);
							activity.prompt("已经复制到剪切板");
						}
					}
				});
			}
		}
	};
	
}
