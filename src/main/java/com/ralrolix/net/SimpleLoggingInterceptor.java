/*
 * Logs each HTTP exchange that passes through an OkHttp interceptor chain as one debug log entry.
 * intercept captures a short random id, the URL, the request headers if enabled, and a text
 * rendering of the request body, then proceeds. getRequestBody sends multipart bodies to
 * getMultipartBodyInfo and octet-stream or multipart bodies of unknown length to
 * getStreamRequestBodyInfo. Any other body is written into a buffer as UTF-8 text. The response
 * body is read fully into memory, copied into the log string and replaced by a new body so the
 * caller can still read it, and logRequest runs once per request whether proceed returns or
 * throws.
 */
package com.ralrolix.net;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 简单的HTTP日志拦截器
 * 输出请求URL、请求参数、状态码和响应参数
 */
public class SimpleLoggingInterceptor implements Interceptor{
    private static final String TAG = "SimpleHttpLogging";
    /**
     * When true, intercept captures the request headers and logRequest prints them; it is fixed at
     * construction.
     */
    private final boolean logHeaders;


    public SimpleLoggingInterceptor(boolean logHeaders) {
        this.logHeaders = logHeaders;
    }

    public SimpleLoggingInterceptor() {
        this(false); // 默认不记录请求头信息
    }


    /**
     * 获取multipart请求体信息
     */
    private String getMultipartBodyInfo(MultipartBody multipartBody) {
        // Builds one line per part: the part's Content-Disposition value if it has one, then
        // either a stream summary or the part's full content decoded as UTF-8. A part that fails
        // to write records the IOException message instead of aborting the whole summary.
        StringBuilder builder = new StringBuilder();
        builder.append("[Multipart Upload]\n");

        List<MultipartBody.Part> parts = multipartBody.parts();
        for (MultipartBody.Part part : parts) {
            RequestBody partBody = part.body();
            builder.append("  Part: ");

            // 获取Content-Disposition头以识别表单字段
            if (part.headers() != null) {
                String contentDisposition = part.headers().get("Content-Disposition");
                if (contentDisposition != null) {
                    builder.append(contentDisposition).append(", ");
                }
            }

            // Parts with an octet-stream or multipart type and an unknown length are only
            // described, not written into the buffer.
            if (isStreamBasedRequestBody(partBody)) {
                builder.append(getStreamRequestBodyInfo(partBody));
            } else {
                // 对于非流式部分，尝试读取内容
                try {
                    Buffer buffer = new Buffer();
                    // Writing into an in-memory Buffer copies the whole part, so a large part that
                    // is not a stream ends up in the log in full.
                    partBody.writeTo(buffer);
                    builder.append("Content: ");
                    builder.append(buffer.readString(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    builder.append("Error reading part: ").append(e.getMessage());
                }
            }
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * 获取请求体信息
     */
    private String getRequestBody(RequestBody requestBody) {
        // A request without a body, such as a GET, is logged as None.
        if (requestBody == null) {
            return "None";
        }

        // 检查multipart请求体
        if (requestBody instanceof MultipartBody) {
            // Multipart is checked before the stream test, so a multipart body is itemized part by
            // part even when its length is unknown.
            return getMultipartBodyInfo((MultipartBody) requestBody);
        }

        // 检查是否为流式请求体（如文件上传）
        if (isStreamBasedRequestBody(requestBody)) {
            return getStreamRequestBodyInfo(requestBody);
        }

        // 处理普通请求体
        try {
            Buffer buffer = new Buffer();
            // Every other body, for example JSON or form data, is serialized into a Buffer and
            // decoded as UTF-8; binary content with a known length also takes this path.
            requestBody.writeTo(buffer);
            return buffer.readString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "Error reading request body: " + e.getMessage();
        }
    }

    /**
     * 判断是否为基于流的请求体（文件上传等）
     */
    private boolean isStreamBasedRequestBody(RequestBody requestBody) {
        // A body without a content type is never treated as a stream.
        MediaType mediaType = requestBody.contentType();
        if (mediaType == null) {
            return false;
        }

        // The octet-stream test compares the whole type string, so a type that carries parameters
        // does not match it; multipart types match by prefix, e.g. multipart/form-data;
        // boundary=...
        String mediaTypeStr = mediaType.toString();
        // 常见的流式媒体类型
        boolean isStreamType = "application/octet-stream".equals(mediaTypeStr) ||
                mediaTypeStr.startsWith("multipart/");

        // 检查内容长度是否未知（通常流式请求体不知道具体长度）
        try {
            long contentLength = requestBody.contentLength();
            // Both conditions must hold: an octet-stream body with contentLength 2048 returns
            // false and is logged in full, while the same type with -1 is only summarized.
            return isStreamType && contentLength == -1;
        } catch (Exception e) {
            // 如果无法获取长度，仅按媒体类型判断
            return isStreamType;
        }
    }

    /**
     * 获取流式请求体信息
     */
    private String getStreamRequestBodyInfo(RequestBody requestBody) {
        // Produces a one-line summary without reading the body, so its size is always reported as
        // unknown.
        StringBuilder builder = new StringBuilder();
        builder.append("[Stream Upload] ");

        // 获取内容类型
        MediaType mediaType = requestBody.contentType();
        if (mediaType != null) {
            builder.append("Content-Type: ").append(mediaType.toString());
        } else {
            builder.append("Content-Type: unknown");
        }

        // 流式请求通常无法在事先知道大小
        builder.append(", Size: unknown (streaming)");

        return builder.toString();
    }

    /**
     * Everything about the request is captured before proceed, so it can still be logged if
     * proceed throws; the response is logged only after its body has been buffered.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        // 1. 生成请求ID
        String requestId = UUID.randomUUID().toString().substring(0, 8);

        // 获取请求
        Request request = chain.request();

        // 2. 记录请求URL
        String requestUrl = request.url().toString();

        // 记录请求头
        String requestHeaders = "";
        if (logHeaders) {
            requestHeaders = request.headers().toString();
        }

        // 3. 记录请求体
        String requestBody = getRequestBody(request.body());

        // 变量用于记录响应信息
        int statusCode = -1;
        // statusCode stays -1 and responseBodyStr stays empty if proceed throws, which lets
        // logRequest tell a failed call from a non-200 response.
        String responseBodyStr = "";

        try {
            // 执行请求
            Response response = chain.proceed(request);

            // 获取状态码
            statusCode = response.code();

            // 4. 记录响应参数（响应体）
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                BufferedSource source = responseBody.source();
                // Requesting Long.MAX_VALUE bytes loads the whole body into the source's buffer
                // without consuming it, and blocks until the body has fully arrived.
                source.request(Long.MAX_VALUE);
                // The body is read only through clones, which leave this buffer intact: one clone
                // becomes the log text, another the bytes of the replacement body.
                Buffer buffer = source.getBuffer();

                // 读取响应内容
                responseBodyStr = buffer.clone().readString(StandardCharsets.UTF_8);

                // 重新创建响应体
                MediaType contentType = responseBody.contentType();
                // The replacement body keeps the original content type, so downstream code reads
                // the same payload, now from memory.
                ResponseBody newResponseBody = ResponseBody.create(buffer.clone().readByteArray(), contentType);

                // 返回新的响应对象（因为原来的体已经被消费）
                response = response.newBuilder().body(newResponseBody).build();
            }

            // 5. 格式化输出日志
            logRequest(requestId, requestUrl, requestHeaders, requestBody, statusCode, responseBodyStr, null);

            return response;
        } catch (Exception e) {
            // 6. 记录异常
            logRequest(requestId, requestUrl, requestHeaders, requestBody, statusCode, responseBodyStr, "Exception: " + e.getMessage());
            // The exception is rethrown unchanged after logging. A failure while buffering the
            // response body is logged with the status code already set.
            throw e;
        }
    }

    /**
     * 格式化输出日志
     */
    private void logRequest(String requestId, String url, String headers, String requestBody,
                            int statusCode, String responseBody, String error) {
        // Assembles one framed, multi-line message and writes it with a single Log.d call.
        StringBuilder builder = new StringBuilder();
        builder.append("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\n");
        builder.append(" HTTP Request Completed: ").append(requestId).append("]\n");
        builder.append(" URL: ").append(url).append("\n");

        // Headers are printed only when the flag is on and something was captured.
        if (logHeaders && !headers.isEmpty()) {
            builder.append(" Headers:\n").append(headers);
        }

        builder.append(" Request Body: ").append(requestBody).append("\n");
        builder.append(" Status Code: ").append(statusCode).append("\n");
        builder.append(" Response Body: ").append(responseBody);

        // The error line appears for an exception or for any status other than 200, so a 204 or
        // 304 is marked as Non-200 response; -1 means no status arrived, and on its own it does
        // not add the line.
        if (error != null || (statusCode != -1 && statusCode != 200)) {
            builder.append("\n Error: ");
            if (error != null) {
                builder.append(error);
            } else {
                builder.append(" Non-200 response");
            }
        }

        builder.append("\n\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");

        Log.d(TAG, builder.toString());
    }
}
