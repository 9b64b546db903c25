/*
 * Static source of the speech-recognition settings that VoiceEngine copies into the engine
 * options. The address, URI, cluster, app id and token are compile-time constants. The user id is
 * read from MMKV storage on every call.
 */
package com.ralrolix.voice;

import com.ralrolix.manager.MmkvManager;

/***
 * 这里的配置主要是申请应用在语音识别侧的相关参数。
 * 核心参数包括 appId, token 等。
 ***/
public class VoiceConfig {
    public static final String TAG = "VoiceEngine-Config";
    /**
     * Sent as the separate option asr_uri, while ASR_ADDRESS goes to asr_address.
     */
    private static final String ASR_URI = "/api/v2/asr";
    private static final String ASR_ADDRESS = "wss://openspeech.bytedance.com";
    private static final String ASR_CLUSTER = "volcengine_streaming_common";
    private static final String APP_ID = "YOUR_APP_ID";
    private static final String TOKEN = "Bearer;YOUR_TOKEN";

    /**
     * Reuses the stored uid, so getDid and getUid always return the same value.
     */
    public static String getDid() {
        return getUid();
    }

    public static String getUid() {
        return MmkvManager.getInstance().getString("uid");
    }

    public static String getAppId() {
        return APP_ID;
    }

    public static String getAsrAddress() {
        return ASR_ADDRESS;
    }

    public static String getAsrCluster() {
        return ASR_CLUSTER;
    }

    public static String getAsrUri() {
        return ASR_URI;
    }

    public static String getRecorderType() {
        // Passed to the engine as recorder_data_source_type, which selects its built-in recorder.
        return "Recorder";
    }

    public static String getToken() {
        return TOKEN;
    }

}
