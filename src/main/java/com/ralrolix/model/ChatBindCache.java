/*
 * Abstract, serializable base that keeps view data alongside a message: a Markwon adapter and a
 * markdown string. Room ignores both fields. getMarkdownContent turns null into "", so callers
 * never need to null-check the text.
 */
package com.ralrolix.model;

import androidx.annotation.Nullable;
import androidx.room.Ignore;

import io.noties.markwon.recycler.MarkwonAdapter;

import java.io.Serializable;

public abstract class ChatBindCache implements Serializable {
    @Ignore
    private transient MarkwonAdapter contentAdapter;

    @Ignore
    private String markdownContent;

    @Nullable
    public MarkwonAdapter getContentAdapter() {
        return contentAdapter;
    }

    public String getMarkdownContent() {
        return markdownContent == null ? "" : markdownContent;
    }

    public void setContentAdapter(MarkwonAdapter contentAdapter) {
        this.contentAdapter = contentAdapter;
    }

    public void setMarkdownContent(String markdownContent) {
        this.markdownContent = markdownContent;
    }

}
