/*
 * Builds Android dialogs, loading indicators, popups and small views in code, and keeps the state
 * of the current dialog in one shared instance. Each dialog method first calls initDialog, which
 * stores one "backMap"+index entry per button in dialogParam, holding the callback name and the
 * activity. It then puts together a title, separator lines and content, and passes the result to
 * showDialog, which stores the new Dialog in the dialog field. Click listeners cancel that dialog,
 * find the backMap entry by the clicked view's tag, and call the named no-argument method through
 * runMethod. Callbacks read the results back through getOpeaIndex, getSelectBoxIndex or
 * getTextValue, so a new dialog overwrites the values of the previous one.
 */
package org.apache.commons.wsclient.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.view.Validate;

/**
 * View 操作工具
 * 
 */
public final class ViewUtil {

	/**
	 * The only instance, created eagerly; every field below is shared by all callers that go
	 * through get().
	 */
	private static ViewUtil bean = new ViewUtil();

	/* 对话框 */
	private Map<String, Object> dialogParam = null;
	/**
	 * Holds the Dialog most recently created by showDialog; every listener uses it to cancel and
	 * to look up checkbox and EditText views by id.
	 */
	private Dialog dialog = null;

	/* 多选对话框 */
	private int boxImgId = Integer.parseInt(ToolUtil.get().getRandom(8));
	/**
	 * Number of checkbox rows in the last moreBoxDialog; selectAll and setSelectBoxIndex walk ids
	 * boxImgId through boxImgId+boxLen-1.
	 */
	private int boxLen = 0;

	/* 输入框对话框 */
	private int editTextId = Integer.parseInt(ToolUtil.get().getRandom(8));
	/**
	 * Set from the input dialog's EditText on every button click, before the code decides whether
	 * to close.
	 */
	private String textValue;

	/* 多操作对话框 */
	private int opeaIndex;

	/* 多选对话框 */
	private List<Integer> selectBoxIndex = new ArrayList<Integer>();

	/**
	 * Private, so get() is the only way to reach the shared state.
	 */
	private ViewUtil() {}

	/**
	 * 获取单例
	 * 
	 * @return
	 */
	public static ViewUtil get() {
		return bean;
	}

	/**
	 * 执行方法
	 * 
	 * @param object 持有方法的对象
	 * @param method 方法名称
	 */
	public void runMethod(Object object, String method) {
		// getMethod finds only a public method with no parameters, inherited ones included. Any
		// failure, such as a missing method or an exception thrown inside it, is logged through
		// DensityUtil.e and swallowed. The call is skipped when object is null or ToolUtil reports
		// the name as blank.
		try {
			if (object != null && !ToolUtil.get().isBlank(method))
				object.getClass().getMethod(method).invoke(object);
		} catch (Exception e) {
			DensityUtil.e("run method fail", e);
		}
	}

	/**
	 * 显示加载中
	 * 
	 * @param msg
	 * @param viewGroup
	 */
	public void showDispGress(String msg, ViewGroup viewGroup, Activity activity) {

		// Clears the container first, so calling this again replaces the indicator instead of
		// stacking a second one.
		viewGroup.removeAllViews();

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ProgressBar progressBar = new ProgressBar(activity);
		progressBar.setPadding(0, 0, 15, 0);
		layout.addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView textView = new TextView(activity);
		textView.setText(msg);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setTextColor(0xFF333333);
		layout.addView(textView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		layout.setGravity(Gravity.CENTER);
		viewGroup.addView(layout);
		// Forces the container visible in case the caller hid it earlier.
		viewGroup.setVisibility(ViewGroup.VISIBLE);
	}

	/**
	 * 获取窗口尺寸
	 * 
	 * @param activity
	 * @return
	 */
	public int[] getWinSize(Activity activity) {
		DisplayMetrics dis = new DisplayMetrics();
		// Fills dis with the default display's size in pixels; the result is {width, height}.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dis);
		return new int[] {dis.widthPixels, dis.heightPixels};
	}

	/**
	 * 获取view在屏幕上的坐标
	 * 
	 * @param view 需要获取坐标的view
	 * @return
	 */
	public int[] getViewPoint(View view) {
		int[] locations = new int[2];
		// Fills the array with the view's x and y in absolute screen coordinates.
		view.getLocationOnScreen(locations);
		return locations;
	}

	/**
	 * 获取对话框宽度
	 * 
	 * @return
	 */
	private int getDialogWidth() {
		// Narrow screens lose a fixed 30 px and wider ones use 80%; for example 360 gives 330, 400
		// gives 370 and 1080 gives 864.
		int dialogWidth = ComplexRes.context.win_size[0];
		return dialogWidth <= 400 ? (dialogWidth - 30) : (int) (dialogWidth * 0.8);
	}

	/**
	 * 获取子控件高度
	 * 
	 * @param stanWinHeight 计算比值的参比高度
	 * @param stanHeight 参比的高度
	 * @return
	 */
	public int childHeight(int stanWinHeight, int stanHeight) {
		// Only whole hundreds of difference count, because the int division happens before
		// BigDecimal is used. With stanWinHeight 800 and stanHeight 45, a height of 1280 gives
		// 480/100=4, times 3 = 12, so 57. A height of 480 gives 3 times 0.8 = 2.4, truncated to 2,
		// so 43. A height of 850 gives 0 and leaves 45 unchanged.
		int windowHeight = ComplexRes.context.win_size[1];
		if (windowHeight > stanWinHeight)
			stanHeight += BigDecimal.valueOf((windowHeight - stanWinHeight) / 100).multiply(BigDecimal.valueOf(3)).intValue();
		else if (windowHeight < stanWinHeight)
			stanHeight -= BigDecimal.valueOf((stanWinHeight - windowHeight) / 100).multiply(BigDecimal.valueOf(0.8)).intValue();
		return stanHeight;
	}

	/**
	 * 获取对话框标题栏
	 * 
	 * @param iconResId 图标资源id
	 * @param text 文本
	 * @return
	 */
	private LinearLayout getDialogTitle(Integer iconResId, String text, Activity activity) {

		LinearLayout linearLayout = new LinearLayout(activity);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setPadding(15, 12, 15, 12);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		// Square icon side, scaled from 45 px at an 800 px high window by childHeight.
		int imgLen = childHeight(800, 45);
		// A null iconResId falls back to ComplexRes.drawable.info, so the title always has an
		// icon.
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), iconResId == null ? ComplexRes.drawable.info : iconResId);
		bitmap = ImageUtil.get().reduce(bitmap, imgLen, imgLen, false);

		/* 图标 */
		linearLayout.addView(getImage(bitmap, null, activity));

		TextView textView = new TextView(activity);
		LinearLayout.LayoutParams textlayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textlayoutParams.leftMargin = 10;
		textView.setLayoutParams(textlayoutParams);
		textView.setPadding(0, 5, 0, 0);
		textView.setText(text);
		textView.setTextSize(16);
		textView.setTextColor(0xff0099cc);
		// Bold is drawn through the paint's fake-bold flag instead of a bold typeface.
		textView.getPaint().setFakeBoldText(true);

		/* 标题 */
		linearLayout.addView(textView);
		return linearLayout;
	}

	/**
	 * 获取对话框布局
	 * 
	 * @param iconResId
	 * @param hintMsg
	 * @param view
	 * @return
	 */
	private LinearLayout getDialogLayout(Integer iconResId, String hintMsg, View view, String title, Activity activity) {

		// Stacks the title bar, a 2 px blue line, the hint area (optional text, then the optional
		// custom view) and a 1 px grey line; callers append their button row after these.
		LinearLayout outLayout = new LinearLayout(activity);

		LinearLayout.LayoutParams outLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		outLayout.setLayoutParams(outLayoutParams);
		outLayout.setBackgroundColor(Color.WHITE);
		outLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topLine = getLine(activity);
		topLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 2));
		topLine.setBackgroundColor(0xff3366cc);

		// The hint area is always added, even when both hintMsg and view are absent, so the two
		// lines keep their place.
		LinearLayout hintLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams hintLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		hintLayout.setLayoutParams(hintLayoutParams);
		hintLayout.setPadding(0, 5, 0, 7);
		hintLayout.setOrientation(LinearLayout.VERTICAL);

		/* 提示内容 */
		if (!ToolUtil.get().isBlank(hintMsg)) {
			TextView textView = new TextView(activity);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textLayoutParams.leftMargin = 10;
			textView.setLayoutParams(textLayoutParams);
			textView.setPadding(5, 10, 5, 10);
			textView.setText(hintMsg);
			textView.setTextSize(16);
			textView.setTextColor(0xff000033);
			hintLayout.addView(textView);
		}

		/* 提示布局 */
		if (view != null)
			hintLayout.addView(view);

		/* 底边 */
		LinearLayout bottomLine = getLine(activity);
		bottomLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		bottomLine.setBackgroundColor(0xff999999);

		/* 标题栏 */
		outLayout.addView(getDialogTitle(iconResId, title, activity));
		outLayout.addView(topLine);
		outLayout.addView(hintLayout);
		outLayout.addView(bottomLine);

		return outLayout;
	}

	/**
	 * Width is a fixed pixel value; callers pass getDialogWidth() divided by the button count, so
	 * with 864 and 3 buttons each button is 288 px wide.
	 */
	private Button getDialogBtn(String text, View.OnClickListener onClickListener, int width, Activity activity) {
		Button button = new Button(activity);
		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT);
		button.setLayoutParams(buttonLayoutParams);
		button.setText(text);
		button.setTextSize(16);
		button.setOnClickListener(onClickListener);
		return button;
	}

	/**
	 * 新建多按钮对话框
	 * 
	 * @param iconResId 图标id
	 * @param hintMsg 对话框提示信息
	 * @param view 自定义视图
	 * @param texts 所有按钮名称
	 * @param callbacks 所有按钮回调方法
	 * @param isOutClose 是否允许外部点击关闭dialog
	 * @param activity
	 */
	public void moreButton(Integer iconResId, String hintMsg, View view, String[] texts, String[] callbacks, Activity activity, boolean isOutClose) {

		// On bad arguments initDialog has already shown a toast, so nothing more is built here.
		if (!initDialog(texts, callbacks, activity)) {
			return;
		}

		// The title text is always "提示" here, whatever the caller shows in hintMsg.
		LinearLayout dialogLayout = getDialogLayout(iconResId, hintMsg, view, "提示", activity);
		LinearLayout buttonLayout = getBtnLayout(activity);

		for (int i = 0; i < texts.length; ++i) {
			Button button = getDialogBtn(texts[i], new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					/* 回调 */
					dialog.cancel();
					// The tag set below is the button's index, so "backMap"+tag matches the key
					// initDialog wrote for the same position.
					Map<String, Object> activityMap = (Map<String, Object>) dialogParam.get("backMap" + v.getTag());
					runMethod(activityMap.get("activity"), (String) activityMap.get("callback"));
				}
			}, getDialogWidth() / texts.length, activity);
			// The tag is read back in onClick to pick the callback; no index is stored in a field,
			// so callbacks cannot learn which button ran them except by name.
			button.setTag(i);
			buttonLayout.addView(button);
		}
		dialogLayout.addView(buttonLayout);
		showDialog(activity, dialogLayout, isOutClose);
	}

	/**
	 * The row is horizontal and centred; the buttons added to it set their own widths, which sum
	 * to about the dialog width.
	 */
	private LinearLayout getBtnLayout(Activity activity) {
		LinearLayout buttonLayout = new LinearLayout(activity);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		buttonLayout.setPadding(3, 3, 3, 0);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		return buttonLayout;
	}

	/**
	 * 初始化对话框
	 * 
	 * @param btnsName 按钮名称
	 * @param callbacks 回调
	 * @return false when the input is bad; a toast is shown and the caller builds no dialog
	 */
	private boolean initDialog(String[] btnsName, String[] callbacks, Activity activity) {
		// Rejects null arrays, an empty button list and unequal lengths; for example 3 names with
		// 2 callbacks shows the toast and returns false.
		if (btnsName == null || callbacks == null || btnsName.length == 0 || btnsName.length != callbacks.length) {
			prompt("参数错误", activity);
			return false;
		}
		// A fresh map on every call drops the entries of the previous dialog, so the listeners of
		// an older dialog would now read the new dialog's callbacks.
		dialogParam = new HashMap<String, Object>();
		Map<String, Object> backMethodMap = null;
		for (int i = 0; i < btnsName.length; ++i) {
			// Each entry pairs the callback name with the activity that runMethod will invoke it
			// on.
			backMethodMap = ToolUtil.get().createMap(new String[] {"callback", "activity"}, new Object[] {callbacks[i], activity});
			dialogParam.put("backMap" + i, backMethodMap);
		}
		return true;
	}

	/**
	 * 显示对话框
	 * 
	 * @param activity
	 * @param view 对话框内容
	 * @param isOutClose 是否允许外部点击关闭dialog
	 */
	public void showDialog(Activity activity, View view, boolean isOutClose) {
		// Creates a new Dialog each time and replaces the field, so every listener that reads
		// dialog acts on the most recently shown one.
		dialog = new Dialog(activity, ComplexRes.style.dialog);
		dialog.setContentView(view);
		// When isOutClose is true, touching outside cancels the dialog without running any
		// callback.
		dialog.setCanceledOnTouchOutside(isOutClose);
		dialog.show();
	}

	/**
	 * 获取线
	 * 
	 * @param activity
	 * @return
	 */
	public RelativeLayout getLineRelative(Activity activity) {
		// A 1 px light grey bar meant as a separator; getDialogLayout later overrides its height
		// and colour for its top and bottom lines.
		RelativeLayout line = new RelativeLayout(activity);
		line.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 1));
		line.setBackgroundColor(0xffdedede);
		return line;
	}

	/**
	 * 获取线
	 * 
	 * @param activity
	 * @return
	 */
	public LinearLayout getLine(Activity activity) {
		LinearLayout line = new LinearLayout(activity);
		line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 1));
		line.setBackgroundColor(0xffdedede);
		return line;
	}

	/**
	 * 简单提示
	 * 
	 * @param msg
	 * @param activity
	 */
	public void prompt(String msg, Activity activity) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 获取新建imageview
	 * 
	 * @param bitmap 图像
	 * @param resourceId 图像id
	 * @return
	 */
	public ImageView getImage(Bitmap bitmap, Integer resourceId, Activity activity) {
		ImageView imageView = new ImageView(activity);
		imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// If both a bitmap and a resource id are given, the resource is applied last and is the
		// one shown.
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		if (resourceId != null)
			imageView.setImageResource(resourceId);
		return imageView;
	}

	/**
	 * 隐藏软件盘
	 */
	public void hideKeyboard(Activity activity) {
		// Hides the keyboard by setting the window's soft input mode, not by calling the input
		// method manager.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * 错误显示
	 * 
	 * @param popView 弹出位于view下方
	 * @param msg 显示信息
	 */
	public void popPrompt(final View popView, String msg) {

		// A null anchor shows nothing.
		if (popView != null) {

			// The anchor's context must be an Activity, or this cast throws ClassCastException.
			final Activity activity = (Activity) popView.getContext();

			final TextView textView = new TextView(activity);
			textView.setText(msg);
			textView.setTextColor(Color.RED);
			textView.setPadding(62, 18, 15, 8);

			final PopupWindow pop = new PopupWindow(textView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop.setOutsideTouchable(true);
			pop.setBackgroundDrawable(activity.getResources().getDrawable(ComplexRes.drawable.pop_prompt));
			// Drops the popup below the anchor, shifted 20 px right and 5 px up.
			pop.showAsDropDown(popView, 20, -5);

			// 4 秒后自动删除
			new Handler().postDelayed(new Thread() {
				@Override
				public void run() {
					if (!activity.isFinishing() && pop.isShowing())
						pop.dismiss();
				}
			}, 4000);
		}
	}

	/**
	 * 选择对话框(无需关闭dialog)
	 * 
	 * @param iconId drawable id
	 * @param title 标题
	 * @param texts 选项
	 * @param callbacks
	 * @param bitmaps 选项对应图标
	 */
	public void moreOpeaDialog(Integer iconId, String title, String[] texts, String[] callbacks, Bitmap[] bitmaps, final Validate activity) {
		// Validate is passed wherever an Activity is expected, so it is an Activity subtype with
		// extra helpers such as getText and notNull.
		if (!initDialog(texts, callbacks, activity)) {
			return;
		}

		// Icons are optional, but when given there must be exactly one per option.
		if (bitmaps != null && bitmaps.length != texts.length) {
			prompt("参数错误", activity);
			return;
		}

		LinearLayout outLayout = getOpeaLayout(iconId, title, activity);
		LinearLayout innLayout = getDialogContent(activity);

		int windowHeight = ComplexRes.context.win_size[1];
		int drawLen = childHeight(800, 28);
		int itemHeight = childHeight(800, 65);
		// The list is capped at the window height minus three rows; at 800 px, rows are 65 px, so
		// 10 options (650 px) are cut to 800-195 = 605 px and the ScrollView scrolls.
		int height = texts.length * itemHeight;

		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored before the callback runs, so the callback can read the chosen row through
				// getOpeaIndex.
				opeaIndex = (Integer) v.getTag();
				dialog.cancel();
				Map<String, Object> activityMap = (Map<String, Object>) dialogParam.get("backMap" + v.getTag());
				runMethod(activityMap.get("activity"), (String) activityMap.get("callback"));
			}
		};

		for (int i = 0; i < texts.length; ++i) {
			// The text width leaves room for the icon by taking off drawLen from the dialog width.
			LinearLayout opeaLayout = dialogMenuChildLayout(activity, i, bitmaps, drawLen, texts[i], onClickListener, getDialogWidth() - drawLen);
			innLayout.addView(opeaLayout);
			innLayout.addView(getLine(activity));
		}
		// 适配高度
		if (height >= windowHeight - itemHeight * 3)
			height = windowHeight - itemHeight * 3;

		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
		scrollView.addView(innLayout);

		outLayout.addView(scrollView);
		// There are no buttons; choosing a row or touching outside closes the dialog.
		showDialog(activity, outLayout, true);
	}

	/**
	 * Only a title bar and a 2 px blue line; unlike getDialogLayout there is no hint area or
	 * bottom line.
	 */
	private LinearLayout getOpeaLayout(Integer iconId, String title, final Validate activity) {
		LinearLayout outLayout = new LinearLayout(activity);

		LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		outLayout.setLayoutParams(layoutParams);
		outLayout.setBackgroundColor(Color.WHITE);
		outLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout topLine = getLine(activity);
		topLine.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2));
		topLine.setBackgroundColor(0xff3366cc);

		outLayout.addView(getDialogTitle(iconId, title, activity));
		outLayout.addView(topLine);
		return outLayout;
	}

	private LinearLayout getDialogContent(final Validate activity) {
		LinearLayout innLayout = new LinearLayout(activity);
		innLayout.setPadding(0, 0, 0, 10);
		innLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		innLayout.setOrientation(LinearLayout.VERTICAL);
		return innLayout;
	}

	/**
	 * Each row carries its index as its tag and shares one listener; the optional icon is
	 * bitmaps[i] shrunk to a drawLen square, and the text is cut by cutStrEl to 24.
	 */
	private LinearLayout dialogMenuChildLayout(final Validate activity, int i, Bitmap[] bitmaps, int drawLen, String str, OnClickListener onClickListener, int tvWidth) {
		LinearLayout opeaLayout = new LinearLayout(activity);
		opeaLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		opeaLayout.setOrientation(LinearLayout.HORIZONTAL);
		opeaLayout.setBackgroundDrawable(activity.getResources().getDrawable(ComplexRes.drawable.dialog_panel_click));
		opeaLayout.setPadding(15, 12, 10, 12);
		opeaLayout.setTag(i);
		opeaLayout.setOnClickListener(onClickListener);

		if (bitmaps != null) {
			ImageView imageView = new ImageView(activity);
			LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imgLayout.setMargins(0, 2, 10, 0);
			imageView.setLayoutParams(imgLayout);
			imageView.setImageBitmap(ImageUtil.get().reduce(bitmaps[i], drawLen, drawLen, false));
			opeaLayout.addView(imageView);
		}

		TextView textView = new TextView(activity);
		textView.setLayoutParams(new LinearLayout.LayoutParams(tvWidth, LayoutParams.WRAP_CONTENT));
		textView.setText(ToolUtil.get().cutStrEl(str, 24));
		textView.setTextSize(16);
		textView.setTextColor(0xff000033);
		opeaLayout.addView(textView);
		return opeaLayout;
	}

	/**
	 * 自定义多选框
	 * 
	 * @param iconId 图标id
	 * @param title 标题
	 * @param texts 可选项内容
	 */
	public void moreBoxDialog(Integer iconId, String title, String[] texts, String callback, final Validate activity) {
		// An array of null callbacks of matching length is passed only to pass validation and
		// reset dialogParam; the real callback is bound to the confirm button further down. Null
		// texts becomes a zero-length array, which initDialog rejects.
		if (!initDialog(texts, new String[texts != null ? texts.length : 0], activity)) {
			return;
		}

		// Count and selection are reset before the rows exist, so the listeners and
		// setSelectBoxIndex see the new dialog's size.
		boxLen = texts.length;
		selectBoxIndex.clear();

		LinearLayout outLayout = getOpeaLayout(iconId, title, activity);
		LinearLayout innLayout = getDialogContent(activity);

		LinearLayout opeaLayout = getSelectAllLayout(activity);
		// Both buttons share the selectAll listener; their boolean tag, true for select all and
		// false for clear all, picks the action.
		opeaLayout.addView(getSelectAll(selectAll, "全部选择", true, activity));
		opeaLayout.addView(getSelectAll(selectAll, "全部取消", false, activity));

		outLayout.addView(opeaLayout);
		outLayout.addView(getLine(activity));

		int windowHeight = ComplexRes.context.win_size[1];
		int drawLen = childHeight(800, 28);
		int itemHeight = childHeight(800, 65);
		// Here five rows are reserved instead of three, which leaves room for the select-all row
		// and the button row; at 800 px a cap of 800-325 = 475 px applies from 8 options on.
		int height = texts.length * itemHeight;

		for (int i = 0; i < texts.length; ++i) {

			LinearLayout boxLayout = new LinearLayout(activity);
			boxLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			boxLayout.setOrientation(LinearLayout.HORIZONTAL);
			boxLayout.setBackgroundDrawable(activity.getResources().getDrawable(ComplexRes.drawable.dialog_panel_click));
			boxLayout.setPadding(15, 12, 10, 12);
			boxLayout.setTag(i);
			boxLayout.setOnClickListener(boxClick);

			ImageView imageView = new ImageView(activity);
			LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			imgLayout.setMargins(0, 2, 10, 0);
			imageView.setLayoutParams(imgLayout);
			// Selection lives in the image's tag: false goes with ico_check_ed, true with
			// ico_check, and every box starts unselected.
			imageView.setImageResource(ComplexRes.drawable.ico_check_ed);
			imageView.setTag(false);
			// Ids boxImgId+i let the listeners find each box again through dialog.findViewById.
			imageView.setId(boxImgId + i);
			boxLayout.addView(imageView);

			TextView textView = new TextView(activity);
			textView.setLayoutParams(new LinearLayout.LayoutParams(getDialogWidth() - drawLen, LayoutParams.WRAP_CONTENT));
			textView.setText(ToolUtil.get().cutStrEl(texts[i], 24));
			textView.setTextSize(16);
			textView.setTextColor(0xff000033);
			boxLayout.addView(textView);
			innLayout.addView(boxLayout);
			innLayout.addView(getLine(activity));
		}

		// 适配高度
		if (height >= windowHeight - itemHeight * 5)
			height = windowHeight - itemHeight * 5;

		ScrollView scrollView = new ScrollView(activity);
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height));
		scrollView.addView(innLayout);
		outLayout.addView(scrollView);

		// 按钮
		LinearLayout buttonLayout = getBtnLayout(activity);
		buttonLayout.addView(getDialogBtn("确定", new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				// The dialog is closed before the callback, which reads the choice through
				// getSelectBoxIndex.
				runMethod(activity, callback);
			}
		}, getDialogWidth() / 2, activity));
		buttonLayout.addView(getDialogBtn("取消", new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel runs no callback, but selectBoxIndex keeps whatever was toggled before.
				dialog.cancel();
			}
		}, getDialogWidth() / 2, activity));
		outLayout.addView(buttonLayout);
		showDialog(activity, outLayout, true);
	}

	private LinearLayout getSelectAllLayout(final Validate activity) {
		LinearLayout opeaLayout = new LinearLayout(activity);
		opeaLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		opeaLayout.setOrientation(LinearLayout.HORIZONTAL);
		opeaLayout.setPadding(15, 12, 10, 12);
		opeaLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		return opeaLayout;
	}

	/**
	 * 设置多选框选取的index
	 */
	private void setSelectBoxIndex() {
		// Rebuilt from the image tags in ascending order. It reads through the dialog field, so it
		// only works while that field holds the checkbox dialog.
		selectBoxIndex.clear();
		for (int i = 0; i < boxLen; ++i) {
			ImageView imageView = (ImageView) dialog.findViewById(boxImgId + i);
			if ((Boolean) imageView.getTag())
				selectBoxIndex.add(i);
		}
	}

	/**
	 * The boolean tag is what selectAll reads to choose between selecting and clearing.
	 */
	private Button getSelectAll(View.OnClickListener onClickListener, String text, boolean tag, final Validate activity) {
		Button button = new Button(activity);

		LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(10, 0, 10, 0);
		button.setLayoutParams(buttonLayoutParams);
		button.setBackgroundDrawable(activity.getResources().getDrawable(ComplexRes.drawable.dialog_button_click));
		button.setPadding(20, 5, 20, 5);
		button.setText(text);
		button.setTextSize(14);
		button.setTextColor(Color.WHITE);
		button.setOnClickListener(onClickListener);
		button.setTag(tag);
		return button;
	}

	/**
	 * 全选,全取消
	 */
	private View.OnClickListener selectAll = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// setSelectBoxIndex runs on every pass, so with 3 boxes the list is rebuilt 3 times;
			// only the last rebuild, after all tags are set, gives the final result.
			boolean tag = (Boolean) v.getTag();
			for (int i = 0; i < boxLen; i++) {
				ImageView imageView = (ImageView) dialog.findViewById(boxImgId + i);
				imageView.setImageResource(tag ? ComplexRes.drawable.ico_check : ComplexRes.drawable.ico_check_ed);
				imageView.setTag(tag);
				setSelectBoxIndex();
			}
		}
	};

	private View.OnClickListener boxClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row's tag i leads to the image with id boxImgId+i, whose tag and picture are
			// flipped together.
			ImageView imageView = (ImageView) dialog.findViewById(boxImgId + (Integer) v.getTag());
			boolean tag = (Boolean) imageView.getTag();
			imageView.setImageResource(tag ? ComplexRes.drawable.ico_check_ed : ComplexRes.drawable.ico_check);
			imageView.setTag(!tag);
			setSelectBoxIndex();
		}
	};

	/**
	 * Two buttons: index 0 runs the given callback, and index 1 has an empty callback name, which
	 * runMethod skips.
	 */
	public void inputDialog(Integer iconId, String title, final String hint, String content, String callback, final Validate activity) {
		String[] texts = {"确定", "取消"};
		String[] callbacks = {callback, ""};
		if (!initDialog(texts, callbacks, activity)) {
			return;
		}

		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(25, 10, 25, 5);

		EditText editText = new EditText(activity);
		editText.setId(editTextId);
		editText.setLayoutParams(layoutParams);
		editText.setHint(hint);
		// Blank content gives an empty field so that the hint text shows.
		editText.setText(ToolUtil.get().isBlank(content) ? "" : content);

		// The hint message is empty and the EditText is passed in as the custom view under the
		// title.
		LinearLayout dialogLayout = getDialogLayout(iconId, "", editText, title, activity);
		LinearLayout buttonLayout = getBtnLayout(activity);

		for (int i = 0; i < texts.length; ++i) {
			Button button = getDialogBtn(texts[i], new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The text is read on both buttons through Validate.getText, so textValue is
					// updated even on cancel.
					textValue = activity.getText((EditText) dialog.findViewById(editTextId));
					// 判断是否关闭对话框
					int index = (Integer) v.getTag();
					// Cancel always closes. Confirm closes and runs the callback only when
					// activity.notNull accepts the text; otherwise the dialog stays open.
					if (index != 0 || (index == 0 && activity.notNull(textValue, hint, true, null))) {
						dialog.cancel();
						/* 回调 */
						Map<String, Object> activityMap = (Map<String, Object>) dialogParam.get("backMap" + v.getTag());
						runMethod(activityMap.get("activity"), (String) activityMap.get("callback"));
					}
				}
			}, getDialogWidth() / texts.length, activity);
			// The tag is the index used both for the confirm check and for the backMap lookup.
			button.setTag(i);
			buttonLayout.addView(button);
		}
		dialogLayout.addView(buttonLayout);
		showDialog(activity, dialogLayout, true);
	}

	/**
	 * Returns the most recently shown dialog, which may already be cancelled.
	 */
	public Dialog getDialog() {
		return dialog;
	}

	public Map<String, Object> getDialogParam() {
		return dialogParam;
	}

	/**
	 * Replacing the map changes what the currently open dialog's listeners look up under
	 * "backMap"+index.
	 */
	public void setDialogParam(Map<String, Object> dialogParam) {
		this.dialogParam = dialogParam;
	}

	public SimpleAdapter.ViewBinder getBitmapBinder() {
		return bitmapBinder;
	}

	/**
	 * 简单处理对Bitmap类型的转换
	 */
	private SimpleAdapter.ViewBinder bitmapBinder = new SimpleAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			// Returns true only after putting a non-recycled Bitmap into an ImageView. False lets
			// SimpleAdapter fall back to its default binding, including for recycled bitmaps.
			boolean flag = false;
			if (view instanceof ImageView && data != null && data instanceof Bitmap) {
				if (!((Bitmap) data).isRecycled()) {
					((ImageView) view).setImageBitmap((Bitmap) data);
					flag = true;
				}
			}
			return flag;
		}
	};

	/**
	 * Holds the row last chosen in moreOpeaDialog; it is not reset when a new dialog opens.
	 */
	public int getOpeaIndex() {
		return opeaIndex;
	}

	/**
	 * Returns the live list, which later checkbox dialogs clear and refill.
	 */
	public List<Integer> getSelectBoxIndex() {
		return selectBoxIndex;
	}

	/**
	 * Holds the text from the last input dialog click, whether that click closed the dialog or
	 * not.
	 */
	public String getTextValue() {
		return textValue;
	}

}
