/*
 * Wraps blocking OkHttp calls in RxJava Observables for JSON POSTs, GETs, multipart file, image
 * and stream uploads, and file downloads. Each public method returns an Observable whose subscribe
 * callback runs a private send method, so the network call runs synchronously on the subscribing
 * thread and is repeated for each subscription. The private senders follow one pattern: execute
 * the call, emit the body string and complete on a 2xx status, otherwise emit an IOException
 * carrying the status code. Most calls share one static client; the updateFile overload that takes
 * a media type builds its own client with longer timeouts.
 */
package com.ralrolix.net;

import android.util.Log;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.utils.Consts;
import com.google.gson.Gson;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient {
    /**
     * Used by every request except updateFile. It has 15 second connect, read and write timeouts,
     * and both interceptors run on each call in the order they were added.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .addInterceptor(new HeaderInterceptor())
            .addInterceptor(new ServerInterceptor())
            .build();

    private static final String TAG = "ralrolix_httpclient";
    private static final Gson gson = new Gson();

    /**
     * Cold Observable: nothing is sent until subscription, and each subscriber triggers its own
     * POST. It emits exactly one value, the raw response body, and then completes.
     */
    public static Observable<String> makeRequest(String url, String postBody) {
        return Observable.create(emitter -> sendPostRequest(postBody, url, emitter));
    }

    /**
     * Works like makeRequest, but the extra code travels in the X-AK request header.
     */
    public static Observable<String> makeVerifyCodeRequest(String url, String postBody, String code) {
        return Observable.create(emitter -> sendVerifyCodeRequest(postBody, url, code, emitter));
    }

    @SneakyThrows
    private static void sendPostRequest(String postBody, String url, ObservableEmitter<String> emitter) {
        RequestBody requestBody = RequestBody.create(postBody, Consts.JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        // Try-with-resources closes the response once string() has read the whole body. A non-2xx
        // status such as 404 becomes an error with the message "code = 404".
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException( "code = " + response.code()));
            } else {
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException = " + e);
            // The original exception is only logged. Subscribers receive a fixed message, so they
            // cannot tell a timeout from a refused connection.
            emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
        }
    }

    @SneakyThrows
    private static void sendVerifyCodeRequest(String postBody, String url, String code, ObservableEmitter<String> emitter) {
        RequestBody requestBody = RequestBody.create(postBody, Consts.JSON_MEDIA_TYPE);
        // header() replaces any X-AK value already on the builder rather than adding a second one.
        Request request = new Request.Builder()
                .url(url)
                .header("X-AK", code)
                .post(requestBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException( "code = " + response.code()));
            } else {
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException = " + e);
            emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
        }
    }

    /**
     * Defaults the part's media type to application/octet-stream.
     */
    public static Observable<String> updateFile(String url, File file) {
        return updateFile(url, file, MediaType.parse("application/octet-stream"));
    }

    /**
     * Builds its own client on every call, with 30 second timeouts; HeaderInterceptor adds the
     * login token.
     */
    public static Observable<String> updateFile(String url, File file, MediaType mediaType) {
        // 指定 MediaType 和文件
            // 创建自定义 OkHttpClient
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .addInterceptor(new HeaderInterceptor())
                    .addInterceptor(new ServerInterceptor())
                    .build();


        // A file-backed body reads from disk only when the request is written, so the file must
        // still exist when the Observable is subscribed, not just when this method is called.
        RequestBody requestBody = RequestBody.create(file, mediaType);

        // 创建带文件的请求体
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

        MmkvManager.getInstance().getString("loginToken");
        // 发送文件的 POST 请求
        return Observable.create(emitter -> sendFile(multipartBody, url, okHttpClient, emitter));
    }

    /**
     * Sends a single multipart part named "file", typed with the image media type, through the
     * shared 15 second client.
     */
    public static Observable<String> updateImageFile(String url, File file) {
        // 指定 MediaType 和文件
        RequestBody requestBody = RequestBody.create(file, Consts.IMAGE_MEDIA_TYPE);

        // 创建带文件的请求体
        MultipartBody.Part multipartBody = MultipartBody.Part.createFormData("file", file.getName(), requestBody);

// 发送文件的 POST 请求
        return Observable.create(emitter -> sendImageFile(multipartBody, url, emitter));
    }

    /**
     * The stream can be consumed only once: sendStream closes it, so a second subscription to the
     * same Observable finds it already read or closed.
     */
    public static Observable<String> updateStream(String url, String fileName, InputStream inputStream) {
        return Observable.create(emitter -> sendStream(inputStream, url, fileName, emitter));
    }

    /**
     * Wraps the id into a JSON object of the form {"id": id} and posts it. JSONObject.put with a
     * literal key and a string value is not expected to reach the rethrow.
     */
    public static Observable<String> downloadFile(String url, String id, File file) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        RequestBody plainRequestBody = RequestBody.create(obj.toString(), Consts.JSON_MEDIA_TYPE);
        return downloadFile(url, plainRequestBody, file);
    }

    /**
     * Emits "success" once the file is written, or emits the body text instead when the server
     * answers with JSON.
     */
    public static Observable<String> downloadFile(String url, RequestBody plainRequestBody, File file) {
        return Observable.create(emitter -> downloadToFile(url, plainRequestBody, file, emitter));
    }

    /**
     * Unlike the POST helpers, errors here keep the original IOException, and a status failure
     * message includes the whole Response description.
     */
    public static Observable<String> getRequest(String url) {
        return Observable.create(emitter -> {
            sendGetRequest(url, emitter);
        });
    }

    @SneakyThrows
    private static void sendGetRequest(String url, ObservableEmitter<String> emitter) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                emitter.onError(new IOException( "Unexpected code " + response));
            } else {
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            emitter.onError(e);
        }
    }

    /**
     * Posts a one-part multipart form through the client passed in by the caller, not the shared
     * one.
     */
    @SneakyThrows
    private static void sendFile(MultipartBody.Part multipartBody, String url, OkHttpClient client, ObservableEmitter<String> emitter) {
        // 创建请求
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(multipartBody)
                .build();

        // OkHttp's bridge step replaces this Content-Type with the body's own multipart type,
        // which carries the boundary.
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "multipart/form-data")
                .post(requestBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException( "code = " + response.code()));
            } else {
                Log.d(TAG, "result = " + response.code());
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException = " + e);
            emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
        }
    }

    /**
     * Posts the body and streams the response into the file. On any failure path the file is
     * deleted, so a subscriber never sees an error alongside a leftover file.
     */
    @SneakyThrows
    private static void downloadToFile(String url, RequestBody postBody, File file, ObservableEmitter<String> emitter) {
        Request request = new Request.Builder()
                .url(url)
                .post(postBody)
                .build();

        // These are declared outside the try so the finally block can close them after any of the
        // early returns.
        InputStream is = null;
        FileOutputStream fos = null;
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // This delete runs before anything is written, so an earlier file already at this
                // path is removed as well.
                file.delete();
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException("code = " + response.code()));
                return;
            }
            is = response.body().byteStream();
            // Opening the stream creates or truncates the file before the content-type check runs,
            // which is why the JSON branch below has to delete it.
            fos = new FileOutputStream(file);
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                String contentType = response.header("Content-Type");
                // A JSON response is treated as a server message, not file data. For example,
                // "application/json; charset=utf-8" matches through contains, so the empty file is
                // deleted and the body text is emitted in place of "success".
                if (contentType != null && contentType.contains("application/json")) {
                    file.delete();
                    emitter.onNext(responseBody.string());
                    emitter.onComplete();
                    return;
                }
            } else {
                file.delete();
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException("\u4e0b\u8f7d\u5f02\u5e38"));
                return;
            }
            Log.d(TAG, "Unexpected code 123 = " + response.code());
            // Copies in 8 KB chunks until read returns -1 at end of stream, so memory use stays
            // the same whatever the download size.
            byte[] buf = new byte[8192];
            int len;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
            Log.d(TAG, "Download success, file path = " + file.getAbsolutePath());
            emitter.onNext("success");
            emitter.onComplete();
        } catch (IOException e) {
            // Removes a partially written file when the transfer fails midway.
            file.delete();
            Log.d(TAG, "IOException = " + e);
            emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
        } finally {
            // The streams are closed separately from the response. Either one may still be null if
            // the method returned before it was opened.
            try {
                if (is != null) is.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                Log.d(TAG, "Close stream error = " + e);
            }
        }
    }

    /**
     * Same as sendFile, but it runs on the shared client with 15 second timeouts.
     */
    @SneakyThrows
    private static void sendImageFile(MultipartBody.Part multipartBody, String url, ObservableEmitter<String> emitter) {
        // 创建请求
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(multipartBody)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "multipart/form-data")
                .post(requestBody)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException( "code = " + response.code()));
            } else {
                Log.d(TAG, "result = " + response.code());
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            Log.d(TAG, "IOException = " + e);
            emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
        }
    }

    /**
     * Called from the emitter's cancellable when the subscriber disposes. Cancelling makes a
     * blocked execute() throw an IOException.
     */
    private static void cancelCall(okhttp3.Call call) {
        Log.d(TAG, "Cancelling OkHttp Call");
        call.cancel(); // 取消请求
    }

    @SneakyThrows
    private static void sendStream(InputStream inputStream, String url, String extraFileName, ObservableEmitter<String> emitter) {
        // The body does not override contentLength, which defaults to -1, so the upload length is
        // unknown and the multipart body is sent without a fixed length.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/octet-stream");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Try-with-resources closes the caller's stream after the first write, so this
                // body cannot be written a second time.
                try (InputStream is = inputStream) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    while ((bytesRead = is.read(buffer)) != -1) {
                        // Disposal is checked once per 8 KB chunk, so writing stops within one
                        // buffer of the subscriber disposing.
                        if (emitter.isDisposed()) { // 关键点
                            Log.d(TAG, "Upload cancelled during writeTo");
                            // writeTo 内部应主动抛出异常或停止写入，此处直接 return 会中断上传
                            return;
                        }
                        sink.write(buffer, 0, bytesRead);
                    }
                    sink.flush();
                }
            }
        };

        // The part is named "file" and uses extraFileName as its filename. The same name is also
        // sent as a separate "fileName" text field.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", extraFileName, requestBody);

// 将文件和 fileName 字段组合到最终的 RequestBody
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(body)
                .addFormDataPart("fileName", extraFileName)
                .build();

// 创建请求
        Request request = new Request.Builder()
                .url(url)
                .header("Content-Type", "multipart/form-data")
                .post(multipartBody)
                .build();

        // The Call is created before execute so the cancellable below can refer to it.
        okhttp3.Call call = client.newCall(request);

        // Registering the cancellable before execute means that disposing during the upload
        // cancels the call in flight.
        emitter.setCancellable(() -> cancelCall(call));

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                Log.d(TAG, "Unexpected code = " + response.code());
                emitter.onError(new IOException( "code = " + response.code()));
            } else {
                Log.d(TAG, "result = " + response.code());
                emitter.onNext(response.body().string());
                emitter.onComplete();
            }
        } catch (IOException e) {
            // A cancellation caused by disposal completes instead of erroring. An onError on a
            // disposed emitter would go to the global RxJava error handler instead.
            if (call.isCanceled()) {
                Log.d(TAG, "Request cancelled IOException ignored");
                emitter.onComplete(); // 标记流为结束
            } else {
                e.printStackTrace();
                Log.d(TAG, "IOException = " + e);
                emitter.onError(new IOException("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u91cd\u8bd5"));
            }
        } finally {
            try {
                // Closes the stream even if writeTo never ran, for example when the connection
                // fails before the body is sent.
                inputStream.close();
            } catch (IOException ignored) {}
        }
    }

}
