/*
 * Singleton holding the latest location fix as {longitude, latitude}, fed by a LocationManager
 * listener that baiduReg registers and stop removes. Each fix replaces the array and is passed on,
 * with the distance moved, to one optional PointChangedListener.
 */
package org.apache.commons.wsclient.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.listener.PointChangedListener;

/**
 * 定位工具类(坐标取自系统LocationManager)
 */
public final class PointUtil {

	private static PointUtil bean = new PointUtil();

	/** 当前坐标 {经度, 纬度}，未定位时为 {0, 0} **/
	private double[] point = new double[2];
	private PointChangedListener listener = null;
	private LocationManager manager = null;

	private LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			// 与上次坐标的距离(米)，首次定位为0
			float[] distance = new float[1];
			// A stored {0, 0} counts as no fix yet, so the first report carries a distance of 0.
			if (point[0] != 0 || point[1] != 0) {
				// distanceBetween takes latitude first, hence point[1] before point[0]; the result
				// is in metres.
				Location.distanceBetween(point[1], point[0], location.getLatitude(), location.getLongitude(), distance);
			}
			// A new array each time, so arrays handed out earlier keep their old values.
			point = new double[] { location.getLongitude(), location.getLatitude() };
			if (listener != null) {
				listener.onPointChanged(point, distance[0]);
			}
		}
	};

	private PointUtil() {}

	public static PointUtil get() {
		return bean;
	}

	/**
	 * 开始定位
	 */
	public void baiduReg() {
		manager = (LocationManager) ComplexRes.context.application.getSystemService(Context.LOCATION_SERVICE);
		String provider = manager.getBestProvider(new Criteria(), true);
		if (provider != null) {
			// Updates come at most every 5000 ms with no minimum distance and are delivered on the
			// main thread; with no enabled provider nothing is requested.
			manager.requestLocationUpdates(provider, 5000, 0, locationListener, Looper.getMainLooper());
		}
	}

	/**
	 * 停止定位
	 */
	public void stop() {
		if (manager != null) {
			manager.removeUpdates(locationListener);
		}
	}

	/**
	 * 获取当前坐标
	 * @return {经度, 纬度}
	 */
	public double[] getPoint() {
		return point;
	}

	public void setPointChangedListener(PointChangedListener listener) {
		this.listener = listener;
	}
}
