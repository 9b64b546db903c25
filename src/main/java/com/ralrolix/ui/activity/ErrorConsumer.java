package com.ralrolix.ui.activity;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Error side of the splash timer: the error is logged.
 */
class ErrorConsumer implements Consumer<Throwable> {
    public final int kind;

    public ErrorConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Throwable throwable) {
        Log.e("SplashActivity", "jump timer failed", throwable);
    }
}
