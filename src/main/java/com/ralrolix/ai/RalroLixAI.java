/*
 * Gives the app one shared entry point for streamed chat answers. It owns an SSE client and a
 * dispatcher that buffers and paces the incoming events. ask refreshes the login token, stores the
 * listener and opens the connection. Parsed events then pass through the dispatcher to the consume
 * listener set in the constructor, which posts to the main thread before calling the answer
 * listener. cancel closes the stream and then flushes what is still queued. release drops the
 * listener, closes the stream and empties the queue.
 */
package com.ralrolix.ai;

import android.os.Handler;
import android.os.Looper;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.sse.SseClient2;
import com.ralrolix.sse.SseResponse;

public class RalroLixAI {
    private static final String SSE_URL = "https://api.chat-service.example/ralrolix/api/dispatch/chat/completion";
    private static final String TAG = "RalroLixAI";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final StreamDataDispatcher dispatcher;
    private final SseClient2 sseClient;
    private OnAnswerListener answerListener;

    public static class Inner {
        private static final RalroLixAI INSTANCE = new RalroLixAI();

        public static RalroLixAI getSharedInstance() {
            return INSTANCE;
        }

        private Inner() {
        }
    }

    public static RalroLixAI getInstance() {
        return Inner.getSharedInstance();
    }

    private RalroLixAI() {
        sseClient = new SseClient2();
        sseClient.setToken(MmkvManager.getInstance().getString("loginToken"));
        sseClient.setUrl(SSE_URL);
        dispatcher = new StreamDataDispatcher(sseClient);
        dispatcher.setOnConsumeListener(new StreamDataDispatcher.DataConsumer() {
            @Override
            public void onConsume(SseResponse response) {
                if (answerListener != null) {
                    // The listener is checked again inside the posted task because release may
                    // null it between posting and running, so late events are dropped.
                    handler.post(() -> {
                        if (answerListener != null) {
                            answerListener.onAnswer(response);
                        }
                    });
                }
            }
        });
    }


    /**
     * 提问
     *
     * @param question  问题
     * @param listener 响应监听
     */
    public void ask(String question, OnAnswerListener listener) {
        // The token is read again on every call, so a login that happened after construction is
        // used for this request.
        sseClient.setToken(MmkvManager.getInstance().getString("loginToken"));
        this.answerListener = listener;
        sseClient.connect(question);
    }

    /**
     * 取消操作
     */
    public void cancel() {
        // Closing first stops new events from arriving; flush then hands over the queued ones at
        // once instead of at the paced rate, unless the dispatcher is paused.
        close();
        flush();
    }

    /**
     * 关闭会话
     */
    public void close() {
        sseClient.close();
    }

    /**
     * 判断是否空闲
     */
    public boolean isIdle() {
        return sseClient.isIdle();
    }

    public boolean isStreamDataConsuming() {
        return dispatcher.isStreamDataConsuming();
    }

    /**
     * 暂停数据
     */
    public void pause() {
        dispatcher.pause();
    }

    public void release() {
        this.answerListener = null;
        close();
        dispatcher.release();
    }

    public void resume() {
        dispatcher.resume();
    }

    public void setOnStateChangeListener(SseClient2.StateChangeListener stateChangeListener) {
        sseClient.setStateChangeListener(stateChangeListener);
    }

    private void flush() {
        dispatcher.flush();
    }

    public interface OnAnswerListener {
        /**
         * 回答的结果
         *
         * @param response sse响应数据
         */
        void onAnswer(SseResponse response);
    }
}
