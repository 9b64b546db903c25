package com.ralrolix.viewModel;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrolix.net.HttpApiService;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class QuestionListViewModel extends ViewModel {

    private static final String TAG = "ralrolix_questionListview";
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    // 问题列表请求结果
    private final MutableLiveData<String> questionList = new MutableLiveData<>();
    // 错误信息
    private final MutableLiveData<String> error = new MutableLiveData<>();

    /**
     * 发起问题列表请求
     *
     */
    public void fetchQuestionList() {
        // Each subscription removes only itself from the composite once it ends, so calls
        // made before an earlier one returns are not cut off.
        Disposable[] holder = new Disposable[1];
        Disposable disposable = HttpApiService.chatListRequest()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(() -> {
                    if (holder[0] != null) {
                        compositeDisposable.delete(holder[0]);
                    }
                })
                .subscribe(this::handleQuestionListResponse,
                        this::handleQuestionListError);
        holder[0] = disposable;
        compositeDisposable.add(disposable);
    }

    private void handleQuestionListResponse(String response) {
        Log.d(TAG, "question list result = " + response);
        // The raw response string is passed on unparsed; observers must parse it.
        questionList.setValue(response);
    }

    private void handleQuestionListError(Throwable throwable) {
        // 请求失败，返回错误信息
        // toString is used, so the exception class name is included, unlike getMessage in the
        // other view models.
        error.setValue(throwable != null ? throwable.toString() : "登录失败");
    }


    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();
    }

    // Getters for LiveData
    public LiveData<String> getQuestionList() {
        return questionList;
    }

    public LiveData<String> getError() {
        return error;
    }
}
