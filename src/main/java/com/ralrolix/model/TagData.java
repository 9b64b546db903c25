/*
 * Serializable holder for one tag string, plus a helper that flattens a list of holders into their
 * tag strings.
 */
package com.ralrolix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TagData implements Serializable {

    private String tag;

    public TagData() {
    }

    public TagData(String tag) {
        this.tag = tag;
    }

    /**
     * A null source yields an empty list; otherwise order is kept, e.g. [TagData("a"),
     * TagData("b")] becomes ["a", "b"].
     */
    public static List<String> convert(List<TagData> source) {
        ArrayList<String> target = new ArrayList<>();
        if (source != null) {
            for (TagData tagData : source) {
                target.add(tagData.tag);
            }
        }
        return target;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
