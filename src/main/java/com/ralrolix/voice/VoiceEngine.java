/*
 * Wraps one process-wide speech recognition engine. init creates, configures and initializes it.
 * startEngine, stopEngine and finishEngine send numbered directives, and release stops and then
 * destroys it. The engine calls back onSpeechMessage, which forwards each raw message to an
 * optional SpeechListener. It then decodes the known types, with final text and errors parsed from
 * JSON by Gson and volume parsed as a float, for an OnVoiceTextListener. Two atomic flags carry
 * state between calls. isStartEngining blocks overlapping starts, while isRecording is set by the
 * engine-started callback and cleared by the engine-closed callback.
 */
package com.ralrolix.voice;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.google.gson.Gson;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/***
 * 语音识别引擎类
 * 负责引擎的生命周期管理
 ***/
public class VoiceEngine implements SpeechEngine.SpeechListener {

    private static final String TAG = "VoiceEngine";
    /**
     * Null until init creates it, and again after destroyEngine. Every public method but
     * startEngine checks for null first.
     */
    private SpeechEngine mSpeechEngine;
    private SpeechEngine.SpeechListener mSpeechListener;
    private OnVoiceTextListener mOnVoiceTextListener;
    /**
     * True only while one startEngine call is between its compareAndSet and its reset. Concurrent
     * callers see it and return false.
     */
    private final AtomicBoolean isStartEngining = new AtomicBoolean(false);
    /**
     * Changed only from engine callbacks, so it lags behind startEngine. Between a successful
     * start and the 1001 callback, another start can pass the isRecording check.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    private String mDebugPath;
    private final Gson mGson = new Gson();

    /**
     * 配置语音识别初始化参数。
     */
    private void configInitParams(Context context) {

        Log.d(TAG, "语音识别初始化参数");

        // Called from init after createEngine and before initEngine, so these options are in place
        // when the engine initializes.
        requiredConfigs();
        optionalConfigs(context); // 可选参数
    }
    /**
     * Runs before every start directive, so each session gets these options again. Auto stop is
     * off, so a session lasts until stopEngine or finishEngine, capped by the VAD limit of 1000 *
     * 60 = 60 000 ms.
     */
    private void configStartAsrParams() {
        // 是否开启 DDC
        mSpeechEngine.setOptionBoolean("asr_enable_ddc", true);

        // 是否开启 ITN 归一化
        mSpeechEngine.setOptionBoolean("asr_enable_itn", true);

        // 是否开启 NLU 标点
        mSpeechEngine.setOptionBoolean("asr_show_nlu_punctuation", true);

        // 是否打开自动结束识别
        mSpeechEngine.setOptionBoolean("asr_auto_stop", false);

        // 是否禁用话尾句号
        mSpeechEngine.setOptionBoolean("asr_disable_end_punc", false);

        // 设置结果返回格式
        mSpeechEngine.setOptionString("asr_result_type", "full");

        // 设置 vad 最大语音时长，单位 ms
        mSpeechEngine.setOptionInt("vad_max_speech_duration", 1000 * 60);

        // 如果开启则可以回调音量大小, 来实现音量大小展示等功能
        mSpeechEngine.setOptionBoolean("enable_get_volume", true);
    }

    private void destroyEngine() {
        if (mSpeechEngine != null) {
            // 销毁语音识别引擎
            mSpeechEngine.destroyEngine();
            // Resetting the field lets a later init build a fresh engine, because init only
            // creates one when the field is null.
            mSpeechEngine = null;
            Log.d(TAG, "销毁语音识别引擎");
        } else {
            Log.w(TAG, "语音识别引擎未初始化");
        }
    }


    /**
     * Only a successful lookup is cached. Every failure returns "" without caching, so the next
     * call tries again.
     */
    private String getDebugPath(Context context) {
        if (mDebugPath != null) {
            return mDebugPath;
        }
        String path;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.d(TAG, "External storage can be read and write.");
            File dir = context.getExternalFilesDir(null);
            if (dir == null) {
                return "";
            }
            path = dir.getAbsolutePath();
            // Covers the case where the returned directory does not yet exist. A failed mkdirs
            // yields "" instead of a path.
            if (!dir.exists()) {
                boolean res = dir.mkdirs();
                if (!res) {
                    Log.e(TAG, "Failed to create debug path.");
                    return "";
                }
                Log.d(TAG, "Create debug path successfully.");
            }
            mDebugPath = path;
            return mDebugPath;
        }

        Log.e(TAG, "External storage can't write.");
        return "";
    }

    public static VoiceEngine getInstance() {
        // Inner is initialized on the first call, so the single instance is created once, lazily,
        // under the JVM's class-initialization lock.
        return Inner.INSTANCE;
    }


    /**
     * 配置语音识别初始化可选参数。
     */
    private void optionalConfigs(Context context) {
        Log.d(TAG, "语音识别初始化参数-可选配置");
        // 用户标识符
        mSpeechEngine.setOptionString("uid", VoiceConfig.getUid());
        // 引擎日志等级
        mSpeechEngine.setOptionString("log_level", "DEBUG");
        // 语音识别连接超时时间，单位 ms
        mSpeechEngine.setOptionInt("asr_conn_timeout", 3000);
        // 语音识别接收超时时间，单位 ms
        mSpeechEngine.setOptionInt("asr_recv_timeout", 5000);
        // 语音识别重连次数
        mSpeechEngine.setOptionInt("asr_max_retry_times", 0);
        // 采样率
        mSpeechEngine.setOptionInt("sample_rate", 16000);
        // 音频声道数
        mSpeechEngine.setOptionInt("channel", 2);
        // 上送的声道数
        mSpeechEngine.setOptionInt("up_channel", 2);
    }

    /**
     * 配置语音识别初始化必需参数。
     */
    private void requiredConfigs() {
        Log.d(TAG, "语音识别初始化参数-必需配置");
        // 引擎名字
        mSpeechEngine.setOptionString("engine_name", "asr");
        // 音频源，内置录音机传 "Recorder"
        mSpeechEngine.setOptionString("recorder_data_source_type", VoiceConfig.getRecorderType());
        // 语音识别服务地址
        mSpeechEngine.setOptionString("asr_address", VoiceConfig.getAsrAddress());
        // 语音识别 URI
        mSpeechEngine.setOptionString("asr_uri", VoiceConfig.getAsrUri());
        // 应用 appid
        mSpeechEngine.setOptionString("appid", VoiceConfig.getAppId());
        // 访问令牌
        mSpeechEngine.setOptionString("token", VoiceConfig.getToken());
        // 集群信息
        mSpeechEngine.setOptionString("asr_cluster", VoiceConfig.getAsrCluster()); // 集群信息
    }

    /**
     * Returns true only when the directive returns 0. It leaves isRecording alone, because that
     * flag is cleared by the 1002 callback.
     */
    public boolean finishEngine() {
        if (mSpeechEngine == null) {
            Log.w(TAG, "语音识别引擎未初始化");
            return false;
        }
        Log.i(TAG, "Directive: DIRECTIVE_FINISH_TALKING");
        // 结束录音（DIRECTIVE_FINISH_TALKING）
        int ret = mSpeechEngine.sendDirective(1100, "");
        boolean isSuccess = (ret == 0);
        if (isSuccess) {
            Log.d(TAG, "send directive(DIRECTIVE_FINISH_TALKING) success");
        } else {
            Log.w(TAG, "send directive(DIRECTIVE_FINISH_TALKING) failed, " + ret);
        }
        return isSuccess;
    }

    /**
     * PrepareEnvironment runs on every call, but once an engine exists init returns early, so
     * configuration and initEngine happen only once. A failed initEngine destroys the engine and
     * resets the field so a later init can retry. The listener is attached only after success, so
     * callbacks come from an initialized engine.
     */
    public void init(Application application) {
        Context context = application.getApplicationContext();
        // 准备 SDK 运行环境
        SpeechEngineGenerator.PrepareEnvironment(context, application);
        if (mSpeechEngine == null) {
            // 生成语音识别引擎对象
            mSpeechEngine = SpeechEngineGenerator.getInstance();
            // 创建引擎
            mSpeechEngine.createEngine();
            mSpeechEngine.setContext(context.getApplicationContext());
            Log.d(TAG, "语音识别引擎创建成功");
        } else {
            return;
        }
        Log.d(TAG, "语音识别 SDK 版本号: " + mSpeechEngine.getVersion());

        configInitParams(context);

        Log.i(TAG, "语音识别初始化.");
        int ret = mSpeechEngine.initEngine();
        if (ret != 0) {
            Log.e(TAG, "初始化失败，返回值: " + ret);
            // 销毁语音识别引擎
            destroyEngine();
            return;
        }
        Log.d(TAG, "语音识别引擎初始化成功");
        mSpeechEngine.setListener(this);
    }

    @Override
    public void onSpeechMessage(int type, byte[] data, int len) {
        // Every message, whatever its type, goes to the raw listener before this class decodes it.
        if (mSpeechListener != null) {
            mSpeechListener.onSpeechMessage(type, data, len);
        }
        switch (type) {
            case 1001: // 引擎启动
                // Payloads are decoded from the whole byte array with the platform default
                // charset.
                Log.i(TAG, "Callback: 引擎启动成功: data: " + new String(data));
                isRecording.set(true);
                break;
            case 1204: // 识别结果
                Log.i(TAG, "Callback: ASR 当前请求最终结果" + new String(data));
                // Gson maps the JSON onto VoiceText by field name. Keys with no matching field are
                // skipped.
                VoiceText voiceText = mGson.fromJson(new String(data), VoiceText.class);
                if (mOnVoiceTextListener != null) {
                    mOnVoiceTextListener.onVoiceText(voiceText);
                }
                break;
            case 2301: // 建连成功
                Log.i(TAG, "Callback: 建连成功: data: " + new String(data));
                break;
            case 1002: // 引擎关闭
                Log.i(TAG, "Callback: 引擎关闭: data: " + new String(data));
                isRecording.set(false);
                break;
            case 1600: // 音量
                try {
                    // The payload is scaled by 100, so "0.42" becomes 42.0. Text that cannot be
                    // parsed is dropped without a callback.
                    float volume = Float.parseFloat(new String(data)) * 100;
                    if (mOnVoiceTextListener != null) {
                        mOnVoiceTextListener.onVoiceVolumeChanged(volume);
                    }
                } catch (Exception e) {
                    // 忽略无法解析的音量数据
                }
                break;
            case 1003: // 错误
                Log.e(TAG, "Callback: 错误信息: " + new String(data));
                // The error JSON is parsed into VoiceError and passed on the same way as results.
                VoiceError error = mGson.fromJson(new String(data), VoiceError.class);
                if (mOnVoiceTextListener != null) {
                    mOnVoiceTextListener.onVoiceError(error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same Gson mapping as the 1204 callback, for result strings obtained elsewhere, such
     * as through the raw SpeechListener.
     */
    public VoiceText parseVoiceText(String str) {
        return mGson.fromJson(str, VoiceText.class);
    }

    /**
     * After this, mSpeechEngine is null and init can build the engine again. On an engine that was
     * never created, both steps just log warnings.
     */
    public void release() {
        stopEngine();
        // 销毁语音识别引擎
        destroyEngine();
    }

    /**
     * Holds one listener at a time, and each call replaces the previous one. Null stops the
     * decoded callbacks.
     */
    public void setOnVoiceTextListener(OnVoiceTextListener listener) {
        this.mOnVoiceTextListener = listener;
    }

    public void setSpeechListener(SpeechEngine.SpeechListener listener) {
        this.mSpeechListener = listener;
    }

    /**
     * Refuses while recording or while another start is in progress. Otherwise it sends the
     * synchronous stop first, then reapplies the session options, then sends the start directive.
     * It returns true only when both directives return 0. Any exception, including one from
     * calling it before a successful init, triggers stopEngine and returns false.
     */
    public boolean startEngine() {
        try {
            if (isRecording.get()) {
                Log.w(TAG, "语音识别引擎正在录音中");
                return false;
            }
            if (isStartEngining.compareAndSet(false, true)) {
                Log.d(TAG, "Directive: DIRECTIVE_SYNC_STOP_ENGINE");
                // The log names this directive DIRECTIVE_SYNC_STOP_ENGINE. Its failure aborts the
                // start before any options are touched.
                int ret = mSpeechEngine.sendDirective(2001, "");
                boolean isSuccess = (ret == 0);
                if (isSuccess) {
                    // 启动引擎
                    Log.d(TAG, "启动引擎");
                    Log.d(TAG, "Directive: DIRECTIVE_START_ENGINE");
                    configStartAsrParams();
                    // 启动识别引擎（DIRECTIVE_START_ENGINE）
                    ret = mSpeechEngine.sendDirective(1000, "");
                    isSuccess = (ret == 0);
                    if (isSuccess) {
                        Log.d(TAG, "send directive(DIRECTIVE_START_ENGINE) success");
                        // The success path clears the flag itself. Every other path of the call
                        // that set the flag reaches the reset at the end.
                        isStartEngining.set(false);
                        return true;
                    } else {
                        // The log marks -700 as an environment failure and any other nonzero code
                        // as a plain failure.
                        if (ret == -700) {
                            Log.e(TAG, "send directive(DIRECTIVE_START_ENGINE) ENVIRONMENT failed, " + ret);
                        } else {
                            Log.e(TAG, "send directive(DIRECTIVE_START_ENGINE) failed, " + ret);
                        }
                    }
                } else {
                    Log.e(TAG, "send directive(DIRECTIVE_SYNC_STOP_ENGINE)，返回值: " + ret);
                }
            } else {
                Log.w(TAG, "语音识别引擎正在启动中");
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "startEngine error", e);
            stopEngine();
        }
        // Reached by every path that set the flag except the success return, which clears it
        // itself.
        isStartEngining.set(false);
        return false;
    }

    public boolean stopEngine() {
        if (mSpeechEngine == null) {
            Log.w(TAG, "语音识别引擎未初始化");
            return false;
        }
        Log.i(TAG, "关闭引擎（同步）");
        Log.d(TAG, "Directive: DIRECTIVE_STOP_ENGINE");
        // The log names this directive DIRECTIVE_STOP_ENGINE. Its return code is only reported,
        // and isRecording waits for the 1002 callback.
        int ret = mSpeechEngine.sendDirective(1001, "");
        boolean isSuccess = (ret == 0);
        if (isSuccess) {
            Log.d(TAG, "send directive(DIRECTIVE_STOP_ENGINE) success");
        } else {
            Log.w(TAG, "send directive(DIRECTIVE_STOP_ENGINE) failed, " + ret);
        }
        return isSuccess;
    }

    private VoiceEngine() {

    }

    public static class Inner {
        private static final VoiceEngine INSTANCE = new VoiceEngine();

        /**
         * The private constructor keeps Inner from being instantiated, so INSTANCE is its only
         * purpose.
         */
        private Inner() {
        }
    }

    /**
     * Each method is called from onSpeechMessage on whichever thread the engine uses for that
     * callback.
     */
    public interface OnVoiceTextListener {
        void onVoiceError(VoiceError error);
        void onVoiceText(VoiceText voiceText);
        void onVoiceVolumeChanged(float volume);
    }
}
