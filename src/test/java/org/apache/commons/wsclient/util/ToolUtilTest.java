/*
 * Checks ToolUtil's string helpers against fixed cases: what counts as blank, numeric thresholds,
 * gunzip of a Base64 gzip reply, MD5 hex, and shortening of titles. zip produces the same encoding
 * as Backend.encode: UTF-8 bytes, gzipped, then Base64 text.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToolUtilTest {

	private final ToolUtil tool = ToolUtil.get();

	/** The server's reply as it travels: Base64 text of its gzip bytes. */
	static String zip(String json) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(json.getBytes("UTF-8"));
		gzip.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	@Test
	public void blankAndNumberRules() {
		assertTrue(tool.isBlank(null));
		assertTrue(tool.isBlank(""));
		// The literal text "null" is treated as blank, while "0" is not.
		assertTrue(tool.isBlank("null"));
		assertFalse(tool.isBlank("0"));
		// The cases fit a parse plus a lower bound: "0.01" passes 0.01, "0" fails it, and
		// unparsable or null text fails.
		assertTrue(tool.isDouble("0.01", 0.01));
		assertFalse(tool.isDouble("0", 0.01));
		assertFalse(tool.isDouble("abc", 0));
		assertFalse(tool.isDouble(null, 1));
	}

	@Test
	public void gunzipReadsTheReplyAndKeepsBlankBlank() throws Exception {
		String json = "{\"success\":true,\"message\":\"成功\",\"data\":{}}";
		assertEquals(json, tool.gunzip(zip(json)));
		// Empty input is expected to give empty output rather than an error.
		assertEquals("", tool.gunzip(""));
	}

	@Test
	public void md5AndCut() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", tool.md5("123456"));
		assertEquals("", tool.cutStrEl(null, 9));
		assertEquals("abc", tool.cutStrEl("abc", 9));
		// Text within the limit returns unchanged and null gives "". With a limit of 5, "中文标题"
		// becomes two characters plus "...".
		assertEquals("中文...", tool.cutStrEl("中文标题", 5));
	}
}
