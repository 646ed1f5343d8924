// Backend stand-in: gatherings ("activity"), their comments, /complex/operate.htm and the gathering
// web page of the stand-in server. Gatherings come from seed.json as a back office would publish them.
// Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityApi {

	private ActivityApi() {}

	public static void register() {
		route("/activity/part.htm", r -> {
			List<JSONObject> rows = filter(r);
			return result(array(rows.subList(0, (int) Math.min(rows.size(), r.num("num") <= 0 ? 3 : r.num("num")))));
		});
		route("/activity/list.htm", r -> page(filter(r), r));
		route("/activity/detail.htm", r -> {
			JSONObject a = State.byId("activity", r.num("id"));
			if (a == null) return fail("活动不存在");
			return result(item(a, r.meId()));
		});
		route("/activity/complexList.htm", true, r -> {
			String type = "activityFollow".equals(r.str("type")) ? "activityFollow" : "activityApply";
			List<JSONObject> rows = new ArrayList<JSONObject>();
			List<JSONObject> marks = State.where(type, "memberId", r.meId());
			for (int i = marks.size() - 1; i >= 0; i--) {
				JSONObject a = State.byId("activity", marks.get(i).optLong("activityId"));
				if (a != null) rows.add(item(a, r.meId()));
			}
			return page(rows, r);
		});
		route("/complex/operate.htm", true, r -> {
			long me = r.meId(), id = r.num("outerId");
			String type = r.str("type");
			if ("activityApply".equals(type) || "activityFollow".equals(type)) {
				JSONObject a = State.byId("activity", id);
				if (a == null) return fail("活动不存在");
				boolean apply = "activityApply".equals(type);
				if (State.count(type, "memberId", me, "activityId", id) > 0) return fail(apply ? "您已经报名了" : "您已经关注了");
				if (apply && a.optString("endTime").compareTo(now().substring(0, 10)) < 0) return fail("活动已结束");
				State.insert(type, data("memberId", me, "activityId", id, "createTime", now()));
				State.inc(a, apply ? "applyNum" : "followNum", 1);
			} else if ("commentLove".equals(type)) {
				JSONObject c = State.byId("comment", id);
				if (c == null) return fail("评论不存在");
				State.inc(c, "loveNum", 1);
			} else if ("factionFollow".equals(type)) {
				JSONObject f = State.byId("faction", id);
				if (f == null) return fail("组织不存在");
				if (State.count("factionFollow", "memberId", me, "factionId", id) > 0) return fail("您已经关注了");
				State.insert("factionFollow", data("memberId", me, "factionId", id, "createTime", now()));
				State.inc(f, "followNum", 1);
			} else {
				return fail("未知操作");
			}
			return ok();
		});
		route("/comment/list.htm", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			List<JSONObject> cs = State.where("comment", "type", r.str("type"), "outerId", r.num("outerId"));
			for (int i = cs.size() - 1; i >= 0; i--) {
				JSONObject c = cs.get(i), m = State.byId("member", c.optLong("memberId"));
				rows.add(data("id", c.optLong("id"), "memberId", c.optLong("memberId"), "avatar", m == null ? "" : m.optString("avatar"),
						"nickname", m == null ? "" : m.optString("nickname"), "createTime", c.optString("createTime"),
						"content", c.optString("content"), "images", c.opt("images"), "loveNum", c.optLong("loveNum")));
			}
			return page(rows, r);
		});
		route("/comment/send.htm", true, r -> {
			if (r.str("content").trim().isEmpty()) return fail("评论内容不能为空");
			JSONArray images;
			try {
				images = new JSONArray(r.str("images").isEmpty() ? "[]" : r.str("images"));
			} catch (Exception e) {
				images = new JSONArray().put(r.str("images"));
			}
			State.insert("comment", data("type", r.str("type"), "outerId", r.num("outerId"), "memberId", r.meId(),
					"content", r.str("content"), "images", images, "createTime", now(), "loveNum", 0));
			JSONObject a = "activity".equals(r.str("type")) ? State.byId("activity", r.num("outerId")) : null;
			if (a != null) State.inc(a, "commentNum", 1);
			return ok();
		});
		route("/mobile/activity/detail.htm", r -> {
			JSONObject a = State.byId("activity", r.num("id"));
			if (a == null) return new Raw("<html><body><p>活动不存在</p></body></html>", "text/html; charset=utf-8");
			JSONArray pics = new JSONArray().put(BASE + "/image.htm?filename=" + a.optString("pic"));
			JSONArray more = a.optJSONArray("images");
			for (int i = 0; more != null && i < more.length(); i++) pics.put(BASE + "/image.htm?filename=" + more.optString(i));
			String gallery = URLEncoder.encode(data("pics", pics, "position", 0).toString(), "UTF-8");
			return new Raw("<html><head><meta charset=\"utf-8\"><title>" + esc(a.optString("name")) + "</title></head><body>"
					+ "<h1>" + esc(a.optString("name")) + "</h1>"
					+ "<p>" + esc(State.name("faction", a.optLong("factionId"))) + " · " + esc(a.optString("hold")) + "</p>"
					+ "<p>" + esc(a.optString("startTime")) + " - " + esc(a.optString("endTime")) + "</p>"
					+ "<p>" + esc(a.optString("address")) + "</p>"
					+ "<a id=\"gallery\" href=\"app:showGallery(" + gallery + ")\"><img src=\"" + esc(pics.optString(0)) + "\" width=\"100%\"></a>"
					+ "<p>" + esc(a.optString("content")) + "</p>"
					+ "<p><a id=\"link\" href=\"" + esc(pics.optString(0)) + "\">查看海报</a></p>"
					+ "</body></html>", "text/html; charset=utf-8");
		});
	}

	/** Gatherings matching the list filters (school, faction, profit flag, name), newest or hottest first. */
	static List<JSONObject> filter(Req r) {
		long school = r.num("schoolId") > 0 ? r.num("schoolId") : r.num("searchId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : State.table("activity")) {
			if (school > 0 && a.optLong("schoolId") != school) continue;
			if (r.num("factionId") > 0 && a.optLong("factionId") != r.num("factionId")) continue;
			if (!r.str("isProfit").isEmpty() && a.optBoolean("isProfit") != r.bool("isProfit")) continue;
			String name = r.str("name").trim();
			if (!a.optString("name").contains(name) && !State.name("faction", a.optLong("factionId")).contains(name)) continue;
			rows.add(a);
		}
		final boolean hot = r.num("sort") == 2;
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject x, JSONObject y) {
				if (hot) {
					long d = heat(y) - heat(x);
					if (d != 0) return d > 0 ? 1 : -1;
				}
				return y.optString("sendTime").compareTo(x.optString("sendTime"));
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : rows) out.add(item(a, r.meId()));
		return out;
	}

	static long heat(JSONObject a) { return a.optLong("applyNum") + a.optLong("followNum") + a.optLong("commentNum"); }

	/** The SaleItem reply of a gathering, with the caller's flags. */
	static JSONObject item(JSONObject a, long me) {
		JSONObject o = State.copy(a);
		JSONObject f = State.byId("faction", a.optLong("factionId"));
		State.put(o, "factionName", f == null ? "" : f.optString("name"));
		State.put(o, "avatar", f == null ? "" : f.optString("avatar"));
		State.put(o, "schoolName", State.name("school", a.optLong("schoolId")));
		State.put(o, "serverDate", now());
		State.put(o, "isApply", State.count("activityApply", "memberId", me, "activityId", a.optLong("id")) > 0);
		State.put(o, "isFollow", State.count("activityFollow", "memberId", me, "activityId", a.optLong("id")) > 0);
		return o;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
