/*
 * Loads and saves knowledge tags through KnowledgeService and publishes each response, success or
 * wrapped error, to LiveData that the UI observes. A successful query with an empty key also
 * refreshes the shared TagsData.GLOBAL value. Saving chooses between a single-key update and a
 * batch insert by the number of keys.
 */
package com.ralrolix.viewModel;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.ralrolix.model.TagsData;
import com.ralrolix.model.request.TagBatchInsertRequest;
import com.ralrolix.model.request.TagQueryRequest;
import com.ralrolix.model.request.TagUpdateRequest;
import com.ralrolix.net.ApiClient;
import com.ralrolix.net.ApiResponse;
import com.ralrolix.net.service.KnowledgeService;

import io.reactivex.rxjava3.functions.Consumer;

public class KnowledgeTagEditorViewModel extends BaseViewModel {

    private final KnowledgeService knowledgeService;

    private final MutableLiveData<ApiResponse<TagsData>> queryTagsResult;
    private final MutableLiveData<ApiResponse<Void>> updateTagsResult;

    public KnowledgeTagEditorViewModel() {
        this.knowledgeService = ApiClient.getService(KnowledgeService.class);
        this.queryTagsResult = new MutableLiveData<>();
        this.updateTagsResult = new MutableLiveData<>();
    }

    public void queryTags(String key) {
        TagQueryRequest tagQueryRequest = new TagQueryRequest(key);
        httpRequest(knowledgeService.tagQuery(tagQueryRequest), new Consumer<ApiResponse<TagsData>>() {
            @Override
            public void accept(ApiResponse<TagsData> tagsDataApiResponse) throws Throwable {
                // TextUtils.isEmpty treats null as empty too. Only a successful unfiltered query
                // replaces the global tags; filtered or failed results go only to queryTagsResult.
                if (TextUtils.isEmpty(key) && tagsDataApiResponse.isSuccess()) {
                    TagsData.GLOBAL.setValue(tagsDataApiResponse.getData());
                }
                queryTagsResult.setValue(tagsDataApiResponse);
            }
        });
    }

    public LiveData<ApiResponse<TagsData>> getQueryTagsResult() {
        return queryTagsResult;
    }

    /**
     * Unfiltered query, so a success also refreshes TagsData.GLOBAL.
     */
    public void queryTags() {
        queryTags("");
    }

    public LiveData<ApiResponse<Void>> getUpdateTagsResult() {
        return updateTagsResult;
    }

    public void updateTags(String[] keys, String[] tags) {
        // Exactly one key uses tagUpdate with that key. Null, empty or longer arrays go to batch
        // insert: keys of length 3 send all three in one batch request, and null is passed on as
        // is.
        if (keys == null || keys.length != 1) {
            TagBatchInsertRequest tagUpdateRequest = new TagBatchInsertRequest(keys, tags);
            httpRequest(knowledgeService.tagBatchInsert(tagUpdateRequest), updateTagsResult::setValue);
        } else {
            String key = keys[0];
            TagUpdateRequest tagUpdateRequest = new TagUpdateRequest(key, tags);
            httpRequest(knowledgeService.tagUpdate(tagUpdateRequest), updateTagsResult::setValue);
        }
    }
}
