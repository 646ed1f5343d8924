/*
 * Checks the third bottom tab, which lists news from the factions the user belongs to, and
 * DetailActivity opened from one of its rows. newsTab logs in with the given mobile, taps the tab
 * and returns the tab fragment's view. The tests then wait for rows and use the EspialTestBase
 * helpers to read titles, tap rows, capture intents and start target activities. The cases cover a
 * post with one image, the image width on a 400dp xhdpi screen, a post with an empty images array,
 * and a user who belongs to no faction.
 */
package com.calvevan.ljhoo.activity.home.espial;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.dynamic.DetailActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.activity.home.outer.GalleryActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;

import stub.server.Backend;
import stub.server.State;

/** A23: the 帮派动态 tab (news of my factions) and a news item's detail. */
public class DynamicNewsTest extends EspialTestBase {
	/**
	 * Stores the logged-in activity in main, because nextIntent(main) looks there for the intent
	 * that a row tap starts.
	 */
	private View newsTab(String mobile) {
		main = login(mobile, "123456");
		((ViewGroup) main.findViewById(R.id.lltBottom)).getChildAt(2).performClick();
		idle();
		return main.fragmenList.get(2).getView();
	}

	@Test
	public void newsOfMyFactionsAndTheirDetail() {
		View tab = newsTab("13800000005");
		// Rows are polled until non-empty because the list fills only after its load finishes.
		waitUntil(() -> !rows(tab, R.id.txtTitle).isEmpty());
		assertEquals(Arrays.asList("外拍回顾", "学生会招新"), rows(tab, R.id.txtTitle));
		tapRow(tab, 0);
		Intent open = nextIntent(main);
		assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
		DetailActivity detail = start(DetailActivity.class, open);
		assertEquals("动态详情", text(detail, R.id.txtTopTitle));
		assertEquals("摄影兴趣帮.中山大学", text(detail, R.id.txtName));
		assertEquals("上周末珠江边外拍的作品精选。", text(detail, R.id.txtContent));
		ViewGroup images = (ViewGroup) detail.findViewById(R.id.lltImages);
		assertEquals(View.VISIBLE, images.getChildAt(0).getVisibility());
		// The post carries one image, so slot 0 shows and slot 1 stays GONE.
		assertEquals(View.GONE, images.getChildAt(1).getVisibility());
		images.getChildAt(0).performClick();
		assertEquals(GalleryActivity.class.getName(), nextIntent(detail).getComponent().getClassName());
		detail.findViewById(R.id.rltPhoto).performClick();
		Intent faction = nextIntent(detail);
		assertEquals(FactionDetailActivity.class.getName(), faction.getComponent().getClassName());
		// The faction id travels as the string extra "303", not as a number.
		assertEquals("303", faction.getStringExtra("id"));
	}

	@Test
	@Config(qualifiers = "w400dp-h640dp-xhdpi")
	public void newsOnAScreen800PixelsWide() {
		View tab = newsTab("13800000005");
		waitUntil(() -> !rows(tab, R.id.txtTitle).isEmpty());
		tapRow(tab, 0);
		DetailActivity detail = start(DetailActivity.class, nextIntent(main));
		assertEquals(239, ((ViewGroup) detail.findViewById(R.id.lltImages)).getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void postWithoutImagesIsListedAndPreviewed() {
		// Its createTime is Backend.now(), and it leads the list ahead of the two existing posts.
		// Its empty images array is what must leave imgPic GONE in the faction page's preview.
		State.insert("dynamic", Backend.data("factionId", 303, "createTime", Backend.now(), "title", "无图公告",
				"content", "今晚例会。", "images", new JSONArray()));
		View tab = newsTab("13800000005");
		waitUntil(() -> !rows(tab, R.id.txtTitle).isEmpty());
		assertEquals(Arrays.asList("无图公告", "外拍回顾", "学生会招新"), rows(tab, R.id.txtTitle));
		FactionDetailActivity page = factionPage("13800000005", 303);
		View preview = page.findViewById(R.id.lltDynamics);
		assertEquals("无图公告", ((android.widget.TextView) preview.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(View.GONE, preview.findViewById(R.id.imgPic).getVisibility());
	}

	@Test
	public void noFactionNoNews() {
		// MOBILE is a user with no faction, so no rows ever arrive and the test polls for
		// lltNoResult instead.
		View tab = newsTab(MOBILE);
		waitUntil(() -> tab.findViewById(R.id.lltNoResult).getVisibility() == View.VISIBLE);
		assertEquals("伙计~你是不是忘记去加入一个帮派了？", ((android.widget.TextView) tab.findViewById(R.id.tvGetSuccess)).getText().toString());
	}
}
