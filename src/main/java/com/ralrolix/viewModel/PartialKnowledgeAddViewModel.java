/*
 * Asks the server to add selected pages of a file to the knowledge store and publishes the
 * outcome: the parsed KnowledgeAdd on success, otherwise the server message or exception text. The
 * request is bound through RxLifecycleBinder to lifecycleOwner, which comes from GeViewModel.
 */
package com.ralrolix.viewModel;

import com.ralrolix.model.CommonResponse;
import com.ralrolix.model.knowledge.KnowledgeAdd;
import com.ralrolix.net.HttpApiService;
import com.ralrolix.utils.RxLifecycleBinder;

import java.util.List;

public class PartialKnowledgeAddViewModel extends GeViewModel {

    private final SingleLiveEvent<KnowledgeAdd> result = new SingleLiveEvent<>();
    private final SingleLiveEvent<String> errorMessage = new SingleLiveEvent<>();


    /**
     * Success is decided by CommonResponse.isSuccess. On failure only the message is kept and
     * result is left unchanged.
     */
    private void processAddResponse(String response) {
        final CommonResponse<KnowledgeAdd> commonResponse = CommonResponse.fromJson(response, KnowledgeAdd.class);
        if (commonResponse.isSuccess()) {
            KnowledgeAdd knowledgeAdd = commonResponse.getData();
            result.setValue(knowledgeAdd);
        } else {
            errorMessage.setValue(commonResponse.getMsg());
        }
    }

    private void processAddError(Throwable throwable) {
        errorMessage.setValue(throwable.getMessage());
    }


    public void add(String fileName, String fileUrl, List<Integer> pageIndexList) {
        RxLifecycleBinder.bind(HttpApiService.partialChatAdd(fileName, fileUrl, pageIndexList), lifecycleOwner,
                this::processAddResponse,
                this::processAddError);
    }

    public SingleLiveEvent<String> getErrorMessage() {
        return errorMessage;
    }

    public SingleLiveEvent<KnowledgeAdd> getResult() {
        return result;
    }

}
