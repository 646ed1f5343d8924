// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DataUploader {
	private Map<String, String> parameters = new HashMap<String, String>();

	public DataUploader(Context context) {
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	/** Answers with the id of the uploaded data (name and size), then completes. */
	public void uploadData(final SpeechListener listener, final String name, final byte[] data) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onData((name + "_" + data.length).getBytes());
				listener.onCompleted(null);
			}
		});
	}
}
