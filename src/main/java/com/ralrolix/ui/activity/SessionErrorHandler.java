package com.ralrolix.ui.activity;

import android.util.Log;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * Failure of ChatDetailActivity's session request (kind 0): logged; the screen stays empty.
 */
public class SessionErrorHandler implements Consumer<Throwable> {
    public final int kind;

    public SessionErrorHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Throwable throwable) {
        Log.e("ChatDetailActivity", "querySessionDetail failed", throwable);
    }
}
