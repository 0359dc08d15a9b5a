/*
 * Stand-in for com.ihsanbal.logging.Level of the LoggingInterceptor library, which no package
 * registry serves: how much of each request and response the interceptor logs.
 */
package com.ihsanbal.logging;

public enum Level {
    NONE,
    BASIC,
    HEADERS,
    BODY
}
