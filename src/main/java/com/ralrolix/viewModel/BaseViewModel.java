/*
 * Base class for view models that run network calls through ApiClient.request. Every subscription
 * is added to one CompositeDisposable, and onCleared clears it, so pending requests are cancelled
 * when the view model is destroyed. ViewModelFactory also stores a LifecycleOwner here for
 * subclasses that subscribe through it.
 */
package com.ralrolix.viewModel;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStoreOwner;

import com.ralrolix.net.ApiClient;
import com.ralrolix.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;

public class BaseViewModel extends ViewModel {
    private final CompositeDisposable compositeDisposable;

    protected LifecycleOwner lifecycleOwner;

    public BaseViewModel() {
        compositeDisposable = new CompositeDisposable();
    }

    public static <VM extends ViewModel> VM create(ViewModelStoreOwner owner, Class<VM> modelClass) {
        return ViewModelFactory.create(owner, modelClass);
    }

    /**
     * isDisposed only becomes true after dispose, which this class never calls; clear in onCleared
     * keeps the container usable, so every disposable is added.
     */
    private void addIfNotDisposed(Disposable disposable) {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.add(disposable);
        }
    }

    public <T> void httpRequest(@NonNull Observable<ApiResponse<T>> wrappedObservable, @NonNull Consumer<ApiResponse<T>> onResult, @NonNull Consumer<Throwable> onFault) {
        Disposable disposable = ApiClient.request(wrappedObservable).subscribe(onResult, onFault);
        addIfNotDisposed(disposable);
    }

    /**
     * Returns the observable without subscribing; its disposable joins the composite only when a
     * caller subscribes.
     */
    public <T> Observable<ApiResponse<T>> httpRequest(@NonNull Observable<ApiResponse<T>> wrappedObservable) {
        return ApiClient.request(wrappedObservable).doOnSubscribe(this::addIfNotDisposed);
    }

    /**
     * Failures are routed into onResult as an ApiResponse built from the throwable, so one
     * LiveData observer sees both outcomes.
     */
    public <T> void httpRequest(@NonNull Observable<ApiResponse<T>> wrappedObservable, @NonNull Consumer<ApiResponse<T>> onResult) {
        httpRequest(wrappedObservable, onResult, error -> emitError(onResult, error));
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Disposes every tracked subscription, which cancels requests still in flight.
        compositeDisposable.clear();
    }

    // Errors are delivered to the result consumer wrapped in an ApiResponse
    private static void emitError(Consumer resultConsumer, Throwable error) throws Throwable {
        error.printStackTrace();
        resultConsumer.accept(new ApiResponse<>(error));
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }
}
