/*
 * Sends an account deletion request and, on success, removes stored login state; outcomes are
 * published as one-shot events. fetchDestroy runs the request on an io thread and handles it on
 * the main thread. Code 0 sets a fixed success message and removes loginToken, uid and privacy
 * from MmkvManager. Any other code turns the whole reply into InvalidResponseData for invalidInfo,
 * and parsing or transport failures go to error.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class DestoryViewModel extends ViewModel {
    private static final String TAG = "ralrolix_destory";

    /**
     * Holds the in-flight request until its reply, its error, or onCleared clears it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final SingleLiveEvent<String> destroyResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();
    private final Gson gson = new Gson();

    public void fetchDestroy() {
        compositeDisposable.add(HttpApiService.destroyRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::processDestroyResponse, this::processDestroyError));
    }

    private void processDestroyResponse(String response) {
        // Clearing here keeps the composite from growing with each request while leaving it
        // reusable.
        compositeDisposable.clear();
        Log.d(TAG, "destroy result = " + response);
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-numeric code gives -1, so the reply is treated as a refusal and
            // parsed into invalidInfo.
            int code = json.optInt("code", -1);
            if (code == 0) {
                destroyResult.setValue("注销成功");
                //清空用户信息
                MmkvManager.getInstance().remove("loginToken");
                MmkvManager.getInstance().remove("uid");
                MmkvManager.getInstance().remove("privacy");
            } else {
                // The whole reply object is handed to Gson, so InvalidResponseData is filled from
                // its top-level keys.
                InvalidResponseData invalidResponseData = gson.fromJson(json.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidResponseData);
            }
        } catch (Throwable throwable) {
            // Parsing failures on either branch land here with the exception's text.
            error.setValue("网络异常，请重试: " + throwable);
        }
    }

    private void processDestroyError(Throwable throwable) {
        compositeDisposable.clear();
        // Uses a fixed message when no throwable is given.
        error.setValue(throwable != null ? throwable.getMessage() : "注销失败");
    }

    public SingleLiveEvent<String> getDestroyResult() {
        return destroyResult;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Stops a pending request from being delivered after the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
