// Backend stand-in: a small in-memory HTTP server on loopback replacing the app's server for tests
// and the start command. Not part of the app. Endpoint groups live in their own files and register
// through route().
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {

	public static final int PORT = 8091;
	public static final String BASE = "http://127.0.0.1:" + PORT;

	/** Endpoint groups; each has a static register(). Missing classes are skipped. */
	static final String[] MODULES = { "stub.server.MemberApi", "stub.server.ActivityApi", "stub.server.Images",
			"stub.server.FactionApi", "stub.server.SocialApi", "stub.server.HeroApi" };

	/** Paths that may be called with a stale key because they establish a login. */
	static final String[] OPEN = { "/login/login.htm", "/login/reg.htm", "/login/findPwd.htm", "/login/sendCode.htm" };

	/** One endpoint. Return a JSONObject (sent as the gzip+Base64 envelope), a Raw (sent as is) or null (empty body). */
	public interface Handler {
		Object handle(Req r) throws Exception;
	}

	/** A reply sent as it stands (images, HTML, the upload JSON). */
	public static final class Raw {
		final byte[] body;
		final String type;
		public Raw(byte[] body, String type) { this.body = body; this.type = type; }
		public Raw(String text, String type) { this(text.getBytes(StandardCharsets.UTF_8), type); }
	}

	/** A parsed request: query + form params, raw body, headers, and the logged-in member (or null). */
	public static final class Req {
		public final String path;
		public final Map<String, String> params = new HashMap<String, String>();
		public byte[] body;
		public HttpExchange ex;
		public JSONObject me;

		Req(String path) { this.path = path; }

		public String str(String k) {
			String v = params.get(k);
			return v == null || "null".equals(v) ? "" : v;
		}
		public long num(String k) {
			try { return (long) Double.parseDouble(str(k)); } catch (Exception e) { return 0; }
		}
		public double dbl(String k) {
			try { return Double.parseDouble(str(k)); } catch (Exception e) { return 0; }
		}
		public boolean bool(String k) { return "true".equalsIgnoreCase(str(k)) || "1".equals(str(k)); }
		public long meId() { return me == null ? 0 : me.optLong("id"); }
		public String header(String k) { return ex == null ? null : ex.getRequestHeaders().getFirst(k); }
	}

	/** Thrown by handlers to answer {success:false, message}. */
	public static final class Fail extends RuntimeException {
		public Fail(String msg) { super(msg); }
	}

	private static final Map<String, Handler> routes = new HashMap<String, Handler>();
	private static final Map<String, Boolean> needLogin = new HashMap<String, Boolean>();
	private static HttpServer server;
	private static boolean started;

	private Backend() {}

	/** Registers an endpoint that works without login. */
	public static void route(String path, Handler h) { route(path, false, h); }

	/** Registers an endpoint; with login=true a call without memberId fails with "请先登录". */
	public static void route(String path, boolean login, Handler h) {
		routes.put(path, h);
		needLogin.put(path, login);
	}

	/** Starts the server once per JVM (daemon threads); later calls do nothing. */
	public static synchronized void start() {
		if (started) return;
		started = true;
		System.setProperty("java.awt.headless", "true");
		State.reset();
		for (String m : MODULES) {
			try {
				Class.forName(m).getMethod("register").invoke(null);
			} catch (ClassNotFoundException e) {
				// group not written yet
			} catch (Exception e) {
				throw new RuntimeException("register " + m, e);
			}
		}
		try {
			final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
			s.setExecutor(Executors.newSingleThreadExecutor(r -> {
				Thread t = new Thread(r, "backend-stand-in");
				t.setDaemon(true);
				return t;
			}));
			s.createContext("/", Backend::serve);
			// The dispatcher thread inherits daemon status from the thread that starts it.
			Thread t = new Thread(s::start);
			t.setDaemon(true);
			t.start();
			t.join();
			server = s;
			System.out.println("[backend] listening on " + BASE);
		} catch (java.net.BindException e) {
			// Another class loader of this JVM (a second Robolectric sandbox) already serves.
			System.out.println("[backend] port " + PORT + " already served");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Drops all state back to the seed (cheap; the server keeps running). */
	public static synchronized void reset() { State.reset(); }

	/** The last SMS code sent to a mobile, as the phone would show it (null if none). */
	public static String smsCode(String mobile) { return System.getProperty("backend.sms." + mobile); }

	/** The version the server calls current; a lower app version gets the update prompt. */
	public static void setLatestVersion(String v) { State.config.put("latestVersion", v); }

	/** Simulates a login of this mobile on another device: its appKey changes. */
	public static void loginElsewhere(String mobile) {
		JSONObject m = State.first("member", "mobilePhone", mobile);
		if (m != null) State.put(m, "appKey", State.newKey());
	}

	// ------------------------------------------------------------ helpers for handlers

	public static JSONObject ok(JSONObject data) { return envelope(true, "", data); }
	public static JSONObject ok() { return envelope(true, "", new JSONObject()); }
	public static JSONObject okMsg(String msg) { return envelope(true, msg, new JSONObject()); }
	public static JSONObject fail(String msg) { return envelope(false, msg, new JSONObject()); }

	/** data = {result: value}. */
	public static JSONObject result(Object value) { return ok(data("result", value)); }

	/** A JSONObject from key/value pairs. */
	public static JSONObject data(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i + 1 < kv.length; i += 2) State.put(o, kv[i].toString(), kv[i + 1]);
		return o;
	}

	/** One page of rows as the client reads it: data.pageBean{page,pageSize,totalItems,result}. Page is 1-based, clamped to the last page. */
	public static JSONObject page(List<JSONObject> rows, Req r) {
		long size = r.num("pageSize") <= 0 ? 15 : r.num("pageSize");
		long page = r.num("page") <= 0 ? 1 : r.num("page");
		long total = rows.size();
		long pages = (total + size - 1) / size;
		if (page > pages) page = pages;
		JSONArray arr = new JSONArray();
		for (long i = Math.max(0, (page - 1) * size); i < Math.min(total, page * size); i++) arr.put(rows.get((int) i));
		return ok(data("pageBean", data("page", page, "pageSize", size, "totalItems", total, "result", arr)));
	}

	/** JSONArray of a list. */
	public static JSONArray array(List<JSONObject> rows) {
		JSONArray a = new JSONArray();
		for (JSONObject o : rows) a.put(o);
		return a;
	}

	public static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

	public static JSONObject envelope(boolean success, String message, JSONObject data) {
		return data("success", success, "message", message == null ? "" : message, "data", data == null ? new JSONObject() : data);
	}

	// ------------------------------------------------------------ plumbing

	private static void serve(HttpExchange ex) {
		byte[] out = new byte[0];
		String type = "text/plain; charset=utf-8";
		String path = ex.getRequestURI().getPath();
		try {
			Req r = new Req(path);
			r.ex = ex;
			r.body = readAll(ex.getRequestBody());
			parse(ex.getRequestURI().getRawQuery(), r.params);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct == null || !ct.startsWith("multipart")) parse(new String(r.body, StandardCharsets.ISO_8859_1), r.params);
			Handler h = routes.get(path);
			Object reply;
			if (h == null) {
				reply = fail("未知接口：" + path);
			} else if (!authorize(r, path)) {
				reply = null;
			} else if (needLogin.get(path) && r.me == null) {
				reply = fail("请先登录");
			} else {
				try {
					reply = h.handle(r);
				} catch (Fail f) {
					reply = fail(f.getMessage());
				}
			}
			if (reply instanceof Raw) {
				out = ((Raw) reply).body;
				type = ((Raw) reply).type;
			} else if (reply instanceof JSONObject) {
				out = encode(reply.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			try { out = encode(fail("服务器错误：" + e).toString()); } catch (Exception e2) { /* keep empty */ }
		}
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			if (out.length > 0) {
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		} catch (Exception e) {
			// client went away
		} finally {
			ex.close();
		}
	}

	/** Sets r.me from memberId/appKey; false (empty body, forced logout) when the pair is stale. */
	private static boolean authorize(Req r, String path) {
		if (r.str("memberId").isEmpty()) return true;
		JSONObject m = State.byId("member", r.num("memberId"));
		boolean good = m != null && m.optString("appKey").equals(r.str("appKey"));
		if (good) r.me = m;
		for (String p : OPEN) if (p.equals(path)) return true;
		return good;
	}

	/** gzip, then Base64 text: what ToolUtil.gunzip reverses. */
	static byte[] encode(String json) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		GZIPOutputStream gz = new GZIPOutputStream(bo);
		gz.write(json.getBytes(StandardCharsets.UTF_8));
		gz.close();
		return Base64.getEncoder().encode(bo.toByteArray());
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) bo.write(b, 0, n);
		return bo.toByteArray();
	}

	/**
	 * Lenient form parsing: split on '&', then on the first '='; a piece without '=' belongs to the
	 * previous value (raw text holding '&'). The first occurrence of a key wins. The text is taken
	 * as ISO-8859-1 so each char is one byte; decoding then yields UTF-8.
	 */
	static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		String lastKey = null;
		Map<String, String> raw = new java.util.LinkedHashMap<String, String>();
		for (String part : s.split("&", -1)) {
			int eq = part.indexOf('=');
			if (eq <= 0) {
				if (lastKey != null) raw.put(lastKey, raw.get(lastKey) + "&" + part);
				continue;
			}
			String k = part.substring(0, eq);
			if (raw.containsKey(k)) { lastKey = null; continue; }
			raw.put(k, part.substring(eq + 1));
			lastKey = k;
		}
		for (Map.Entry<String, String> e : raw.entrySet())
			if (!into.containsKey(decode(e.getKey()))) into.put(decode(e.getKey()), decode(e.getValue()));
	}

	/** Percent-decoding that keeps raw UTF-8 bytes and a lone '%'; '+' is a space. */
	static String decode(String s) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				bo.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c == '+') {
				bo.write(' ');
			} else {
				bo.write(c & 0xff);
			}
		}
		return new String(bo.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) { return Character.digit(c, 16); }
}
