/*
 * Holds a fixed title, subtitle and avatar for a conversation entry, plus a pinned flag that stays
 * writable after construction.
 */
package com.ralrolix.ui.bean;

public class ConversationData {
    public boolean pinned = false;
    public final String title;
    public final String subtitle;
    public final int avatar;

    /**
     * Arguments come in the order title, avatar, subtitle, pinned, not the field order.
     */
    public ConversationData(String title, int avatar, String subtitle, boolean pinned) {
        this.title = title;
        this.subtitle = subtitle;
        this.avatar = avatar;
        this.pinned = pinned;
    }
}
