// Stand-in for the Baidu map SDK's route search: plans a plain route, the result comes later on the main thread.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

public class RouteSearch {
	public static final int DRIVE = 1;
	public static final int TRANSIT = 2;
	public static final int WALK = 3;

	public interface Listener {
		void onGetRoute(Route route);
	}

	/**
	 * Plans from begin to end ({longitude, latitude}); type is DRIVE, TRANSIT (in city) or WALK.
	 * The route goes along the longitude first, then along the latitude.
	 */
	public void search(final int type, String city, final double[] begin, final double[] end,
			final Listener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Route route = new Route();
				String way = type == DRIVE ? "驾车" : type == TRANSIT ? "乘车" : "步行";
				route.add(begin, "从起点" + way + "出发");
				route.add(new double[] { end[0], begin[1] }, "转弯后" + way + "前行");
				route.add(end, "到达终点");
				listener.onGetRoute(route);
			}
		});
	}
}
