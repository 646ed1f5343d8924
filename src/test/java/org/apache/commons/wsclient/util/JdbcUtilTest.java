/*
 * Checks JdbcUtil against a real SQLite file: the key-value setting table, the backup table of
 * zipped replies, and paged queries. Before each test, createDb builds both tables in ljhoo.db and
 * points ComplexRes.context.db_path at the file. That lets the JdbcUtil calls below use it. The
 * columns must match what those methods read and write.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.PageBean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JdbcUtilTest {

	/**
	 * One shared instance; the database path is set in createDb before any test calls it.
	 */
	private final JdbcUtil jdbc = JdbcUtil.get();

	@Before
	public void createDb() {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ljhoo.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		// key is unique, so writing the same key twice must update the row rather than add a
		// second one.
		db.execSQL("create table setting (key text unique, value text)");
		db.execSQL("create table backup (id integer primary key autoincrement, url text, param text,"
				+ " memberId integer, data text, time text)");
		db.close();
		ComplexRes.context.db_path = file.getAbsolutePath();
	}

	@Test
	public void settingIsWrittenThenUpdated() {
		jdbc.write("haveNewActivity", 1);
		jdbc.write("haveNewActivity", 0);
		assertEquals("0", jdbc.getSetting("haveNewActivity"));
		// A key never written reads back as an empty string, not null.
		assertEquals("", jdbc.getSetting("version"));
	}

	@Test
	public void backupIsReadBackAsJson() throws Exception {
		// add stores the reply zipped by ToolUtilTest.zip under its url, and getJson finds it by
		// url and parses it.
		jdbc.add("/faction/list.htm", null, ToolUtilTest.zip("{\"success\":true,\"message\":\"备份\",\"data\":{}}"));
		assertEquals("备份", jdbc.getJson("/faction/list.htm", "").getMessage());
	}

	@Test
	public void pageIsClampedToTheLastPage() throws Exception {
		// Writes 31 keys, k100 to k130. At 15 per page that is 3 pages, so asking for page 9 gives
		// page 3, which holds only k130.
		for (int i = 0; i < 31; i++) {
			jdbc.write("k" + (100 + i), i);
		}
		PageBean<Map<String, Object>> page = jdbc.getMapPage("select key from setting order by key", null, 9, 15, new String[] {"key"});
		assertEquals(3, page.getPage());
		assertEquals(1, page.getResult().size());
		assertEquals("k130", page.getResult().get(0).get("key"));
		// A query with no match yields an empty result rather than an error.
		page = jdbc.getMapPage("select key from setting where key = ?", new Object[] {"none"}, 1, 15, new String[] {"key"});
		assertTrue(page.getResult().isEmpty());
	}
}
