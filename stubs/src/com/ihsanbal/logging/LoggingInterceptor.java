/*
 * Stand-in for com.ihsanbal.logging.LoggingInterceptor, which no package registry serves: an
 * okhttp Interceptor that adds the configured headers to each request and, when loggable and the
 * level is not NONE, logs the request and the response through okhttp's Platform at the given
 * level.
 */
package com.ihsanbal.logging;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.platform.Platform;

public class LoggingInterceptor implements Interceptor {
    private final Builder builder;

    private LoggingInterceptor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder requestBuilder = chain.request().newBuilder();
        for (Map.Entry<String, String> header : builder.headers.entrySet()) {
            requestBuilder.header(header.getKey(), header.getValue());
        }
        Request request = requestBuilder.build();
        // Level.BODY logs only what HEADERS logs here, because this stub never reads or prints
        // request or response bodies, unlike the library, whose BODY level also logs them.
        boolean logging = builder.loggable && builder.level != Level.NONE;
        if (logging) {
            log(builder.requestTag, request.method() + " " + request.url()
                    + (builder.level == Level.BASIC ? "" : "\n" + request.headers()));
        }
        Response response = chain.proceed(request);
        if (logging) {
            log(builder.responseTag, response.code() + " " + request.url()
                    + (builder.level == Level.BASIC ? "" : "\n" + response.headers()));
        }
        return response;
    }

    private void log(String tag, String message) {
        Platform.get().log(tag + ": " + message, builder.type, null);
    }

    public static class Builder {
        private boolean loggable;
        private Level level = Level.BASIC;
        private int type = Platform.INFO;
        private String requestTag = "Request";
        private String responseTag = "Response";
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        public Builder log(int type) {
            this.type = type;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
