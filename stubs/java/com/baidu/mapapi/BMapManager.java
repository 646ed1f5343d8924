// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the vendor's code, only what this app calls.
package com.baidu.mapapi;

import android.content.Context;

/** The map engine. Any key is accepted. */
public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, MKGeneralListener listener) {
		return true;
	}

	public void stop() {
	}
}
