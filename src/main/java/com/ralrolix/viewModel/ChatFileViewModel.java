/*
 * Uploads chat files and polls the server until their processing ends, turning every server reply
 * into a pair of the caller's original item and an updated item, published through LiveData. Both
 * upload and the polling loop read lifecycleOwner, so create or setLifecycleOwner must run before
 * either is called. A successful upload gives the new item the server's chat file id and
 * PROCESSING status. startPollingFileStatus takes such ids and stops itself once no file reports
 * processing; it also ends through stopPollingFileStatus, clearData, onCleared, or when the owner
 * is destroyed. Failures reach errorMessage, an UPLOAD_FAILED pair, or invalidInfo.
 */
package com.ralrolix.viewModel;

import android.util.Log;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ralrolix.model.ChatFileItem;
import com.ralrolix.model.ChatFileStatusResponse;
import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.InvalidResponseData;
import com.ralrolix.model.KnowledgeItem;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChatFileViewModel extends ViewModel {
    private final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    private final SingleLiveEvent<File> downloadResult = new SingleLiveEvent<>();
    /**
     * The pair holds the caller's item first and the updated item second, so an observer can find
     * the entry it already shows and replace it.
     */
    private final MutableLiveData<Pair<ChatFileItem, ChatFileItem>> uploadResult = new MutableLiveData<>();
    protected final SingleLiveEvent<InvalidResponseData> invalidInfo = new SingleLiveEvent<>();
    /**
     * One pair per entry of localFileItems, in the same order, rebuilt on every successful poll
     * reply.
     */
    private final MutableLiveData<List<Pair<ChatFileItem, ChatFileItem>>> fileStatusResult = new MutableLiveData<>();

    private LifecycleOwner lifecycleOwner;
    /**
     * Holds the single active poll; startPollingFileStatus replaces it and stopPollingFileStatus
     * nulls it, so at most one loop writes fileStatusResult at a time.
     */
    private Disposable pollingDisposable;

    public static ChatFileViewModel create(FragmentActivity activity) {
        // ViewModelProvider returns the same instance for the same activity, so calling create
        // again rebinds the owner on the shared instance.
        ChatFileViewModel viewModel = new ViewModelProvider(activity).get(ChatFileViewModel.class);
        viewModel.setLifecycleOwner(activity);
        return viewModel;
    }

    public void clearData() {
        // Observers receive null here, so they must treat null as "no data" and not as a list or
        // pair; setValue must be called on the main thread.
        fileStatusResult.setValue(null);
        uploadResult.setValue(null);

        stopPollingFileStatus();
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * The return type is mutable, so callers can also write to this LiveData.
     */
    public MutableLiveData<List<Pair<ChatFileItem, ChatFileItem>>> getFileStatusResult() {
        return fileStatusResult;
    }

    public SingleLiveEvent<InvalidResponseData> getInvalidInfo() {
        return invalidInfo;
    }

    public LiveData<Pair<ChatFileItem, ChatFileItem>> getUploadResult() {
        return uploadResult;
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Ends the interval so it does not keep firing requests after the ViewModel is gone.
        stopPollingFileStatus();
    }

    public void setLifecycleOwner(LifecycleOwner lifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner;
    }

    public void startPollingFileStatus(List<ChatFileItem> localFileItems, String[] chatFileIds) {
        // Without this, a second call would leave the earlier interval running, and two loops
        // would overwrite each other's results.
        stopPollingFileStatus();
        // The first tick fires at once, then one every 500 ms. flatMap does not wait for the
        // previous request, so a request slower than 500 ms overlaps the next and replies are
        // handled in arrival order. takeUntil completes after the first tick that sees the owner
        // DESTROYED.
        pollingDisposable = Observable.interval(0, 500, TimeUnit.MILLISECONDS)
                .takeUntil(currentTimeLong -> lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED)
                .flatMap(currentTimeLong -> HttpApiService.chatFileStatus(chatFileIds)
                        .subscribeOn(Schedulers.io())
                        .onErrorResumeNext(throwable -> {
                            // This runs on the io thread, so postValue is required; returning
                            // empty swallows the failure and the interval keeps ticking.
                            errorMessage.postValue(throwable.getMessage());
                            return Observable.empty();
                        }))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(rawJson -> {
                            // 根据chatFileId作为key，找到localFileItems中对应的状态，set状态之后放入ui层
                            CommonResponse<ChatFileStatusResponse> r = CommonResponse.fromJson(rawJson, ChatFileStatusResponse.class);
                            // A non-success reply publishes nothing and leaves polling running, so
                            // the next tick simply asks again.
                            if (r.isSuccess()) {
                                List<Pair<ChatFileItem, ChatFileItem>> updateItems = new ArrayList<>();
                                Map<String, String> chatFileStatus = r.getData().getChatFileStatus();

                                // Stays true unless some file is still processing. With statuses
                                // {a: processing, b: no_text} it turns false and polling
                                // continues; with {a: done, b: no_text} it stays true and polling
                                // stops.
                                boolean allNotPolling = true;
                                for (ChatFileItem localItem : localFileItems) {
                                    // The setters below act on this new object, while localItem is
                                    // placed unchanged as the first element of the pair.
                                    ChatFileItem updateItem = new ChatFileItem(localItem);

                                    // 更新chatFileId
                                    updateItem.setChatFileId(localItem.getChatFileId());
                                    updateItem.setId(localItem.getChatFileId());

                                    // 更新状态
                                    String status = chatFileStatus.get(localItem.getChatFileId());
                                    // An id missing from the reply keeps the status the new item
                                    // got from localItem and does not clear allNotPolling, so it
                                    // cannot keep the loop alive.
                                    if (status != null) {
                                        if (status.equals("processing")) {
                                            updateItem.setFileStatus(KnowledgeItem.FileStatus.PROCESSING);

                                            // 仍在处理中，需要继续轮询
                                            allNotPolling = false;
                                        } else if (status.equals("no_text")) {
                                            updateItem.setFileStatus(KnowledgeItem.FileStatus.NO_TEXT);
                                        } else {
                                            // Any other string, including values this code does
                                            // not know, maps to NORMAL.
                                            updateItem.setFileStatus(KnowledgeItem.FileStatus.NORMAL);
                                        }
                                    }

                                    updateItems.add(new Pair<>(localItem, updateItem));
                                }

                                if (allNotPolling) {
                                    // Disposing inside the subscriber's own callback still lets
                                    // this callback finish, so the final list below is published.
                                    stopPollingFileStatus();
                                }

                                // Every successful reply publishes the full list, even when no
                                // status changed since the previous tick.
                                fileStatusResult.setValue(updateItems);
                            }
                        }, error -> errorMessage.setValue(error.getMessage()));
    }

    public void stopPollingFileStatus() {
        // The null check lets clearData and onCleared call this before any poll has started.
        if (pollingDisposable != null && !pollingDisposable.isDisposed()) {
            pollingDisposable.dispose();
            pollingDisposable = null;
        }
    }

    public void upload(ChatFileItem chatFileItem, InputStream inputStream) {
        // The same chatFileItem is passed to both handlers, so every uploadResult pair starts with
        // the caller's item.
        Observable<String> observable = HttpApiService.chatUploadFile2(chatFileItem.getName(), inputStream);
        RxLifecycleBinder.subscribeWithLifecycle(observable
                , lifecycleOwner
                , r -> onUploadResponse(chatFileItem, r)
                , e -> onUploadError(chatFileItem, e));
    }

    private void onUploadError(ChatFileItem localFileItem, Throwable throwable) throws Throwable {
        ChatFileItem errorFileItem = new ChatFileItem(localFileItem);
        errorFileItem.setFileStatus(KnowledgeItem.FileStatus.UPLOAD_FAILED);
        // postValue makes this error path work whichever thread the binder delivers it on.
        uploadResult.postValue(new Pair<>(localFileItem, errorFileItem));

        throwable.printStackTrace();
    }

    private void onUploadResponse(ChatFileItem localFileItem, String j) throws Throwable {
        CommonResponse<ChatFileStatusResponse.ChatFileStatus> r = CommonResponse.fromJson(j, ChatFileStatusResponse.ChatFileStatus.class);

        ChatFileItem updateFileItem = new ChatFileItem(localFileItem);
        if (r.isSuccess()) {
            // 更新文件状态为处理中
            updateFileItem.setChatFileId(r.getData().getChatFileId());
            updateFileItem.setId(r.getData().getChatFileId());
            updateFileItem.setFileStatus(KnowledgeItem.FileStatus.PROCESSING);

            uploadResult.setValue(new Pair<>(localFileItem, updateFileItem));
        } else {
            updateFileItem.setFileStatus(KnowledgeItem.FileStatus.UPLOAD_FAILED);
            uploadResult.setValue(new Pair<>(localFileItem, updateFileItem));

            Log.e("KnowledgeAddViewModel", "add: " + r.getMsg());

            // Only codes 4001 and 4002 also raise invalidInfo; any other failure code yields just
            // the UPLOAD_FAILED pair and the log line.
            if (r.getCode() == 4001 || r.getCode() == 4002) {
                InvalidResponseData info = new InvalidResponseData();
                info.setCode(r.getCode());
                info.setMsg(r.getMsg());
                invalidInfo.setValue(info);
            }
        }
    }

}
