/*
 * Stateless string, array and encoding helpers behind one shared instance. Byte-length helpers
 * count any character above 0xff as 2 and all others as 1, so cutStr, cutStrEl and getStrLen agree
 * on lengths.
 */
package org.apache.commons.wsclient.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * 常用工具
 */
public final class ToolUtil {

	private ToolUtil() {

	}

	private static ToolUtil bean = new ToolUtil();

	public static ToolUtil get() {
		return bean;
	}

	/**
	 * 是否为空, null、空白字符串和"null"都算空
	 */
	public boolean isBlank(String str) {
		// Only the exact lowercase "null" counts; " null " and "NULL" do not.
		return str == null || str.trim().length() == 0 || "null".equals(str);
	}

	/**
	 * 是否是数字且大于等于min
	 */
	public boolean isDouble(String str, double min) {
		try {
			// Null or unparsable text returns false, as does "NaN", since NaN compares false.
			return Double.parseDouble(str) >= min;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 解压服务器返回的数据: Base64文本 -> gzip字节 -> UTF-8的json文本
	 * @param text 返回的原始文本
	 * @return 空文本返回""
	 */
	public String gunzip(String text) throws Exception {
		if (isBlank(text)) {
			return "";
		}
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.DEFAULT)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		// Decode and read errors are not caught and reach the caller.
		return out.toString("UTF-8");
	}

	/**
	 * md5加密, 小写16进制
	 */
	public String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masked to 0-255 and zero-padded, so byte -1 becomes "ff" and 10 becomes "0a",
				// giving 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按字节长度截取(中文算2个), 被截取时加省略号
	 */
	public String cutStrEl(String str, int len) {
		String ret = cutStr(str, len);
		// The ellipsis comes on top of len: "ab中文" with len 4 becomes "ab中...".
		return str != null && ret.length() < str.length() ? ret + "..." : ret;
	}

	/**
	 * 按字节长度截取(中文算2个), 不加省略号
	 */
	public String cutStr(String str, int len) {
		if (str == null) {
			return "";
		}
		int num = 0;
		for (int i = 0; i < str.length(); i++) {
			num += str.charAt(i) > 0xff ? 2 : 1;
			if (num > len) {
				// Cuts before the character that crosses len: for "ab中文" and len 4 the counts are
				// 1, 2, 4, 6, so "ab中" is kept.
				return str.substring(0, i);
			}
		}
		return str;
	}

	/**
	 * 字节长度, 中文算2个
	 */
	public int getStrLen(String str) {
		// Counts characters outside 0x00-0xff a second time: "ab中文" gives 4 + 2 = 6.
		return str.length() + str.replaceAll("[\\x00-\\xff]", "").length();
	}

	/**
	 * 子串出现的次数
	 */
	public int getStrCharNum(String str, String sub) {
		int num = 0;
		// The search resumes after each match, so overlaps are not counted: "aaaa" holds "aa"
		// twice.
		for (int i = str.indexOf(sub); i != -1; i = str.indexOf(sub, i + sub.length())) {
			num++;
		}
		return num;
	}

	/**
	 * 根据键数组和值数组创建Map
	 */
	public Map<String, Object> createMap(String[] keys, Object[] values) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			// keys sets the length, so values must be at least as long; a repeated key keeps its
			// last value.
			map.put(keys[i], values[i]);
		}
		return map;
	}

	/**
	 * n位随机数字
	 */
	public String getRandom(int n) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Leading zeros can occur, so this is a digit string; n of 0 gives "".
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * 在数组中的位置, 不存在为-1
	 */
	public int getArrIndex(String[] arr, String str) {
		for (int i = 0; arr != null && i < arr.length; i++) {
			// The comparison handles nulls, so a null entry matches a null str; a null array gives
			// -1.
			if (arr[i] == null ? str == null : arr[i].equals(str)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 数组中是否存在
	 */
	public boolean isArrHave(String[] arr, String str) {
		return getArrIndex(arr, str) >= 0;
	}

	/**
	 * 每个字符都必须在chars中
	 */
	public boolean mustInputVal(String val, String chars) {
		if (val == null) {
			return false;
		}
		for (int i = 0; i < val.length(); i++) {
			// An empty val passes, since no character is checked.
			if (chars.indexOf(val.charAt(i)) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 正则校验(整个值匹配)
	 */
	public boolean isJustCheck(String regex, String val) {
		// Pattern.matches needs the whole value to match and compiles the regex on every call.
		return val != null && Pattern.matches(regex, val);
	}

	/**
	 * 合并数组
	 */
	public Object[] mergeArr(Object[] arr1, Object[] arr2) {
		Object[] arr = new Object[arr1.length + arr2.length];
		System.arraycopy(arr1, 0, arr, 0, arr1.length);
		System.arraycopy(arr2, 0, arr, arr1.length, arr2.length);
		return arr;
	}

	/**
	 * 转为字符串数组
	 */
	public String[] turnArr(Object[] arr) {
		String[] ret = new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			// Null entries stay null instead of becoming "null".
			ret[i] = arr[i] == null ? null : arr[i].toString();
		}
		return ret;
	}
}
