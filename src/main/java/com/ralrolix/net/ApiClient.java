/*
 * Process-wide Retrofit client for the sample API: it builds an OkHttp client with TIMEOUT-second
 * timeouts and two interceptors, hands it to RetrofitClient, and exposes one shared instance plus
 * service proxies. request wraps any API Observable so work runs on the IO scheduler, results
 * arrive on the main thread, and errors become ApiResponse values instead of reaching onError.
 */
package com.ralrolix.net;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.HttpException;

public class ApiClient extends RetrofitClient {

    public ApiClient() {
        this("https://api.sample.example/sample/api/");
    }

    private ApiClient(String baseUrl) {
        super(baseUrl, generateOKHttpClient());
    }

    private static OkHttpClient generateOKHttpClient() {
        // Interceptors run in the order added, so HeaderInterceptor sees each request before
        // ServerInterceptor.
        return new OkHttpClient.Builder().connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(new ServerInterceptor())
                .build();
    }

    /**
     * The Inner holder class is initialized on first use, so the client is built lazily and once,
     * with class initialization guarding concurrent callers.
     */
    public static ApiClient getInstance() {
        return Inner.get();
    }

    public static <T> T getService(Class<T> service) {
        return getInstance().createService(service);
    }

    /**
     * E.g. an HTTP 404 becomes code 404 with its reason phrase, or the exception message if that
     * is empty; an IOException becomes code -1 with a network-error text.
     */
    private static ApiResponse buildErrorResponse(Throwable t) {
        ApiResponse response;
        if (t instanceof HttpException) {
            HttpException httpException = (HttpException) t;
            // http 错误代码
            int code = httpException.code();
            String message = httpException.message();
            if (TextUtils.isEmpty(message)) {
                message = t.getMessage();
            }
            response = new ApiResponse<>(code, message, null);
        } else if (t instanceof IOException) {
            response = new ApiResponse<>(-1, "网络异常，请检查网络连接", null);
        } else {
            response = new ApiResponse<>(t);
        }

        Log.d("ApiClient", "request: " + t.getMessage());

        return response;
    }

    public static <T> Observable<ApiResponse<T>> request(@NonNull Observable<ApiResponse<T>> observable) {
        // onErrorReturn sits after observeOn, so the converted error response is also delivered on
        // the main thread.
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(ApiClient::toErrorResponse);
    }

    public static ApiResponse toErrorResponse(Throwable t) {
        return buildErrorResponse(t);
    }

    public static class Inner {
        private static final ApiClient INSTANCE = new ApiClient();

        public static ApiClient get() {
            return INSTANCE;
        }

        private Inner() {
        }
    }
}
