// Stand-in for the Baidu map SDK (com.baidu.mapapi): not the vendor's code, only what this app calls.
package com.baidu.mapapi;

/** Told of key (permission) and network problems of the map engine. */
public interface MKGeneralListener {
	void onGetPermissionState(int error);

	void onGetNetworkState(int error);
}
