/*
 * Rewrites JSON error responses so that OkHttp's event source reports them as failures. A response
 * whose Content-Type is not JSON, or that has no body, passes through untouched. A JSON body is
 * read in full and its code field parsed. If the code is in the fixed list, the response comes
 * back with status 500, a text/event-stream content type and the same body; otherwise the body is
 * rebuilt unchanged, because reading it consumed the original.
 */
package com.ralrolix.sse;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class SseInterceptor implements Interceptor {

    private final static String TAG = "SseInterceptor";
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_JSON = "application/json";
    private static final String CONTENT_TYPE_EVENT_STREAM = "text/event-stream";

    /**
     * Filled in by an anonymous subclass's initializer; a code not in this list keeps the original
     * status.
     */
    private final List<Integer> codes = new ArrayList<Integer>() {
        {
            add(4001);
            add(1001);
            add(4002);
            add(4003);
            add(2001);
            add(2002);
            add(2005);
        }
    };

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Response originalResponse = chain.proceed(request);

        String contentType = originalResponse.header(HEADER_CONTENT_TYPE);
        // contains also accepts types with parameters, e.g. application/json; charset=utf-8.
        if (contentType == null || !contentType.contains(CONTENT_TYPE_JSON)) {
            return originalResponse;
        }

        ResponseBody body = originalResponse.body();
        if (body == null) {
            return originalResponse;
        }

        String bodyString;
        // try-with-resources closes the original body after string() has read it, so each path
        // below must return a new body.
        try (ResponseBody closingBody = body) {
            bodyString = closingBody.string();
        }

        // -1 stays when the body is not valid JSON, and optInt gives 0 when code is missing;
        // neither value is in the list, so such responses pass through.
        int code = -1;

        try {
            // 响应体形如 {"code":..., "msg":...}
            JSONObject jsonObject = new JSONObject(bodyString);
            code = jsonObject.optInt("code");

            // 打印json数据
            String msg = jsonObject.optString("msg");
            Log.d(TAG, "SseInterceptor -> code: " + code + ", msg: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (codes.contains(code)) {
            // 需要转换为SSE格式
            ResponseBody newBody = ResponseBody.create(bodyString, MediaType.get(CONTENT_TYPE_EVENT_STREAM));
            return originalResponse.newBuilder()
                    .code(500) // code设置为非200, 触发onFailure回调
                    .removeHeader(HEADER_CONTENT_TYPE)
                    .header(HEADER_CONTENT_TYPE, CONTENT_TYPE_EVENT_STREAM)
                    .body(newBody)
                    .build();
        } else {
            // 重构响应（因为原始body已被关闭）
            ResponseBody newBody = ResponseBody.create(bodyString, MediaType.get(CONTENT_TYPE_JSON));
            return originalResponse.newBuilder().body(newBody).build();
        }
    }
}
