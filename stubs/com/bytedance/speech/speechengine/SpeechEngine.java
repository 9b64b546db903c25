// Stand-in for the ByteDance speech SDK's SpeechEngine (com.bytedance.speech.speechengine): no recogniser, only the engine's life cycle.
package com.bytedance.speech.speechengine;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SpeechEngine {
    private static final int DIRECTIVE_START_ENGINE = 1000;
    private static final int DIRECTIVE_STOP_ENGINE = 1001;
    private static final int DIRECTIVE_FINISH_TALKING = 1100;
    private static final int DIRECTIVE_SYNC_STOP_ENGINE = 2001;
    private static final int MESSAGE_TYPE_ENGINE_START = 1001;
    private static final int MESSAGE_TYPE_ENGINE_STOP = 1002;
    private static final int ERR_NOT_CREATED = -1;
    private static final int ERR_NOT_INITIALIZED = -2;
    private static final int ERR_UNSUPPORTED_DIRECTIVE = -3;

    private final Map<String, Object> options = new HashMap<>();
    private boolean created;
    private boolean initialized;
    private boolean running;
    private Context context;
    private SpeechListener listener;

    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    public synchronized void createEngine() {
        created = true;
    }

    public synchronized void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns a fixed string in this stub, unlike the ByteDance speech SDK, whose getVersion
     * reports the version of the SDK actually loaded.
     */
    public String getVersion() {
        return "stand-in";
    }

    public synchronized void setOptionBoolean(String key, boolean value) {
        options.put(key, value);
    }

    public synchronized void setOptionInt(String key, int value) {
        options.put(key, value);
    }

    public synchronized void setOptionString(String key, String value) {
        options.put(key, value);
    }

    public synchronized int initEngine() {
        if (!created) {
            return ERR_NOT_CREATED;
        }
        initialized = true;
        return 0;
    }

    public synchronized void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    /**
     * Start reports the engine started; stop, sync stop and finish-talking end a running session
     * and report the engine stopped. Messages go to the listener on the caller's thread.
     */
    public int sendDirective(int directive, String params) {
        int type;
        synchronized (this) {
            if (!created) {
                return ERR_NOT_CREATED;
            }
            if (!initialized) {
                return ERR_NOT_INITIALIZED;
            }
            switch (directive) {
                case DIRECTIVE_START_ENGINE:
                    running = true;
                    type = MESSAGE_TYPE_ENGINE_START;
                    break;
                case DIRECTIVE_STOP_ENGINE:
                case DIRECTIVE_SYNC_STOP_ENGINE:
                case DIRECTIVE_FINISH_TALKING:
                    if (!running) {
                        return 0;
                    }
                    running = false;
                    type = MESSAGE_TYPE_ENGINE_STOP;
                    break;
                default:
                    return ERR_UNSUPPORTED_DIRECTIVE;
            }
        }
        SpeechListener l = listener;
        if (l != null) {
            byte[] data = "{}".getBytes(StandardCharsets.UTF_8);
            l.onSpeechMessage(type, data, data.length);
        }
        return 0;
    }

    public synchronized void destroyEngine() {
        created = false;
        initialized = false;
        running = false;
        listener = null;
        context = null;
        options.clear();
    }
}
