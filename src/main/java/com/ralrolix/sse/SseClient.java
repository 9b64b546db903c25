/*
 * Opens a server-sent event stream by POSTing a JSON body to a fixed chat completion endpoint and
 * exposes its events as an RxJava Observable. A lazily created singleton holds one OkHttp client.
 * The event source is static, so each connect cancels the stream started last before it starts a
 * new one. Each event's data string goes to a fresh PublishSubject, which completes when the
 * stream closes and errors on failure, turning a JSON error body into an SseException when it can.
 * Two overloads read the stored login token through MmkvManager, and one of them also builds the
 * request JSON from chat fields.
 */
package com.ralrolix.sse;

import android.text.TextUtils;
import android.util.Log;

import com.ralrolix.net.ServerInterceptor;
import com.ralrolix.manager.MmkvManager;
import com.ralrolix.utils.Consts;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.json.JSONObject;

public class SseClient {

    private final static String TAG = "SseClient";
    /**
     * Static and shared by all calls, so only the most recently started stream is kept, and only
     * that one is cancelled by closed().
     */
    private static EventSource eventSource;
    private static final String sseUrl = "https://api.chat-service.example/app/api/dispatch/chat/completion";

    private OkHttpClient client;
    private static volatile SseClient instance;

    private SseClient() {
        // The 10 second read timeout applies between reads, so a stream that stays silent for
        // longer ends in onFailure.
        client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new ServerInterceptor())
                .build();
    }

    /**
     * Double-checked locking on the volatile field creates the client once, even if several
     * threads call this at the same time.
     */
    public static SseClient getInstance() {
        if (instance == null) {
            synchronized (SseClient.class) {
                if (instance == null) {
                    instance = new SseClient();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if no stream was ever started; cancelling does not clear the field.
     */
    public void closed() {
        if (eventSource != null) {
            eventSource.cancel();
        }
    }

    /**
     * Every call returns a new subject that carries only the events of the stream it started. Once
     * that subject completes or errors, it delivers nothing more.
     */
    public Observable<String> connect(String token, String requestBody) {
        // The whole request body, including the prompt, goes to the debug log.
        Log.d(TAG, "body = " + requestBody);

        RequestBody body = RequestBody.create(requestBody, Consts.JSON_MEDIA_TYPE);
        // An empty or null token still sends an Authorization header, with an empty value.
        Request request = new Request.Builder()
                .url(sseUrl)
                .header("Content-Type", "application/json")
                .header("Authorization", TextUtils.isEmpty(token) ? "" : "Bearer " + token)
                .post(body)
                .build();

        // The stream started earlier is cancelled first, so each connect replaces the previous
        // stream instead of running beside it.
        closed();
        // A PublishSubject delivers only items emitted after subscription, so events that arrive
        // before the caller subscribes are lost.
        final PublishSubject<String> subject = PublishSubject.create();
        EventSource.Factory eventSourceFactory = EventSources.createFactory(client);
        eventSource = eventSourceFactory.newEventSource(request, new EventSourceListener() {
            @Override
            public void onOpen(EventSource eventSource, Response response) {
                Log.d(TAG, "onOpen: " + response.code());
            }

            @Override
            public void onClosed(EventSource eventSource) {
                Log.d(TAG, "onClosed: " + eventSource);
                subject.onComplete();
            }

            @Override
            public void onEvent(EventSource eventSource, String id, String type, String data) {
                Log.d(TAG, "onEvent: " + data);

                // Only the data field is forwarded; the event id and type are dropped.
                subject.onNext(data);
            }

            @Override
            public void onFailure(EventSource eventSource, Throwable t, Response response) {
                // 如果没有res, 那么就是网络异常了, 不在尝试解析respone
                if (response == null) {
                    subject.onError(t);
                    return;
                }

                if (t != null) {
                    Log.d(TAG, "onFailure: " + t.getMessage());
                }

                // A 200 response whose body parses as a code/msg object becomes an SseException,
                // e.g. a body with code 4001 makes the subscriber receive an SseException carrying
                // 4001 and the msg text.
                Throwable exception = null;
                try {
                    int code = response.code();
                    // A non-200 status throws here. The catch below then prefers the original
                    // throwable and falls back to this exception, whose message carries the code.
                    if (code != 200) { // 非正确请求直接返回错误码
                        throw new Exception("network error " + code);
                    }

                    ResponseBody body = response.body();
                    if (body == null) {
                        throw new Exception("response body is null");
                    }
                    // string() reads the body to the end and closes it, so it can be read only
                    // once.
                    String json = body.string();

                    Log.d(TAG, "onFailure jsonString: " + json);

                    // 响应体形如 {"code":..., "msg":...}
                    JSONObject jsonObject = new JSONObject(json);
                    // getInt and getString throw if a key is missing or has the wrong type, which
                    // also leads to the catch.
                    int errorCode = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");

                    exception = new SseException(errorCode, msg);
                } catch (Exception e) {
                    // 如果解析异常, 直接返回请求失败的Throwable
                    exception = t != null ? t : e;
                }

                // Every path past the null-response check ends in exactly one onError.
                subject.onError(exception);
            }
        });

        return subject;
    }

    public Observable<String> connect(String requestBody) {
        // Reads the token stored under loginToken; an empty value gives an empty Authorization
        // header.
        String token = MmkvManager.getInstance().getString("loginToken");
        return connect(token, requestBody);
    }

    public Observable<String> connect(String chatSessionId, String prompt, int parentMessageId,
                                      boolean thinkingEnabled, boolean searchEnabled) {
        String token = MmkvManager.getInstance().getString("loginToken");

        JSONObject json = new JSONObject();
        // The catch ignores any Throwable, so a put that fails just leaves that field out of the
        // body.
        try {
            json.put("chatSessionId", chatSessionId);
            json.put("prompt", prompt);
            json.put("parentMessageId", parentMessageId);
            json.put("thinkingEnabled", thinkingEnabled);
            json.put("searchEnabled", searchEnabled);
        } catch (Throwable e) {
        }

        return connect(token, json.toString());
    }
}
