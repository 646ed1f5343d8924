// Stand-in for the Baidu map SDK's map view: a plain view holding the route shown and the point centred on.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class MapView extends View {
	private List<double[]> route;
	private double[] center;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Points {longitude, latitude} of the route drawn on the map. */
	public void setRoute(List<double[]> route) {
		this.route = route;
		invalidate();
	}

	public void setCenter(double[] center) {
		this.center = center;
		invalidate();
	}

	public double[] getCenter() {
		return center;
	}
}
