// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.cloud.speech.RecognizerResult;

import java.util.HashMap;
import java.util.Map;

/** Dictation dialog. With no microphone input it hears nothing: one empty, last result. */
public class RecognizerDialog {
	private Map<String, String> parameters = new HashMap<String, String>();
	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context) {
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onResult(new RecognizerResult("{\"ws\":[]}"), true);
			}
		});
	}
}
