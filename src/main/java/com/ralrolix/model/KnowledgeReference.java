/*
 * Serializable record of one knowledge source cited in a chat, holding identity, display data, an
 * optional web-page part and a feedback mark. Its fileType is kept as a bare extension string and
 * turned into KnowledgeItem.FileType on request, and both feedback methods read the stored
 * feedbackType string.
 */
package com.ralrolix.model;

import java.io.Serializable;

public class KnowledgeReference implements Serializable {
    private String chatSessionId;
    private String coverUrl;
    private String createTime;
    private String feedbackType;
    private String iconName;
    private String iconUrl;
    private String id;
    private int no;
    private String name;
    private String summary;
    private String publishTime;
    private String type;


    /**
     * False until setWebReference changes it; nothing else in the class reads or sets it.
     */
    private boolean isWebReference = false; // 是否为网页引用
    // 网页引用特有字段
    private String webUrl;
    private String webSummary;
    private String webSiteName;

    /**
     * Bare extension such as "pdf", matched exactly by getFileTypeEnum.
     */
    private String fileType;

    /**
     * Leaves every field at its default, with no at 0 and isWebReference false.
     */
    public KnowledgeReference() {
    }

    public String getFileType() {
        return fileType;
    }



    /**
     * Sets only the four identifying fields; everything else keeps its default.
     */
    public KnowledgeReference(String createTime, String id, String name, String type) {
        this.createTime = createTime;
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFeedbackRequestType() {
        // Returns "GOOD" when feedbackType is "BAD", and "BAD" otherwise, including when
        // feedbackType is null or "GOOD".
        return isFeedbackSelected() ? "GOOD" : "BAD";
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public boolean isFeedbackSelected() {
        // The constant comes first in the comparison, so a null feedbackType gives false rather
        // than throwing.
        return "BAD".equals(feedbackType);
    }

    // 添加一个获取FileType枚举的方法
    public KnowledgeItem.FileType getFileTypeEnum() {
        // Delegates to KnowledgeItem.FileType.getFileType, so "docx" gives WORD while null, empty,
        // "DOCX" or ".docx" give OTHER.
        return KnowledgeItem.FileType.getFileType(fileType);
    }

    public String getIconName() {
        return iconName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNo() {
        return no;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    // 网页引用特有方法
    public String getWebSiteName() {
        return webSiteName;
    }

    public String getWebSummary() {
        return webSummary;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isWebReference() {
        return isWebReference;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWebReference(boolean webReference) {
        this.isWebReference = webReference;
    }

    // 网页引用特有方法
    public void setWebSiteName(String webSiteName) {
        this.webSiteName = webSiteName;
    }

    public void setWebSummary(String webSummary) {
        this.webSummary = webSummary;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    @Override
    public String toString() {
        // Lists the identifying and web fields only; cover, icon, summary, feedback, no and
        // publishTime are left out.
        return "KnowledgeReference{" +
                "createTime='" + createTime + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", fileType='" + fileType + '\'' +
                ", chatSessionId='" + chatSessionId + '\'' +
                ", webUrl='" + webUrl + '\'' +
                ", webSummary='" + webSummary + '\'' +
                ", webSiteName='" + webSiteName + '\'' +
                '}';
    }
}
