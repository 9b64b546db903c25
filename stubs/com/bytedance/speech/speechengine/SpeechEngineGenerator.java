// Stand-in for the ByteDance speech SDK's SpeechEngineGenerator (com.bytedance.speech.speechengine).
package com.bytedance.speech.speechengine;

import android.app.Application;
import android.content.Context;

public class SpeechEngineGenerator {

    public static void PrepareEnvironment(Context context, Application application) {
    }

    public static SpeechEngine getInstance() {
        return new SpeechEngine();
    }
}
