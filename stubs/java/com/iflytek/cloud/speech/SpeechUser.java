// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUser {
	private static SpeechUser user = new SpeechUser();

	public static SpeechUser getUser() {
		return user;
	}

	public void login(Context context, String userName, String password, String params,
			final SpeechListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onCompleted(null);
			}
		});
	}
}
