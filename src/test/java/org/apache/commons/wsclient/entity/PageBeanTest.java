/*
 * Checks the PageBean paging numbers that the list screens use to choose and stop pages.
 */
package org.apache.commons.wsclient.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PageBeanTest {

	/** Lists start with PageBean(1, 15, 0) and ask for getPage()+1; then follow the server's pageBean. */
	@Test
	public void listAsksPageOneThenStopsAtTheLastPage() {
		// With a total of 0 there are no pages, so the page comes back as 0 and the first request
		// is for page 0+1=1.
		PageBean<Object> start = new PageBean<Object>(1L, 15, 0L);
		assertEquals(1, start.getPage() + 1);
		assertTrue(start.getResult().isEmpty());
		// Page 2 of 15 starts at item (2-1)*15=15. A total of 31 makes 3 pages, so page 2 is below
		// pages and more can load.
		PageBean<Object> second = new PageBean<Object>(2, 15, 31);
		assertEquals(15, second.getStartItem());
		assertTrue(second.getPage() < second.getPages());
		// Page 9 is clamped to the last page, 3, so page < pages is false and loading stops.
		PageBean<Object> last = new PageBean<Object>(9, 15, 31);
		assertEquals(3, last.getPage());
		assertFalse(last.getPage() < last.getPages());
	}
}
