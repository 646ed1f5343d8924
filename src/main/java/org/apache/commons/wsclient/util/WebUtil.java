/*
 * Sends HTTP requests and answers questions about the device's network. get() returns a shared
 * instance, used here mainly for the connectivity helpers, while the four-argument constructor
 * creates an instance that carries the URL, timeout, method and encoding read by request. request
 * normalizes the method and encoding and writes them back to the fields, adds a random parameter,
 * and sets the user-agent, timestamp and optional cookie headers. It then sends params in the
 * query for GET or in the body for POST and reads the reply through FileUtil. The remaining
 * helpers check connectivity and Wi-Fi, find a local IP, run ping, test URL prefixes and build
 * key=value strings.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

import org.apache.commons.wsclient.ComplexRes;

/**
 * 类名称：网络 与webService 工具类<br/>
 */
@SuppressLint({ "DefaultLocale", "UseValueOf" })
public final class WebUtil {
	private String requestUrl = "";
	// Timeout in milliseconds; 0 or less leaves the connection's default timeouts in place.
	private int requestTime = 0;
	private String method = "GET";
	private String encoding = "UTF-8";
	private static WebUtil bean = new WebUtil();

	private WebUtil() {
	}

	public WebUtil(String requestUrl, int requestTime, String method, String encoding) {
		this.requestUrl = requestUrl;
		this.requestTime = requestTime;
		this.method = method;
		this.encoding = encoding;
	}

	public static WebUtil get() {
		return bean;
	}

	/**
	 * 
	 * 方法名：request<br/>
	 * 功  能：业务调用<br/>
	 * @param params 请求参数
	 * @param sessionInfo 请求令牌
	 * @param isHasBreakLine 读取返回内容时传给readFile的参数
	 * @return 返回内容
	 * @throws Exception
	 */
	public String request(String params, String sessionInfo, boolean isHasBreakLine) throws Exception {
		DensityUtil.e("调用web接口:" + requestUrl + ", 参数：" + params);
		// A blank encoding falls back to UTF-8, and the result is stored in the field so later
		// calls reuse it.
		this.encoding = ToolUtil.get().isBlank(encoding) ? "UTF-8" : encoding;
		// The method is uppercased and stored back; for example "post" becomes "POST", and a blank
		// method becomes "GET".
		this.method = ToolUtil.get().isBlank(method) ? "GET" : method.toUpperCase();

		// 添加随机数避免缓存
		String mathStr = "mathRandom="+Math.random();
		// Built on a copy, so another GET on the same instance starts from the set address.
		String requestUrl = this.requestUrl;
		if (this.method.equals(("GET"))) {
			requestUrl += requestUrl.indexOf("?") != -1 ? "&" : "?";
			requestUrl += mathStr;
			if (!ToolUtil.get().isBlank(params)) {
				requestUrl += "&" + params;
			}
		}
		
		URL url = new URL(requestUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 设置userAgent
		conn.setRequestProperty("user-agent", "Dalvik/1.6.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + "; " + Build.BRAND + ")"
				+ ComplexRes.context.userAgent);
		// Both headers come from the same Date: the formatted time and its md5.
		String timestamp = DateUtil.get().formatDateTimeStr(new Date());
		conn.setRequestProperty("timestamp", timestamp);
		conn.setRequestProperty("timestampKey", ToolUtil.get().md5(timestamp));
		if (!ToolUtil.get().isBlank(sessionInfo)) {
			// 设置令牌信息
			conn.setRequestProperty("Cookie", sessionInfo);
		}
		conn.setRequestMethod(this.method);
		// For example, 5000 gives 5000 ms with Wi-Fi enabled and 15000 ms otherwise; isWifi checks
		// that Wi-Fi is enabled, not that it is connected.
		if (requestTime > 0) {
			// 非wifi情况下超时时间为三倍
			conn.setConnectTimeout(isWifi() ? requestTime : requestTime * 3);
			conn.setReadTimeout(isWifi() ? requestTime : requestTime * 3);
		}
		// The POST body is the random value plus params, for example "mathRandom=0.42&a=1". A
		// method other than GET or POST sends neither params nor the random value.
		if (this.method.equals("POST")) {
			conn.setDoOutput(true);
			OutputStream output = conn.getOutputStream();
			if (!ToolUtil.get().isBlank(params)) {
				mathStr += "&" + params;
			}
			output.write(mathStr.getBytes(this.encoding));
			output.flush();
			output.close();
		}
		// The reply is decoded with the normalized encoding; isHasBreakLine is passed through
		// unchanged.
		String response = FileUtil.get().readFile(conn.getInputStream(), this.encoding, 1, isHasBreakLine);
		conn.disconnect();
		return response;
	}

	/**
	 * 
	 * 方法名：getLocalIp<br/>
	 * 功  能：获取本地IP地址<br/>
	 * @param context 上下文
	 * @return 本地IP地址，无网络时为空字符串
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public String getLocalIp(Context context) throws Exception {
		if (isNet(context)) {
			// wifi情况下（当前连接为wifi，而不只是已开启）
			if (((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				int ipAddress = wifiInfo.getIpAddress();
				// The Wi-Fi address int holds the first octet in its low byte; for example
				// 0x0101A8C0 gives 192.168.1.1.
				return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + (ipAddress >> 24 & 0xFF);
			} else {
				// Returns the first non-loopback address in enumeration order, which may be an
				// IPv6 address.
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
				while (en.hasMoreElements()) {
					NetworkInterface intf = en.nextElement();
					Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					while (enumIpAddr.hasMoreElements()) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							return inetAddress.getHostAddress();
						}
					}
				}
			}
		}
		// Reached when there is no network or no non-loopback address is found.
		return "";
	}

	/**
	 * 
	 * 方法名：isNet<br/>
	 * 功  能：判断是否可以上网<br/>
	 * @return true:可以上网  false:不可以上网
	 */
	public boolean isNet() {
		return isNet(ComplexRes.context.application);
	}

	/**
	 * 
	 * 方法名：isNet<br/>
	 * 功  能：指定上下文判断是否有网络<br/>
	 * @param context 上下文
	 * @return true:可以上网  false:不可以上网
	 */
	public boolean isNet(Context context) {
		boolean isNet = false;
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectMgr != null) {
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			// An active network must exist and report itself as available.
			if (info != null && info.isAvailable()) {
				isNet = true;
			}
		}
		return isNet;
	}

	/**
	 * 
	 * 方法名：isWifi<br/>
	 * 功  能：判断WiFi是否开启<br/>
	 * @return true:WIFI已开启  false:WIFI未开启
	 */
	public boolean isWifi() {
		return this.isWifi(ComplexRes.context.application);
	}

	/**
	 * 
	 * 方法名：isWifi<br/>
	 * 功  能：指定上下文，判断WiFi是否开启<br/>
	 * @param context 上下文
	 * @return true:WIFI已开启  false:WIFI未开启
	 */
	public boolean isWifi(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return manager != null && manager.isWifiEnabled();
	}

	/**
	 * 
	 * 方法名：pingServer<br/>
	 * 功  能：ping服务器<br/>
	 * @param ip 服务器地址(Ip或者域名均可)
	 * @return true: 连接成功  false:连接失败
	 * @throws Exception
	 */
	public boolean pingServer(String ip) throws Exception {
		boolean isOk = false;
		// 模拟ping
		// -c 2：ping 2次，-w 100：超时时间100秒
		Process process = Runtime.getRuntime().exec("ping -c 2 -w 100 " + ip);
		if (process != null) {
			String info = FileUtil.get().readFile(process.getInputStream(), "UTF-8", 1, false);
			// The output is read to its end before waiting for the process, then the process is
			// destroyed.
			process.waitFor();
			process.destroy();
			// Success is judged by at least three occurrences of "ms" in the output, not by the
			// exit code.
			if (ToolUtil.get().getStrCharNum(info, "ms") >= 3) {
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * 
	 * 方法名：isUrl<br/>
	 * 功  能：判断字符串是否为网址。<br/>
	 */
	public boolean isUrl(String url) {
		boolean isUrl = false;
		if (!ToolUtil.get().isBlank(url)) {
			if ((url.length() > 6) && url.substring(0, 6).equals("ftp://")) {
				isUrl = true;
			} else if ((url.length() > 7) && url.substring(0, 7).equals("http://")) {
				isUrl = true;
			} else if ((url.length() > 8) && url.substring(0, 8).equals("https://")) {
				isUrl = true;
			} else if ((url.length() > 4) && url.substring(0, 4).equals("www.")) {
				isUrl = true;
			} else if ((url.length() > 2) && url.substring(0, 2).equals("m.")) {
				isUrl = true;
			}
		}
		return isUrl;
	}

	/**
	 * 
	 * 方法名：getParams<br/>
	 * 功  能：将请求参数和参数值复合为key1=value1&key2=value2的形式<br/>
	 * @param keys 请求参数列表
	 * @param values 请求参数值列表，值经URL编码后拼接
	 * @return 字符串 ，形如key1=value1&key2=value2
	 */
	public String getParams(String[] keys, Object[] values) {
		// Throws on null or empty keys, null values, or a length mismatch, so the index loop below
		// stays in bounds.
		if ((keys == null) || (keys.length == 0)) {
			throw new RuntimeException("keys不能为空");
		}
		if (values == null) {
			throw new RuntimeException("values不能为空");
		}
		if (keys.length != values.length) {
			throw new RuntimeException("keys和values的长度不相等");
		}
		String params = "";
		for (int i = 0; i < keys.length; i++) {
			// Blank keys are skipped along with their values, values are URL-encoded, and null
			// becomes empty; for example keys {"a","","b"} with values {"x y",1,null} give
			// "a=x%20y&b=".
			if (!ToolUtil.get().isBlank(keys[i])) {
				String value = (values[i] == null) ? "" : Uri.encode(values[i].toString());
				params += keys[i] + "=" + value + "&";
			}
		}
		// Removes the trailing "&"; if every key is blank, the result is "".
		if (!ToolUtil.get().isBlank(params)) {
			params = params.substring(0, params.length() - 1);
		}
		return params;
	}

	/**
	 * 
	 * 方法名：getMapParam<br/>
	 * 功  能：获取请求参数列表<br/>
	 */
	public String getMapParam(Map<String, Object> params) {
		String param = "";
		if (params != null) {
			Set<String> keys = params.keySet();
			for (String key : keys) {
				// Unlike getParams, values are not URL-encoded, and the pair order follows the
				// map's key iteration.
				String value = (params.get(key) != null) ? params.get(key).toString() : "";
				param += key + "=" + value + "&";
			}
		}
		if (!ToolUtil.get().isBlank(param)) {
			param = param.substring(0, param.length() - 1);
		}
		return param;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public int getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(int requestTime) {
		this.requestTime = requestTime;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		// Stored as given; request uppercases it or falls back to GET at send time.
		this.method = method;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		// Stored as given; request replaces a blank value with UTF-8 at send time.
		this.encoding = encoding;
	}
}
