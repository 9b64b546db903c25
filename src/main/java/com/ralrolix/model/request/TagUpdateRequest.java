package com.ralrolix.model.request;

/**
 * Body for the single-knowledge tag update call.
 */
public class TagUpdateRequest {

    private final String id;
    private final String[] tags;

    public TagUpdateRequest(String id, String[] tags) {
        this.id = id;
        this.tags = tags;
    }
}
