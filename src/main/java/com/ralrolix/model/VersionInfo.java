/*
 * Plain holder for the result of an update check: the latest version's name and numeric code, a
 * download URL, a popup's title, content and frequency, and three flags for whether an update is
 * available, forced, or shown as a popup. It has no logic; each value is set and read through its
 * own accessor, and unset flags read as false while the code and frequency read as 0.
 */
package com.ralrolix.model;

public class VersionInfo {
    private String latestVersionName;
    /**
     * Kept as a long, so it can hold codes beyond the int range.
     */
    private long latestVersionCode;
    private String downloadUrl;
    private String popContent;
    private String popTitle;
    private boolean canUpdate;
    private boolean forceUpdate;
    private boolean popUpdate;
    private int popFrequency;

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public long getLatestVersionCode() {
        return latestVersionCode;
    }

    public String getLatestVersionName() {
        return latestVersionName;
    }

    public String getPopContent() {
        return popContent;
    }

    public int getPopFrequency() {
        return popFrequency;
    }

    public String getPopTitle() {
        return popTitle;
    }

    public boolean isCanUpdate() {
        return canUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isPopUpdate() {
        return popUpdate;
    }

    public void setCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setLatestVersionCode(long latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public void setLatestVersionName(String latestVersionName) {
        this.latestVersionName = latestVersionName;
    }

    public void setPopContent(String popContent) {
        this.popContent = popContent;
    }

    public void setPopFrequency(int popFrequency) {
        this.popFrequency = popFrequency;
    }

    public void setPopTitle(String popTitle) {
        this.popTitle = popTitle;
    }

    public void setPopUpdate(boolean popUpdate) {
        this.popUpdate = popUpdate;
    }
}
