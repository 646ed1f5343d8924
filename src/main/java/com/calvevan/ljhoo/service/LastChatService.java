/*
 * Keeps one pointer row per receiver and conversation in the lastChat table, naming the latest
 * chat message of either a direct conversation (by sender) or a faction conversation. save creates
 * or moves that pointer, msgPage joins the pointers with ChatService's table to list conversations
 * for the logged-in member, and delete drops a pointer. Member.loginer decides whose rows msgPage
 * and delete touch, with 0 used when nobody is logged in.
 */
package com.calvevan.ljhoo.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.entity.PageBean;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;

public class LastChatService extends AbstractService {

	private static LastChatService bean;
	private ToolUtil tool = ToolUtil.get();
	
	@Override
	public String getTable() {
		return "lastChat";
	}
	
	@Override
	public String[] getProps() {
		// Column order used by add: the arrays passed to add in save follow this order.
		return new String[] {"acceptId", "sendId", "factionId", "chatId"};
	}
	
	private LastChatService() {}
	
	public static LastChatService get() {
		if (bean == null) {bean = new LastChatService();}
		return bean;
	}
	
	/**
	 * Upserts the pointer: a matching row only gets its chatId moved, otherwise a new row is
	 * added. factionId wins when both ids are positive (the row is stored with sendId 0), and
	 * nothing happens when neither is positive. Failures are logged, not thrown.
	 */
	public void save(long sendId, long factionId, long chatId, long acceptId) {
		try {
			LastChat last = null;
			String sql;
			if (factionId > 0) {
				sql = "select * from " + getTable() + " where acceptId = ? and factionId = ?";
				last = JdbcUtil.get().getObject(sql, new Object[] {acceptId, factionId}, LastChat.class);
				if (last != null) {
					sql = "update " + getTable() + " set chatId = ? where id = ?";
					JdbcUtil.get().manage(sql, new Object[] {chatId, last.getId()});
				} else {
					add(new Object[] {acceptId, 0, factionId, chatId});
				}
			} else if (sendId > 0) {
				sql = "select * from " + getTable() + " where acceptId = ? and sendId = ?";
				last = JdbcUtil.get().getObject(sql, new Object[] {acceptId, sendId}, LastChat.class);
				if (last != null) {
					sql = "update " + getTable() + " set chatId = ? where id = ?";
					JdbcUtil.get().manage(sql, new Object[] {chatId, last.getId()});
				} else {
					add(new Object[] {acceptId, sendId, 0, chatId});
				}
			}
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".save", e);
		}
	}
	
	public PageBean<Map<String, Object>> msgPage(long page, long pageSize, String sendName) {
		PageBean<Map<String, Object>> pager;
		try {
			long memberId = Member.loginer != null ? Member.loginer.getId() : 0;
			// Each pointer row b selects its chat row a, filtered to pointers received by the
			// current member and listed newest chat first; b.id is exposed as refId.
			String sql = "select a.*, b.id as refId from " + ChatService.get().getTable() + " a, " + 
			getTable() + " b where a.id = b.chatId and b.acceptId = ? " + 
			(tool.isBlank(sendName) ? "" : " and a.sendName like ?") + " order by a.createTime desc";
			List<Object> args = new ArrayList<Object>();
			args.add(memberId);
			// The like parameter is only added when the SQL got the matching clause, keeping
			// placeholders and arguments aligned.
			if (!tool.isBlank(sendName)) {args.add("%" + sendName + "%");}
			// Result keys are ChatService's columns plus refId.
			String[] keys = tool.turnArr(tool.mergeArr(ChatService.get().getProps(), new String[] {"refId"}));
			pager = JdbcUtil.get().getMapPage(sql, args.toArray(), (int)page, (int)pageSize, keys);
			// showRed per row: for a direct chat it is true only while ChatService reports unread
			// messages from that sender; a faction row (sendId 0, factionId 7, say) is always
			// true. A missing sendId or factionId throws, and the catch then returns an empty page
			// for the whole request.
			for (Map<String, Object> map : pager.getResult()) {
				long sendId = Long.parseLong(map.get("sendId").toString());
				long factionId = Long.parseLong(map.get("factionId").toString());
				if (sendId > 0) {
					map.put("showRed", ChatService.get().notReadNum(sendId) > 0);
				} else {
					map.put("showRed", factionId > 0);
				}
			}
		} catch (Exception e) {
			DensityUtil.e(getClass().getName() + ".msgPage", e);
			pager = new PageBean<Map<String, Object>>();
		}
		return pager;
	}
	
	/**
	 * Removes the current member's pointer for one conversation, faction taking precedence as in
	 * save; errors are dropped silently.
	 */
	public void delete(long sendId, long factionId) {
		try {
			long memberId = Member.loginer != null ? Member.loginer.getId() : 0;
			String sql;
			if (factionId > 0) {
				sql = "delete from " + getTable() + " where acceptId = ? and factionId = ?";
				JdbcUtil.get().manage(sql, new Object[] {memberId, factionId});
			} else if (sendId > 0) {
				sql = "delete from " + getTable() + " where acceptId = ? and sendId = ?";
				JdbcUtil.get().manage(sql, new Object[] {memberId, sendId});
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Row bean filled by JdbcUtil.getObject in save; only id is read back, to target the update.
	 */
	public static class LastChat {
		private Long id;
		private Long acceptId;
		private Long sendId;
		private Long factionId;
		private Long chatId;
		
		public Long getId() {
			return id;
		}
		
		public void setId(Long id) {
			this.id = id;
		}

		public Long getAcceptId() {
			return acceptId;
		}

		public void setAcceptId(Long acceptId) {
			this.acceptId = acceptId;
		}

		public Long getSendId() {
			return sendId;
		}

		public void setSendId(Long sendId) {
			this.sendId = sendId;
		}

		public Long getFactionId() {
			return factionId;
		}

		public void setFactionId(Long factionId) {
			this.factionId = factionId;
		}

		public Long getChatId() {
			return chatId;
		}

		public void setChatId(Long chatId) {
			this.chatId = chatId;
		}
		
	}

}
