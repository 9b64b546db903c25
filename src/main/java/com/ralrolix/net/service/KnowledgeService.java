/*
 * Retrofit interface for the tag endpoints: each method POSTs its request object as a Gson JSON
 * body to a path resolved against the client's base URL and returns an Observable of ApiResponse.
 * The update and batch insert calls declare Void data, so no payload is parsed into the response.
 */
package com.ralrolix.net.service;

import com.ralrolix.model.TagsData;
import com.ralrolix.model.request.TagBatchInsertRequest;
import com.ralrolix.model.request.TagQueryRequest;
import com.ralrolix.model.request.TagUpdateRequest;
import com.ralrolix.net.ApiResponse;

import io.reactivex.rxjava3.core.Observable;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface KnowledgeService {

    /**
     * 标签查询
     */
    @POST("knowledge/userKnowledge/tag/query")
    Observable<ApiResponse<TagsData>> tagQuery(@Body TagQueryRequest request);

    /**
     * 标签修改
     */
    @POST("knowledge/userKnowledge/tag/update")
    Observable<ApiResponse<Void>> tagUpdate(@Body TagUpdateRequest request);

    /**
     * 标签批量新增
     */
    @POST("knowledge/userKnowledge/tag/batchInsert")
    Observable<ApiResponse<Void>> tagBatchInsert(@Body TagBatchInsertRequest request);

}
