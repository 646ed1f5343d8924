/*
 * Builds the app's modal dialogs, namely a loading spinner, a self-closing success notice, a text
 * input, a date-time picker and a bottom two-button sheet, and keeps the current one in the static
 * dialog field. Each show method assigns that field, so closeDialog reaches only the latest
 * dialog. showLoading dismisses a showing dialog first; the other show methods just replace the
 * reference. Results return through DialogCloseListener.onClose as a map keyed inputValue or date,
 * or as null from the success notice. Sizes are fractions of LjhooUtil.size[0].
 */
package com.calvevan.ljhoo.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.calvevan.ljhoo.R;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.wsclient.util.ToolUtil;

public class DialogUtil {
	/**
	 * Shared by every show method and closeDialog; it keeps the last created dialog even after
	 * that dialog is dismissed.
	 */
	public static Dialog dialog;
	/**
	 * Static, so the picker listeners and the confirm button all read and write this field rather
	 * than a captured copy; each showDateTime call replaces it.
	 */
	private static Calendar calendar;
	
	/**
	 * rep holds the dialog's result; showSuccess always passes null.
	 */
	public interface DialogCloseListener{
		public void onClose(Map<String, Object> rep);
	}

	/*****************************
	 * 显示加载浮动层
	 * @param context
	 *****************************/
	public static void showLoading(Context context) {
		// A null context still dismisses a showing dialog but creates no new one.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		if (null != context) {
			View view = View.inflate(context, R.layout.dialog_loading, null);
			dialog = new Dialog(context, R.style.loading);
			dialog.setContentView(view);
			dialog.show();
		}
	}
	
	/*****************************
	 * 关闭提示浮动层
	 *****************************/
	public static void closeDialog() {
		// Only dismisses; the field keeps its reference, so a later isShowing check on it is
		// false.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/*******************
	 * 显示已经执行成功的提示框
	 * @param text
	 * @param activity
	 * @param listener
	 *******************/
	public static void showSuccess(String text, final AbstractActivity activity,
			final DialogCloseListener listener) {
		// padding is 5% and text width 66.6% of LjhooUtil.size[0], truncated by intValue; e.g.
		// 1080 gives 54 and 719.
		int padding = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.05)).intValue();
		int width = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.666)).intValue();
		LinearLayout llt = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llt.setLayoutParams(lp);
		llt.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.bg_white_corners));
		llt.setGravity(Gravity.CENTER_HORIZONTAL);
		llt.setOrientation(LinearLayout.VERTICAL);
		llt.setPadding(padding, padding, padding, padding);
		ImageView imgView = new ImageView(activity);
		imgView.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		imgView.setImageResource(R.drawable.success);
		llt.addView(imgView);
		TextView textView = new TextView(activity);
		textView.setLayoutParams(new LinearLayout.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		textView.setPadding(0, padding, 0, 0);
		textView.setTextColor(activity.getResources().getColor(R.color.C323232));
		textView.setTextSize(14);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		llt.addView(textView);
		dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(llt);
		dialog.setCanceledOnTouchOutside(true); // 点击对话框外可取消
		dialog.show();
		// Closes after 2 seconds if this dialog is still the current one, then calls the
		// listener with a null map; an earlier tap outside still lets the listener run.
		final Dialog shown = dialog;
		// The Handler posts to the calling thread's looper, so this must be called on a thread
		// with a looper such as the UI thread. The Thread object is used only as a Runnable and is
		// never started.
		new Handler().postDelayed(new Thread() {
			@Override
			public void run() {
				if (dialog == shown) closeDialog();
				if (listener != null) {
					listener.onClose(null);
				}
			}
		}, 2000);// 两秒后
	}

	/*******************
	 * 弹出输入对话框
	 * @param activity
	 * @param title
	 * @param inputValue
	 * @param listener
	 * @param hint
	 * @param maxLength maxLength<=0不限制
	 * @param inputType
	 *******************/
	public static void showInput(final AbstractActivity activity, String title,
			String inputValue, final DialogCloseListener listener,
			String hint, int maxLength, Integer inputType) {
		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_input, null);
		TextView txtDialogTitle = (TextView) view
				.findViewById(R.id.txtDialogTitle);
		txtDialogTitle.setText(title);

		final EditText txtInput = (EditText) view.findViewById(R.id.txtInput);
		// Zero or a negative maxLength installs no filter, leaving the EditText's own filters in
		// place.
		if(maxLength>0){
			txtInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
		}
		txtInput.setText(ToolUtil.get().isBlank(inputValue)?"":inputValue);
		txtInput.setHint(ToolUtil.get().isBlank(hint) ? "" : hint);
		txtInput.setSelection(ToolUtil.get().isBlank(inputValue) ? 0 : inputValue.length());
		// null keeps the input type defined in the layout.
		if (inputType != null) {
			txtInput.setInputType(inputType);
		}

		TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
		btnCancel.setText("取消");
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		});

		TextView btnConfirm = (TextView) view.findViewById(R.id.btnConfirm);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is closed before the listener runs, so a listener that opens another
				// dialog gets a fresh one. The text is read through activity.getText and returned
				// under inputValue.
				closeDialog();
				if (listener != null) {
					listener.onClose(ToolUtil.get().createMap(new String[] { "inputValue" },
							new Object[] { activity.getText(txtInput) }));
				}
			}
		});

		// 80% width, e.g. 1080 gives 864.
		int width = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.8)).intValue();
		dialog = new Dialog(activity, R.style.dialogstyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);// 点击对话框外可取消
		dialog.show();
	}
	
	/*******************
	 * 时间选择工具
	 * @param defDate
	 * @param minDate
	 * @param maxDate
	 * @param activity
	 * @param listener
	 *******************/
	public static void showDateTime(Date defDate, Date minDate, Date maxDate, 
			final AbstractActivity activity, final DialogCloseListener listener){
		View viewDialog = activity.getLayoutInflater().inflate(R.layout.dialog_datetime, null);
		
		DatePicker datePicker = (DatePicker)viewDialog.findViewById(R.id.datePicker);
		// A new Calendar set to defDate, or to now when defDate is null. Both pickers write into
		// it, so confirm returns the combined date and time. Seconds and milliseconds keep their
		// starting values because no picker changes them.
		calendar = Calendar.getInstance();
		if(defDate != null){
			calendar.setTime(defDate);
		}
		
		int year = calendar.get(Calendar.YEAR);   
		int month = calendar.get(Calendar.MONTH);   
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
	        @Override
	        public void onDateChanged(DatePicker view, int year,   
	                int monthOfYear, int dayOfMonth) {
	        	calendar.set(Calendar.YEAR, year);
	        	calendar.set(Calendar.MONTH, monthOfYear);
	        	calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
	        }
	    });
		
		// These bounds apply to the DatePicker only; the TimePicker has none.
		if(minDate != null){
		    datePicker.setMinDate(minDate.getTime());
		}
		if(maxDate != null){
		    datePicker.setMaxDate(maxDate.getTime());
		}
		
		TimePicker timePicker = (TimePicker)viewDialog.findViewById(R.id.timePicker);
		// 24-hour view, matching HOUR_OF_DAY used to seed it and to store changes.
		timePicker.setIs24HourView(true);   
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));   
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));  
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {  
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {  
               calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);   
               calendar.set(Calendar.MINUTE, minute);     
            }  
        });  
		
		Button btnCancel = (Button)viewDialog.findViewById(R.id.btnCancel);
		btnCancel.setText("取消");
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}	
		});
		
		Button btnConfirm = (Button)viewDialog.findViewById(R.id.btnConfirm);
		btnConfirm.setText("确定");
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The result map has the single key date, holding calendar.getTime() at the moment
				// of the click.
				closeDialog();
				if(listener != null){
					listener.onClose(ToolUtil.get().createMap(new String[]{"date"}, new Object[]{calendar.getTime()}));
				}
			}
		});
        
		// 90% width, e.g. 1080 gives 972.
		int width = LjhooUtil.size[0].multiply(BigDecimal.valueOf(0.9)).intValue();
		dialog = new Dialog(activity, R.style.dialog);
		dialog.setContentView(viewDialog, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/*******************
	 * 底部显示两个按钮对话框。
	 * @param btnText（按钮内容）
	 * @param activity
	 * @param listener（事件监听器）
	 *******************/
	public static void showTwo(String[] btnText, AbstractActivity activity, View.OnClickListener listener) {
		// btnText needs at least two entries. Both buttons share one listener, which tells them
		// apart by view id; this method attaches no dismiss to them.
		View view = activity.getLayoutInflater().inflate(R.layout.dialog_bottom_btn_2, null);
		Button btnBottom1 = (Button)view.findViewById(R.id.btnBottom1);
		btnBottom1.setText(btnText[0]);
		Button btnBottom2 = (Button)view.findViewById(R.id.btnBottom2);
		btnBottom2.setText(btnText[1]);
		btnBottom1.setOnClickListener(listener);
		btnBottom2.setOnClickListener(listener);
		view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// cancel acts on the static field, which at click time still points to this sheet
				// unless another dialog was shown since.
				dialog.cancel();
			}	
		});
		
		dialog = new Dialog(activity, R.style.transparentFrameWindowStyle);
		dialog.setContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Window dialogWindow = dialog.getWindow();
		// x 0 and y equal to the display height push the window toward the bottom edge, and the
		// full-width setting stretches it across the screen.
		dialogWindow.setWindowAnimations(R.style.main_menu_animstyle);
		WindowManager.LayoutParams params = dialogWindow.getAttributes();
		params.x = 0;
		params.y = activity.getWindowManager().getDefaultDisplay().getHeight();
		params.width = LinearLayout.LayoutParams.MATCH_PARENT;
		params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
		dialog.onWindowAttributesChanged(params);
		dialog.setCanceledOnTouchOutside(true);// 点击对话框外可取消
		dialog.show();
	}	
	
}
