/*
 * Asks the server for app version information and reports the outcome as one-shot events.
 * checkAppVersion runs the request on an io thread and delivers it on the main thread. There
 * processCheckResponse reads a JSON envelope with code, data and msg: code 0 yields a VersionInfo,
 * any other code a failure message. processCheckError turns transport failures into messages.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.VersionInfo;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class CheckAppVersionViewModel extends ViewModel {
    private static final String TAG = "ralrolix_checkapp";

    /**
     * Holds the in-flight request; it is cleared on reply, on error and in onCleared.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Carries the parsed VersionInfo and is exposed through getUpdateResult.
     */
    private final SingleLiveEvent<VersionInfo> loginResult = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();
    private final Gson gson = new Gson();
    private final String platform = "android";

    public void checkAppVersion() {
        // The build number and version string are fixed literals sent with each call, not read
        // from the installed app.
        compositeDisposable.add(HttpApiService.checkAppVersion(2025041612l,"1.2.7.0",platform)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::processCheckResponse, this::processCheckError));
    }

    private void processCheckResponse(String checkResult) {
        // clear drops the finished subscription but leaves the composite usable, so later checks
        // can still add to it.
        compositeDisposable.clear();
        Log.d(TAG, "check app result = " + checkResult);
        try {
            JSONObject json = new JSONObject(checkResult);
            // A missing or non-numeric code gives -1 and follows the failure branch.
            int code = json.optInt("code", -1);
            if (code == 0) {
                // 成功
                String data = json.optString("data");
                VersionInfo loginInfo = gson.fromJson(data, VersionInfo.class);
                // postValue delivers later on the main thread, while the other branches here
                // deliver at once through setValue.
                loginResult.postValue(loginInfo);
            } else {
                // 失败
                error.setValue("检查版本失败: " + json.optString("msg"));
            }
        } catch (Throwable throwable) {
            // JSON or Gson parsing failures are reported with this network message and the
            // exception's text.
            error.setValue("网络异常，请重试: " + throwable);
        }
    }

    private void processCheckError(Throwable throwable) {
        compositeDisposable.clear();
        // Falls back to a fixed message when no throwable is given.
        error.setValue(throwable != null ? throwable.getMessage() : "检查版本失败");
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    public SingleLiveEvent<VersionInfo> getUpdateResult() {
        return loginResult;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }
}
