// Backend stand-in: errands ("heroOrder": post, nearby list, take, cancel) and the wallet that pays
// for them (/heroOrder/*, /wallet/balance.htm). No payment service exists here: an order paid by
// Alipay stays unpaid ("waitSend"). Not part of the app.
package stub.server;

import static stub.server.Backend.*;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class HeroApi {

	private HeroApi() {}

	/** Orders farther than this from the asked point are not "nearby". */
	static final double NEAR_METRES = 20000;

	public static void register() {
		route("/wallet/balance.htm", true, r -> result(wallet(r.meId()).optDouble("balance")));
		route("/heroOrder/list.htm", true, r -> {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject o : State.where("heroOrder", "status", "waitOrder")) {
				long d = Math.round(distance(r.dbl("longitude"), r.dbl("latitude"), o.optDouble("longitude"), o.optDouble("latitude")));
				if (d <= NEAR_METRES) rows.add(State.put(item(o, r.meId()), "distance", d));
			}
			Collections.sort(rows, (a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
			return page(rows, r);
		});
		route("/heroOrder/sendList.htm", true, r -> page(mine(r, "memberId"), r));
		route("/heroOrder/meetList.htm", true, r -> page(mine(r, "catchMember"), r));
		route("/heroOrder/detail.htm", true, r -> result(item(order(r), r.meId())));
		route("/heroOrder/send.htm", true, r -> {
			if (r.str("title").isEmpty()) return fail("任务主题不能为空");
			BigDecimal money;
			try {
				money = new BigDecimal(r.str("money")).setScale(2, BigDecimal.ROUND_HALF_UP);
			} catch (Exception e) {
				return fail("奖励金额不能为空");
			}
			if (money.compareTo(new BigDecimal("0.01")) < 0) return fail("奖励金额必须大于0");
			String hope;
			try {
				SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				f.setLenient(false);
				hope = f.format(f.parse(r.str("hopeTime")));
			} catch (Exception e) {
				return fail("完成时间不能为空");
			}
			if (hope.compareTo(now()) <= 0) return fail("完成时间必须晚于当前时间");
			if (r.str("address").isEmpty()) return fail("交办地点不能为空");
			if (r.str("secret").isEmpty()) return fail("收货密令不能为空");
			if (r.str("content").isEmpty()) return fail("具体内容不能为空");
			boolean byWallet = !"alipay".equals(r.str("payType"));
			JSONObject w = wallet(r.meId());
			if (byWallet && money.compareTo(BigDecimal.valueOf(w.optDouble("balance"))) > 0) return fail("钱包余额不足");
			if (byWallet) State.put(w, "balance", BigDecimal.valueOf(w.optDouble("balance")).subtract(money).doubleValue());
			String time = now();
			JSONObject o = State.insert("heroOrder", data("memberId", r.meId(), "title", r.str("title"), "money", money.toPlainString(),
					"hopeTime", hope, "address", r.str("address"), "content", r.str("content"), "speak", r.str("speak"),
					"secret", r.str("secret"), "payType", byWallet ? "wallet" : "alipay", "longitude", r.dbl("longitude"),
					"latitude", r.dbl("latitude"), "status", byWallet ? "waitOrder" : "waitSend", "createTime", time,
					"sendTime", byWallet ? time : "", "catchMember", 0, "catchTime", "", "finishTime", ""));
			State.put(o, "orderCode", time.replaceAll("\\D", "") + o.optLong("id"));
			return ok();
		});
		route("/heroOrder/meet.htm", true, r -> {
			JSONObject o = order(r);
			if (o.optLong("memberId") == r.meId()) return fail("不能抢自己的英雄令");
			if (!"waitOrder".equals(o.optString("status"))) return fail("手慢了，该任务已被抢或已取消");
			State.put(o, "status", "run");
			State.put(o, "catchMember", r.meId());
			State.put(o, "catchTime", now());
			return ok();
		});
		route("/heroOrder/cancel.htm", true, r -> {
			JSONObject o = order(r);
			if (o.optLong("memberId") != r.meId()) return fail("只能取消自己发布的任务");
			if (!"waitOrder".equals(o.optString("status")) && !"waitSend".equals(o.optString("status"))) return fail("该任务已被接单，不能取消");
			boolean refund = "waitOrder".equals(o.optString("status")) && "wallet".equals(o.optString("payType"));
			State.put(o, "status", "cancel");
			if (!refund) return okMsg("任务已取消");
			JSONObject w = wallet(r.meId());
			State.put(w, "balance", BigDecimal.valueOf(w.optDouble("balance")).add(new BigDecimal(o.optString("money"))).doubleValue());
			return okMsg("任务已取消\n" + o.optString("money") + "元已退回钱包");
		});
	}

	static JSONObject order(Req r) {
		JSONObject o = State.byId("heroOrder", r.num("id"));
		if (o == null) throw new Fail("该任务不存在");
		return o;
	}

	/** The member's wallet row {memberId, balance}; one with balance 0 is opened when missing. */
	static JSONObject wallet(long memberId) {
		JSONObject w = State.first("wallet", "memberId", memberId);
		return w != null ? w : State.insert("wallet", data("memberId", memberId, "balance", 0.0));
	}

	/** The caller's orders by poster or taker, newest first; cancelled ones are gone. */
	static List<JSONObject> mine(Req r, String key) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		List<JSONObject> all = State.where("heroOrder", key, r.meId());
		for (int i = all.size() - 1; i >= 0; i--) if (!"cancel".equals(all.get(i).optString("status"))) rows.add(item(all.get(i), r.meId()));
		return rows;
	}

	/** HeroItem with the poster's and the taker's face; the receipt password only for the poster. */
	static JSONObject item(JSONObject o, long me) {
		JSONObject i = State.copy(o);
		JSONObject poster = State.byId("member", o.optLong("memberId")), taker = State.byId("member", o.optLong("catchMember"));
		State.put(i, "avatar", poster == null ? "" : poster.optString("avatar"));
		State.put(i, "nickname", poster == null ? "" : poster.optString("nickname"));
		State.put(i, "meetAvatar", taker == null ? "" : taker.optString("avatar"));
		State.put(i, "meetNickname", taker == null ? "" : taker.optString("nickname"));
		if (o.optLong("memberId") != me) State.put(i, "secret", "");
		return i;
	}

	/** Great-circle distance in metres. */
	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
				+ Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(Math.min(1, a)));
	}
}
