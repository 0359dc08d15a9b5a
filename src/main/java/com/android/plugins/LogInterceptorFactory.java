/*
 * Builds an OkHttp interceptor that logs requests and responses, under the tags "Request" and
 * "Response" at info level, only when isTestMode is true, and sends a fixed version header.
 */
package com.android.plugins;

import com.ihsanbal.logging.Level;
import com.ihsanbal.logging.LoggingInterceptor;

import okhttp3.Interceptor;
import okhttp3.internal.platform.Platform;

final class LogInterceptorFactory {

    public static Interceptor newLogInterceptor(boolean isTestMode) {
        return new LoggingInterceptor.Builder().loggable(isTestMode)
                .setLevel(Level.NONE)
                .log(Platform.INFO)
                .request("Request")
                .response("Response")
                .addHeader("version", "V3R2.05.27")
                .build();
    }
}
