/*
 * Serializable group with a number and a list of ReferenceSpanData that starts empty; the list
 * reference is final but its contents can change.
 */
package com.ralrolix.ui.span;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 拆分引用span的组
 */
public class ReferenceSpanGroup implements Serializable {
    public final int number;
    public final ArrayList<ReferenceSpanData> spans;

    public ReferenceSpanGroup(int number) {
        this.number = number;
        this.spans = new ArrayList<>();
    }
}
