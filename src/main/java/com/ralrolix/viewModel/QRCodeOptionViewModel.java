/*
 * Reports status changes of a QR code key (scanned, expired, confirmed) to the server and emits
 * the outcome as one-shot events. scan, expire and confirm each call update, which subscribes
 * through RxLifecycleBinder with the lifecycleOwner set by ViewModelFactory. The raw response
 * string is parsed as a BusinessResponse: on success the requested status goes to result,
 * otherwise the server message goes to errorMessage.
 */
package com.ralrolix.viewModel;

import com.ralrolix.net.BusinessResponse;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

import io.reactivex.rxjava3.core.Observable;

public class QRCodeOptionViewModel extends BaseViewModel {

    /**
     * Each value is both sent in the request and emitted on success, so observers compare result
     * against these constants.
     */
    public static final String EXPIRED = "EXPIRED";
    public static final String SCANED = "SCANED";
    public static final String CONFIRMED = "CONFIRMED";

    private final SingleLiveEvent<String> result;
    private final SingleLiveEvent<String> errorMessage;

    public QRCodeOptionViewModel() {
        this.result = new SingleLiveEvent<>();
        this.errorMessage = new SingleLiveEvent<>();
    }

    public SingleLiveEvent<String> getResult() {
        return result;
    }

    public SingleLiveEvent<String> getErrorMessage() {
        return errorMessage;
    }

    public void update(String key, String status) {
        Observable<String> observable = HttpApiService.updateQRCode(key, status);
        // lifecycleOwner is only set when the model is built through ViewModelFactory with a
        // LifecycleOwner; otherwise null is passed to RxLifecycleBinder.
        RxLifecycleBinder.subscribe(observable, lifecycleOwner, data -> handleUpdateSuccess(status, data), this::handleUpdateError);
    }

    public void scan(String key) {
        update(key, SCANED);
    }

    public void expire(String key) {
        update(key, EXPIRED);
    }

    public void confirm(String key) {
        update(key, CONFIRMED);
    }

    // On success the requested status is published as the result
    private void handleUpdateSuccess(String status, String data) {
        // The response payload is only checked for success; its data is never read.
        BusinessResponse<String> response = BusinessResponse.fromJson(data, String.class);
        if (response.isSuccess()) {
            result.setValue(status);
        } else {
            errorMessage.setValue(response.getMsg());
        }
    }

    private void handleUpdateError(Throwable throwable) {
        // Transport failures emit the throwable's message, which can be null.
        errorMessage.setValue(throwable.getMessage());
    }
}
