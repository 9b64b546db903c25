/*
 * Gson model for the JSON in a mini program response's extMsg: a session id, a file list and the
 * where marker that WXEntryActivity branches on. toString prints the session id and files but
 * leaves out where.
 */
package com.ralrolix.wxapi;

import java.util.List;

public class WxFileResponse {

    /**
     * Field names must match the JSON keys, since Gson maps fields by name and no annotations
     * rename them.
     */
    private String sessionid;
    private List<FileObject> files;
    //回调来源标识（main: 关闭界面，wxFile: 待处理文件）
    private String where;

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public List<FileObject> getFiles() {
        return files;
    }

    public void setFiles(List<FileObject> files) {
        this.files = files;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    @Override
    public String toString() {
        return "FileResponse{" +
                "sessionid='" + sessionid + '\'' +
                ", files=" + files +
                '}';
    }

    /**
     * One entry of files; size is an int, so a JSON size above Integer.MAX_VALUE makes parsing
     * fail.
     */
    public static class FileObject {

        private String name;
        private int size;
        private String id;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "FileObject{" +
                    "name='" + name + '\'' +
                    ", size=" + size +
                    ", id='" + id + '\'' +
                    '}';
        }
    }
}
