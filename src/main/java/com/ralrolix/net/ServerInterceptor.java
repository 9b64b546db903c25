package com.ralrolix.net;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Sends requests for the app's servers to the origin named by the system property
 * ralrolix.server (e.g. http://127.0.0.1:8080), keeping path and query. Unset, requests go
 * where the code names them.
 */
public class ServerInterceptor implements Interceptor {
    private static final List<String> HOSTS = Arrays.asList("api.app-backend.example", "api.chat-service.example", "api.sample.example", "api.assistant.example", "api.lumo.example");

    @NonNull
    @Override
    public okhttp3.Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = reroute(request.url());
        return chain.proceed(url == request.url() ? request : request.newBuilder().url(url).build());
    }

    /** The same rerouting for a request that doesn't pass through the app's OkHttp clients. */
    public static String reroute(String url) {
        return reroute(HttpUrl.get(url)).toString();
    }

    private static HttpUrl reroute(HttpUrl url) {
        String server = System.getProperty("ralrolix.server");
        if (server == null || server.isEmpty() || !HOSTS.contains(url.host())) {
            return url;
        }
        HttpUrl origin = HttpUrl.get(server);
        return url.newBuilder().scheme(origin.scheme()).host(origin.host()).port(origin.port()).build();
    }
}
