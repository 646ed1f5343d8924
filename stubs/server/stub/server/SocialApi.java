// Backend stand-in: friends, friend requests, one-to-one chat and the notice/chat look-ups a push
// leads to (/friend/*, /friendApply/*, /chat/*, /notice/detail.htm). Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class SocialApi {

	private SocialApi() {}

	/** The notice title that makes the notice row open the friend requests screen. */
	static final String APPLY_TITLE = "申请加好友等待对方确认";

	public static void register() {
		route("/friend/appPage.htm", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : State.where("friend", "memberId", r.meId())) {
				JSONObject m = State.byId("member", f.optLong("friendId"));
				if (m == null || !(m.optString("nickname") + m.optString("realname")).contains(r.str("searchName"))) continue;
				rows.add(State.put(State.memberRow(m), "isRebelFriend", State.isFriend(m.optLong("id"), r.meId())));
			}
			return page(rows, r);
		});
		route("/friend/delete.htm", true, r -> {
			if (State.remove("friend", "memberId", r.meId(), "friendId", r.num("friendId")) == 0) return fail("对方不是您的好友");
			return ok();
		});
		route("/friendApply/apply.htm", true, r -> {
			long me = r.meId(), to = r.num("acceptId");
			if (State.byId("member", to) == null) return fail("该用户不存在");
			if (to == me) return fail("不能添加自己为好友");
			if (State.isFriend(me, to)) return fail("对方已经是您的好友");
			if (State.hasApply(me, to)) return fail("您已经发送过请求，请耐心等待对方的确认");
			State.insert("friendApply", data("applyId", me, "acceptId", to, "reason", r.str("reason"), "status", "wait", "createTime", now()));
			State.notice(to, APPLY_TITLE, r.str("reason").isEmpty() ? "请求添加您为好友" : r.str("reason"), 0, me,
					r.me.optString("nickname"), r.me.optString("avatar"), r.me.optString("schoolName"));
			return ok();
		});
		route("/friendApply/list.htm", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			List<JSONObject> all = State.where("friendApply", "acceptId", r.meId(), "status", "wait");
			for (int i = all.size() - 1; i >= 0; i--) {
				JSONObject a = all.get(i), m = State.byId("member", a.optLong("applyId"));
				if (m == null || !m.optString("nickname").contains(r.str("searchName"))) continue;
				rows.add(data("id", a.optLong("id"), "applyId", m.optLong("id"), "nickname", m.optString("nickname"),
						"avatar", m.optString("avatar"), "createTime", a.optString("createTime"), "reason", a.optString("reason")));
			}
			return page(rows, r);
		});
		route("/friendApply/finish.htm", true, r -> {
			JSONObject a = State.byId("friendApply", r.num("id"));
			if (a == null || a.optLong("acceptId") != r.meId() || !"wait".equals(a.optString("status"))) return fail("该请求已处理");
			long me = r.meId(), other = a.optLong("applyId");
			boolean pass = r.bool("result");
			State.put(a, "status", pass ? "pass" : "refuse");
			State.put(a, "reply", r.str("reply"));
			if (pass) {
				if (!State.isFriend(me, other)) State.insert("friend", data("memberId", me, "friendId", other));
				if (!State.isFriend(other, me)) State.insert("friend", data("memberId", other, "friendId", me));
				// A crossing request the other way is settled by this one.
				for (JSONObject b : State.where("friendApply", "applyId", me, "acceptId", other, "status", "wait")) State.put(b, "status", "pass");
			}
			String reply = r.str("reply").isEmpty() ? (pass ? "我已同意你的好友请求" : "我拒绝了你的好友请求") : r.str("reply");
			State.notice(other, pass ? "好友请求已通过" : "好友请求被拒绝", reply, 0, me,
					r.me.optString("nickname"), r.me.optString("avatar"), r.me.optString("schoolName"));
			return ok();
		});
		route("/chat/member.htm", true, r -> {
			long me = r.meId(), to = r.num("acceptId");
			if (r.str("content").isEmpty()) return fail("不能没有内容");
			if (!State.isFriend(to, me)) return fail("您已经不是对方的好友，不能聊天");
			if (!State.isFriend(me, to)) return fail("对方不是您的好友，不能聊天");
			String name = r.str("sendName").isEmpty() ? r.me.optString("nickname") : r.str("sendName");
			JSONObject chat = State.insert("chat", data("createTime", now(), "content", r.str("content"), "acceptId", to,
					"sendId", me, "factionId", 0, "sendName", name, "fileName", ""));
			Push.send(to, "chat", chat.optLong("id"));
			return result(chat);
		});
		// Push follow-ups: called with the row id only, no login.
		route("/notice/detail.htm", r -> detail("notice", r));
		route("/chat/detail.htm", r -> detail("chat", r));
	}

	static JSONObject detail(String table, Req r) {
		JSONObject row = State.byId(table, r.num("id"));
		return row == null ? fail("该消息不存在") : result(row);
	}
}
