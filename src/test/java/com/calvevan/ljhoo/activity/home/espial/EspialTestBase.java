package com.calvevan.ljhoo.activity.home.espial;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvevan.ljhoo.AppTestBase;
import com.calvevan.ljhoo.R;
import com.calvevan.ljhoo.activity.MainActivity;
import com.calvevan.ljhoo.activity.home.espial.faction.FactionDetailActivity;
import com.calvevan.ljhoo.common.DialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for the faction, department and profile job tests. */
public abstract class EspialTestBase extends AppTestBase {
	/** Lists jump through the main screen. */
	protected MainActivity main;

	/** Lets late replies land before the next test resets the server (they would log it out). */
	@After
	public void settle() {
		idle();
	}

	/** Logs in and opens 发现 from the home tab, as the user does. */
	protected EspialActivity espial(String mobile) {
		main = login(mobile, "123456");
		main.findViewById(R.id.rltEspial).performClick();
		return next(main);
	}

	/** Texts of the view id in the ltvList data rows. */
	protected static List<String> rows(Activity a, int textId) {
		// Goes through the decor view, so activities and fragment views share one helper.
		return rows(a.getWindow().getDecorView(), textId);
	}

	protected static List<String> rows(View root, int textId) {
		ListView lv = (ListView) root.findViewById(R.id.ltvList);
		List<String> out = new ArrayList<String>();
		// Header and footer rows are skipped, so only data rows are read. Each row is built fresh
		// with a null convertView.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			out.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** A data row's view (index without the header). */
	protected static View row(Activity a, int index) {
		ListView lv = (ListView) a.findViewById(R.id.ltvList);
		// index counts data rows. The header count is added to get the adapter position.
		return lv.getAdapter().getView(index + lv.getHeaderViewsCount(), null, lv);
	}

	protected static void tapRow(Activity a, int index) {
		tapRow(a.getWindow().getDecorView(), index);
	}

	protected static void tapRow(View root, int index) {
		ListView lv = (ListView) root.findViewById(R.id.ltvList);
		int p = index + lv.getHeaderViewsCount();
		// The position is passed both as position and as id, along with a freshly built row view.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
	}

	protected static void pressRow(Activity a, int index) {
		ListView lv = (ListView) a.findViewById(R.id.ltvList);
		int p = index + lv.getHeaderViewsCount();
		// Reads the private context-menu listener by reflection and calls it as a long press
		// would. The ContextMenu argument is null; only the menu info is filled.
		View.OnCreateContextMenuListener l = ReflectionHelpers.getField(
				ReflectionHelpers.callInstanceMethod(lv, "getListenerInfo"), "mOnCreateContextMenuListener");
		l.onCreateContextMenu(null, lv, new AdapterView.AdapterContextMenuInfo(lv.getAdapter().getView(p, null, lv), p, p));
	}

	protected static String confirmText() {
		// Uses the latest AlertDialog. Throws NullPointerException if none has been shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	protected void confirmOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Entries of the shown RightMenu. */
	protected static List<String> menu() {
		// The RightMenu is the latest PopupWindow, and its content view must be the ListView.
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(org.apache.commons.wsclient.ComplexRes.id.tvItem)).getText().toString());
		}
		return out;
	}

	protected static void tapMenu(int index) {
		ListView lv = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		lv.performItemClick(lv.getAdapter().getView(index, null, lv), index, index);
	}

	/** Logs in and opens a faction's home page with the Intent the app builds (extra id). */
	protected FactionDetailActivity factionPage(String mobile, long id) {
		main = login(mobile, "123456");
		FactionDetailActivity detail = start(FactionDetailActivity.class,
				new Intent().setClassName("com.calvevan.ljhoo", FactionDetailActivity.class.getName()).putExtra("id", "" + id));
		idle();
		return detail;
	}

	/** Types into the app's input dialog and presses 确定. */
	protected void input(String text) {
		// DialogUtil.dialog is the app's static dialog, the one last shown.
		View d = DialogUtil.dialog.getWindow().getDecorView();
		((TextView) d.findViewById(R.id.txtInput)).setText(text);
		d.findViewById(R.id.btnConfirm).performClick();
		idle();
	}

	protected static Intent nextIntent(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}
}
