/*
 * Manages one server-sent event connection per instance, with its state held in an AtomicInteger.
 * connect moves IDLE to CONNECTING and posts the real request to the main thread's Handler,
 * delayed so that at least 500 ms pass after the last close. The listener from generateListener
 * moves the state to CONNECTED, RECEIVING or FAILURE and forwards each callback to the caller's
 * listener. handleClose cancels the source, records the close time and goes through CLOSED back to
 * IDLE so the next connect is accepted. The url field is read when the delayed task runs, so
 * setUrl must come before then.
 */
package com.ralrolix.sse;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.ralrolix.net.ServerInterceptor;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.jetbrains.annotations.NotNull;

public class SseClient2 {
    // region tag
    private static final String TAG = "SseClient2";

    // endregion

    // region 状态常量

    @IntDef({STATE_IDLE, STATE_CONNECTING, STATE_CONNECTED, STATE_RECEIVING, STATE_CLOSED, STATE_FAILURE})
    public @interface State {
    }

    /**
     * These values match the State annotation; stateToString maps any other number to UNKNOWN.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_RECEIVING = 3;
    public static final int STATE_CLOSED = 4;
    public static final int STATE_FAILURE = 5;

    /**
     * Holds the current state; every change goes through compareAndSet in transitionState.
     */
    private final AtomicInteger currentState = new AtomicInteger(STATE_IDLE);

    // endregion

    public static String stateToString(@State int state) {
        switch (state) {
            case STATE_IDLE:
                return "IDLE";
            case STATE_CONNECTING:
                return "CONNECTING";
            case STATE_CONNECTED:
                return "CONNECTED";
            case STATE_RECEIVING:
                return "RECEIVING";
            case STATE_CLOSED:
                return "CLOSED";
            case STATE_FAILURE:
                return "FAILURE";
            default:
                return "UNKNOWN";
        }
    }

    // 方便调试的状态转换日志
    private boolean transitionState(@State int expectState, @State int newState) {
        // Asking to move to the same state returns true without checking, logging or notifying,
        // e.g. RECEIVING to RECEIVING on every event after the first.
        if (expectState == newState) {
            return true;
        }

        // Fails when the real state is no longer expectState, for example when close and a
        // callback race; the caller gets false and the listener is not told.
        boolean success = currentState.compareAndSet(expectState, newState);

        Log.d(TAG, String.format("State Transition: %s -> %s %s",
                stateToString(expectState),
                stateToString(newState),
                success ? "true" : "false"));

        // The listener runs on whichever thread made the transition, the main thread or an OkHttp
        // thread.
        if (success && stateChangeListener != null) {
            stateChangeListener.onStateChanged(expectState, newState);
        }

        return success;
    }

    // 最小连接间隔（500ms）
    private static final long RECONNECT_INTERVAL = 500;

    // region OkHttp

    private OkHttpClient client;

    private EventSource eventSource;

    private EventSourceListener listener;


    // endregion

    private StateChangeListener stateChangeListener;

    /**
     * Written by cleanupResources on each close and read by connect to compute the delay; volatile
     * because these can run on different threads.
     */
    private volatile long lastClosedTime = 0;
    /**
     * Delayed connects are posted here, so doConnect always starts on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest task, which is the one close and handleClose remove.
     */
    private Runnable delayedConnectTask;

    private String url;

    private String token;

    public SseClient2() {
        initHttpClient();
    }

    private void initHttpClient() {
        // A read timeout of 0 disables it, so a quiet stream stays open. SseInterceptor is added
        // first, so it is the outer interceptor and sees the response after ServerInterceptor.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                // 连接超时
                .connectTimeout(15, TimeUnit.SECONDS)
                // 建连后读取超时
                .readTimeout(0, TimeUnit.SECONDS)
                .addInterceptor(new SseInterceptor())
                .addInterceptor(new ServerInterceptor())
                // SSE连接不应由OkHttp自动处理重试
                .retryOnConnectionFailure(false);

        client = builder.build();
    }

    private String getStateString() {
        return stateToString(getState());
    }


    // API
    public void setListener(EventSourceListener listener) {
        // The field is read inside each callback, so replacing it affects a stream that is already
        // running; it may be null.
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStateChangeListener(StateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    // 对外API（线程安全）
    public void connect(String body) {
        // Uses the token from setToken; a null or empty token sends an empty Authorization value.
        connect(token, body);
    }

    public void connect(String token, String body) {
        // Only an IDLE client accepts a connect; calls made while connecting, connected or
        // receiving are dropped with a warning.
        if (!transitionState(STATE_IDLE, STATE_CONNECTING)) {
            Log.w(TAG, "connect failed: invalid state = " + getStateString());

            return;
        }

        long current = SystemClock.elapsedRealtime();
        // A close 200 ms ago gives 500 - 200 = 300 ms of delay; a close 800 ms ago gives -300,
        // clamped to 0.
        long interval = RECONNECT_INTERVAL - (current - lastClosedTime);

        long delay = Math.max(interval, 0);
        // The lambda captures the token and body passed in now, not the token field at run time.
        delayedConnectTask = () -> invokeConnect(this, token, body);
        Log.d(TAG, "connect: " + getStateString() + ", delayMillis: " + delay);

        // 使用Handler管理延迟任务，方便取消
        mainHandler.postDelayed(delayedConnectTask, delay);
    }

    /**
     * Removes a pending delayed connect, then cancels any open source. A connect that never
     * started goes back to IDLE here; otherwise the source's callbacks change the state.
     */
    public void close() {
        Log.d(TAG, "user close, " + getStateString());
        // 移除待执行的延迟任务
        mainHandler.removeCallbacks(delayedConnectTask);

        // 如果当前是空闲、关闭或失败状态，则无需操作
        int state = getState();
        // FAILURE is included because handleClose follows every failure and moves the state on
        // from there.
        if (state == STATE_IDLE || state == STATE_CLOSED || state == STATE_FAILURE) {
            return;
        }

        // While the delayed task is pending, eventSource is still null, so removing the task and
        // resetting to IDLE is enough.
        if (state == STATE_CONNECTING && eventSource == null) {
            transitionState(STATE_CONNECTING, STATE_IDLE);
            return;
        }

        cancelEventSource();
    }

    // 实际连接逻辑
    private void doConnect(String token, String body) {
        // 执行实际的连接操作
        executeRealConnect(this.url, token, body);
    }

    private void executeRealConnect(String url, String token, String prompt) {
        // The body string is sent as application/json whatever it contains.
        RequestBody body = RequestBody.create(prompt, MediaType.get("application/json"));

        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", TextUtils.isEmpty(token) ? "" : "Bearer " + token)
                .header("X-VERSION", String.format("ANDROID-%s", "1.2.7.0"))
                // `Accept`头部设置为`*/*`
                .header("Accept", "*/*")
                .post(body)
                .build();

        Log.d(TAG, "start connect prompt: " + prompt + ", " + getStateString());

        // 启动新连接
        eventSource = EventSources.createFactory(client).newEventSource(request, generateListener());
    }


    /**
     * Each connect gets a new listener that updates the state first and then passes the same
     * callback on to the caller's listener.
     */
    private EventSourceListener generateListener() {
        return new EventSourceListener() {
            @Override
            public void onOpen(@NotNull EventSource eventSource, @NotNull Response response) {
                Log.d(TAG, "onOpen: " + response.code() + ", " + response.message()
                        + ", " + getStateString());

                // Any status other than 200 counts as failure, and when that transition succeeds
                // the connection is closed at once.
                boolean success = response.code() == 200;
                @State int newState = success ? STATE_CONNECTED : STATE_FAILURE;
                boolean result = transitionState(STATE_CONNECTING, newState);

                // 检查response状态，如果不是200，则进行处理
                if (result && !success) {
                    // 使用状态保护进入CLOSED状态
                    handleClose("onOpenError");
                }

                if (listener != null) {
                    listener.onOpen(eventSource, response);
                }
            }

            @Override
            public void onClosed(@NotNull EventSource eventSource) {
                // A normal end of stream: handleClose returns the state to IDLE before the
                // caller's listener hears of it.
                Log.d(TAG, "onClosed: currentState, " + getStateString());

                // 尝试进行正常close
                handleClose("onClosed");

                if (listener != null) {
                    listener.onClosed(eventSource);
                }
            }

            // Every event moves the state to RECEIVING from whatever it was; only the first one
            // actually changes it.
            @Override
            public void onEvent(@NotNull EventSource eventSource, @Nullable String id, @Nullable String type, @NotNull String data) {
                // 使用原子操作切换状态
                transitionState(getState(), STATE_RECEIVING);
                Log.d(TAG, "onEvent: " + data);

                if (listener != null) {
                    listener.onEvent(eventSource, id, type, data);
                }
            }

            @Override
            public void onFailure(@NotNull EventSource eventSource, @Nullable Throwable t, @Nullable Response response) {
                Log.d(TAG, "onFailure: currentState, " + getStateString());

                if (t != null) {
                    t.printStackTrace();
                } else {
                    Log.e(TAG, "onFailure: Throwable is null");
                }

                // FAILURE is set from any state, then handleClose takes it through CLOSED to IDLE,
                // so a failed client can connect again.
                transitionState(getState(), STATE_FAILURE);
                handleClose("onFailure");

                if (listener != null) {
                    listener.onFailure(eventSource, t, response);
                }
            }
        };
    }

    // 统一的状态处理方法
    private void handleClose(String reason) {
        // 移除待执行的延迟任务
        mainHandler.removeCallbacks(delayedConnectTask);

        Log.d(TAG, "handleClose. Reason: " + reason + ", " + getStateString());

        int state = getState();
        // Returns early when already IDLE or CLOSED, so the handleClose calls from both onOpen and
        // onClosed close the connection only once.
        if (state == STATE_IDLE || state == STATE_CLOSED) {
            // 重复关闭 忽略
            return;
        }

        // 先关闭连接
        cancelEventSource();
        // Recording the close time here makes the next connect wait for the rest of the 500 ms
        // interval.
        cleanupResources();

        // 状态保护
        boolean success = transitionState(getState(), STATE_CLOSED);
        // If another thread changed the state in between, the compareAndSet fails and the state is
        // left as it is.
        if (success) {
            // 重置状态（线程安全）
            transitionState(STATE_CLOSED, STATE_IDLE);
        }
    }

    private void cancelEventSource() {
        // The field is cleared after cancel; close checks it to tell a pending connect from one
        // that has started.
        EventSource source = eventSource;
        if (source != null) {
            source.cancel();
            eventSource = null;
        }
    }

    // 辅助方法：清理资源
    private void cleanupResources() {
        try {
            lastClosedTime = SystemClock.elapsedRealtime();
            Log.d(TAG, "Resources cleaned up");
        } catch (Exception e) {
            Log.e(TAG, "Resource cleanup error", e);
        }
    }

    // 状态查询
    public int getState() {
        return currentState.get();
    }

    public boolean isConnected() {
        return getState() == STATE_CONNECTED;
    }

    public boolean isIdle() {
        return getState() == STATE_IDLE;
    }

    public boolean isReceiving() {
        return getState() == STATE_RECEIVING;
    }

    // 状态监听接口
    public interface StateChangeListener {
        void onStateChanged(@State int oldState, @State int newState);
    }


    /**
     * Runs from the main-thread Handler, so doConnect reads the url field only at that moment.
     */
    private static void invokeConnect(SseClient2 client, String token, String body) {
        client.doConnect(token, body);
    }

}
