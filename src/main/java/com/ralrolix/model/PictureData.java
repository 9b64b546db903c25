/*
 * Serializable holder for one picture, kept as a local File or as a URL string, with an integer
 * upload status and a selection flag. All four are plain fields with no checks, and an unset
 * status reads as 0.
 */
package com.ralrolix.model;

import java.io.File;
import java.io.Serializable;

public class PictureData implements Serializable {
    private File file; //照片文件
    private String urlFile;
    private int updateStatus; //图片状态
    private boolean selected;

    public File getFile() {
        return file;
    }

    public int getUpdateStatus() {
        return updateStatus;
    }

    public String getUrlFile() {
        return urlFile;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUpdateStatus(int updateStatus) {
        this.updateStatus = updateStatus;
    }

    public void setUrlFile(String urlFile) {
        this.urlFile = urlFile;
    }
}
