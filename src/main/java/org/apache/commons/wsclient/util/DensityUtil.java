/*
 * Converts between dp and pixels with the display density, writes error logs unless
 * ComplexRes.context.isLine is set, and sends a verification code followed by a 60-second
 * countdown. The countdown lives in static fields shared by every caller. A Timer thread posts a
 * message each second to a Handler, which counts down and reports to the most recently stored
 * listener.
 */
package org.apache.commons.wsclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.view.Validate;

/** 
 * android东西
 */
public class DensityUtil {

	/** 
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
	 */  
	public static int dip2px(Context context, float dpValue) {  
		// Adding 0.5 before the int cast rounds positive results to the nearest integer: 11 dp at
		// density 1.5 is 16.5, plus 0.5 is 17.0, giving 17 px.
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (dpValue * scale + 0.5f);  
	}  

	/** 
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 dp 
	 */  
	public static int px2dip(Context context, float pxValue) {  
		final float scale = context.getResources().getDisplayMetrics().density;  
		return (int) (pxValue / scale + 0.5f);  
	}  
	
	public static void e(String value, Throwable e) {
		if (!ComplexRes.context.isLine) {
			Log.e("AbstractActivity", value, e);
		}
	}
	
	public static void e(String value) {
		if (!ComplexRes.context.isLine) {
			Log.e("AbstractActivity", value);
		}
	}
	
	

	/** 发送验证码 */
	public static int sendCodeSecond = 0;
	static Timer sendCodeTimer;
	static SendCodeListener sendCodeListener;
	public static enum SendCodeStatus {fail, begin, timing, end};
	/**
	 * Created without a Looper argument, so it binds to the thread that initializes this class,
	 * and ticks are handled there rather than on the Timer thread. The first tick fires at once,
	 * so 60 becomes 59 immediately.
	 */
	static Handler sendCodeHandler = new Handler() {
		public void handleMessage(Message msg) {
			sendCodeSecond --;
			if (sendCodeSecond <= 0) {
				if (sendCodeTimer != null) {
					sendCodeTimer.cancel();
					sendCodeTimer = null;
				}
				sendCodeListener.after(SendCodeStatus.end, null);
			}else{
				sendCodeListener.after(SendCodeStatus.timing, null);
			}
		}  
	};
	public static void sendCode(final String mobile, int checkType, final boolean isTimer, final Validate activity, final SendCodeListener listener) {
		// The request goes out only when isMobile accepts the number. On success begin is reported
		// even when isTimer is false, and in that case no timing or end follows.
		DensityUtil.sendCodeListener = listener;
		if (activity.isMobile(mobile, true, false, null)) {
			String url = "/login/sendCode.htm";
			String param = "mobile="+mobile+"&checkType="+checkType;
			activity.requestTck(url, param, "正在提交数据....", new ResponseListener() {
				public void onSuccess(Json json) {
					if(json.getSuccess()) {
						sendCodeSecond = 60;
						sendCodeListener.after(SendCodeStatus.begin, json);
						if (isTimer) {
							// A countdown still running from an earlier send is stopped first.
							if (sendCodeTimer != null) {
								sendCodeTimer.cancel();
							}
							sendCodeTimer = new Timer();
							sendCodeTimer.schedule(new TimerTask() {
								public void run() {
									sendCodeHandler.sendEmptyMessage(0);
								}
							}, 0, 1000);
						}
					}else{
						sendCodeListener.after(SendCodeStatus.fail, json);
					}
				}
			}, false, false, 0L);
		}
	}
	
	/** 发送验证码 监听 */
	public interface SendCodeListener {
		public void after(SendCodeStatus status, Json json);
	}
}
