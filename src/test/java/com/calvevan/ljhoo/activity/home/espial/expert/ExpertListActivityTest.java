/*
 * Follows the fourth and last row of the 发现 screen, 院系, to ExpertListActivity. It searches and
 * then clears the department list, opens MemberListActivity for 计算机学院, and applies each of the
 * three gender menu entries in turn. Rows are read through EspialTestBase from fresh adapter
 * views, and menu() reads the latest popup window.
 */
package com.calvevan.ljhoo.activity.home.espial.expert;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.home.espial.EspialActivity;
import com.calvevan.ljhoo.activity.home.espial.EspialTestBase;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

/** A14 (发现, its last row) and A24: departments of my school and their members, filtered by gender. */
public class ExpertListActivityTest extends EspialTestBase {
	@Test
	public void departmentsAndTheirMembersByGender() {
		EspialActivity espial = espial(MOBILE);
		assertEquals("发现", text(espial, R.id.txtTopTitle));
		ViewGroup rows = (ViewGroup) espial.findViewById(R.id.lltList);
		assertEquals(4, rows.getChildCount());
		assertEquals("院系", ((TextView) rows.getChildAt(3).findViewById(R.id.txtTextName)).getText().toString());
		((ViewGroup) espial.findViewById(R.id.lltList)).getChildAt(3).performClick();
		ExpertListActivity experts = next(espial);
		assertEquals("院系", text(experts, R.id.txtTopTitle));
		assertEquals(Arrays.asList("计算机学院", "外国语学院", "管理学院", "艺术学院"), rows(experts, R.id.txtTextName));
		type(experts, R.id.txtSearch, "外国");
		experts.findViewById(R.id.rltSearch).performClick();
		idle();
		assertEquals(Arrays.asList("外国语学院"), rows(experts, R.id.txtTextName));
		// Clearing the search restores all four departments, so row 0 is 计算机学院 again for the tap
		// below.
		type(experts, R.id.txtSearch, "");
		experts.findViewById(R.id.rltSearch).performClick();
		idle();

		tapRow(experts, 0);
		MemberListActivity members = next(experts);
		assertEquals("计算机学院", text(members, R.id.txtTopTitle));
		assertEquals(Arrays.asList("江湖小虾", "校园跑腿王"), rows(members, R.id.txtTextName));
		members.findViewById(R.id.txtTopRight).performClick();
		// Menu index 0 keeps only the female member, index 1 only the male member, and index 2
		// brings back both.
		assertEquals(Arrays.asList("只看女生", "只看男生", "查看全部"), menu());
		tapMenu(0);
		idle();
		assertEquals(Arrays.asList("校园跑腿王"), rows(members, R.id.txtTextName));
		members.findViewById(R.id.txtTopRight).performClick();
		tapMenu(1);
		idle();
		assertEquals(Arrays.asList("江湖小虾"), rows(members, R.id.txtTextName));
		members.findViewById(R.id.txtTopRight).performClick();
		tapMenu(2);
		idle();
		assertEquals(2, rows(members, R.id.txtTextName).size());
		tapRow(members, 1);
		Intent info = nextIntent(members);
		assertEquals("501", info.getStringExtra("id"));
		// Both extras are strings: id "501" for row 1, and showName "false" when the profile is
		// opened from this list.
		assertEquals("false", info.getStringExtra("showName"));
	}
}
