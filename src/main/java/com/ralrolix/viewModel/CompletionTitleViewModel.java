/*
 * Requests a generated title for a chat message and publishes the result as one-shot events.
 * generateTitle subscribes through RxLifecycleBinder with the lifecycleOwner inherited from
 * GeViewModel, so the instance should come from GeViewModel.create or have setLifecycleOwner
 * called first. A success carries the title data; server failures and transport errors both reach
 * errorMessage.
 */
package com.ralrolix.viewModel;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.CompletionTitle;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

import io.reactivex.rxjava3.core.Observable;

public class CompletionTitleViewModel extends GeViewModel {
    private final SingleLiveEvent<CompletionTitle> result = new SingleLiveEvent<>();

    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();

    public void generateTitle(String chatFileId, String messageId) {
        Observable<String> observable = HttpApiService.chatTitleCompletion(chatFileId, messageId);
        RxLifecycleBinder.subscribeWithLifecycle(observable
                , lifecycleOwner
                , this::processTitleResponse
                , this::processTitleError);
    }

    private void processTitleResponse(String rawJson) throws Throwable {
        // Parses the generic response envelope with CompletionTitle as its data type.
        CommonResponse<CompletionTitle> commonResponse = CommonResponse.fromJson(rawJson, CompletionTitle.class);
        if (commonResponse.isSuccess()) {
            // 生成标题成功
            result.setValue(commonResponse.getData());
        } else {
            // 生成标题失败
            errorMessage.setValue(commonResponse.getMsg());
        }
    }

    private void processTitleError(Throwable throwable) throws Throwable {
        // Observers get the same errorMessage event for a transport error as for a server refusal,
        // so they cannot tell the two apart.
        errorMessage.setValue(throwable.getMessage());
    }

    public SingleLiveEvent<String> getErrorMessage() {
        return errorMessage;
    }

    public SingleLiveEvent<CompletionTitle> getResult() {
        return result;
    }
}
