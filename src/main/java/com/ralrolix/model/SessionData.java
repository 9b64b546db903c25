/*
 * Room entity for one chat session, whose row is identified by the pair of uid and chatSessionId,
 * so the same session id may appear under different uids. Beside the keys it stores avatar and
 * background image URLs, a title and prologue, a role id and knowledge id, a current message id,
 * create and update times as longs, and a selection flag. It also implements Serializable, and
 * every field is read and written through plain accessors with no checks.
 */
package com.ralrolix.model;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import java.io.Serializable;

@Entity(primaryKeys = {"uid", "chatSessionId"})
public class SessionData implements Serializable {
    private String avatarImageUrl;
    private String backgroundImageUrl;
    @NonNull
    private String chatSessionId;
    // Both timestamps are plain longs that stay 0 until set; nothing in this class fills them in.
    private long createTime;
    private int currentMessageId;
    private String knowledgeId;
    private String roleId;

    @NonNull
    private String uid;
    private long updateTime;
    private boolean isSelect;
    private String title;
    private String prologue;

    public String getAvatarImageUrl() {
        return avatarImageUrl;
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getCurrentMessageId() {
        return currentMessageId;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public String getPrologue() {
        return prologue;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getTitle() {
        return title;
    }

    public String getUid() {
        return uid;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setAvatarImageUrl(String avatarImageUrl) {
        this.avatarImageUrl = avatarImageUrl;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setChatSessionId(@NonNull String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setCurrentMessageId(int currentMessageId) {
        this.currentMessageId = currentMessageId;
    }

    public void setIsSelect(boolean select) {
        isSelect = select;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setPrologue(String prologue) {
        this.prologue = prologue;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(@NonNull String uid) {
        this.uid = uid;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }
}
