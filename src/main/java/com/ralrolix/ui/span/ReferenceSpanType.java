package com.ralrolix.ui.span;

import java.io.Serializable;

/**
 * A kind of citation mark in an answer: its name in the mark, its code (3 web, 2 knowledge) and
 * the colours it is drawn in.
 */
public class ReferenceSpanType implements Serializable {
    public final String name;
    public final int value;
    public final int bgColor;
    public final int textColor;

    public ReferenceSpanType(String name, int value, int bgColor, int textColor) {
        this.name = name;
        this.value = value;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }
}
