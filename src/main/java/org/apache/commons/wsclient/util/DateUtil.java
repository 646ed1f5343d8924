/*
 * Formats and parses java.util.Date values with a few fixed patterns, shifts dates by seconds, and
 * opens Android date and time picker dialogs. Each pattern accessor builds a fresh
 * SimpleDateFormat in the default locale and time zone. The string helpers go through those
 * accessors and return an empty string for a null date. The two dialog methods use the given
 * Validate as the dialog context and report the user's choice only through the listener passed in.
 */
package org.apache.commons.wsclient.util;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.wsclient.listener.CallbackListener;
import org.apache.commons.wsclient.listener.SelectDataListener;
import org.apache.commons.wsclient.view.Validate;

/**
 * 时间工具类
 */
@SuppressLint({ "SimpleDateFormat", "NewApi" })
public final class DateUtil {
	
	private DateUtil() {

	}
	
	private static DateUtil bean = new DateUtil();
	
	public static DateUtil get() {
		return bean;
	}
	
	
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"; // yyyy-MM-dd HH:mm:ss
	public static final String DATE_TIME_FORMAT_JIE = "yyyy-MM-dd HH:mm"; // yyyy-MM-dd HH:mm
	public static final String DATE_FORMAT = "yyyy-MM-dd"; // yyyy-MM-dd
	public static final String TIME_FORMAT = "HH:mm:ss"; // HH:mm:ss
	public static final String DATE_NO_FORMAT = "yyyyMMddHHmmss"; // 年月日时分秒
	
	
	// A new formatter is built on every call because SimpleDateFormat keeps mutable state while
	// formatting and parsing and is not thread-safe.
	public SimpleDateFormat formatDate() {
		return new SimpleDateFormat(DATE_FORMAT); // yyyy-MM-dd
	}

	public SimpleDateFormat formatTime() {
		return new SimpleDateFormat(TIME_FORMAT); // HH:mm:ss
	}
	
	public SimpleDateFormat formatDateTime() {
		return new SimpleDateFormat(DATE_TIME_FORMAT); // yyyy-MM-dd HH:mm:ss
	}
	
	public SimpleDateFormat formatDateTimeJie() {
		return new SimpleDateFormat(DATE_TIME_FORMAT_JIE); // yyyy-MM-dd HH:mm
	}
	
	public SimpleDateFormat formatDateNo() {
		return new SimpleDateFormat(DATE_NO_FORMAT); // 年月日时分秒
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return yyyy-MM-dd
	 */
	public String formatDateStr(Date date) {
		return date != null ? formatDate().format(date) : "";
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return HH:mm:ss
	 */
	public String formatTimeStr(Date date) {
		return date != null ? formatTime().format(date) : "";
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return yyyy-MM-dd HH:mm:ss
	 */
	public String formatDateTimeStr(Date date) {
		return date != null ? formatDateTime().format(date) : "";
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return yyyy-MM-dd HH:mm
	 */
	public String formatDateTimeJieStr(Date date) {
		return date != null ? formatDateTimeJie().format(date) : "";
	}
	
	/**
	 * 格式化时间
	 * @param date
	 * @return yyyyMMddHHmmss
	 */
	public String formatDateNoStr(Date date) {
		return date != null ? formatDateNo().format(date) : "";
	}
	
	/**
	 * 计算时间差
	 * @param date 起始时间
	 * @param date1 结束时间，为空时取当前时间
	 * @return 相差秒数
	 */
	public long getDateDiff(Date date, Date date1) {
		// The result is in whole seconds, truncated toward zero by long division: a 2500 ms gap
		// gives 2 and a -2500 ms gap gives -2. A null start yields 0, and a start later than the
		// end gives a negative result.
		long diff = 0;
		if (date != null) {
			Date current = date1 != null ? date1 : new Date();
			long millisecond = current.getTime() - date.getTime();
			diff = millisecond / 1000;
		}
		return diff;
	}
	
	/**
	 * 日期转换
	 * @param date
	 * @param type 分隔类型 1，减  其他，加
	 * @param second 秒
	 * @return
	 */
	public Date getDetachDate(Date date, int type, int second) {
		// Calendar is lenient by default, so an out-of-range SECOND carries into the minutes: at
		// second 50, adding 20 sets 70, which becomes second 10 of the next minute.
		Calendar cl = Calendar.getInstance();
		cl.setTime(date != null?date:new Date());
		if (type == 1) {
			cl.set(Calendar.SECOND, cl.get(Calendar.SECOND) - second);
		}else{
			cl.set(Calendar.SECOND, cl.get(Calendar.SECOND) + second);
		}
		return cl.getTime();
	}

	/**
	 * 判断月份的天数,2月是特殊处理
	 * @return 天数
	 */
	public int getDays(int year, int month) {
		// Month is 1-based here, so 2 is February, unlike Calendar.MONTH. Any value other than 2,
		// 4, 6, 9 or 11, including 0 or 13, returns 31. Year 2000 gives February 29 days because
		// it is divisible by 400.
		int maxDay = 31;
		if (month == 4 || month == 6 || month == 9 || month == 11) {
			maxDay = 30;
		}
		if (month == 2) {
			// Century years are leap years only when divisible by 400, so 1900 and 2100 have 28.
			if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) {
				maxDay = 29;
			} else {
				maxDay = 28;
			}
		}
		return maxDay;
	}

	/**
	 * 根据时间字符串获取星期
	 * @return 
	 */
	public String getWeek(Object time) {
		// A String of at most 10 characters is parsed as yyyy-MM-dd and a longer one as yyyy-MM-dd
		// HH:mm:ss. Any other type, or a string that fails to parse, leaves date null and yields
		// an empty string.
		String week = "";
		if (time == null) {
			return week;
		}
		Date date = null;
		if (time instanceof Date) {
			date = (Date) time;
		}
		if (time instanceof String) {
			SimpleDateFormat sf = null;
			if (time.toString().length() <= 10) {
				sf = formatDate();
			} else {
				sf = formatDateTime();
			}
			try {
				date = sf.parse(time.toString());
			} catch (Exception e) {
			}
		}
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			DateFormatSymbols wd = new DateFormatSymbols();
			// Slot 0 of the short-weekday array is unused and slots 1 to 7 match Calendar.SUNDAY
			// to SATURDAY, so DAY_OF_WEEK indexes it directly.
			String[] weekdayName = wd.getShortWeekdays();
			week = weekdayName[calendar.get(Calendar.DAY_OF_WEEK)].replace("星期", "周");
		}
		return week;
	}
	
	
	/**
	 * 获取当天
	 * @param type 1，当天0点  其他，当天23点59-59秒
	 * @return
	 */
	public String getToday(int type) {
		// Returns text, not a Date. Both results use the yyyy-MM-dd HH:mm:ss form, so
		// formatDateTime() can parse them back.
		String today = formatDate().format(new Date());
		if (type == 1) {
			return today + " 00:00:00";
		}else{
			return today + " 23:59:59";
		}
	}
	
	/**
	 * 选择日期
	 * @param minDate 起始日期，可空
	 * @param maxDate 结束日期，可空
	 */
	public void showDateDialog(Date defDate, Date minDate, Date maxDate, Validate activity, SelectDataListener listener) {
		// The callback captures this calendar and overwrites only year, month and day. The time of
		// day from defDate, or from the moment the dialog opened, stays in the Date sent to the
		// listener. monthOfYear is 0-based like Calendar.MONTH.
		final Calendar calendar = Calendar.getInstance();
		if (defDate != null) {
			calendar.setTime(defDate);
		}
		DatePickerDialog dpd = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.DATE, dayOfMonth);
				if (listener != null) {
					listener.onSelect(calendar.getTime());
				}
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		
		DatePicker DP = dpd.getDatePicker();
		
		if (minDate != null) {
			DP.setMinDate(minDate.getTime());
		}
		if (maxDate != null) {
			DP.setMaxDate(maxDate.getTime());
		}
		
		dpd.setTitle("选择日期");
		dpd.show();
	}
	

	/**
	 * 选择时间对话框
	 * @param hour
	 * @param minute
	 * @param listener
	 */
	public void showTimeDialog(Validate activity, int hour, int minute, CallbackListener listener) {
		// The current time is used only when both values are zero or negative, so a preset of 0:00
		// becomes now while 0:30 is kept.
		if (hour > 0 || minute > 0) {} else {
			Calendar calendar = Calendar.getInstance();
			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
		}
		TimePickerDialog dpd = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
					// 选定时间后回调，返回时、分及补零后的时、分
					public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
						if (listener != null) {
							// Raw ints go under hour and minute, and zero-padded strings under
							// hour1 and minute1: 9:05 gives 9, 5, "09", "05". The dialog is in
							// 24-hour mode.
							listener.onOver(ToolUtil.get().createMap(
								new String [] {"hour", "minute", "hour1", "minute1"}, 
								new Object [] {
									hourOfDay, 
									minuteOfHour,
									hourOfDay >= 10 ? String.valueOf(hourOfDay) : "0"+hourOfDay,
									minuteOfHour >= 10 ? String.valueOf(minuteOfHour) : "0"+minuteOfHour
								}));
						}
					}
				}, hour, minute, true);
		dpd.setTitle("选择时间");
		dpd.show();
	}
}
