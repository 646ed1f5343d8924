/*
 * Holds the one app-wide Volley request queue; init must run first, since getRequestQueue returns
 * null until then.
 */
package com.calvevan.ljhoo.view.volley;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 持有全局唯一的Volley请求队列
 */
public class RequestManager {
	private static RequestQueue mRequestQueue;

	private RequestManager() {
	}

	public static void init(Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
}
