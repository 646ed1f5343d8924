/*
 * Tests one-click sign-up for a gathering from the first row of the home list, the refusal when
 * the member's real name is blank, and an ended gathering in the sales list. Each test goes
 * through home(), which logs in, starts MainActivity again and lets 2000 ms pass so the home list
 * is filled before rows are read.
 */
package com.calvevan.ljhoo.activity.home.sale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.outer.EditInfoActivity;

import org.apache.commons.wsclient.entity.Member;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SaleApplyTest extends AppTestBase {

	/** The logged-in member starts the app again, so home shows the member's school. */
	private MainActivity home() {
		login();
		MainActivity main = startMain();
		later(2000);
		return main;
	}

	@Test
	public void applyFromHomeRowThenButtonReadsApplied() {
		MainActivity main = home();
		// Row 0 is the first gathering, and its applicant count starts at 3.
		View row = ((LinearLayout) main.findViewById(R.id.lltActivity)).getChildAt(0);
		assertEquals("校园摄影展", ((TextView) row.findViewById(R.id.txtSaleName)).getText().toString());
		assertEquals("3", ((TextView) row.findViewById(R.id.txtApplyNum)).getText().toString());
		TextView apply = (TextView) row.findViewById(R.id.txtApply);
		assertEquals("一键报名", apply.getText().toString());
		apply.performClick();
		idle();
		// A success dialog appears, then 2100 ms pass. The row is looked up again rather than
		// reusing the old view; it must read applied, be disabled and show a count of 4.
		assertTrue(dialogText().contains("报名成功！"));
		later(2100);
		row = ((LinearLayout) main.findViewById(R.id.lltActivity)).getChildAt(0);
		apply = (TextView) row.findViewById(R.id.txtApply);
		assertEquals("已报名", apply.getText().toString());
		assertFalse(apply.isEnabled());
		assertEquals("4", ((TextView) row.findViewById(R.id.txtApplyNum)).getText().toString());
	}

	@Test
	public void blankRealNameAsksToCompleteProfile() {
		MainActivity main = home();
		// Blanking only the cached real name on Member.loginer is enough to trigger the profile
		// prompt. Accepting it starts EditInfoActivity.
		Member.loginer.setRealname("");
		((LinearLayout) main.findViewById(R.id.lltActivity)).getChildAt(0).findViewById(R.id.txtApply).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("必须完善个人资料才能报名，是否立即去完善资料？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(EditInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void endedGatheringCannotBeApplied() {
		MainActivity main = home();
		main.findViewById(R.id.rltSales).performClick();
		SaleListActivity sales = next(main);
		// Reads tab 0 of SaleListActivity. getView(4) builds the fifth row straight from the
		// adapter, and the ended gathering's button must be disabled.
		ListView list = (ListView) sales.fragmenList.get(0).getView().findViewById(R.id.ltvList);
		waitUntil(() -> list.getCount() == 6);
		View last = list.getAdapter().getView(4, null, list);
		assertEquals("街舞交流会", ((TextView) last.findViewById(R.id.txtSaleName)).getText().toString());
		assertEquals("已结束", ((TextView) last.findViewById(R.id.txtApply)).getText().toString());
		assertFalse(last.findViewById(R.id.txtApply).isEnabled());
	}
}
