/*
 * Models one knowledge-base entry, which may be a file, a chat or a web page according to its type
 * string, and maps it to icons, display labels and status values. The file kind comes from
 * matching the name's extension, eagerly in the name constructors and lazily in getFileType when
 * unset. The processing state lives in the status string: setFileStatus writes it from the enum
 * and getFileStatus reads the enum back from it. Instances cross Android components as a
 * Parcelable, so the Parcel constructor must read fields in exactly the order writeToParcel writes
 * them.
 */
package com.ralrolix.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralrolix.R;

/**
 * @noinspection ALL
 */
public class KnowledgeItem implements Parcelable {
    // 支持的文档类型
    public enum FileType {
        /**
         * OTHER is the fallback for null, empty or unrecognised input in both lookups below.
         */
        PDF, WORD, MD, TEXT , OTHER;
        /**
         * Matches the lowercased name's suffix, so case does not matter: "Report.PDF" gives PDF,
         * "notes.docx" and "old.doc" give WORD, and "archive.zip" gives OTHER. Only the final
         * extension counts.
         */
        public static FileType getFileTypeFromName(String fileName) {
            if (fileName == null) {
                return OTHER;
            }
            String lowerFileName = fileName.toLowerCase();
            if (lowerFileName.endsWith(".pdf")) {
                return PDF;
            } else if (lowerFileName.endsWith(".docx") || lowerFileName.endsWith(".doc")) {
                return WORD;
            } else if (lowerFileName.endsWith(".md")) {
                return MD;
            } else if (lowerFileName.endsWith(".txt")) {
                return TEXT;
            } else {
                return OTHER;
            }
        }

        /**
         * Unlike getFileTypeFromName this takes a bare extension and matches it exactly, so "pdf"
         * gives PDF but "PDF" or ".pdf" gives OTHER; null and empty also give OTHER through
         * TextUtils.isEmpty.
         */
        public static FileType getFileType(String type) {
            if(TextUtils.isEmpty(type)){
                return OTHER;
            }
            switch (type) {
                case "pdf":
                    return PDF;
                case "doc":
                case "docx":
                    return WORD;
                case "txt":
                    return TEXT;
                case "md":
                    return MD;
                default:
                    return OTHER;
            }
        }


    }
    /**
     * Enum view of the status string; each constant pairs with one lowercase value handled in
     * setFileStatus and getFileStatus.
     */
    public enum FileStatus {
        NORMAL,
        UPLOADING ,
        UPLOAD_FAILED,
        PROCESSING ,
        NO_TEXT
    }

    /**
     * Values for the type field; ALL is the empty string, which getIconResource, like any unknown
     * type, answers with the generic file icon.
     */
    public static final String CHAT = "chat";
    public static final String FILE = "file";
    public static final String WEB = "web";
    public static final String ALL = "";
    private String createTime;
    private String id;
    private String type = FILE;
    private boolean selected = false;
    private String name;
    private String content;
    private String webUrl;
    private String chatSessionId;
    private String webSummary;
    private String webSiteName;
    /**
     * Lowercase status text such as "uploading" or "no_text"; getFileStatus derives its result
     * from this string, not from the fileStatus field.
     */
    private String status;
    private String failReason;
    /**
     * Cached file kind; it stays null after unparcelling because writeToParcel does not write it,
     * and is refilled from the name on the next getFileType call.
     */
    private FileType fileType;
    private String coverUrl;
    private String iconUrl;
    private String iconName;
    private String summary;
    private String fileSize;
    private java.util.List<String> tags;
    /**
     * Written by the constructors and setFileStatus but not read by getFileStatus, which works
     * from status instead.
     */
    private FileStatus fileStatus;
    /**
     * Maps a file kind to its drawable; null and OTHER both get the generic file icon.
     */
    public static int getFileIconResource(FileType fileType) {
        if (fileType == null) {
            return R.drawable.ic_file;
        }
        switch (fileType) {
            case PDF:
                return R.drawable.file_pdf;
            case WORD:
                return R.drawable.file_word;
            case TEXT:
                return R.drawable.file_txt;
            case MD:
                return R.drawable.file_md;
            default:
                return R.drawable.ic_file;
        }
    }
    /**
     * Gives a display label per kind; null returns a fixed placeholder string and OTHER the
     * unknown-file label.
     */
    public static String getFileTypeName(FileType fileType) {
        if (fileType == null) {
            return "fileTypeName";
        }
        switch (fileType) {
            case PDF:
                return "PDF文件";
            case WORD:
                return "Word文件";
            case TEXT:
                return "TXT文件";
            case MD:
                return "MD文件";
            default:
                return "未知文件";
        }
    }

    /**
     * Same suffix rules as FileType.getFileTypeFromName but without its null check, so the name
     * must be non-null; getFileType checks this before calling.
     */
    private FileType getFileTypeFromName(String fileName) {
        String lowerFileName = fileName.toLowerCase();
        if (lowerFileName.endsWith(".pdf")) {
            return FileType.PDF;
        } else if (lowerFileName.endsWith(".doc") || lowerFileName.endsWith(".docx")) {
            return FileType.WORD;
        } else if (lowerFileName.endsWith(".md")) {
            return FileType.MD;
        } else if (lowerFileName.endsWith(".txt")) {
            return FileType.TEXT;
        } else {
            return FileType.OTHER;
        }
    }
    /**
     * Chooses an icon by the type string first and consults fileType only for file items; a null
     * or unrecognised type, including ALL, gets the generic file icon. Example: type "web" yields
     * the websites drawable whatever fileType holds.
     */
    public static int getIconResource(String type, FileType fileType) {
        if (FILE.equals(type)) {
            // 重用getFileIconResource方法
            return getFileIconResource(fileType);
        } else if (CHAT.equals(type)) {
            return R.drawable.ic_chat;
        } else if (WEB.equals(type)) {
            return R.drawable.websites;
        } else {
            return R.drawable.ic_file;
        }
    }

    // 从文件名创建
    public KnowledgeItem(String name) {
        // Derives fileType from the name at once, so a null name gives OTHER, and starts in the
        // normal state with the enum and the status string set to match.
        this.name = name;
        this.fileType = FileType.getFileTypeFromName(name);
        this.fileStatus = FileStatus.NORMAL;
        this.status = "normal";
    }


    // 带名称和类型的构造函数
    public KnowledgeItem(String name, String type) {
        // Same as the single-name constructor, except the given type replaces the default file
        // type and may be null.
        this.name = name;
        this.fileType = FileType.getFileTypeFromName(name);
        this.fileStatus = FileStatus.NORMAL;
        this.type = type;
        this.status = "normal";
    }

    public KnowledgeItem(KnowledgeItem knowledgeItem) {
        // Copies through the getters, so fileStatus comes from getFileStatus, which derives it
        // from status, and fileType from getFileType, which also fills the source's cached type
        // from its name if it was unset.
        this.name = knowledgeItem.getName();
        this.fileType = knowledgeItem.getFileType();
        this.fileStatus = knowledgeItem.getFileStatus();
        this.status = knowledgeItem.getStatus();

        // 复制所有其他字段
        this.id = knowledgeItem.getId();
        this.content = knowledgeItem.getContent();
        this.webUrl = knowledgeItem.getUrl();
        this.chatSessionId = knowledgeItem.getChatSessionId();
        this.webSummary = knowledgeItem.getWebSummary();
        this.webSiteName = knowledgeItem.getWebSiteName();
        this.createTime = knowledgeItem.getCreateTime();
        this.failReason = knowledgeItem.getFailReason();
        this.type = knowledgeItem.getType();
        this.selected = knowledgeItem.isSelected();
        this.coverUrl = knowledgeItem.getCoverUrl();
        this.iconUrl = knowledgeItem.getIconUrl();
        this.iconName = knowledgeItem.getIconName();
        this.summary = knowledgeItem.getSummary();
        this.fileSize = knowledgeItem.getFileSize();
        // The tags list is assigned by reference, so the copy and the source share one list
        // object.
        this.tags = knowledgeItem.getTags();
    }

    public String getFileSize() {
        return fileSize;
    }

    public java.util.List<String> getTags() {
        return tags;
    }

    public KnowledgeItem(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; moving a read on one side
        // without the other shifts every later value. fileType and fileStatus are not read and
        // stay null here.
        name = in.readString();
        type = in.readString();
        content = in.readString();
        webUrl = in.readString();
        chatSessionId = in.readString();
        webSummary = in.readString();
        webSiteName = in.readString();
        createTime = in.readString();
        failReason = in.readString();
        id = in.readString();
        selected = in.readByte() != 0;
        status = in.readString();
        coverUrl = in.readString();
        iconUrl = in.readString();
        iconName = in.readString();
        summary = in.readString();
        fileSize = in.readString();
        tags = in.createStringArrayList();
    }

    public static final Creator<KnowledgeItem> CREATOR = new Creator<KnowledgeItem>() {
        @Override
        public KnowledgeItem createFromParcel(Parcel in) {
            return new KnowledgeItem(in);
        }

        @Override
        public KnowledgeItem[] newArray(int size) {
            return new KnowledgeItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    public String getContent() {
        return content;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFailReason() {
        return failReason;
    }

    public FileStatus getFileStatus() {

        // Null or empty status counts as NORMAL, and so does any unrecognised string through the
        // default branch; because matching is case-sensitive, "UPLOADING" in uppercase also yields
        // NORMAL.
        if (TextUtils.isEmpty(status)) {
            return FileStatus.NORMAL;
        }

        switch (status) {
            case "uploading":
                return FileStatus.UPLOADING;
            case "upload_failed":
                return FileStatus.UPLOAD_FAILED;
            case "processing":
                return FileStatus.PROCESSING;
            case "no_text":
                return FileStatus.NO_TEXT;
            case "normal":
                return FileStatus.NORMAL;
            default:
                return FileStatus.NORMAL;
        }
    }

    public FileType getFileType() {
        //再根据文件名
        if (fileType == null && name != null ) {
            // The cached type is filled lazily here; it stays null only when both fileType and
            // name are null.
            fileType =  getFileTypeFromName(name);
        }
        return fileType;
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

    public String getStatus() {
        return status;
    }

    public String getSummary() {
        return summary;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return webUrl;
    }

    public String getWebSiteName() {
        return webSiteName;
    }

    public String getWebSummary() {
        return webSummary;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setFileName(String fileName) {
        this.name = fileName;
    }

    public void setFileStatus(FileStatus fileStatus) {
        // Sets both the enum field and its matching status string. A null argument makes the
        // switch throw a NullPointerException, which the catch turns into the normal state.
        try {
            this.fileStatus = fileStatus;
            switch (fileStatus) {
                case UPLOADING:
                    status = "uploading";
                    break;
                case NORMAL:
                    status = "normal";
                    break;
                case UPLOAD_FAILED:
                    status = "upload_failed";
                    break;
                case PROCESSING:
                    status = "processing";
                    break;
                case NO_TEXT:
                    status = "no_text";
                    break;
            }
        } catch (Exception e) {
            this.fileStatus = FileStatus.NORMAL;
            status = "normal";
        }
    }

    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.webUrl = url;
    }

    public void setWebSiteName(String webSiteName) {
        this.webSiteName = webSiteName;
    }

    public void setWebSummary(String webSummary) {
        this.webSummary = webSummary;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly; fileType and fileStatus are
        // not written, and status carries the processing state instead.
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(content);
        dest.writeString(webUrl);
        dest.writeString(chatSessionId);
        dest.writeString(webSummary);
        dest.writeString(webSiteName);
        dest.writeString(createTime);
        dest.writeString(failReason);
        dest.writeString(id);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(status);
        dest.writeString(coverUrl);
        dest.writeString(iconUrl);
        dest.writeString(iconName);
        dest.writeString(summary);
        dest.writeString(fileSize);
        dest.writeStringList(tags);
    }
}
