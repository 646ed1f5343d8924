/*
 * Wraps a speech SDK behind one shared instance for dictation through a dialog, text-to-speech,
 * and keyword list upload. init logs in with the app id from resources, opens the preferences, and
 * creates the synthesizer and uploader, and it only does so when a network is available. Each
 * public action checks the network and then calls reset, which stores the caller's Validate and
 * callback name in shared fields and clears the previous dictation text. The SDK listeners later
 * read those fields and pass them to ViewUtil.runMethod when the work ends. Because the fields are
 * shared, a second call made before the first ends replaces the callback that the first will run.
 */
package org.apache.commons.wsclient.util;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.iflytek.cloud.speech.DataUploader;
import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;
import com.iflytek.cloud.speech.SpeechListener;
import com.iflytek.cloud.speech.SpeechSynthesizer;
import com.iflytek.cloud.speech.SpeechUser;
import com.iflytek.cloud.speech.SynthesizerListener;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;

import org.apache.commons.wsclient.ComplexRes;
import org.apache.commons.wsclient.view.Validate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 类名称：科大讯飞语音工具类<br/>
 */
public final class VoiceUtil {
	/**
	 * 关键字识别
	 */
	private static final String KEY_KEYWORD_GRAMMAR_ID = "isr_keyword_grammar_id";

	/**
	 * Created eagerly, and the constructor is private, so every caller works on this instance and
	 * its fields.
	 */
	private static VoiceUtil bean = new VoiceUtil();
	/**
	 * Becomes true only after init runs with a network available; reset uses it to run init lazily
	 * on the first action.
	 */
	private boolean isInit = false;
	private RecognizerDialog iatDialog;
	private SpeechSynthesizer synthesizer;
	private DataUploader uploader;
	/**
	 * 语音合成和识别 的回调
	 */
	private String callback;
	/**
	 * Set to null by reset and built up by dialogListener from partial results; getIatResult
	 * exposes it once the callback runs.
	 */
	private String iatResult;
	private Validate validate;
	/**
	 * App-private preferences file named after the package; it holds the engine, rate and voice
	 * settings and the grammar id saved after an upload.
	 */
	private SharedPreferences preferences;

	/**
	 * 科大讯飞语义自动 登录的回调
	 */
	private SpeechListener listener = new SpeechListener() {
		@Override
		public void onData(byte[] data) {
		}

		@Override
		public void onCompleted(SpeechError error) {
			// Only a failed login is reported, as a toast; a successful login is silent.
			if (error != null)
				Toast.makeText(ComplexRes.context.application, "语音搜索失败...", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
		}
	};

	/**
	 * 科大讯飞语义自动 识别的回调 
	 */
	private RecognizerDialogListener dialogListener = new RecognizerDialogListener() {
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// The last result hands control to the stored callback, which can read the text
			// gathered so far through getIatResult.
			if (isLast) {
				ViewUtil.get().runMethod(validate, callback);
			} else {
				// Turns a null from reset into "" so the += below does not produce "null" followed
				// by the text.
				iatResult = ToolUtil.get().isBlank(iatResult) ? "" : iatResult;
				String text = parseIatResult(results.getResultString());
				// A chunk made of a lone full stop is dropped; for example "。" is skipped, while
				// "好。" is appended whole.
				if (!(text.length() == 1 && text.equals("。"))) {
					iatResult += text;
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
		}
	};

	private SynthesizerListener synthesizerListener = new SynthesizerListener() {
		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onSpeakProgress(int beginPos, int endPos, int percent) {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onSpeakBegin() {
			// Closing first leaves one progress display, replacing the "正在分析..." shown by speak's
			// reset.
			validate.closeGress();
			validate.showGress("正在解说...", null);
		}

		@Override
		public void onCompleted(SpeechError error) {
			// On success the progress closes and the callback runs; on error only a prompt is
			// shown, the progress is not closed here, and the callback does not run.
			if (error == null) {
				validate.closeGress();
				ViewUtil.get().runMethod(validate, callback);
			} else {
				validate.prompt(error.toString());
			}
		}

		@Override
		public void onBufferProgress(int beginPos, int endPos, int percent, String info) {
		}
	};

	/**
	 * 科大讯飞,上传关键字返回的 回调
	 */
	private SpeechListener uploadListener = new SpeechListener() {
		@Override
		public void onEvent(int eventType, Bundle params) {
		}

		@Override
		public void onData(byte[] data) {
			// The data returned by the upload is stored as the keyword grammar id; commit writes
			// it synchronously before onCompleted follows.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(KEY_KEYWORD_GRAMMAR_ID, new String(data));
			editor.commit();
		}

		@Override
		public void onCompleted(SpeechError error) {
			if (error == null) {
				DensityUtil.e("语音关键词上传成功...");
				validate.closeGress();
				ViewUtil.get().runMethod(validate, callback);

			} else {
				Toast.makeText(ComplexRes.context.application, error.toString(), Toast.LENGTH_SHORT).show();
			}
		}
	};

	public static VoiceUtil get() {
		return bean;
	}

	private VoiceUtil() {
	}

	/**
	 * 
	 * 方法名：init<br/>
	 * 功  能：语义自动 初始化<br/>
	 */
	public void init() {
		if (WebUtil.get().isNet()) {
			Application application = ComplexRes.context.application;
			// The app id comes from a string resource and is sent in "appid=..." form with null
			// user name and password.
			SpeechUser.getUser().login(application, null, null,
					"appid=" + application.getString(ComplexRes.string.preference_app_id), listener);
			preferences = application.getSharedPreferences(application.getPackageName(), Activity.MODE_PRIVATE);
			synthesizer = SpeechSynthesizer.createSynthesizer(application);
			uploader = new DataUploader(application);
			isInit = true;
		}
	}

	/**
	 * 
	 * 方法名：showIatDialog<br/>
	 * 功  能：显示科大讯飞语义自动 句子识别<br/>
	 * @param validate  上下文
	 * @param callback  回调函数
	 */
	public void showIatDialog(Validate validate, final String callback) {
		// Exceptions are caught and logged rather than thrown, so the caller gets no failure
		// signal beyond the log.
		Exception ex = null;
		try {
			if (!WebUtil.get().isNet()) {
				validate.prompt("找不到可用的网络连接");
			} else {
				// A null message means reset shows no progress, because the dialog itself is
				// visible.
				reset(validate, callback, null);
				iatDialog = new RecognizerDialog(validate);
				String engine = preferences.getString(validate.getString(ComplexRes.string.preference_key_iat_engine),
						validate.getString(ComplexRes.string.preference_default_iat_engine));
				iatDialog.setParameter("cloud_grammar", null);
				iatDialog.setParameter("domain", engine);
				String rate = preferences.getString(validate.getString(ComplexRes.string.preference_key_iat_rate),
						validate.getString(ComplexRes.string.preference_default_iat_rate));
				// A stored value of "rate8k" becomes "8000"; any other value, including the
				// resource default, becomes "16000".
				iatDialog.setParameter("sample_rate", rate.equals("rate8k") ? "8000" : "16000");
				iatDialog.setListener(dialogListener);
				iatDialog.show();
				validate.prompt("请开始说话...");
			}
		} catch (Exception e) {
			ex = e;
		} finally {
			if (ex != null) {
				DensityUtil.e(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 
	 * 方法名：speak<br/>
	 * 功  能：科大讯飞语义自动 解说<br/>
	 * @param validate  上下文
	 * @param text  要解说的文本
	 * @param callback  回调函数
	 */
	public void speak(Validate validate, String text, final String callback) {
		Exception ex = null;
		try {
			if (!WebUtil.get().isNet()) {
				validate.prompt("找不到可用的网络连接");
			} else {
				// Shows "正在分析..." until onSpeakBegin replaces it with the speaking message.
				reset(validate, callback, "正在分析...");
				// 设置发音人
				String role = preferences.getString(validate.getString(ComplexRes.string.preference_key_tts_role),
						"vixl");
				synthesizer.setParameter("voice_name", role);
				// 设置合成语速
				int speed = preferences.getInt(validate.getString(ComplexRes.string.preference_key_tts_speed), 50);
				synthesizer.setParameter("speed", speed + "");
				// 设置合成音量
				int volume = preferences.getInt(validate.getString(ComplexRes.string.preference_key_tts_volume), 100);
				synthesizer.setParameter("volume", volume + "");
				synthesizer.startSpeaking(text, synthesizerListener);
			}
		} catch (Exception e) {
			ex = e;
		} finally {
			if (ex != null) {
				DensityUtil.e(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 
	 * 方法名：upload<br/>
	 * 功  能：科大讯飞语义自动 上传关键词<br/>
	 * @param validate  上下文
	 * @param keys  识别关键词列表
	 * @param callback  回调函数
	 */
	public void upload(Validate validate, String keys, final String callback) {
		Exception ex = null;
		try {
			if (!WebUtil.get().isNet()) {
				validate.prompt("找不到可用的网络连接");
			} else {
				reset(validate, callback, null);
				// 上传关键词列表
				uploader.setParameter("subject", "asr");
				uploader.setParameter("data_type", "keylist");
				// The keyword list is sent as UTF-8 bytes; the result arrives later in
				// uploadListener.
				uploader.uploadData(uploadListener, "keys", keys.getBytes("UTF-8"));
			}
		} catch (Exception e) {
			ex = e;
		} finally {
			if (ex != null) {
				DensityUtil.e(ex.getMessage(), ex);
			}
		}
	}

	/**
	 * 
	 * 方法名：getIatResult<br/>
	 * 功  能：获取科大讯飞语义自动的句子识别的结果<br/>
	 */
	public String getIatResult() {
		return iatResult;
	}

	/**
	 * 
	 * 方法名：parseIatResult<br/>
	 * 功  能：科大讯飞语义自动的句子识别的结果解析。<br/>
	 */
	private String parseIatResult(String json) {
		// A blank input gives an empty string, so the caller can append it safely.
		if (ToolUtil.get().isBlank(json)) {
			return "";
		}
		StringBuffer ret = new StringBuffer();
		try {
			JSONTokener tokener = new JSONTokener(json);
			JSONObject joResult = new JSONObject(tokener);
			// Expects {"ws":[{"cw":[{"w":...}]}...]}; for example
			// {"ws":[{"cw":[{"w":"你"}]},{"cw":[{"w":"好"}]}]} yields "你好". If parsing fails midway,
			// the words appended before the failure are returned.
			JSONArray words = joResult.getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				// 转写结果词，默认使用第一个结果
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				JSONObject obj = items.getJSONObject(0);
				ret.append(obj.getString("w"));
			}
		} catch (Exception e) {
			DensityUtil.e("听写结果的Json格式解析", e);
		}
		return ret.toString();
	}

	/**
	 * 
	 * 方法名：reset<br/>
	 * 功  能：重置参数 检查是否初始化 清空进度条并再次显示<br/>
	 * @param validate 上下文
	 * @param callback  回调函数
	 * @param gressMsg  显示
	 * @throws Exception
	 */
	private void reset(Validate validate, final String callback, String gressMsg) throws Exception {
		// Works on bean's fields, which is the same object as this because the instance is a
		// singleton.
		if (!bean.isInit) {
			init();
		}
		bean.validate = validate;
		bean.callback = callback;
		bean.iatResult = null;
		if (!ToolUtil.get().isBlank(gressMsg)) {
			validate.showGress(gressMsg, null);
		}
	}
}
