// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {
	private Map<String, String> parameters = new HashMap<String, String>();

	public static SpeechSynthesizer createSynthesizer(Context context) {
		return new SpeechSynthesizer();
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Speaks nothing aloud: begins, then completes. */
	public void startSpeaking(String text, final SynthesizerListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onSpeakBegin();
				listener.onCompleted(null);
			}
		});
	}
}
