/*
 * Stores server notices in the local notices table and drives the unread indicators.
 * loadServerData fetches notices and chats created since the last fetch time, adds each through
 * add (skipping ids already stored) and ChatService, then calls showRed to update the main tab dot
 * and the message fragment icons. doNotify posts a system notification, and notReadNum, getPage,
 * setRead and setDel read or flag the current member's rows.
 */
package com.calvevan.ljhoo.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.message.NoticeActivity;
import com.calvevan.ljhoo.common.LjhooUtil;
import com.calvevan.ljhoo.fragment.MessageFragment;

import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeService extends AbstractService {

	private static NoticeService bean;
	
	@Override
	public String getTable() {
		return "notices";
	}
	
	@Override
	public String[] getProps() {
		return new String[] {"id", "createTime", "content", "isRead", "factionId", 
			"acceptId", "avatar", "name", "title", "del", "schoolName", "sendId"};
	}
	
	private NoticeService() {}
	
	public static NoticeService get() {
		if (bean == null) {bean = new NoticeService();}
		return bean;
	}

	/**
	 * A null notifyId becomes a random id parsed from getRandom(6). The same id is the
	 * PendingIntent request code and the notification id, so reusing an id replaces both the shown
	 * notification and the pending intent's extras (FLAG_UPDATE_CURRENT).
	 */
	public void doNotify(String title, String content, Intent intent, Context context, Integer notifyId) {
		Notification notification = new Notification();
		notification.icon = R.drawable.ic_launcher;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		notifyId = notifyId == null ? Integer.parseInt(ToolUtil.get().getRandom(6)) : notifyId;
		PendingIntent pending = PendingIntent.getActivity(context, notifyId, intent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(title)
			.setContentText(content).setContentIntent(pending).build();
		NotificationManager manager = (NotificationManager) context.
			getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(notifyId, notification);
	}
	
	public void loadServerData() {
		// Without a logged-in member nothing is fetched and the stored fetch time stays unchanged.
		if (Member.loginer == null) {return;}
		new JdbcUtil.ClearImageThread().start();
		String createTime = JdbcUtil.get().getSetting(DatabaseService.KEY_GET_MSG_DATE);
		if (ToolUtil.get().isBlank(createTime)) {
			createTime = DateUtil.get().getToday(1);
		}
		// The new fetch time is written before the request is sent, so the next call starts from
		// this moment whatever this request returns.
		JdbcUtil.get().write(DatabaseService.KEY_GET_MSG_DATE, DateUtil.get().formatDateTimeStr(new Date()));
		LjhooUtil.getMain().requestTck("/notice/appList.htm", "createTime=" + createTime, 
			null, new ResponseListener() {
			@Override
			public void onSuccess(Json resultJson) {
				try {
					JSONArray notices = resultJson.getKeyData("result");
					JSONArray chats = resultJson.getKeyData("chats");
					// Notices are stored before chats; a missing "result" or "chats" array throws
					// and skips the rest, including showRed.
					for (int i = 0; i < notices.length(); i++) {
						add(notices.getJSONObject(i));
					}
					for (int i = 0; i < chats.length(); i++) {
						ChatService.get().add(chats.getJSONObject(i));
					}
					showRed();
				} catch (Exception e) {
				}
			}
		}, false, true, 0);
	}
	
	/**
	 * The main tab index 1 gets a red dot when unread notices plus ChatService's notReadNum(0)
	 * exceed zero. When imgNewNotice exists, this block also assumes imgNewContact and the main
	 * activity exist, and refreshes fragment 1.
	 */
	public void showRed() {
		if (LjhooUtil.getMain() != null) {
			int unreadNotices = notReadNum();
			int unreadChats = ChatService.get().notReadNum(0);
			LjhooUtil.getMain().showRed(1, unreadNotices + unreadChats > 0);
		}
		if (MessageFragment.imgNewNotice != null) {
			MessageFragment.imgNewNotice.setVisibility(notReadNum() > 0 ? 
				View.VISIBLE : View.GONE);
			MessageFragment.imgNewContact.setVisibility(ChatService.get().
				notReadNum(0) > 0 ? View.VISIBLE : View.GONE);
			LjhooUtil.getMain().fragmenList.get(1).doRefresh();
		}
	}
	
	public void add(JSONObject json) {
		try {
			// Deduplicates by server id, so repeated fetches of the same notice are stored once.
			if (one(json.getString("id")) == null) {
				// A notice that arrives while NoticeActivity is open and not finishing is stored
				// as already read.
				boolean isRead = NoticeActivity.bean != null && 
						!NoticeActivity.bean.isFinishing();
				// createTime is parsed and reformatted so stored times share the formatter's
				// layout and sort consistently in getPage. Every key read below must be present,
				// or the exception skips the whole notice.
				Date createTime = DateUtil.get().formatDateTime().
					parse(json.getString("createTime"));
				add(new Object[] {json.get("id"), DateUtil.get().formatDateTimeStr(createTime), 
					json.get("content"), isRead ? 1 : 0, json.get("factionId"), 
					json.get("acceptId"), json.get("avatar"), json.get("name"), 
					json.get("title"), 0, json.getString("schoolName"), json.get("sendId")});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Counts unread, undeleted notices for the current member; 0 on any failure.
	 */
	public int notReadNum() {
		int num = 0;
		try {
			String sql = "select count(*) from " + getTable() + " where isRead = 0 and del = 0 and acceptId = ?";
			long memberId = Member.loginer != null ? Member.loginer.getId() : 0;
			num = Integer.parseInt(JdbcUtil.get().getValue(sql, new Object[] {memberId}));
		} catch (Exception e) {
		}
		return num;
	}
	
	public PageBean<Map<String, Object>> getPage(long page, long pageSize) {
		PageBean<Map<String, Object>> pager;
		try {
			String sql = "select * from " + getTable() + " where acceptId = ? and del = 0 order by createTime desc";
			long memberId = Member.loginer != null ? Member.loginer.getId() : 0;
			pager = JdbcUtil.get().getMapPage(sql, new Object[] {memberId}, (int)page, (int)pageSize, getProps());
		} catch (Exception e) {
			pager = new PageBean<Map<String, Object>>();
		}
		return pager;
	}
	
	public void setRead() {
		try {
			long memberId = Member.loginer != null ? Member.loginer.getId() : 0;
			JdbcUtil.get().manage("update " + getTable() + " set isRead = 1 where acceptId = ?", new Object[] {memberId});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Soft delete: the row stays but del = 1 hides it from getPage and notReadNum.
	 */
	public void setDel(Object id) {
		try {
			JdbcUtil.get().manage("update " + getTable() + " set del = 1 where id = ?", new Object[] {id});
		} catch (Exception e) {
		}
	}
	
}
