/*
 * Response holder whose single field maps string keys to status strings, read and replaced whole
 * through its getter and setter. The nested ChatFileStatus class carries the same kind of pairing
 * as one object, an id with its status string, each set and read on its own.
 */
package com.ralrolix.model;

import java.util.Map;

public class ChatFileStatusResponse {
    Map<String,String> chatFileStatus;

    public Map<String, String> getChatFileStatus() {
        return chatFileStatus;
    }

    public void setChatFileStatus(Map<String, String> chatFileStatus) {
        this.chatFileStatus = chatFileStatus;
    }

    // 单个chat file 状态类
    public static class ChatFileStatus {
        private String chatFileId;
        private String chatFileStatus;

        // Getters and setters
        public String getChatFileId() {
            return chatFileId;
        }

        public String getChatFileStatus() {
            return chatFileStatus;
        }

        public void setChatFileId(String chatFileId) {
            this.chatFileId = chatFileId;
        }

        public void setChatFileStatus(String chatFileStatus) {
            this.chatFileStatus = chatFileStatus;
        }
    }
}
