package com.android.plugins;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The client for the communication server, with the platform's certificate and host name checks.
 * Its read timeout outlasts the 50 seconds that GetEvents waits for events.
 */
public class UnsafeOkHttp {

    public static OkHttpClient getUnsafeOkHttpClient() {
        return new OkHttpClient.Builder()
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(LogInterceptorFactory.newLogInterceptor(false))
                .build();
    }
}
