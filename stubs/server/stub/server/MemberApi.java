// Backend stand-in: sign-in, member, school, department, region and notice endpoints of the
// stand-in server (/login/*, /memberPoint/*, /school, /expert, /region, /notice/appList). Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

public final class MemberApi {

	private MemberApi() {}

	public static void register() {
		route("/mobile/lottery.htm", r -> lotteryPage());
		route("/login/version.htm", r -> {
			boolean current = compare(r.str("version"), State.config.get("latestVersion")) >= 0;
			// Each member is offered the lottery once: at registration, or at the first check signed in.
			boolean offer = r.me != null && !r.me.optBoolean("lotteryOffered");
			if (offer) State.put(r.me, "lotteryOffered", true);
			return ok(data("version", current, "lotteryUrl", offer ? lotteryUrl() : ""));
		});
		route("/login/sendCode.htm", r -> {
			String mobile = r.str("mobile").trim();
			if (!mobile.matches("1\\d{10}")) return fail("手机号码格式不正确");
			boolean known = State.first("member", "mobilePhone", mobile) != null;
			if (r.num("checkType") == 0 && known) return fail("该手机号码已注册");
			if (r.num("checkType") == 1 && !known) return fail("该手机号码尚未注册");
			String code = String.format("%06d", new Random().nextInt(1000000));
			State.sms.put(mobile, code);
			// The code is not sent as a text message here: it is kept in State.sms for checkCode,
			// copied to the system property backend.sms.<mobile> and printed to standard output,
			// where a real server would deliver it to the phone by SMS.
			System.setProperty("backend.sms." + mobile, code);
			System.out.println("[SMS to " + mobile + "] 您的验证码是 " + code + "，请勿泄露。");
			return okMsg("验证码已发送");
		});
		route("/login/login.htm", r -> {
			JSONObject m = State.first("member", "mobilePhone", r.str("name").trim());
			if (m == null) return fail("账号不存在");
			String pwd = r.bool("isMd5") ? r.str("pwd").toLowerCase() : State.md5(r.str("pwd"));
			if (!pwd.equals(m.optString("pwd"))) return fail("密码错误");
			return signIn(m, r);
		});
		route("/login/reg.htm", r -> {
			String mobile = r.str("mobile").trim();
			if (State.first("member", "mobilePhone", mobile) != null) return fail("该手机号码已注册");
			checkCode(mobile, r.str("code"));
			JSONObject school = State.byId("school", r.num("schoolId"));
			if (school == null) return fail("请选择学校");
			JSONObject m = State.insert("member", data("mobilePhone", mobile, "pwd", State.md5(r.str("pwd")),
					"nickname", r.str("nickname"), "realname", "", "avatar", "", "gender", "", "cityId", school.optLong("cityId"),
					"schoolId", school.optLong("id"), "schoolName", school.optString("name"), "expertId", 0, "inYear", 0,
					"squad", "", "special", "", "summary", "", "lotteryOffered", true));
			JSONObject reply = signIn(m, r);
			State.put(reply.getJSONObject("data"), "lotteryUrl", lotteryUrl());
			return reply;
		});
		route("/login/findPwd.htm", r -> {
			JSONObject m = State.first("member", "mobilePhone", r.str("mobile").trim());
			if (m == null) return fail("该手机号码尚未注册");
			checkCode(r.str("mobile").trim(), r.str("code"));
			if (r.str("pwd").isEmpty()) return fail("登录密码不能为空");
			State.put(m, "pwd", State.md5(r.str("pwd")));
			return signIn(m, r);
		});
		route("/login/opinion.htm", r -> {
			if (r.str("content").trim().isEmpty()) return fail("内容不能为空");
			State.insert("opinion", data("memberId", r.meId(), "content", r.str("content"), "createTime", now()));
			return ok();
		});
		route("/school/listByCity.htm", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject s : State.table("school")) {
				if (r.num("cityId") > 0 && s.optLong("cityId") != r.num("cityId")) continue;
				if (!s.optString("name").contains(r.str("name").trim())) continue;
				rows.add(data("id", s.optLong("id"), "name", s.optString("name")));
			}
			return result(array(rows));
		});
		route("/expert/listBySchool.htm", r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject e : State.where("expert", "schoolId", r.num("schoolId")))
				if (e.optString("name").contains(r.str("name").trim())) rows.add(data("id", e.optLong("id"), "name", e.optString("name")));
			return result(array(rows));
		});
		route("/region/point.htm", r -> {
			// Reverse geocoding: the seeded city nearest to the point.
			JSONObject best = null;
			double bestD = Double.MAX_VALUE;
			for (JSONObject c : State.table("city")) {
				double d = Math.pow(c.optDouble("lng") - r.dbl("longitude"), 2) + Math.pow(c.optDouble("lat") - r.dbl("latitude"), 2);
				if (d < bestD) { bestD = d; best = c; }
			}
			if (best == null) return fail("定位失败");
			return result(data("province", best.optString("province"), "city", best.optString("name")));
		});
		route("/memberPoint/edit.htm", true, r -> {
			State.put(r.me, "longitude", r.dbl("longitude"));
			State.put(r.me, "latitude", r.dbl("latitude"));
			return ok();
		});
		route("/memberPoint/getRecord.htm", true, r -> {
			JSONObject m = State.byId("member", r.num("id"));
			if (m == null) return fail("该用户不存在");
			long me = r.meId(), id = m.optLong("id");
			JSONObject o = State.memberRow(m);
			for (String k : new String[] { "mobilePhone", "squad", "special", "summary", "schoolName" }) State.put(o, k, m.optString(k));
			State.put(o, "cityName", State.name("city", m.optLong("cityId")));
			State.put(o, "expertName", State.name("expert", m.optLong("expertId")));
			State.put(o, "inYear", m.optInt("inYear"));
			State.put(o, "isFriend", State.isFriend(me, id));
			State.put(o, "isRebelFriend", State.isFriend(id, me));
			State.put(o, "isApply", State.hasApply(me, id));
			State.put(o, "isRebelApply", State.hasApply(id, me));
			return result(o);
		});
		route("/memberPoint/editRecord.htm", true, r -> {
			for (String k : new String[] { "nickname", "realname", "gender", "squad", "special", "summary" }) State.put(r.me, k, r.str(k));
			State.put(r.me, "expertId", r.num("expertId"));
			State.put(r.me, "inYear", r.num("inYear"));
			return ok();
		});
		route("/memberPoint/avatar.htm", true, r -> {
			State.put(r.me, "avatar", r.str("avatar"));
			return ok();
		});
		route("/memberPoint/passwd.htm", true, r -> {
			if (!State.md5(r.str("oldPass")).equals(r.me.optString("pwd"))) return fail("原密码不正确");
			if (r.str("newPass").isEmpty()) return fail("新密码不能为空");
			State.put(r.me, "pwd", State.md5(r.str("newPass")));
			return okMsg("密码修改成功");
		});
		route("/memberPoint/mobilePhone.htm", true, r -> {
			String mobile = r.str("mobile").trim();
			if (!State.md5(r.str("pwd")).equals(r.me.optString("pwd"))) return fail("登录密码不正确");
			if (State.first("member", "mobilePhone", mobile) != null) return fail("该手机号码已注册");
			checkCode(mobile, r.str("code"));
			State.put(r.me, "mobilePhone", mobile);
			return okMsg("手机号码修改成功");
		});
		route("/notice/appList.htm", true, r -> {
			String since = r.str("createTime");
			return ok(data("result", array(since("notice", r.meId(), since)), "chats", array(since("chat", r.meId(), since))));
		});
	}

	/** Rows of a table addressed to a member, created at or after a time (text order = time order). */
	static List<JSONObject> since(String table, long acceptId, String time) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject n : State.where(table, "acceptId", acceptId))
			if (n.optString("createTime").compareTo(time) >= 0) rows.add(n);
		return rows;
	}

	/** A fresh appKey (older devices lose their session), the push id, and the member reply. */
	static JSONObject signIn(JSONObject m, Req r) {
		State.put(m, "appKey", State.newKey());
		State.put(m, "clientId", r.str("clientId"));
		return result(State.member(m));
	}

	/** The SMS code must match the last one sent to that mobile; it is used up on success. */
	static void checkCode(String mobile, String code) {
		String sent = State.sms.get(mobile);
		if (code.trim().isEmpty()) throw new Fail("验证码不能为空");
		if (sent == null || !sent.equals(code.trim())) throw new Fail("验证码不正确");
		State.sms.remove(mobile);
		System.clearProperty("backend.sms." + mobile);
	}

	static String lotteryUrl() {
		String u = State.config.get("lotteryUrl");
		return u == null || u.isEmpty() ? "" : BASE + u;
	}

	/** Compares dotted versions numerically ("1.0.10" > "1.0.9"); a missing one counts as 0. */
	static int compare(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return p < q ? -1 : 1;
		}
		return 0;
	}

	private static int num(String s) {
		try { return Integer.parseInt(s.replaceAll("\\D", "")); } catch (Exception e) { return 0; }
	}

	/** The lottery page that /login/version.htm and /login/reg.htm name: plain HTML returning to the app. */
	static Raw lotteryPage() {
		return new Raw("<html><head><meta charset=\"utf-8\"><title>幸运抽奖</title></head><body>"
				+ "<h1>幸运抽奖</h1><p>恭喜你获得一次抽奖机会！</p>"
				+ "<p><a id=\"finish\" href=\"app:lotteryFinish()\">完成，进入江湖</a></p></body></html>", "text/html; charset=utf-8");
	}

}
