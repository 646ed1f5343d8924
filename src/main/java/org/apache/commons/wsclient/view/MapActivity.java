/*
 * Base class for map screens: setMapView finds the map and the loading layout by id, then binds
 * them to the MapUtil singleton, so it needs the content view set first.
 */
package org.apache.commons.wsclient.view;

import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;

import org.apache.commons.wsclient.util.MapUtil;

/**
 * 地图界面的父类
 */
public abstract class MapActivity extends Validate {
	/** 地图 **/
	protected MapView mapView = null;

	/**
	 * 绑定地图和加载提示
	 * 
	 * @param mapId
	 * @param gressLayoutId
	 */
	public void setMapView(int mapId, int gressLayoutId) {
		mapView = (MapView) findViewById(mapId);
		gressLayout = (LinearLayout) findViewById(gressLayoutId);
		MapUtil.get().setMapView(mapView, this);
	}
}
