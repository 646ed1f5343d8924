// Stand-in for the iFlytek speech SDK: not the vendor's code, only the members VoiceUtil calls. No speech engine here:
// every request completes without error, later on the main thread.
package com.iflytek.cloud.speech;

/** A failed request; only its text (toString) is read. */
public class SpeechError {
}
