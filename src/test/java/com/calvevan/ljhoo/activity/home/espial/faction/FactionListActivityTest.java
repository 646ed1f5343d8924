/*
 * Tests the faction category lists opened from the discover page, and the creation of interest
 * factions. The interest category offers search and a create button, and other categories hide
 * that button. Creation first asks for a complete profile. Its form checks the icon, summary and
 * name, and it returns a result that the list uses to add the new faction. pickIcon runs the
 * album, crop and upload chain by hand-feeding results to the create screen.
 */
package com.calvevan.ljhoo.activity.home.espial.faction;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialActivity;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.commons.wsclient.entity.Member;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FactionListActivityTest extends EspialTestBase {
	/** 发现 → the category row (A14). */
	private FactionListActivity open(int row) {
		EspialActivity espial = espial(MOBILE);
		((ViewGroup) espial.findViewById(R.id.lltList)).getChildAt(row).performClick();
		return next(espial);
	}

	@Test
	public void interestFactionsListSearchAndOpen() {
		FactionListActivity list = open(2);
		assertEquals("兴趣帮", text(list, R.id.txtTopTitle));
		assertEquals("创建", text(list, R.id.txtTopRight));
		assertEquals("输入兴趣帮名称", ((TextView) list.findViewById(R.id.txtSearch)).getHint().toString());
		assertEquals(Arrays.asList("摄影兴趣帮"), rows(list, R.id.txtTextName));
		tapRow(list, 0);
		// A tapped row passes the faction id as a string extra, here 303.
		assertEquals("303", nextIntent(list).getStringExtra("id"));

		type(list, R.id.txtSearch, "篮球");
		list.findViewById(R.id.rltSearch).performClick();
		idle();
		// A search with no match shows an empty-state hint that points to the create button.
		assertTrue(text(list, R.id.tvGetSuccess).startsWith("英雄！快点右上角“创建”"));
	}

	@Test
	public void otherCategoriesHaveNoCreateButton() {
		FactionListActivity list = open(1);
		assertEquals("社团", text(list, R.id.txtTopTitle));
		// Not VISIBLE rather than GONE, so the test accepts either hidden state.
		assertNotEquals(View.VISIBLE, list.findViewById(R.id.txtTopRight).getVisibility());
		assertEquals(Arrays.asList("街舞社"), rows(list, R.id.txtTextName));
	}

	@Test
	public void createAsksForCompleteProfile() {
		FactionListActivity list = open(2);
		// An empty class field counts as an incomplete profile for creation.
		Member.loginer.setSquad("");
		list.findViewById(R.id.txtTopRight).performClick();
		assertEquals("必须完善个人资料才能创建兴趣帮，是否立即去完善资料？", confirmText());
		confirmOk();
		assertEquals(EditInfoActivity.class.getName(), nextIntent(list).getComponent().getClassName());
	}

	@Test
	public void createInterestFactionWithIconAndChecks() throws Exception {
		FactionListActivity list = open(2);
		list.findViewById(R.id.txtTopRight).performClick();
		// Peeks the request intent so the create screen's result can be routed back to the list
		// below.
		Intent toCreate = shadowOf(list).peekNextStartedActivityForResult().intent;
		CreateActivity create = next(list);
		assertEquals("创建兴趣帮", text(create, R.id.txtTopTitle));
		assertEquals("添加兴趣帮图标", text(create, R.id.txtTextName));
		// With no icon the icon check fires first. The later steps show that a missing summary and
		// a missing name are each reported on their own.
		create.findViewById(R.id.txtTopRight).performClick();
		assertEquals("请选择兴趣帮图标", toast());

		pickIcon(create);
		type(create, R.id.txtFactionName, "羽毛球帮");
		create.findViewById(R.id.txtTopRight).performClick();
		assertEquals("兴趣帮简介不能为空", toast());
		type(create, R.id.txtFactionName, "");
		type(create, R.id.txtSummary, "一起打球");
		create.findViewById(R.id.txtTopRight).performClick();
		assertEquals("兴趣帮名称不能为空", toast());
		type(create, R.id.txtFactionName, "羽毛球帮");
		create.findViewById(R.id.txtTopRight).performClick();
		waitUntil(create::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());

		// Returning the create result makes the list reload, and the new faction follows the
		// existing one.
		shadowOf(list).receiveResult(toCreate, Activity.RESULT_OK, shadowOf(create).getResultIntent());
		idle();
		assertEquals(Arrays.asList("摄影兴趣帮", "羽毛球帮"), rows(list, R.id.txtTextName));
	}

	/** 相册 → pick a picture → crop → upload; the rounded icon shows. */
	private void pickIcon(CreateActivity create) throws Exception {
		create.findViewById(R.id.rltTextPhoto).performClick();
		// The first bottom button of the photo dialog chooses the album.
		DialogUtil.dialog.getWindow().getDecorView().findViewById(R.id.btnBottom1).performClick();
		Intent album = nextIntent(create);
		// A 20×20 bitmap written to the cache dir gives the album result a real file URI to
		// decode.
		Bitmap bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		File file = new File(create.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The album result leads the screen to start a crop request, which is checked by its
		// action.
		shadowOf(create).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		Intent crop = nextIntent(create);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The cropped bitmap returns in the data extra, which starts the upload.
		shadowOf(create).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bmp));
		// The upload shows a progress dialog, and its closing marks that the icon has been stored.
		waitUntil(() -> !(DialogUtil.dialog.isShowing()));
	}
}
