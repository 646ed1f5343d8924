/*
 * Feeds simulated GPS fixes through Robolectric's shadow LocationManager. The first fix must reach
 * PointUtil's listener and become its current point. After stop() and ten seconds of looper time,
 * a second fix must not reach the listener. The application is placed on ComplexRes.context before
 * baiduReg, and the test reads the location manager from that same application.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.listener.PointChangedListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PointUtilTest {

	@Test
	public void fixReachesListenerUntilStopped() {
		ComplexRes.context.application = RuntimeEnvironment.getApplication();
		LocationManager manager = (LocationManager) ComplexRes.context.application.getSystemService(Context.LOCATION_SERVICE);
		// Final so the anonymous listener can append to it; each delivered point adds one entry.
		final List<double[]> points = new ArrayList<double[]>();
		PointUtil.get().setPointChangedListener(new PointChangedListener() {
			public void onPointChanged(double[] point, double distance) {
				points.add(point);
			}
		});
		PointUtil.get().baiduReg();

		shadowOf(manager).simulateLocation(fix(113.3, 23.1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, points.size());
		assertArrayEquals(new double[] { 113.3, 23.1 }, PointUtil.get().getPoint(), 1e-9);

		PointUtil.get().stop();
		// Advancing the main looper ten seconds runs any delayed tasks queued up to then before
		// the next fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		shadowOf(manager).simulateLocation(fix(113.4, 23.2));
		shadowOf(Looper.getMainLooper()).idle();
		// The count staying at 1 shows the fix {113.4, 23.2} was not delivered after stop().
		assertEquals(1, points.size());
	}

	/**
	 * Takes longitude first, matching the {longitude, latitude} order the assertions use.
	 */
	private Location fix(double longitude, double latitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}
}
