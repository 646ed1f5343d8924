// Stand-in for an internal of the Getui push SDK: encodes bytes as text (hex); kept plain.
package com.igexin.push.f;

public class b {
	public static String a(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte one : bytes) {
			text.append(String.format("%02x", one & 0xff));
		}
		return text.toString();
	}
}
