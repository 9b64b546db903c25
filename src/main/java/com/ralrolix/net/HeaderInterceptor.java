/*
 * Rewrites every outgoing OkHttp request before it proceeds. It adds a JSON content type unless
 * one is already set, a fixed version header, and an Authorization header built from the token
 * stored under loginToken.
 */
package com.ralrolix.net;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ralrolix.manager.MmkvManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeaderInterceptor implements Interceptor {
    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();
        boolean hasContentType = request.header("Content-Type") != null;
        if (!hasContentType) {
            builder.header("Content-Type", "application/json");
        }
        String token = MmkvManager.getInstance().getString("loginToken");
        builder.header("X-VERSION", String.format("ANDROID-%s",  "1.2.7.0"));
        // With no stored token the header is still sent, with an empty value; otherwise the value
        // is Bearer followed by the token.
        builder.header("Authorization", TextUtils.isEmpty(token) ? "" : "Bearer " + token);
        request = builder.build();
        return chain.proceed(request);
    }
}
