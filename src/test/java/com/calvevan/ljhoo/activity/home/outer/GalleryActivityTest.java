/*
 * Tests the image gallery opened from a gathering's web page. pageLink fetches a page over HTTP
 * and takes a link's href by its id. The test passes that link to the page's WebViewClient, which
 * starts the gallery. It then checks that the pager has two pages with one dot each, that the dot
 * follows the current page, that images load from the backend, and that a tap closes the gallery.
 */
package com.calvevan.ljhoo.activity.home.outer;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.sale.SaleDetailActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class GalleryActivityTest extends AppTestBase {

	/** The href of the link with the given id on a page of the stand-in (e.g. gathering 353's). */
	public static String pageLink(String path, String id) throws Exception {
		try (InputStream in = new URL(stub.server.Backend.BASE + path).openStream()) {
			// The \A delimiter makes the Scanner return the whole stream as one token.
			String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]+)\"").matcher(html);
			assertTrue(m.find());
			// Converts the HTML-escaped ampersands back, so the URL is the one the page would hand
			// to the WebView.
			return m.group(1).replace("&amp;", "&");
		}
	}

	@Test
	public void pageGalleryLinkShowsPagesDotsAndTapCloses() throws Exception {
		SaleDetailActivity detail = openGathering(1);
		WebView web = (WebView) detail.findViewById(R.id.wbBrowser);
		// Calling the client directly stands in for the user tapping the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pageLink("/mobile/activity/detail.htm?id=353", "gallery"));
		GalleryActivity gallery = next(detail);
		// Gives the gallery's delayed page setup time to run before the pager is read.
		later(150);
		ViewPager pager = (ViewPager) gallery.findViewById(R.id.vpImages);
		LinearLayout dots = (LinearLayout) gallery.findViewById(R.id.llPoints);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(2, dots.getChildCount());
		// The first dot starts selected, and moving to page 1 moves the selection.
		assertTrue(dots.getChildAt(0).isSelected());
		pager.setCurrentItem(1);
		idle();
		assertTrue(dots.getChildAt(1).isSelected());
		assertFalse(dots.getChildAt(0).isSelected());
		ImageView image = (ImageView) ((ViewGroup) pager.getChildAt(0)).findViewById(R.id.pvImage);
		assertTrue(image.getDrawable() instanceof BitmapDrawable);
		// The image's tag holds the URL it loaded, under the image path of gathering 353.
		assertTrue(((String) image.getTag()).startsWith(stub.server.Backend.BASE + "/image.htm?filename=act353"));
		// A down and an up at the same point 50 ms apart form a tap, which finishes the gallery.
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(gallery.isFinishing());
	}
}
