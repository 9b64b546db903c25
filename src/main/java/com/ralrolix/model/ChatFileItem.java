/*
 * A KnowledgeItem that also carries a knowledge id and a chat file id. Both ids are null unless a
 * constructor or setter assigns them.
 */
package com.ralrolix.model;

public class ChatFileItem extends KnowledgeItem {

    private String knowledgeId;

    private String chatFileId;   //相对于一个会话的文件ID

    public String getChatFileId() {
        return chatFileId;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public void setChatFileId(String chatFileId) {
        this.chatFileId = chatFileId;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public ChatFileItem(String name) {
        super(name);
    }

    /**
     * Copies only the name from the given item; both ids stay null.
     */
    public ChatFileItem(KnowledgeItem item) {
        super(item.getName());
    }

    public ChatFileItem(String name, String knowledgeId) {
        super(name);
        this.knowledgeId = knowledgeId;
    }
}
