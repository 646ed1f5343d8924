// Backend stand-in: factions, their members, roles, join applications, faction news and department
// members (/faction/*, /factionMember/*, /factionApply/*, /expert/memberPage.htm). Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class FactionApi {

	private FactionApi() {}

	/** The notice title that makes the notice row open the review screen. */
	static final String APPLY_TITLE = "申请加入组织提醒帮主审核";

	public static void register() {
		route("/faction/list.htm", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject f : State.where("faction", "type", r.str("type"))) {
				if (r.num("schoolId") > 0 && f.optLong("schoolId") != r.num("schoolId")) continue;
				if (f.optString("name").contains(r.str("name"))) rows.add(brief(f));
			}
			return page(rows, r);
		});
		route("/faction/joinList.htm", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject fm : State.where("factionMember", "memberId", r.meId())) add(rows, fm.optLong("factionId"));
			return page(rows, r);
		});
		route("/faction/followList.htm", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject ff : State.where("factionFollow", "memberId", r.meId())) add(rows, ff.optLong("factionId"));
			return page(rows, r);
		});
		route("/faction/detail.htm", r -> {
			JSONObject f = faction(r.num("id"));
			long me = r.meId(), id = f.optLong("id");
			String role = role(id, me);
			JSONObject o = brief(f);
			State.put(o, "schoolName", State.name("school", f.optLong("schoolId")));
			State.put(o, "summary", f.optString("summary"));
			State.put(o, "followNum", f.optLong("followNum"));
			State.put(o, "memberNum", State.count("factionMember", "factionId", id));
			State.put(o, "isMember", !role.isEmpty());
			State.put(o, "isPremier", "premier".equals(role));
			State.put(o, "isAdmin", "admin".equals(role));
			State.put(o, "isFollow", State.count("factionFollow", "memberId", me, "factionId", id) > 0);
			State.put(o, "isApply", openApply(id, me) != null);
			return result(o);
		});
		route("/faction/create.htm", true, r -> {
			if (r.str("name").isEmpty()) return fail("兴趣帮名称不能为空");
			if (r.str("summary").isEmpty()) return fail("兴趣帮简介不能为空");
			long school = r.me.optLong("schoolId");
			if (State.first("faction", "schoolId", school, "name", r.str("name")) != null) return fail("该名称已被使用");
			JSONObject f = State.insert("faction", data("schoolId", school, "type", "savor", "name", r.str("name"),
					"avatar", r.str("avatar"), "summary", r.str("summary"), "followNum", 0, "createTime", now()));
			join(f.optLong("id"), r.meId(), "premier");
			return ok();
		});
		route("/faction/dynamicList.htm", true, r -> {
			List<Long> ids = new ArrayList<Long>();
			if (r.num("factionId") > 0) {
				ids.add(r.num("factionId"));
			} else {
				for (JSONObject fm : State.where("factionMember", "memberId", r.meId())) ids.add(fm.optLong("factionId"));
				for (JSONObject ff : State.where("factionFollow", "memberId", r.meId())) ids.add(ff.optLong("factionId"));
			}
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject d : State.table("dynamic")) {
				JSONObject f = State.byId("faction", d.optLong("factionId"));
				if (f == null || !ids.contains(f.optLong("id"))) continue;
				rows.add(data("id", d.optLong("id"), "factionId", f.optLong("id"), "avatar", f.optString("avatar"),
						"factionName", f.optString("name"), "schoolName", State.name("school", f.optLong("schoolId")),
						"createTime", d.optString("createTime"), "title", d.optString("title"),
						"content", d.optString("content"), "images", d.opt("images")));
			}
			Collections.sort(rows, (a, b) -> b.optString("createTime").compareTo(a.optString("createTime")));
			return page(rows, r);
		});

		route("/factionMember/list.htm", r -> {
			String role = "premier".equals(r.str("type")) ? "premier" : "admin";
			return result(array(members(r.num("factionId"), role, "")));
		});
		route("/factionMember/part.htm", r -> {
			List<JSONObject> rows = members(r.num("factionId"), "admin", "");
			long num = r.num("num") <= 0 ? 5 : r.num("num");
			return result(array(rows.subList(0, (int) Math.min(num, rows.size()))));
		});
		route("/factionMember/members.htm", r -> page(members(r.num("factionId"), "member", r.str("searchName")), r));
		route("/factionMember/delMember.htm", true, r -> {
			long id = faction(r.num("factionId")).optLong("id");
			String mine = role(id, r.meId()), theirs = role(id, r.num("member"));
			if (!"premier".equals(mine) && !"admin".equals(mine)) return fail("只有帮主和管理员可以移除成员");
			if (theirs.isEmpty()) return fail("该用户不是本组织成员");
			if (!"member".equals(theirs) && !"premier".equals(mine)) return fail("管理员不能移除帮主或其他管理员");
			if ("premier".equals(theirs)) return fail("不能移除帮主");
			State.remove("factionMember", "factionId", id, "memberId", r.num("member"));
			return ok();
		});
		route("/factionMember/exit.htm", true, r -> {
			long id = faction(r.num("factionId")).optLong("id");
			String mine = role(id, r.meId());
			if (mine.isEmpty()) return fail("您不是本组织成员");
			if ("premier".equals(mine)) return fail("帮主不能退出组织，请先移交帮主");
			State.remove("factionMember", "factionId", id, "memberId", r.meId());
			return ok();
		});
		route("/factionMember/addAdmin.htm", true, r -> {
			long id = premierOnly(r);
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (String s : r.str("admins").split(",")) {
				JSONObject fm = State.first("factionMember", "factionId", id, "memberId", s.trim());
				if (fm == null || !"member".equals(fm.optString("role"))) return fail("只能从普通成员中选择管理员");
				rows.add(fm);
			}
			for (JSONObject fm : rows) State.put(fm, "role", "admin");
			return ok();
		});
		route("/factionMember/moveAdmin.htm", true, r -> {
			long id = premierOnly(r);
			JSONObject fm = State.first("factionMember", "factionId", id, "memberId", r.num("admin"), "role", "admin");
			if (fm == null) return fail("该用户不是管理员");
			State.put(fm, "role", "member");
			return ok();
		});
		route("/factionMember/movePremier.htm", true, r -> {
			long id = premierOnly(r);
			JSONObject fm = State.first("factionMember", "factionId", id, "memberId", r.num("premier"), "role", "admin");
			if (fm == null) return fail("只能移交给管理员");
			State.put(State.first("factionMember", "factionId", id, "memberId", r.meId()), "role", "admin");
			State.put(fm, "role", "premier");
			return ok();
		});

		route("/factionApply/apply.htm", true, r -> {
			JSONObject f = faction(r.num("factionId"));
			long id = f.optLong("id"), me = r.meId();
			if (!role(id, me).isEmpty()) return fail("您已经是本组织成员");
			if (openApply(id, me) != null) return fail("您已经申请过了，请耐心等待审核");
			if (r.str("branch").isEmpty()) return fail("申报部门不能为空");
			if (r.str("reason").isEmpty()) return fail("申请理由不能为空");
			State.insert("factionApply", data("factionId", id, "memberId", me, "branch", r.str("branch"),
					"reason", r.str("reason"), "status", "wait", "createTime", now()));
			String who = r.me.optString("nickname");
			for (JSONObject p : State.where("factionMember", "factionId", id, "role", "premier"))
				State.notice(p.optLong("memberId"), APPLY_TITLE, who + "申请加入" + f.optString("name") + "，请及时审核",
						id, me, who, r.me.optString("avatar"), r.me.optString("schoolName"));
			return ok();
		});
		route("/factionApply/list.htm", true, r -> {
			long id = managerOnly(r, r.num("factionId"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject a : State.where("factionApply", "factionId", id)) {
				JSONObject m = State.byId("member", a.optLong("memberId"));
				if (m == null || !isOpen(a) || !m.optString("realname").contains(r.str("searchName"))) continue;
				rows.add(data("id", a.optLong("id"), "memberId", m.optLong("id"), "realname", m.optString("realname"),
						"avatar", m.optString("avatar"), "status", a.optString("status"), "createTime", a.optString("createTime"),
						"branch", a.optString("branch"), "reason", a.optString("reason")));
			}
			return page(rows, r);
		});
		route("/factionApply/sendNotice.htm", true, r -> {
			JSONObject a = apply(r);
			if (r.str("noticeContent").isEmpty()) return fail("通知内容不能为空");
			State.put(a, "status", "notice");
			factionNotice(a, "面试通知", r.str("noticeContent"));
			return ok();
		});
		route("/factionApply/finish.htm", true, r -> {
			JSONObject a = apply(r);
			boolean pass = r.bool("result");
			if (!pass && r.str("auditionRemark").isEmpty()) return fail("拒绝理由不能为空");
			State.put(a, "status", pass ? "pass" : "refuse");
			State.put(a, "auditionRemark", r.str("auditionRemark"));
			State.put(a, "finishTime", now());
			if (pass && role(a.optLong("factionId"), a.optLong("memberId")).isEmpty()) join(a.optLong("factionId"), a.optLong("memberId"), "member");
			factionNotice(a, pass ? "面试通过" : "面试未通过", r.str("auditionRemark"));
			return ok();
		});

		route("/expert/memberPage.htm", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject m : State.where("member", "expertId", r.num("expertId"))) {
				if (!m.optString("nickname").contains(r.str("nickname"))) continue;
				if (!r.str("gender").isEmpty() && !r.str("gender").equals(m.optString("gender"))) continue;
				rows.add(State.memberRow(m));
			}
			return page(rows, r);
		});
	}

	// ------------------------------------------------------------ helpers

	static JSONObject faction(long id) {
		JSONObject f = State.byId("faction", id);
		if (f == null) throw new Fail("该组织不存在");
		return f;
	}

	static JSONObject brief(JSONObject f) {
		return data("id", f.optLong("id"), "name", f.optString("name"), "avatar", f.optString("avatar"));
	}

	static void add(List<JSONObject> rows, long factionId) {
		JSONObject f = State.byId("faction", factionId);
		if (f != null) rows.add(brief(f));
	}

	/** The member's role in the faction (premier, admin, member) or "" when not a member. */
	static String role(long factionId, long memberId) {
		JSONObject fm = State.first("factionMember", "factionId", factionId, "memberId", memberId);
		return fm == null ? "" : fm.optString("role");
	}

	static void join(long factionId, long memberId, String role) {
		State.insert("factionMember", data("factionId", factionId, "memberId", memberId, "role", role, "createTime", now()));
	}

	/** MemberRows of one role, optionally only those whose nickname holds the search text. */
	static List<JSONObject> members(long factionId, String role, String search) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject fm : State.where("factionMember", "factionId", factionId, "role", role)) {
			JSONObject m = State.byId("member", fm.optLong("memberId"));
			if (m != null && m.optString("nickname").contains(search)) rows.add(State.memberRow(m));
		}
		return rows;
	}

	static long premierOnly(Req r) {
		long id = faction(r.num("factionId")).optLong("id");
		if (!"premier".equals(role(id, r.meId()))) throw new Fail("只有帮主可以管理管理员");
		return id;
	}

	static long managerOnly(Req r, long factionId) {
		long id = faction(factionId).optLong("id");
		String mine = role(id, r.meId());
		if (!"premier".equals(mine) && !"admin".equals(mine)) throw new Fail("只有帮主和管理员可以审核");
		return id;
	}

	static boolean isOpen(JSONObject a) {
		return "wait".equals(a.optString("status")) || "notice".equals(a.optString("status"));
	}

	static JSONObject openApply(long factionId, long memberId) {
		for (JSONObject a : State.where("factionApply", "factionId", factionId, "memberId", memberId)) if (isOpen(a)) return a;
		return null;
	}

	/** The open application named by "id", checked to be one the caller may review. */
	static JSONObject apply(Req r) {
		JSONObject a = State.byId("factionApply", r.num("id"));
		if (a == null || !isOpen(a)) throw new Fail("该申请已处理");
		managerOnly(r, a.optLong("factionId"));
		return a;
	}

	/** A notice from the faction itself (sendId 0) to the applicant. */
	static void factionNotice(JSONObject a, String title, String content) {
		JSONObject f = State.byId("faction", a.optLong("factionId"));
		State.notice(a.optLong("memberId"), title, content, f.optLong("id"), 0, f.optString("name"), f.optString("avatar"),
				State.name("school", f.optLong("schoolId")));
	}
}
