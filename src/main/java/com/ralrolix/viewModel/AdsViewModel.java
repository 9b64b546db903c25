/*
 * Requests the ad configuration and reports the outcome through three observable fields: parsed
 * AdsData on success, InvalidResponseData when the server code is non-zero, or an error message
 * when the request or parsing fails. The request runs on the io scheduler and both handlers run on
 * the main thread, which is why setValue is used. Each handler clears the shared
 * CompositeDisposable, so a finished response also disposes any other request still pending.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.model.AdsData;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.net.HttpApiService;
import com.google.gson.Gson;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class AdsViewModel extends ViewModel {
    private static final String TAG = "ralrolix_ads";
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    private final SingleLiveEvent<AdsData> adsData = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();
    private final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();
    private final Gson gson = new Gson();

    public void fetchAdsData() {
        compositeDisposable.add(
                HttpApiService.adsRequest()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::processAdsResponse, this::processAdsError)
        );
    }

    private void processAdsResponse(String result) {
        compositeDisposable.clear();
        Log.d(TAG, "get ads result = " + result);

        try {
            JSONObject json = new JSONObject(result);
            // A missing code field defaults to -1, so a response without one goes to the
            // invalid-response branch.
            int code = json.optInt("code", -1);

            if (code == 0) {
                // 解析广告数据
                JSONObject data = json.optJSONObject("data");
                // A code-0 response that lacks data or keys throws here, and the catch below turns
                // that into an error message.
                JSONObject keys = data.optJSONObject("keys");
                String adsJson = keys.optString("config.ad.param.APP.person_page");

                // The ad settings arrive as a JSON string stored under a single key, so Gson
                // parses that string a second time.
                AdsData adsData = gson.fromJson(adsJson, AdsData.class);
                this.adsData.setValue(adsData);
            } else {
                // 处理无效响应
                InvalidResponseData invalidData = gson.fromJson(json.toString(), InvalidResponseData.class);
                invalidInfo.setValue(invalidData);
            }
        } catch (Throwable e) {
            error.setValue("网络异常，请重试: " + e);
        }
    }

    private void processAdsError(Throwable throwable) {
        compositeDisposable.clear();
        // A null throwable falls back to a fixed message.
        error.setValue(throwable != null ? throwable.getMessage() : "获取部分信息失败");
    }

    public SingleLiveEvent<AdsData> getAdsData() {
        return adsData;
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
        // Disposing here stops a request still in flight once the ViewModel is cleared.
        compositeDisposable.clear();
    }
}
