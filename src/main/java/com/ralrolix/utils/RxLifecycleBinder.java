/*
 * The public methods bind, subscribe and subscribeWithLifecycle make the same call, and all three
 * end in subscribeWithLifecycleAndFinally with empty start and finally actions. That method builds
 * the chain, subscribes at once and then ties the returned Disposable to the owner's lifecycle
 * through an observer that removes itself once it has disposed.
 */
package com.ralrolix.utils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Runs a request on the io scheduler, delivers its results on the main thread and disposes it
 * when the owner is destroyed.
 */
public class RxLifecycleBinder {

    public static <T> Disposable bind(Observable<T> observable, LifecycleOwner owner, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return subscribeWithLifecycle(observable, owner, onNext, onError);
    }

    public static <T> Disposable subscribe(Observable<T> observable, LifecycleOwner owner, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return subscribeWithLifecycle(observable, owner, onNext, onError);
    }

    public static <T> Disposable subscribeWithLifecycle(Observable<T> observable, LifecycleOwner owner, Consumer<? super T> onNext, Consumer<? super Throwable> onError) {
        return subscribeWithLifecycleAndFinally(observable, owner, onNext, onError, () -> { }, () -> { });
    }

    public static <T> Disposable subscribeWithLifecycleAndFinally(Observable<T> observable, LifecycleOwner owner, Consumer<? super T> onNext, Consumer<? super Throwable> onError, Action onStart, Action onFinally) {
        // doOnSubscribe comes after observeOn, so onStart runs on the calling thread before
        // subscribe returns. onFinally runs once, after completion, an error or a dispose. The
        // explicit onError keeps errors away from RxJavaPlugins' global handler.
        Disposable disposable = observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> onStart.run())
                .doFinally(onFinally)
                .subscribe(onNext, onError);
        // addObserver runs on the caller's thread, and LifecycleRegistry requires that to be the
        // main thread.
        owner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
                // Only destruction disposes the subscription; a stopped screen keeps it, so
                // results can still arrive while the screen is in the background.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    disposable.dispose();
                    // Removing itself keeps the registry from holding this observer, and the
                    // disposable it captures, after destruction.
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
        // A caller may dispose early; the observer stays registered, and the second dispose at
        // destroy has no effect.
        return disposable;
    }
}
