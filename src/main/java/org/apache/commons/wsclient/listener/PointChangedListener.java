/*
 * Callback with the new {longitude, latitude} and the distance moved.
 */
package org.apache.commons.wsclient.listener;

/**
 * 位置变更回调, point[0]经度, point[1]纬度
 */
public interface PointChangedListener {
	public void onPointChanged(double[] point, double distance);
}
