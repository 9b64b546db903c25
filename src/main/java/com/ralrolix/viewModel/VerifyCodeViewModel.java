/*
 * Requests a phone verification code and reports the outcome through two single-shot events.
 * fetchVerifyCode runs the request on the IO scheduler and hands the reply to the handlers on the
 * main thread. The success event carries a fixed confirmation text when the server's JSON "code"
 * is 0. The error event carries the server's msg, a parse-failure text or the transport error's
 * message. Pending subscriptions live in one composite that both handlers and onCleared clear.
 */
package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.ralrolix.net.HttpApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

// 验证码 ViewModel
public class VerifyCodeViewModel extends ViewModel {
    
    private static final String TAG = "ralrolix_verifycode";
    /**
     * Clearing this on any reply or failure also disposes every other request still in flight from
     * earlier calls, so only the first to finish is reported.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();
    
    // 验证码
    private final SingleLiveEvent<String> verifyCode = new SingleLiveEvent<>();
    /**
     * Observers can receive null here, because handleFetchError forwards Throwable.getMessage,
     * which may be null.
     */
    private final SingleLiveEvent<String> error = new SingleLiveEvent<>();

    public void fetchVerifyCode(String phone) {
        Disposable disposable = HttpApiService.phoneCodeRequestNew(phone)
                .subscribeOn(Schedulers.io()) // 在IO线程执行网络请求（子线程）
                .observeOn(AndroidSchedulers.mainThread()) // 在主线程处理结果
                .subscribe(
                        this::handleFetchResult,
                        this::handleFetchError
                );
        // Tracked so that onCleared can dispose a request that outlives the screen.
        compositeDisposable.add(disposable);
    }

    public SingleLiveEvent<String> getVerifyCodeResult() {
        return verifyCode;
    }

    public SingleLiveEvent<String> getError() {
        return error;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // 清空所有未完成的订阅，防止内存泄漏
        compositeDisposable.clear();
    }

    // 处理请求结果
    private void handleFetchResult(String result) {
        compositeDisposable.clear();
        Log.d(TAG, "get phone code = " + result);
        try {
            JSONObject json = new JSONObject(result);
            // A missing or non-numeric "code" falls back to -1, so it counts as failure. For
            // example, {"code":0} gives the success text, {"code":3,"msg":"x"} gives error "x",
            // and {} gives the default failure text.
            int code = json.optInt("code", -1); // 0：成功
            if (code == 0) {
                verifyCode.setValue("验证码发送成功");
            } else {
                String message = json.optString("msg", "获取验证码失败"); // 服务端返回的错误描述
                error.setValue(message);
            }
        } catch (Throwable e) {
            // 这里处理JSON解析等潜在异常
            error.setValue("网络异常，请重试: " + e);
        }
    }

    // 处理请求错误
    private void handleFetchError(Throwable throwable) {
        Log.d(TAG, "throwable = " + throwable.toString());
        compositeDisposable.clear();
        // Both handlers clear the composite before publishing, so a later fetchVerifyCode starts
        // from an empty set.
        error.setValue(throwable.getMessage());
    }
}
