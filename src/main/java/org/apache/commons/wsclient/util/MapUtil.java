/*
 * Process-wide singleton that plans a route on a bound MapView, steps through its nodes and tracks
 * a navigation flag. setMapView must run first, since the other methods use the bound map and
 * screen. Screen methods are passed by name to ViewUtil.runMethod. planPath stores the route that
 * planNode and pilotPoint read, and resets the current node to 0.
 */
package org.apache.commons.wsclient.util;

import android.view.View;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.Route;
import com.baidu.mapapi.search.RouteSearch;

import java.util.List;

import org.apache.commons.wsclient.view.Validate;

/**
 * 地图路径规划与导航工具类
 */
public final class MapUtil {

	private static MapUtil bean = new MapUtil();

	private MapView mapView = null;
	/** 地图所在界面，回调方法在其上执行 **/
	private Validate validate = null;
	private Route route = null;
	private int nodeIndex = 0;
	private boolean isPilot = false;
	private String endMethod = null;

	private MapUtil() {}

	public static MapUtil get() {
		return bean;
	}

	/**
	 * 绑定地图及其所在界面
	 */
	public void setMapView(MapView mapView, Validate validate) {
		this.mapView = mapView;
		this.validate = validate;
	}

	/**
	 * 规划路径
	 * @param begin 起点 {经度, 纬度}
	 * @param target 终点 {经度, 纬度}
	 * @param city 城市(公交线路用)
	 * @param planType 1驾车 2公交 3步行
	 * @param callbackMethod 规划完成后执行的方法名
	 * @param gress 加载提示
	 */
	public void planPath(double[] begin, double[] target, String city, int planType,
			final String callbackMethod, final LinearLayout gress) {
		ViewUtil.get().showDispGress("正在规划路径...", gress, validate);
		new RouteSearch().search(planType, city, begin, target, new RouteSearch.Listener() {
			public void onGetRoute(Route result) {
				gress.setVisibility(View.GONE);
				route = result;
				nodeIndex = 0;
				mapView.setRoute(route.getPoints());
				showNode();
				ViewUtil.get().runMethod(validate, callbackMethod);
			}
		});
	}

	/**
	 * 上一个/下一个路线节点
	 * @param type "back" 或 "next"
	 */
	public void planNode(String type) {
		if (route != null) {
			if ("back".equals(type) && nodeIndex > 0) {
				nodeIndex--;
			} else if ("next".equals(type) && nodeIndex < route.getPoints().size() - 1) {
				nodeIndex++;
			}
			showNode();
		}
	}

	private void showNode() {
		mapView.setCenter(route.getPoints().get(nodeIndex));
		validate.prompt(route.getTip(nodeIndex));
	}

	/**
	 * 开始导航
	 */
	public void doPilot(String startMethod, String endMethod) {
		isPilot = true;
		// Kept so that stopPilot can run the matching end method later.
		this.endMethod = endMethod;
		ViewUtil.get().runMethod(validate, startMethod);
	}

	/**
	 * 导航定位：地图移到用户当前位置，提示离它最近的路线节点
	 */
	public void pilotPoint() {
		double[] point = PointUtil.get().getPoint();
		List<double[]> points = route.getPoints();
		for (int i = 0; i < points.size(); i++) {
			// Running minimum: each point is compared with the current nearest, which changes as
			// the loop goes; on a tie the earlier choice stays.
			if (far(points.get(i), point) < far(points.get(nodeIndex), point)) {
				nodeIndex = i;
			}
		}
		showNode();
		// Centred after showNode, so the user's position, not the node, ends up in the middle of
		// the map.
		mapView.setCenter(point);
	}

	private double far(double[] a, double[] b) {
		// Plain Euclidean distance on raw longitude and latitude values, used only to compare, not
		// as metres.
		return Math.hypot(a[0] - b[0], a[1] - b[1]);
	}

	public boolean getIsPilot() {
		return isPilot;
	}

	/**
	 * 停止导航
	 */
	public void stopPilot() {
		isPilot = false;
		ViewUtil.get().runMethod(validate, endMethod);
	}
}
