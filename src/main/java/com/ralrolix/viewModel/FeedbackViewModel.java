/*
 * Submits feedback text, a phone number and image paths to the server, and publishes the outcome
 * as one-shot events. feedbackRequest runs the request on an io thread and handles it on the main
 * thread. Code 0 posts a fixed success message, and any other code turns the whole reply into
 * InvalidResponseData for invalidInfo. Parsing and transport failures go to error.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackViewModel extends ViewModel {
    private static final String TAG = "ralrolix_feedback";

    /**
     * Holds the in-flight submission until its reply, its error, or onCleared clears it.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final SingleLiveEvent<String> feedbackResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();
    private final Gson gson = new Gson();
    private final String platform = "android";

    public void feedbackRequest(String content,String telephoneNumber,ArrayList<String> imagePathList) {
        compositeDisposable.add(HttpApiService.feedbackRequest(content,telephoneNumber,imagePathList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::processFeedbackResponse, this::processFeedbackError));
    }

    private void processFeedbackResponse(String response) {
        // Clearing drops the finished subscription without disposing the composite, so later
        // submissions still work.
        compositeDisposable.clear();
        Log.d(TAG, "feedback result = " + response);
        try {
            JSONObject json = new JSONObject(response);
            // A missing or non-numeric code gives -1 and follows the invalidInfo branch.
            int code = json.optInt("code", -1);
            if (code == 0) {
                // postValue delivers later on the main thread, while the other outcomes use
                // setValue and deliver at once.
                feedbackResult.postValue("提交成功");
            } else {
                // The whole reply object is handed to Gson, so InvalidResponseData is filled from
                // its top-level keys.
                InvalidResponseData invalidResponseData = gson.fromJson(json.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidResponseData);
            }
        } catch (Throwable throwable) {
            // Parsing failures on either branch are reported with this message and the exception's
            // text.
            error.setValue("网络异常，请重试: " + throwable);
        }
    }

    private void processFeedbackError(Throwable throwable) {
        compositeDisposable.clear();
        // Uses a fixed message when no throwable is given.
        error.setValue(throwable != null ? throwable.getMessage() : "提交失败");
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    public SingleLiveEvent<String> getFeedbackResult() {
        return feedbackResult;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Stops a pending submission from being delivered after the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
