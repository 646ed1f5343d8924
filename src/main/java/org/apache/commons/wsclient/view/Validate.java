/*
 * Provides an abstract base Activity that its subclasses extend for form validation, dialogs and
 * spinners, system intents, image caching and background web requests. Each validator returns a
 * boolean and, only when its check flag is set, shows a popup next to the given view. The image
 * loaders and the request sender do their work on plain threads, then post Messages to Handlers
 * created with the Activity, so ImageViews, callbacks and prompts are touched from that thread.
 * Bitmaps are looked up in the shared memory cache first, then in the image records kept through
 * JdbcUtil, and only then fetched by url. Web results are stored the same way so they can be
 * replayed when there is no network.
 */
package org.apache.commons.wsclient.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.chars.Constant;
import org.apache.commons.wsclient.entity.Json;
import org.apache.commons.wsclient.entity.Member;
import org.apache.commons.wsclient.listener.ResponseListener;
import org.apache.commons.wsclient.listener.UrlBitmapListener;
import org.apache.commons.wsclient.util.CodeUtil;
import org.apache.commons.wsclient.util.DateUtil;
import org.apache.commons.wsclient.util.DensityUtil;
import org.apache.commons.wsclient.util.EntityUtil;
import org.apache.commons.wsclient.util.FileUtil;
import org.apache.commons.wsclient.util.ImageUtil;
import org.apache.commons.wsclient.util.JdbcUtil;
import org.apache.commons.wsclient.util.ToolUtil;
import org.apache.commons.wsclient.util.ViewUtil;
import org.apache.commons.wsclient.util.WebUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses pick up the helpers, and they may override the empty hooks (closeCustomDialog,
 * singleLogin, requestError, showCustomDialog, getRandomBitmap) that the request and image code
 * call.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat", "UseValueOf",
		"HandlerLeak" })
public abstract class Validate extends FragmentActivity {
	/** 工具封装 **/
	protected ToolUtil toolUtil = ToolUtil.get();
	// Like toolUtil, each helper is taken from its class's get() accessor once per Activity
	// instance.
	protected ViewUtil viewUtil = ViewUtil.get();
	protected DateUtil dateUtil = DateUtil.get();
	protected WebUtil web = WebUtil.get();
	/** 系统对话框转圈 **/
	protected ProgressDialog gressDialog = null;
	/** 自定义对话框转圈 **/
	protected LinearLayout gressLayout = null;

	/**
	 * 系统警告提示框
	 * 
	 * @param imgId
	 * @param msg
	 * @param click
	 */
	public void alert(Integer imgId, String msg, DialogInterface.OnClickListener click) {
		// A null imgId falls back to the info drawable, and a null click listener still shows an
		// OK button that just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(imgId == null ? ComplexRes.drawable.info : imgId);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", click);
		builder.create().show();
	}

	/**
	 * 系统确认提示框
	 * 
	 * @param msg
	 * @param click
	 * @param cancelClick
	 */
	public void confirm(String msg, DialogInterface.OnClickListener click,
			DialogInterface.OnClickListener cancelClick) {
		// Both buttons close the dialog after their listener runs, and either listener may be
		// null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(ComplexRes.drawable.ask);
		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.setPositiveButton("确定", click);
		builder.setNegativeButton("取消", cancelClick);
		builder.create().show();
	}

	/**
	 * 系统提示消息框
	 * 
	 * @param msg
	 */
	public void prompt(String msg) {
		// Unlike the validators, this prompt is not anchored to a view.
		viewUtil.prompt(msg, this);
	}

	/**
	 * 必须是0123456789类型
	 * 
	 * @param val
	 *            校验值
	 * @param str
	 *            提示说明
	 * @param ischeck
	 *            是否验证
	 * @return
	 */
	public boolean mustNo(String val, String str, boolean ischeck, View tv) {
		// The hint is always suppressed here when ischeck is false; isMobile and the telephone
		// helpers call this that way, with an empty str.
		boolean success = toolUtil.mustInputVal(val, "0123456789");
		if (!success && ischeck) {
			viewUtil.popPrompt(tv, str + "必须是数字组成");
		}
		return success;
	}

	/**
	 * 不能包含特殊字符
	 * 
	 * @param val
	 *            校验值
	 * @param str
	 *            提示说明
	 * @param ischeck
	 *            是否验证
	 * @return
	 */
	public boolean notHaveChar(String val, String str, boolean ischeck, View tv) {
		// Listed characters include backtick, tilde, dollar, percent, caret, ampersand, braces,
		// backslash, single and double quote, pipe and angle brackets.
		String specialChars = "`~$%^&{}\\'|\"><";
		boolean noSpecialChar = true;
		// A blank value skips the scan and passes, so pair this with notNull when the field is
		// required.
		if (!toolUtil.isBlank(val)) {
			String s;
			for (int i = 0; i < val.length(); i++) {
				// Each character is tested as a one-character string, so indexOf finds it anywhere
				// in the list.
				s = val.substring(i, i + 1);
				if (specialChars.indexOf(s) != -1) {
					noSpecialChar = false;
					break;
				}
			}
		}
		if (!noSpecialChar && ischeck) {
			viewUtil.popPrompt(tv, str
					+ "不能包含特殊字符");
		}
		return noSpecialChar;
	}

	/**
	 * 是否是正确的邮箱
	 * 
	 * @param val
	 *            值
	 * @param must
	 *            是否必须录入
	 * @param isCheck
	 *            是否校验
	 * @return
	 */
	public boolean isEmail(String val, boolean must, boolean isCheck, View tv) {
		// A blank value is normalised to "" so the optional case below can match it.
		if (toolUtil.isBlank(val)) {
			val = "";
		}
		String format = "^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$"; //邮箱校验格式
		boolean isPass = true;
		if ((!must && "".equals(val)) || toolUtil.isJustCheck(format, val)) {
			isPass = true;
		}else {
			isPass = false;
			if (isCheck) {
				viewUtil.popPrompt(tv, "正确的邮箱格式:***@**.***");
			}
		}
		return isPass;
	}

	/**
	 * 是否是正确的手机号码
	 * 
	 * @param val
	 *            值
	 * @param must
	 *            是否必须录入
	 * @param isCheck
	 *            是否校验
	 * @return
	 */
	public boolean isMobile(String val, boolean must, boolean isCheck, View tv) {
		// Example: "13800000000" passes (11 digits, first digit 1), "2380000000" fails on length,
		// and "23800000000" fails on the leading digit with its own hint.
		if (toolUtil.isBlank(val)) {
			val = "";
		}
		boolean success = false;
		if (!must && "".equals(val)) {
			success = true;
		} else {
			// A null tv is fine here because mustNo is called with its check flag off and never
			// pops a hint.
			if (val.length() == 11 && mustNo(val, "", false, tv)) {
				if (val.substring(0, 1).equals("1")) {
					success = true;
				} else {
					if (isCheck) {
						viewUtil.popPrompt(tv,
								"手机号码必须是1开头");
					}
				}
			} else {
				if (isCheck) {
					viewUtil.popPrompt(tv,
							"手机号码必须是11位数字");
				}
			}
		}
		
		return success;
	}

	/**
	 * 一次性校验字符串是否为空
	 * 
	 * @param val
	 *            校验值
	 * @param title
	 *            名称
	 * @param tv
	 *            控件
	 * @param isCheck
	 *            是否校验
	 * @return
	 */
	public boolean notNull(String val, String title, boolean isCheck, View tv) {
		boolean success = true;
		// Only spaces are stripped before the empty test, so a value made of tabs or newlines
		// still counts as non-empty.
		if (val == null || "".equals(val.replaceAll(" ", ""))) {
			success = false;
		}
		if (!success && isCheck) {
			viewUtil.popPrompt(tv, title + "不能为空");
		}
		return success;
	}

	/**
	 * 一次性校验是不是特定格式的电话, 如: 区号-电话-分机号, 区号-电话, 电话-分机号
	 * 
	 * @param val
	 *            校验值
	 * @param must
	 *            是否必输
	 * @param msg
	 *            提示消息
	 * @param tv
	 *            控件
	 * @param isCheck
	 *            是否校验
	 * @return
	 */
	public boolean isTelephone(String val, boolean must, boolean isCheck,
			String msg, View tv) {
		// The optional branch checks the parts only when something was typed, so a blank optional
		// value passes.
		boolean isPass = true;
		if (toolUtil.isBlank(val)) {
			val = "";
		}
		if (must) {
			// With must set, an empty value stops at notNull and shows that hint, and the parts
			// check is skipped.
			if (!(notNull(val, msg, isCheck, tv)
					&& isTelephoneParts(val, isCheck, msg, tv))) {
				isPass = false;
			}
		} else if (!must && !toolUtil.isBlank(val)) {
			isPass = isTelephoneParts(val, isCheck, msg, tv);
		}

		return isPass;
	}

	// Split on '-' and check each part by its position: one part is the main number, three parts
	// are area-extension order, and two parts are told apart by which side has at least 7
	// characters.
	private boolean isTelephoneParts(String val, boolean isCheck, String msg,
			View tv) {
		boolean isPass = false;
		String[] parts;
		if (val.indexOf("-") != -1) {
			// String.split drops trailing empty strings, so "1234567-" yields one part and is
			// checked as a bare main number, while "-1234567" yields an empty first part.
			parts = val.split("-");
		} else {
			parts = new String[] { val };
		}
		if (parts.length == 1) {
			isPass = isMainNumber(parts[0], isCheck, msg, tv);
		} else if (parts.length == 2) {
			String quhao = "";
			String zhuji = "";
			String fenji = "";
			// "1234567-89" is taken as main number plus extension; "0571-1234567" is taken as area
			// code plus main number; "12-34" fits neither and leaves zhuji blank.
			if (parts[0].length() >= 7) {
				zhuji = parts[0];
				fenji = parts[1];
			} else if (parts[1].length() >= 7) {
				quhao = parts[0];
				zhuji = parts[1];
			}
			if (toolUtil.isBlank(zhuji)) {
				if (isCheck) {
					viewUtil.popPrompt(tv, msg + "的格式:区号-号码-分机号");
				}
			} else {
				boolean quhaoOk = true;
				boolean zhujiOk;
				boolean fenjiOk;

				// The repeated blank test is redundant, and the area code is checked only when one
				// was found.
				if (!toolUtil.isBlank(quhao)
						&& (!toolUtil.isBlank(quhao) && !isAreaCode(quhao,
								isCheck, msg, tv))) {
					quhaoOk = false;
				}
				if (!toolUtil.isBlank(fenji)
						&& (!toolUtil.isBlank(fenji) && !isExtension(fenji,
								isCheck, msg, tv))) {
					fenjiOk = false;
				} else {
					fenjiOk = true;
				}
				// 区号不合格时不再校验主机号
				zhujiOk = quhaoOk && isMainNumber(zhuji, isCheck, msg, tv);
				if (quhaoOk && zhujiOk && fenjiOk) {
					isPass = true;
				} else {
					isPass = false;
				}
			}
		} else if (parts.length == 3) {
			// The && chain stops at the first bad part, so at most one part hint is shown for a
			// three-part value.
			if (isAreaCode(parts[0], isCheck, msg, tv)
					&& isMainNumber(parts[1], isCheck, msg, tv)
					&& isExtension(parts[2], isCheck, msg, tv)) {
				isPass = true;
			} else {
				isPass = false;
			}
		} else {
			isPass = false;
			if (isCheck) {
				viewUtil.popPrompt(tv, msg + "的格式:区号-号码-分机号");
			}
		}
		return isPass;
	}

	private boolean isAreaCode(String str, boolean isCheck, String msg,
			View tv) {
		boolean isPass = false;
		// Accepts 2 to 4 characters that pass mustNo, e.g. "010" or "0571".
		if (str.length() >= 2 && str.length() <= 4 && mustNo(str, "", false, tv)) {
			isPass = true;
		} else {
			isPass = false;
			if (isCheck) {
				viewUtil.popPrompt(tv, msg + "的区号必须是2-4位数字");
			}
		}
		return isPass;
	}

	private boolean isMainNumber(String str, boolean isCheck, String msg,
			View tv) {
		boolean isPass = false;
		// Accepts 7 or 8 characters that pass mustNo, e.g. "1234567" or "12345678".
		if (str.length() >= 7 && str.length() <= 8 && mustNo(str, "", false, tv)) {
			isPass = true;
		} else {
			isPass = false;
			if (isCheck) {
				viewUtil.popPrompt(tv, msg + "的主机号必须是7-8位数字");
			}
		}
		return isPass;
	}

	private boolean isExtension(String str, boolean isCheck, String msg,
			View tv) {
		boolean isPass = true;
		// Accepts 1 to 6 characters that pass mustNo, so "0" and "123456" pass and "1234567"
		// fails.
		if (str.length() < 1 || str.length() > 6 || !mustNo(str, "", false, tv)) {
			isPass = false;
			if (isCheck) {
				viewUtil.popPrompt(tv, msg + "的分机号必须是1-6位数字");
			}
		}
		return isPass;
	}

	/**
	 * 一次性校验必须是中文
	 * 
	 * @param value
	 *            校验值
	 * @param title
	 *            名称
	 * @param isCheck
	 *            是否校验
	 * @param tv
	 *            控件
	 * @return
	 */
	public boolean isChinese(String value, String title, boolean isCheck, View tv) {
		// The blank check comes first, so an empty or blank value counts as not Chinese and gets
		// the hint.
		int num = 0;
		boolean success = false;
		if (!toolUtil.isBlank(value)) {
			for (int i = 0; i < value.length(); i++) {
				// Each character is matched against the CJK range U+4E00 to U+9FA5; a full-width
				// punctuation mark such as "，" is outside it.
				if (toolUtil.isJustCheck("[\\u4E00-\\u9FA5]+",
						value.substring(i, i + 1))) {
					num++;
				}
			}
			// Passes only when every character matched, e.g. "张三" gives num 2 equal to length 2.
			if (num == value.length()) {
				success = true;
			} else {
				success = false;
			}
		}
		if (!success && isCheck) {
			viewUtil.popPrompt(tv, title + "必须是中文");
		}
		return success;
	}

	/**
	 * 一次性校验必须是数字
	 * 
	 * @param value
	 *            校验值
	 * @param title
	 *            名称
	 * @param isCheck
	 *            是否校验
	 * @param tv
	 *            控件
	 * @return
	 */
	public boolean isDouble(String value, String title, boolean isCheck,
			View tv) {
		boolean success = false;
		if (toolUtil.isBlank(value)) {
			if (isCheck) {
				viewUtil.popPrompt(tv, title + "必须是数字");
			}
		} else {
			try {
				// Double.parseDouble also accepts forms such as "1e3", "NaN", "Infinity", "1.5f"
				// and values with surrounding whitespace, so all of these pass.
				Double.parseDouble(value);
				success = true;
			} catch (Exception e) {
				if (isCheck) {
					viewUtil.popPrompt(tv, title + "必须是数字");
				}
			}
		}
		return success;
	}

	/**
	 * 必须是字母类型
	 * 
	 * @param value
	 *            校验值
	 * @param title
	 *            名称
	 * @param isCheck
	 *            是否验证
	 * @return
	 */
	public boolean mustLet(String value, String title, boolean isCheck, View tv) {
		// Only the lowercase alphabet is passed to mustInputVal; whether uppercase passes depends
		// on that method.
		String str = "abcdefghijklmnopqrstuvwxyz";
		boolean success = toolUtil.mustInputVal(value, str);
		if (!success && isCheck) {
			viewUtil.popPrompt(tv, title + "必须是字母组成");
		}
		return success;
	}

	/**
	 * 一次性校验是否是真实姓名
	 * 
	 * @param val
	 *            校验值
	 * @param must
	 *            是否必输
	 * @param isCheck
	 *            是否校验
	 * @param tv
	 *            控件
	 * @return
	 */
	public boolean isRealName(String val, boolean must, boolean isCheck, View tv) {
		boolean isPass = true;
		if (toolUtil.isBlank(val)) {
			val = "";
		}
		// The condition reduces to: check when required or when something was typed; an optional
		// blank value passes.
		if (must || (!must && !"".equals(val))) {
			int num = 0;
			int num2 = 0;
			for (int i = 0; i < val.length(); i++) {
				// Each character counts toward num if it is a letter or Chinese, and each "/"
				// counts toward num2.
				if (mustLet(val.substring(i, i + 1), "", false, tv)
						|| isChinese(val.substring(i, i + 1), "", false, tv)) {
					num++;
				}
				if ("/".equals(val.substring(i, i + 1))) {
					num2++;
				}
			}
			if (val.length() == 0) {
				isPass = false;
			} else if (num != val.length() && num2 != 1) {
				isPass = false;
			}
			if (!isPass) {
				if (isCheck) {
					viewUtil.popPrompt(tv, "姓名"
							+ (must ? "不能为空且" : "") + "必须是中文,"
							+ "英文组成");
				}
			}
		}
		return isPass;
	}

	/**
	 * 一次性校验是否有非法的脚本字符
	 * 
	 * @param value
	 *            校验值
	 * @return true有非法字符
	 */
	public boolean isErrorChar(String value) {
		boolean success = false;
		if (!toolUtil.isBlank(value)) {
			// The allowed set mixes lowercase letters, digits, ASCII symbols and full-width
			// punctuation, and uppercase letters are added on the next line.
			String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789`~$%^&{}\\'|\">< !@#*()_-+=[];:/?.·！……￥（）——【】；‘’“”，《。》、？";
			String lowerLetters = "abcdefghijklmnopqrstuvwxyz";
			allowedChars = allowedChars + lowerLetters.toUpperCase();
			// Quotes and the control characters \r \n \f \t \b are removed before counting, so
			// they never make a value invalid.
			String s = value.replaceAll("\"", "").replaceAll("'", "")
					.replaceAll("\r", "").replaceAll("\n", "")
					.replaceAll("\f", "").replaceAll("\t", "")
					.replaceAll("\b", "");
			int num = 0;
			int num1 = 0;
			for (int i = 0; i < s.length(); i++) {
				if (allowedChars.indexOf(s.substring(i, i + 1)) != -1) {
					num++;
				} else if (isChinese(s.substring(i, i + 1), "", false, null)) {
					num++;
				}
				if ("?".equals(s.substring(i, i + 1))) {
					num1++;
				}
			}
			// Returns true when any character is outside the allowed set and not Chinese, or when
			// s is all "?". If the stripping leaves s empty, num1 equals the length of 0 and the
			// result is true.
			if (num != s.length() || num1 == s.length()) {
				success = true;
			} else {
				success = false;
			}
		}
		return success;
	}

	/**
	 * 调用手机默认浏览浏览器页面展示(默认打开Http)
	 * 
	 * @param url
	 *            地址
	 */
	public void showDefaultBrowser(String url) {
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			if (url.indexOf("://") == -1) {
				url = "http://" + url;
			}
			Uri data = Uri.parse(url);
			intent.setData(data);
			startActivity(intent);
		} catch (Exception e) {
			// Failures such as no activity that can handle the VIEW intent are logged, not shown.
			DensityUtil.e("无法打开手机默认浏览器", e);
		}
	}

	/**
	 * 浏览器页面展示
	 * 
	 * @param url
	 *            地址
	 * @param isNewWindow
	 *            是否新窗口打开
	 */
	public void showBrowser(String url, boolean isNewWindow) {
		if (!toolUtil.isBlank(url)) {
			// isNewWindow travels as the string "true" or "false", and the result comes back to
			// onActivityResult under REQUEST_CODE_WEB.
			Intent intent = new Intent(this, BrowserActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("isNewWindow", String.valueOf(isNewWindow));
			startActivityForResult(intent, Constant.REQUEST_CODE_WEB);
		}
	}

	/**
	 * 打电话
	 * 
	 * @param phone
	 *            电话号码
	 */
	public void showCallPhone(String phone) {
		// 拨打电话
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * 发短信
	 * 
	 * @param message
	 *            短信内容
	 * @param phone
	 *            电话号码
	 */
	public void showSendSMS(String message, String phone) {
		// Blank message or phone become "" so the intent still starts, opening an empty SMS
		// composer.
		message = toolUtil.isBlank(message) ? "" : message;
		phone = toolUtil.isBlank(phone) ? "" : phone;
		Uri uri = Uri.parse("smsto:" + phone);
		// 创建短信的数据URI
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		it.putExtra("sms_body", message);
		startActivity(it);
	}

	/**
	 * 系统分享功能
	 * 
	 * @param subject
	 *            分享主题
	 * @param content
	 *            分享内容
	 */
	public void showShare(String subject, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		// The chooser title reuses the subject.
		startActivity(Intent.createChooser(intent, subject));
	}

	/**
	 * 系统加载圈
	 * 
	 * @param msg
	 * @param style
	 */
	public void showGress(String msg, Integer style) {
		// A custom layout, when a subclass sets one, takes precedence and no ProgressDialog is
		// created.
		if (gressLayout != null) {
			viewUtil.showDispGress(msg, gressLayout, this);
		} else {
			if (style == null) {
				// With no style, an indeterminate dialog is shown, and a blank msg becomes "".
				gressDialog = ProgressDialog.show(this, "请稍等...",
						toolUtil.isBlank(msg) ? "" : msg, true);
				gressDialog.setCanceledOnTouchOutside(true);

			} else {
				gressDialog = new ProgressDialog(this);
				gressDialog.setCanceledOnTouchOutside(true);
				// style is passed to setProgressStyle, so it is expected to be one of the
				// ProgressDialog style constants.
				gressDialog.setProgressStyle(style);
				gressDialog.setMessage(msg);
				gressDialog.show();
			}
		}
	}

	/**
	 * 关闭圈
	 */
	public void closeGress() {
		// Both spinner kinds are hidden, whichever was shown; gressDialog is kept after dismiss,
		// so a later showGress replaces it.
		if (gressDialog != null) {
			gressDialog.dismiss();
		}
		if (gressLayout != null) {
			gressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取相应View组件
	 * 
	 * @param resId
	 *            组件ID
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int resId) {
		// The cast is unchecked, so a wrong target type fails with ClassCastException where the
		// result is assigned.
		return (T) this.findViewById(resId);
	}

	/**
	 * 获取文本控件值的简写
	 * 
	 * @param textView
	 * @return
	 */
	public String getText(TextView textView) {
		// A null view reads as "", never null.
		return (textView == null ? "" : textView.getText().toString());
	}

	/**
	 * 解析扫码返回的结果
	 * 
	 * @param data
	 *            Activity.onActivityResult封装的Intent
	 */
	public void scannerResult(Intent data) {
		if (data != null) {
			try {
				// A missing extras bundle makes getString throw, which the catch below turns into
				// the parse-error alert.
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				// A result containing disallowed characters is replaced with CodeUtil's
				// scanErrChar text before being classified.
				if (isErrorChar(result)) {
					result = CodeUtil.get().scanErrChar(this);
				}
				// The checks run in order url, vCard, all digits, then plain text, so a result
				// that is both a url and a vCard opens the browser.
				if (WebUtil.get().isUrl(result)) {
					showBrowser(result, false);
				} else if (CodeUtil.get().isVcard(result)) {
					Intent intent = new Intent();
					intent.setClass(Validate.this, ScannerCardActivity.class);
					Bundle cardExtras = new Bundle();
					cardExtras.putString("card", result);
					intent.putExtras(cardExtras);
					startActivity(intent);
				} else if (mustNo(result, "", false, null)) {
					alert(null, "距离太远，扫描出错啦，近一点再扫吧", null);
				} else {
					alert(null, result, null);
				}
			} catch (Exception e) {
				alert(null, "解析扫描结果出错", null);
			}
		}
	}

	/**
	 * 点击返回键
	 * 
	 * @param view
	 */
	public void toBack(View view) {
		// Meant as a layout onClick target, hence the unused View parameter.
		this.finish();
	}

	/* ********************************** 缓存机制处理图片 ********************************* */
	private Map<String, Object> imageViewMap = new HashMap<String, Object>();

	// Reads the map built by loadImage: "path" is the locally stored file from the image record or
	// "", and "url" is the cache key.
	private class LoadImageThread extends Thread {
		private Map<String, Object> map;

		public LoadImageThread(Map<String, Object> map) {
			super();
			this.map = map;
		}

		@Override
		public void run() {
			try {
				Bitmap bitmap = null;
				// toString on the map values throws if a key is missing, which the catch logs, and
				// the default image stays.
				String path = map.get("path").toString();
				String url = map.get("url").toString();
				if (!toolUtil.isBlank(path)) {
					bitmap = ImageUtil.get().getFileBitmap(path);
				}
				// A file hit only fills the memory cache; a download also writes a file and a
				// record through saveBitmap.
				if (bitmap != null) {
					ComplexRes.context.memoryCache.addBitmapToCache(url, bitmap);
					// No message is sent when both sources fail, so the ImageView keeps the
					// default image.
					sendMessage(url);
				} else {
					bitmap = FileUtil.get().getBitmap(url);
					if (bitmap != null) {
						saveBitmap(url, bitmap);
						sendMessage(url);
					}
				}
			} catch (Exception e) {
				DensityUtil.e(Validate.class.getName() + ".LoadImageThread", e);
			}
		}

		private void sendMessage(String url) {
			Bundle data = new Bundle();
			data.putString("url", url);
			Message msg = new Message();
			msg.setData(data);
			loadImageAfter.sendMessage(msg);
		}
	}

	// The lookup uses the url key, so when two views load the same url only the one stored last is
	// updated.
	private Handler loadImageAfter = new Handler() {
		public void handleMessage(Message msg) {
			String url = msg.getData().getString("url");
			ImageView imageView = (ImageView) imageViewMap.get(url);
			// The tag test skips a view that has since been given another url, e.g. a recycled
			// list row.
			if (url.equals(imageView.getTag())) {
				Bitmap bitmap = ComplexRes.context.memoryCache.getBitmapFromCache(url);
				imageView.setImageBitmap(bitmap);
			}
		};
	};

	/**
	 * 加载图片
	 * 
	 * @param url
	 *            图片路径
	 * @param imageView
	 *            图片容器
	 * @param defImage
	 *            默认图片
	 */
	public void loadImage(String url, ImageView imageView, Bitmap defImage) {
		// The default is set first so a reused view does not show its previous picture while
		// loading.
		imageView.setImageBitmap(defImage);
		Bitmap bitmap = ComplexRes.context.memoryCache.getBitmapFromCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			// The path from the image record lets the thread read the file before downloading, and
			// "" means no record.
			Map<String, Object> map = JdbcUtil.get().getImgMap(url);
			Object[] temp = { url, imageView,
					(map == null ? "" : map.get("path").toString()) };
			// Tag and map entry are set before the thread starts, so loadImageAfter can find them
			// when the message arrives.
			imageView.setTag(url);
			imageViewMap.put(url, imageView);
			new Validate.LoadImageThread(toolUtil.createMap(new String[] { "url",
					"imageView", "path" }, temp)).start();
		}
	}

	// Writes the file, records url to path, then fills the memory cache; if a step throws, the
	// later steps are skipped and the caller's catch handles it.
	private void saveBitmap(String url, Bitmap bitmap) throws Exception {
		// 缓存
		String path = FileUtil.get().getImgPath();
		FileUtil.get().saveBitmap(bitmap, path, Bitmap.CompressFormat.PNG);
		JdbcUtil.get().addImg(url, path);
		ComplexRes.context.memoryCache.addBitmapToCache(url, bitmap);
	}
	
	/* ********************************** 获取JSON串中的Bitmap组 成功后回调 ********************************* */
	private Map<String, UrlBitmapListener> urlImageCallback = new HashMap<String, UrlBitmapListener>();
	// Rebuilds the bitmap array in url order from the memory cache, and uses getRandomBitmap for
	// each miss.
	private Handler urlBitmapHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String urls = msg.getData().getString("urls");
				JSONArray urlArray = new JSONArray(urls);
				Bitmap[] bitmaps = new Bitmap[urlArray.length()];
				for (int i = 0; i < urlArray.length(); i++) {
					bitmaps[i] = ComplexRes.context.memoryCache.getBitmapFromCache(urlArray.getString(i));
					bitmaps[i] = bitmaps[i] != null ? bitmaps[i]
							: getRandomBitmap();
				}
				// The urls string is the same JSON text used as the map key in getUrlBitmap, so it
				// finds that call's listener. Calls with identical url lists share one entry.
				urlImageCallback.get(urls).onSuccess(bitmaps);
			} catch (Exception e) {
				DensityUtil.e(Validate.class.getName() + ".urlBitmapHandler", e);
			}
		}
	};

	/**
	 * 异步获取图片
	 * 
	 * @param urls
	 *            图片路径
	 * @param callback
	 *            回调
	 */
	public void getUrlBitmap(final String[] urls, final UrlBitmapListener callback) {
		// Each url is looked up in the memory cache, then in JdbcUtil's stored bitmaps, then
		// downloaded and saved.
		new Thread() {
			@Override
			public void run() {
				JSONArray urlArray = new JSONArray();
				try {
					for (int i = 0; i < urls.length; i++) {
						urlArray.put(urls[i]);
						Bitmap bitmap = ComplexRes.context.memoryCache.getBitmapFromCache(urls[i]);
						if (bitmap == null) {
							bitmap = JdbcUtil.get().getBitmap(urls[i]);
							if (bitmap != null) {
								ComplexRes.context.memoryCache.addBitmapToCache(urls[i], bitmap);
							} else {
								bitmap = FileUtil.get().getBitmap(urls[i]);
								if (bitmap != null) {
									saveBitmap(urls[i], bitmap);
								}
							}
						}
					}
				} catch (Exception e) {
					DensityUtil.e(Validate.class.getName() + ".getUrlBitmap", e);
				} finally {
					// Sending the message in finally means the callback runs even after an
					// exception; urlArray then lists only the urls reached so far.
					urlImageCallback.put(urlArray.toString(), callback);
					Bundle data = new Bundle();
					data.putString("urls", urlArray.toString());
					Message msg = new Message();
					msg.setData(data);
					urlBitmapHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 返回替代图片, 默认为空
	 * 
	 * @return
	 */
	public Bitmap getRandomBitmap() {
		// Subclasses can override this to give a placeholder for bitmaps that could not be loaded.
		return null;
	}
	
	// Empty hook called by requestHandler before every response is handled; subclasses that use
	// showCustomDialog close their dialog here.
	public void closeCustomDialog() {
	}

	// Empty hook that requestHandler calls after clearing the stored login on a blank response.
	public void singleLogin() {
	}

	// Empty hook that requestHandler calls before prompting a failure message when isSolveFail is
	// set.
	public void requestError() {
	}

	// Empty hook that sendRequest calls instead of showGress when a spinner text is given and
	// backup is off.
	public void showCustomDialog() {
	}

	/* ********************************** 网络请求处理 ********************************* */
	// Runs on the thread that created this Activity and closes both kinds of spinner first. A
	// blank response is treated as a lost authorisation: the cached member file is deleted,
	// Member.loginer is cleared and singleLogin is called. A failure Json goes to requestError and
	// a prompt only when isSolveFail is set. Otherwise the Json, failed or not, goes to the
	// callback.
	private Handler requestHandler = new Handler() {
		// Spinners close before the blank check, so they close on every outcome, including errors.
		public void handleMessage(Message msg) {
			try {
				closeGress();
				closeCustomDialog();
				String response = msg.getData().getString("response");
				if (toolUtil.isBlank(response)) {
					// 删除缓存的授权信息
					FileUtil.get().deleteFolder(FileUtil.get().getContextRoot() + "memberInfo.app");
					Member.loginer = null;
					singleLogin();
				} else {
					boolean isSolveFail = msg.getData().getBoolean("isSolveFail");
					Json json = EntityUtil.get().turnJson(response);
					// The failure branch needs both a failed Json and isSolveFail; without the
					// flag the callback also gets failure Json objects.
					if (!json.getSuccess() && isSolveFail) {
						requestError();
						prompt(json.getMessage());
					}else {
						((ResponseListener) msg.obj).onSuccess(json);
					}
				}
			} catch (Exception e) {
				DensityUtil.e("requestHandler", e);
			}
		};
	};

	/**
	 * 发起一个异步请求
	 *
	 * @param path
	 *            接口地址
	 * @param backupGress
	 *            后台加载条
	 * @param postJson
	 *            请求参数
	 * @param callback
	 *            函数回调
	 * @param backup
	 *            服务失败启动备用
	 * @param isSolveFail
	 *            自行处理失败回调函数
	 * @param frequency
	 *            距上次请求的间隔小于此值时不重新请求
	 */
	public void requestTck(final String path,
                           final String postJson, final String backupGress, final ResponseListener callback,
						   final boolean backup, final boolean isSolveFail, final long frequency) {
		// The path is relative to rootUrl, and the full url is also the backup and throttle key.
		final String url = ComplexRes.context.rootUrl + path;
		// Throttled calls take the same branch as a missing network, so they are served from the
		// backup when one exists. Without a backup they show the no-network prompt.
		if (WebUtil.get().isNet() && isRequestTck(url, postJson, frequency)) {
			sendRequest(url, postJson, backupGress, callback, backup, isSolveFail);
		} else {
			if (backup) {
				// 加载本地备份
				try {
					// A successful replay returns here; if reading the backup throws, the method
					// goes on to the no-network prompt.
					callback.onSuccess(JdbcUtil.get().getJson(url, postJson));
					return;
				} catch (Exception e) {
					DensityUtil.e("requestTck", e);
				}
			}
			prompt("找不到可用的网络连接");
		}
	}

	private boolean isRequestTck(final String url, final String postJson,
								 final long frequency) {
		try {
			// 与最近一次请求的间隔小于频率时不请求, 否则正常请求
			Map<String, Object> map = JdbcUtil.get().getMap(url, postJson);
			if (map != null && frequency > 0) {
				// The stored "time" is parsed with dateUtil's date-time format and compared with
				// the frequency through getDateDiff.
				Date d = dateUtil.formatDateTime().parse(map.get("time").toString());
				if (dateUtil.getDateDiff(d, new Date()) < frequency) {
					return false;
				}
			}
		} catch (Exception e) {
			// Any lookup or parse failure falls through to true, so the request is sent.
			DensityUtil.e("isRequestTck");
		}
		return true;
	}

	private void sendRequest(final String url, final String param,
			final String gress, final ResponseListener callback,
			final boolean backup, final boolean isSolveFail) {
		// A blank gress sends the request with no spinner; otherwise backup picks the built-in
		// spinner and non-backup picks the subclass hook.
		if (!toolUtil.isBlank(gress)) { 
			if (backup) {
				showGress(gress, null);
			}else {
				showCustomDialog();
			}
		}
		new Thread() { 
			public void run() {
				String response = "";
				String txt = "";
				try {
					// Each request builds its own WebUtil, so threads share no connection state;
					// the timeout argument is 18 * 1000, i.e. 18000.
					WebUtil web = new WebUtil(url, 18 * 1000, "POST",
							"UTF-8");

					// 请求参数
					String request = toolUtil.isBlank(param) ? ""
							: param + "&";
					// The ak parameter is always appended, e.g. param "page=1" gives
					// "page=1&ak=..." followed by memberId and appKey when a member is logged in.
					request += "ak=" + Constant.Third.URL_MAP_KEY;
					if (Member.loginer != null) {
						request += "&memberId=" + Member.loginer.getId()
								+ "&appKey=" + Member.loginer.getAppKey();
					}

					// 请求
					txt = web.request(request, null, false);
					// The raw text is unzipped for use, but the raw txt is what gets stored, which
					// is why the backup path below unzips the stored data again.
					response = ToolUtil.get().gunzip(txt);

					// 保存异步加载数据
					if (backup && !toolUtil.isBlank(response)) {
						JSONObject jsonObject = new JSONObject(response);
						// Only responses whose success field is true are stored as backups.
						if (jsonObject.getBoolean("success")) {
							JdbcUtil.get().add(url, param, txt);
						}
					}
				} catch (Exception e) {
					DensityUtil.e("request server fail：" + url, e);
					try {
						// A network failure becomes a failed Json with a friendly message,
						// replaced by the stored backup when backup is on and a record exists.
						response = EntityUtil.get().toJson(
								new Json(false, "很抱歉，网络不给力，加载数据失败了"));
						if (backup) { // 备用数据
							Map<String, Object> map = JdbcUtil.get().getMap(url,param);
							if (map != null) {
								response = ToolUtil.get().gunzip(map.get("data")
										.toString());
							}
						}
					} catch (Exception e1) {
						// 忽略
					}
				} finally {
					// The callback travels with its own message, so overlapping requests to the
					// same url each reach their own callback.
					Bundle data = new Bundle();
					// The response field is never null here; a "" response makes requestHandler
					// treat it as lost authorisation.
					data.putString("url", url);
					data.putString("response", response);
					data.putBoolean("isSolveFail", isSolveFail);
					Message msg = new Message();
					msg.setData(data);
					msg.obj = callback;
					requestHandler.sendMessage(msg);
				}
			};
		}.start();
	}

}
