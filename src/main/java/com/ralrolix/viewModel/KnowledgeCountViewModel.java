/*
 * Fetches the knowledge count on an IO thread, handles the reply on the main thread and writes the
 * count into MMKV. Parse and network failures reach observers through error as text, while a
 * successful fetch is recorded only in MMKV. onCleared disposes any fetch still pending.
 */
package com.ralrolix.viewModel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.ralrolix.manager.MmkvManager;
import com.ralrolix.net.HttpApiService;
import com.tencent.mmkv.MMKV;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class KnowledgeCountViewModel extends ViewModel {
    private static final String TAG = "app_knowledge_count";
    /**
     * Holds pending fetches so that onCleared can dispose them when the model goes away.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();


    private final MutableLiveData<String> result = new MutableLiveData<>();
    private final MutableLiveData<String> error = new MutableLiveData<>();

    public void fetchKnowledgeCount() {
        compositeDisposable.add(
                HttpApiService.knowledgeCount()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(data -> {
                            // Clearing the composite disposes every fetch it still holds, not just
                            // this one, and it happens before the reply is handled.
                            compositeDisposable.clear();
                            try {
                                JSONObject r = new JSONObject(data);
                                // A missing count yields 0. A missing data object makes
                                // optJSONObject return null, so the call on it throws and control
                                // lands in the catch below.
                                int count = r.optJSONObject("data").optInt("count", 0);
                                MMKV mmkv = MmkvManager.getInstance().mmkv;
                                if (null != mmkv) {
                                    mmkv.encode(MmkvManager.KNOWLEDGE_COUNT, count);
                                }
                            } catch (Throwable t) {
                                // a malformed response is posted to error
                                error.setValue(t.toString());
                            }
                        }, throwable -> {
                            compositeDisposable.clear();
                            // Falls back to a fixed message when no throwable is given.
                            String msg = throwable != null ? throwable.toString() : "获取失败";
                            error.setValue(msg);
                        }));
    }

    public LiveData<String> getResult() {
        return result;
    }

    public LiveData<String> getError() {
        return error;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        compositeDisposable.clear();

    }
}
