package com.ralrolix.ui.bean;

/**
 * Conversation list entry in which only pinned can change after construction.
 */
public class ConversationData {
    public boolean pinned = false;
    public final String title;
    public final String subtitle;
    public final int count;

    public ConversationData(String title, int count, String subtitle, boolean pinned) {
        this.title = title;
        this.subtitle = subtitle;
        this.count = count;
        this.pinned = pinned;
    }
}
