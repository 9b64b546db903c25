/*
 * Installs a global RxJava handler for errors that cannot reach a subscriber, such as an onError
 * after disposal. It drops I/O, timeout and interruption errors, passes common programming errors
 * to the current thread's uncaught handler, and prints everything else.
 */
package com.ralrolix.net;

import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

public  class RxJavaErrorHandler {

    public static void setUp() {
        RxJavaPlugins.setErrorHandler(e -> handleThrowable(e));
    }

    private static void handleThrowable(Throwable e) {
        // Unwraps one level, so an IOException wrapped as undeliverable is still ignored.
        if (e instanceof UndeliverableException) {
            e = e.getCause();
        }

        if (e instanceof IOException || e instanceof TimeoutException) return;

        if (e instanceof InterruptedException) return;

        if (e instanceof NullPointerException || e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
            return;
        }

        // 对于其他非预期异常，可以打印日志或上报
        e.printStackTrace();;
    }
}
