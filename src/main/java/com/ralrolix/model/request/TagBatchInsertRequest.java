/*
 * Request body for the batch tag insert call, pairing an array of ids with an array of tags; Gson
 * sends it as {"ids": [...], "tags": [...]}, and the arrays are kept by reference.
 */
package com.ralrolix.model.request;

public class TagBatchInsertRequest {

    private String[] ids;
    private String[] tags;

    public TagBatchInsertRequest(String[] ids, String[] tags) {
        this.ids = ids;
        this.tags = tags;
    }

    public String[] getIds() {
        return ids;
    }

    public String[] getTags() {
        return tags;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
