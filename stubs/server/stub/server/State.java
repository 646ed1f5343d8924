// Backend stand-in: the in-memory state of the stand-in server (tables of JSON rows, loaded from the
// seed files and changed by the endpoints for the rest of the run). Not part of the app.
package stub.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {

	/** Seed files beside this class (test resources), loaded in this order if present; each is {"config":{…}, "<table>":[rows…]}. */
	static final String[] SEEDS = { "seed.json", "seed-faction.json" };

	/** Tables by name; each row a JSONObject with a numeric "id". */
	static final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	/** Seed "config" entries (lotteryUrl, latestVersion, pointProvince, pointCity, …). */
	static final Map<String, String> config = new HashMap<String, String>();
	/** Uploaded files by filename. */
	static final Map<String, byte[]> files = new HashMap<String, byte[]>();
	/** SMS codes by mobile. */
	static final Map<String, String> sms = new HashMap<String, String>();
	private static long nextId;

	private State() {}

	static synchronized void reset() {
		tables.clear();
		config.clear();
		files.clear();
		sms.clear();
		nextId = 1000;
		for (String name : SEEDS) {
			String text = read(name);
			if (text == null && name.equals(SEEDS[0])) throw new IllegalStateException("backend stand-in: " + name + " not found");
			if (text == null) continue;
			try {
				JSONObject seed = new JSONObject(text);
				for (Iterator<String> it = seed.keys(); it.hasNext();) {
					String k = it.next();
					if ("config".equals(k)) {
						JSONObject c = seed.getJSONObject(k);
						for (Iterator<String> ci = c.keys(); ci.hasNext();) {
							String ck = ci.next();
							config.put(ck, c.getString(ck));
						}
					} else {
						JSONArray rows = seed.getJSONArray(k);
						for (int i = 0; i < rows.length(); i++) {
							JSONObject row = rows.getJSONObject(i);
							dates(row);
							table(k).add(row);
							nextId = Math.max(nextId, row.optLong("id") + 1);
						}
					}
				}
			} catch (Exception e) {
				throw new RuntimeException("bad seed " + name, e);
			}
		}
	}

	/** Seed dates may be written relative to today: "@-2 09:00:00" = two days ago at 9. */
	private static void dates(JSONObject row) {
		for (Iterator<String> it = row.keys(); it.hasNext();) {
			String k = it.next();
			String v = row.optString(k);
			if (!v.matches("@[+-]?\\d+ \\d\\d:\\d\\d:\\d\\d")) continue;
			String[] p = v.substring(1).split(" ");
			long day = new java.util.Date().getTime() + Long.parseLong(p[0].replace("+", "")) * 86400000L;
			put(row, k, new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(day)) + " " + p[1]);
		}
	}

	private static String read(String name) {
		try {
			InputStream in = State.class.getResourceAsStream(name);
			if (in == null) {
				File f = new File("stubs/server/stub/server/" + name);
				if (!f.exists()) return null;
				in = new FileInputStream(f);
			}
			try {
				return new String(Backend.readAll(in), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ------------------------------------------------------------ table access

	public static synchronized long id() { return nextId++; }

	public static List<JSONObject> table(String name) {
		List<JSONObject> t = tables.get(name);
		if (t == null) tables.put(name, t = new ArrayList<JSONObject>());
		return t;
	}

	public static JSONObject byId(String table, long id) { return first(table, "id", id); }

	/** Rows whose keys equal the values (compared as text, so 3 == 3L == "3"). */
	public static List<JSONObject> where(String table, Object... kv) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject row : table(table)) if (matches(row, kv)) out.add(row);
		return out;
	}

	public static JSONObject first(String table, Object... kv) {
		for (JSONObject row : table(table)) if (matches(row, kv)) return row;
		return null;
	}

	public static int count(String table, Object... kv) { return where(table, kv).size(); }

	/** Adds the row, giving it a fresh "id" when it has none, and returns it. */
	public static JSONObject insert(String table, JSONObject row) {
		if (!row.has("id")) put(row, "id", id());
		table(table).add(row);
		return row;
	}

	public static int remove(String table, Object... kv) {
		int n = 0;
		for (Iterator<JSONObject> it = table(table).iterator(); it.hasNext();) {
			if (matches(it.next(), kv)) { it.remove(); n++; }
		}
		return n;
	}

	static boolean matches(JSONObject row, Object... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = row.opt(kv[i].toString());
			if (v == null || !same(v, kv[i + 1])) return false;
		}
		return true;
	}

	static boolean same(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
		return String.valueOf(a).equals(String.valueOf(b));
	}

	/** JSONObject.put without the checked exception. */
	public static JSONObject put(JSONObject o, String k, Object v) {
		try {
			o.put(k, v == null ? JSONObject.NULL : v);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return o;
	}

	/** Adds delta to a numeric key. */
	public static void inc(JSONObject o, String k, long delta) { put(o, k, o.optLong(k) + delta); }

	/** A shallow copy, to build replies without changing the stored row. */
	public static JSONObject copy(JSONObject o) {
		JSONObject c = new JSONObject();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String k = it.next();
			put(c, k, o.opt(k));
		}
		return c;
	}

	// ------------------------------------------------------------ shared facts

	public static String newKey() { return UUID.randomUUID().toString().replace("-", ""); }

	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static String name(String table, long id) {
		JSONObject r = byId(table, id);
		return r == null ? "" : r.optString("name");
	}

	/** The member as login/reg/findPwd return it (§0.5 of endpoints.md). */
	public static JSONObject member(JSONObject m) {
		JSONObject o = new JSONObject();
		put(o, "id", m.optLong("id"));
		for (String k : new String[] { "appKey", "nickname", "realname", "avatar", "gender", "mobilePhone", "schoolName", "squad", "special", "summary" })
			put(o, k, m.optString(k));
		for (String k : new String[] { "cityId", "schoolId", "expertId" }) put(o, k, m.optLong(k));
		put(o, "inYear", m.optInt("inYear"));
		return o;
	}

	/** A member list row (MemberRow): memberId, nickname, realname, avatar, gender. */
	public static JSONObject memberRow(JSONObject m) {
		JSONObject o = new JSONObject();
		put(o, "memberId", m.optLong("id"));
		for (String k : new String[] { "nickname", "realname", "avatar", "gender" }) put(o, k, m.optString(k));
		return o;
	}

	/** Whether a has b as a friend (table "friend": {memberId, friendId}). */
	public static boolean isFriend(long a, long b) { return count("friend", "memberId", a, "friendId", b) > 0; }

	/** Whether a has a pending friend request to b (table "friendApply": {id, applyId, acceptId, status:"wait", …}). */
	public static boolean hasApply(long a, long b) { return count("friendApply", "applyId", a, "acceptId", b, "status", "wait") > 0; }

	/** Stores a notice for a member, as /notice/appList.htm delivers it (all keys of §0.6 Notice), and pushes it. */
	public static JSONObject notice(long acceptId, String title, String content, long factionId, long sendId, String name, String avatar, String schoolName) {
		JSONObject row = insert("notice", Backend.data("createTime", Backend.now(), "content", content, "factionId", factionId,
				"acceptId", acceptId, "avatar", avatar, "name", name, "title", title, "schoolName", schoolName, "sendId", sendId));
		Push.send(acceptId, "notice", row.optLong("id"));
		return row;
	}
}
