/*
 * Runs a Robolectric activity built on PilotActivity with five numbered views, plans a drive, and
 * checks two things. First, stepping through the route with buttons 3 and 4 moves the map centre.
 * Second, starting and stopping the pilot flips MapUtil's pilot flag and the visibility of view 2.
 * The stub route search posts its result to the main looper, so the looper is idled before the
 * first centre check.
 */
package org.apache.commons.wsclient.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.MapView;

import org.apache.commons.wsclient.view.PilotActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapUtilTest {

	public static class Pilot extends PilotActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			LinearLayout root = new LinearLayout(this);
			// Ids follow array position: layouts 1 and 2, buttons 3 and 4, and the map view as 5,
			// which the test later looks up.
			View[] views = { new LinearLayout(this), new LinearLayout(this), new Button(this), new Button(this), new MapView(this) };
			for (int i = 0; i < views.length; i++) {
				views[i].setId(i + 1);
				root.addView(views[i]);
			}
			setContentView(root);
			setMustView(1, 2, 3, 4, 5);
			targetPoint = new double[] { 113.4, 23.2 };
			beginPoint = new double[] { 113.3, 23.1 };
		}
	}

	@Test
	public void stepsThroughRouteAndTracksPilot() {
		Pilot pilot = Robolectric.buildActivity(Pilot.class).setup().get();
		MapView map = (MapView) pilot.findViewById(5);
		pilot.planDrive();
		// Idling delivers the stub route, whose three nodes are the begin point, the corner
		// {113.4, 23.1} and the end point.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new double[] { 113.3, 23.1 }, map.getCenter(), 0);

		// After three clicks on button 4 the test expects the centre on the end node, and after
		// one click on button 3 back on the corner.
		pilot.findViewById(4).performClick();
		pilot.findViewById(4).performClick();
		pilot.findViewById(4).performClick();
		assertArrayEquals(new double[] { 113.4, 23.2 }, map.getCenter(), 0);
		pilot.findViewById(3).performClick();
		assertArrayEquals(new double[] { 113.4, 23.1 }, map.getCenter(), 0);

		// The pilot listener is invoked directly with a null view rather than through a click.
		pilot.getPilotClick().onClick(null);
		assertTrue(MapUtil.get().getIsPilot());
		assertEquals(View.GONE, pilot.findViewById(2).getVisibility());
		pilot.stopPilot();
		assertFalse(MapUtil.get().getIsPilot());
		assertEquals(View.VISIBLE, pilot.findViewById(2).getVisibility());
	}
}
