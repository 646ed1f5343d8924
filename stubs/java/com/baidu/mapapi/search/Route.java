// Stand-in for the Baidu map SDK's route result: the route's nodes, each a point {longitude, latitude} and its instruction.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class Route {
	private List<double[]> points = new ArrayList<double[]>();
	private List<String> tips = new ArrayList<String>();

	void add(double[] point, String tip) {
		points.add(point);
		tips.add(tip);
	}

	public List<double[]> getPoints() {
		return points;
	}

	public String getTip(int index) {
		return tips.get(index);
	}
}
