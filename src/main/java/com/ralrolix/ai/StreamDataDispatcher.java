/*
 * Bridges OkHttp server-sent events into a StreamDataProcessor and out to a single consumer. As
 * the SSE listener, it turns each non-empty event into an SseResponse in state 1 and each failure
 * into a state-2 response typed [ERROR] or [CANCEL], then queues both. The processor later hands
 * items back through onConsume, which forwards them to the listener given to setOnConsumeListener.
 * On a flush, the processor calls onMerge to combine the backlog.
 */
package com.ralrolix.ai;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrolix.sse.SseClient2;
import com.ralrolix.sse.SseException;
import com.ralrolix.sse.SseResponse;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.json.JSONObject;

public class StreamDataDispatcher extends EventSourceListener implements StreamDataProcessor.DataConsumer<SseResponse> {
    private static final String TAG = "StreamDataDispatcher";
    private final AtomicBoolean isFirstData = new AtomicBoolean(true);
    private final Gson gson = new Gson();
    private final StreamDataProcessor<SseResponse> streamDataProcessor;
    private final SseClient2 sseClient2;
    private DataConsumer listener;

    public StreamDataDispatcher(SseClient2 sseClient2) {
        this.sseClient2 = sseClient2;
        streamDataProcessor = new StreamDataProcessor<>(this);
        sseClient2.setListener(this);
    }

    @NonNull
    private static Throwable getThrowable(@Nullable Throwable t, @Nullable Response response) {
        if (null != response) {
            try {
                int code = response.code();
                ResponseBody body = response.body();
                if (null != body) {
                    // OkHttp's string() consumes the body, so it can be read only once.
                    String string = body.string();
                    JSONObject errorJson = new JSONObject(string);
                    int sseStatusCode = errorJson.getInt("code");
                    String sseErrorMsg = errorJson.getString("msg");
                    t = new SseException(sseStatusCode, sseErrorMsg);
                } else {
                    t = new Exception("network error " + code);
                }
            } catch (Exception e) {
                if (null == t) {
                    t = e;
                }
            }
        }
        if (null == t) {
            t = new Exception("unknown error");
        }
        return t;
    }

    private void produce(SseResponse data) {
        streamDataProcessor.processNewData(data);
    }

    public void flush() {
        streamDataProcessor.flush();
    }

    public boolean isStreamDataConsuming() {
        return streamDataProcessor.isConsuming();
    }

    @Override
    public void onClosed(@NonNull EventSource eventSource) {
        super.onClosed(eventSource);
    }

    @Override
    public void onEvent(
            @NonNull EventSource eventSource, @Nullable String id,
            @Nullable String type, @NonNull String data) {
        super.onEvent(eventSource, id, type, data);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        SseResponse response;
        // [DONE] is the end marker and is not JSON, so it is wrapped directly instead of being
        // parsed.
        if ("[DONE]".equals(data)) {
            response = new SseResponse("[DONE]");
        } else {
            response = gson.fromJson(data, SseResponse.class);
        }
        response.setResponseState(1);
        response.updateText();
        produce(response);
    }

    @Override
    public void onFailure(@NonNull EventSource eventSource, @Nullable Throwable t, @Nullable Response response) {
        super.onFailure(eventSource, t, response);
        Throwable throwable = getThrowable(t, response);
        Log.d(TAG, "onFailure: " + throwable);

        SseResponse res = new SseResponse();
        res.setResponseState(2);
        if (throwable instanceof SseException) {
            SseException exception = (SseException) throwable;
            res.setErrorCode(exception.getCode());
            res.setErrorMessage(exception.getMsg());
            res.setType("[ERROR]");
        } else {
            String errorMessage = throwable.getMessage();
            // These exact messages are reported to the UI as a paused generation rather than a
            // server error; anything else becomes the generic busy message.
            if ("Canceled".equals(errorMessage) || "stream was reset: CANCEL".equals(errorMessage) || "Socket closed".equals(errorMessage)) {
                res.setType("[CANCEL]");
                res.setErrorMessage("已暂停生成");
            } else {
                res.setType("[ERROR]");
                res.setErrorMessage("服务器繁忙，请稍后再试");
            }
        }
        produce(res);
    }

    @Override
    public List<SseResponse> onMerge(List<SseResponse> data) {
        return SseResponse.merge(data);
    }

    @Override
    public void onOpen(@NonNull EventSource eventSource, @NonNull Response response) {
        super.onOpen(eventSource, response);
    }

    public void pause() {
        streamDataProcessor.pause();
    }

    public void release() {
        // Empties the queue and clears the consuming flag; a pass already scheduled then finds the
        // queue empty and marks itself finished.
        streamDataProcessor.clear();
    }

    public void resume() {
        streamDataProcessor.resume();
    }

    public void setOnConsumeListener(DataConsumer listener) {
        this.listener = listener;
    }

    @Override
    public void onConsume(SseResponse data) {
        if (null != listener) {
            listener.onConsume(data);
        }
    }

    /**
     * Base for outside listeners such as the one RalroLixAI installs: the dispatcher only calls
     * their onConsume and does the merging itself.
     */
    public abstract static class DataConsumer implements StreamDataProcessor.DataConsumer<SseResponse> {

        /**
         * 此处不合并
         */
        @Override
        public List<SseResponse> onMerge(List<SseResponse> data) {
            return null;
        }
    }
}
