/*
 * Stand-in for the iFlytek speech SDK's SpeechUnderstander (microphone capture and cloud
 * understanding, neither of which exists here). A recognition hands its listener, on the main
 * thread, the utterance that a test's own call to speak() gave it, as the result JSON the app
 * parses ({"content", "clock", "date", "repeat"}); with none, it reports that nothing was said.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpeechUnderstander {
    private static String utterance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SpeechUnderstanderListener listener;

    /**
     * What the user says into the next recognition, as the cloud's result JSON.
     */
    public static void speak(String resultJson) {
        utterance = resultJson;
    }

    public static SpeechUnderstander createUnderstander(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new SpeechUnderstander();
    }

    /**
     * Language, result type and domain choose the cloud's model; there is none here.
     */
    public void setParameter(String key, String value) {
    }

    public void startUnderstanding(final SpeechUnderstanderListener understanderListener) {
        listener = understanderListener;
        // Only onBeginOfSpeech is sent, so onVolumeChanged and onEvent never fire in this stub,
        // while the SDK reports the microphone's volume as it records.
        handler.post(() -> understanderListener.onBeginOfSpeech());
    }

    public boolean isUnderstanding() {
        return listener != null;
    }

    public void stopUnderstanding() {
        final SpeechUnderstanderListener understanderListener = listener;
        final String said = utterance;
        listener = null;
        utterance = null;
        if (understanderListener == null) {
            return;
        }
        handler.post(() -> {
            if (said == null) {
                understanderListener.onError(new SpeechError("no speech"));
            } else {
                understanderListener.onEndOfSpeech();
                understanderListener.onResult(new UnderstanderResult(said));
            }
        });
    }

    public void cancel() {
        listener = null;
        utterance = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
