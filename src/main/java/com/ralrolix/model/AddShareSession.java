/*
 * Mutable holder for one chat session id string, null until set.
 */
package com.ralrolix.model;

public class AddShareSession {
    private String chatSessionId;

    public String getChatSessionId() {
        return chatSessionId;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }
}
