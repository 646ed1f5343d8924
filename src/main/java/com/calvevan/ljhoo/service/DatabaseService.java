/*
 * Holds setting keys, prepares the local database file at startup and builds image service URLs.
 * check compares the version stored in the database against the app version from
 * ComplexRes.context. When no file exists yet, it copies the bundled ljhoo.db asset; in both cases
 * it then stores the current version. The URL builders double the requested pixel sizes before
 * writing them as query parameters.
 */
package com.calvevan.ljhoo.service;

import android.content.Context;

import com.calvevan.ljhoo.R;

import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.JdbcUtil;

public final class DatabaseService {

	public static final String KEY_VERSION = "version";

	public static final String KEY_INDEX_VERSION = "indexVersion";

	public static final String KEY_GET_MSG_DATE = "getMsgDate";

	public static final String KEY_SETUP_DATE = "setupDate";

	public static final String KEY_LAST_LOGINER = "lastLoginer";

	public static final String KEY_SELECT_SCHOOL = "selectSchool";

	public static final String KEY_PUSH_CLIENT_ID = "pushClientId";

	public static final String KEY_HAVE_NEW_ACTIVITY = "haveNewActivity";

	private static DatabaseService bean;

	static {
		bean = new DatabaseService();
	}

	private DatabaseService() {
	}

	public static DatabaseService get() {
		return bean;
	}

	/**
	 * On a fresh install this records the setup date. Both branches end by writing the current app
	 * version, so the next check finds a match. Any exception is logged and not rethrown, so
	 * callers get no signal of failure.
	 */
	public void check() {
		try {
			Context context = ComplexRes.context.application;
			String db_path = ComplexRes.context.db_path;
			String version = ComplexRes.context.version;

			if (new File(db_path).exists()) {
				String db_version = JdbcUtil.get().getSetting(
						DatabaseService.KEY_VERSION);
				// A missing version setting counts as an older version.
				if (!version.equals(db_version)) {
					updateDatabase();
				}
			} else {
				InputStream stream = context.getResources().getAssets()
						.open("ljhoo.db");
				FileUtil.get().copyFile(stream, db_path);
				
				JdbcUtil.get().write(KEY_SETUP_DATE, DateUtil.get().formatDateStr(new Date()));
			}

			// Runs after both branches, so once check completes without error the stored version
			// equals the running app version.
			JdbcUtil.get().write(KEY_VERSION, version);
		} catch (Exception e) {
			DensityUtil.e("database check fail", e);
		}
	}

	private void updateDatabase() {
		
	}

	/**
	 * Each call starts a new thread so the upload does not block the caller; failures are only
	 * logged.
	 */
	public void export() {
		new Thread() {
			@Override
			public void run() {
				try {
					Context context = ComplexRes.context.application;
					String url = new StringBuilder(context.getString(R.string.root_url))
					.append("/other/httpTakeFile.htm").toString();

					FileUtil.get().upload(url, ComplexRes.context.db_path);
				} catch (Exception e) {
					DensityUtil.e("database export fail", e);
				}
			}
		}.start();
	}
	
	/**
	 * Unlike the other builders, this one uses root_url as its base, not img_url. For width 100
	 * and height 50 the query carries width=200&height=100.
	 */
	public String getImgCenterUrl(Object filename, int width, int height) {
		Context context = ComplexRes.context.application;
		String imgCenterUrl = new StringBuilder(context.getString(R.string.root_url)).append("/image/center.htm").toString();
		
	    int real_width = width * 2;
	    int real_height = height * 2;
	    
	    // filename is appended through String.valueOf, so null yields the text null.
	    return new StringBuilder(imgCenterUrl).append("?filename=").append(filename)
	    		.append("&width=").append(real_width).append("&height=").append(real_height).toString();
	}
	
	public String getImgRoundedUrl(Object filename, int diameter) {
		Context context = ComplexRes.context.application;
		String imgRoundedUrl = new StringBuilder(context.getString(R.string.img_url)).append("/image/rounded.htm").toString();
		
	    // For diameter 40 the query carries diameter=80.
	    int real_diameter = diameter * 2;
	    
	    return new StringBuilder(imgRoundedUrl).append("?filename=")
	    		.append(filename).append("&diameter=").append(real_diameter).toString();
	}
	
	public String getImgReduceUrl(Object filename, int width, int height) {
		Context context = ComplexRes.context.application;
		String imgReduceUrl = new StringBuilder(context.getString(R.string.img_url)).append("/image/reduce.htm").toString();
		
	    int real_width = width * 2;
	    int real_height = height * 2;
	    
	    return new StringBuilder(imgReduceUrl).append("?filename=").append(filename)
	    		.append("&width=").append(real_width).append("&height=").append(real_height).toString();
	}
	
	/**
	 * Width and height are doubled, but radius is passed unchanged.
	 */
	public String getImgTopRoundUrl(Object filename, int width, int height, int radius) {
	    Context context = ComplexRes.context.application;
	    String imgTopRoundUrl = new StringBuilder(context.getString(R.string.img_url)).append("/image/topRound.htm").toString();
	    
	    int real_width = width * 2;
	    int real_height = height * 2;
	    
	    return new StringBuilder(imgTopRoundUrl).append("?filename=").append(filename)
	    		.append("&width=").append(real_width).append("&height=").append(real_height)
	    		.append("&radius=").append(radius).toString();
	}
	
}
