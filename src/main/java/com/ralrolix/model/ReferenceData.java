/*
 * Serializable description of one cited web page: title, URL, site name, summary, cover and icon
 * images, publish time, a knowledge id and an integer no. RoomListConverters stores lists of it as
 * JSON text.
 */
package com.ralrolix.model;

import java.io.Serializable;

public class ReferenceData implements Serializable {
    /**
     * A fixed serialization version id, so Java serialization keeps accepting data written earlier
     * while this number stays the same; changing it makes such data fail to load.
     */
    private static final long serialVersionUID = 6877041957833995546L;
    private String coverImageUrl;
    private String iconUrl;
    private String publishTime;
    private String siteName;
    private String summary;
    private String title;
    private String url;
    private String knowledgeId;
    private int no;

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public int getNo() {
        return no;
    }

    public String getPublishTime() {
        return publishTime;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSummary() {
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setCoverImageUrl(String coverImageUrl) {
        this.coverImageUrl = coverImageUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }


    /**
     * Covers the display fields only; knowledgeId and no are left out of the text.
     */
    @Override
    public String toString() {
        return "ReferenceData{" +
                "coverImageUrl='" + coverImageUrl + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", publishTime='" + publishTime + '\'' +
                ", siteName='" + siteName + '\'' +
                ", summary='" + summary + '\'' +
                ", title='" + title + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
