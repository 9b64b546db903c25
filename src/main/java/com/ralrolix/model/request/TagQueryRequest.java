package com.ralrolix.model.request;

/**
 * Body for the tag query call.
 */
public class TagQueryRequest {

    private final String key;

    public TagQueryRequest(String key) {
        this.key = key;
    }
}
