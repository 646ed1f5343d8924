/*
 * Covers choosing a school from the home screen. The tap starts SchoolListActivity for a result
 * with request code 104. The province and city spinners narrow the list, and the search box
 * filters it further. Tapping a row saves the choice in the selectSchool setting and returns
 * RESULT_OK. Feeding that result back to MainActivity must update the top school name and reload
 * the activity list.
 */
package com.calvevan.ljhoo.activity.home;

import android.app.Activity;
import android.widget.ListView;
import android.widget.Spinner;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;

import java.util.Map;

import org.apache.commons.wsclient.util.JdbcUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SchoolListActivityTest extends AppTestBase {

	/**
	 * Selects each adapter item equal to the text, so if items repeat the last match wins, and if
	 * none matches the selection stays unchanged. The 50 ms wait comes before the next spinner is
	 * read.
	 */
	private void pick(Spinner spinner, String text) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (text.equals(spinner.getAdapter().getItem(i))) spinner.setSelection(i);
		}
		later(50);
	}

	/**
	 * Rows are maps; a row with no "name" key makes toString throw NullPointerException.
	 */
	private static String row(ListView list, int i) {
		return ((Map<?, ?>) list.getItemAtPosition(i)).get("name").toString();
	}

	@Test
	public void pickCityAndSearchThenChoiceIsSavedAndHomeReloads() {
		MainActivity main = login();
		main.findViewById(R.id.rltSchool).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).peekNextStartedActivityForResult();
		assertEquals(104, asked.requestCode);
		SchoolListActivity schools = next(main);
		assertEquals("切换学校", text(schools, R.id.txtTopTitle));
		Spinner province = (Spinner) schools.findViewById(R.id.txtProvince);
		Spinner city = (Spinner) schools.findViewById(R.id.txtCity);
		assertEquals("选择省份", province.getSelectedItem());
		pick(province, "广东省");
		pick(city, "深圳市");
		ListView list = (ListView) schools.findViewById(R.id.ltvList);
		assertEquals(2, list.getCount());
		assertEquals("深圳大学", row(list, 0));

		type(schools, R.id.txtSearch, "科技");
		schools.findViewById(R.id.rltSearch).performClick();
		idle();
		assertEquals(1, list.getCount());
		assertEquals("南方科技大学", row(list, 0));
		// Clearing the search and searching again restores the full city list, so row 0 is once
		// more 深圳大学 for the tap below.
		type(schools, R.id.txtSearch, "");
		schools.findViewById(R.id.rltSearch).performClick();
		idle();

		list.performItemClick(null, 0, 0);
		assertTrue(schools.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(schools).getResultCode());
		assertTrue(JdbcUtil.get().getSetting("selectSchool").contains("深圳大学"));
		// Robolectric does not route results between activities on its own, so the result intent
		// of the finished SchoolListActivity is handed to MainActivity by hand.
		shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(schools).getResultIntent());
		idle();
		assertEquals("深圳大学", text(main, R.id.txtTopSchool));
		assertEquals("新生杯辩论赛", ((android.widget.TextView) ((android.view.ViewGroup) main.findViewById(R.id.lltActivity)).getChildAt(0).findViewById(R.id.txtSaleName)).getText().toString());
	}
}
