/*
 * Serializable value pairing a reference number with its ReferenceSpanType; both fields are fixed
 * in the constructor.
 */
package com.ralrolix.ui.span;

import java.io.Serializable;

/**
 * 引用span数据，包含数字编号与类型
 */
public class ReferenceSpanData implements Serializable {
    public final int number;
    public final ReferenceSpanType type;

    public ReferenceSpanData(int number, ReferenceSpanType type) {
        this.number = number;
        this.type = type;
    }
}
