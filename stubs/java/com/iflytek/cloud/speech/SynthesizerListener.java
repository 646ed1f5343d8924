// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.speech;

public interface SynthesizerListener {
	void onSpeakBegin();

	void onSpeakPaused();

	void onSpeakResumed();

	void onSpeakProgress(int beginPos, int endPos, int percent);

	void onBufferProgress(int beginPos, int endPos, int percent, String info);

	void onCompleted(SpeechError error);
}
