// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.ui;

import com.iflytek.cloud.speech.RecognizerResult;
import com.iflytek.cloud.speech.SpeechError;

public interface RecognizerDialogListener {
	void onResult(RecognizerResult result, boolean isLast);

	void onError(SpeechError error);
}
