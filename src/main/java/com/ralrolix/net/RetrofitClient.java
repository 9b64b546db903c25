/*
 * Wraps one Retrofit instance built from a base URL and an OkHttp client, using Gson that writes
 * null fields as JSON null and RxJava 3 call adapters, and creates service proxies from it.
 */
package com.ralrolix.net;

import android.util.Log;

import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitClient {

    /**
     * 请求超时时长
     */
    public static final int TIMEOUT = 15;
    private final Retrofit retrofit;

    /**
     * Default client: 15-second connect, read and write timeouts with only ServerInterceptor.
     */
    public RetrofitClient(String baseUrl) {
        this(baseUrl, new OkHttpClient.Builder().connectTimeout(TIMEOUT, TimeUnit.SECONDS).readTimeout(TIMEOUT, TimeUnit.SECONDS).writeTimeout(TIMEOUT, TimeUnit.SECONDS).addInterceptor(new ServerInterceptor()).build());
    }

    public RetrofitClient(String baseUrl, OkHttpClient okHttpClient) {
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, so a bad base URL fails
        // here before Retrofit is built.
        HttpUrl httpUrl = HttpUrl.get(baseUrl);
        Log.d("RetrofitClient", "Base URL: " + httpUrl.toString());
        retrofit = new Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient).addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create())).addCallAdapterFactory(RxJava3CallAdapterFactory.create()).build();
    }

    public <T> T createService(Class<T> service) {
        return retrofit.create(service);
    }

}
