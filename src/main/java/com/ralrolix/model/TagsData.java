package com.ralrolix.model;

import androidx.lifecycle.MutableLiveData;

import java.util.List;

/**
 * The user's tags as the tag query returns them. GLOBAL holds the last unfiltered query.
 */
public class TagsData {
    public static final MutableLiveData<TagsData> GLOBAL = new MutableLiveData<>();

    private List<TagData> tags;

    public List<TagData> getTags() {
        return tags;
    }
}
