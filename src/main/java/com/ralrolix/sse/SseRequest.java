/*
 * Holds the settings of one chat request and turns them into the JSON body built by
 * toRequestString. Callers fill in the session, prompt, parent message and feature switches
 * through setters. Location values collect in a nested extra object. reset clears only the
 * per-message parts, so the session id, message ids and switches carry over to the next message.
 */
package com.ralrolix.sse;

import androidx.annotation.NonNull;

import com.ralrolix.model.ChatFileItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SseRequest {
    private String chatSessionId = "";
    /**
     * Optional attachments. They are written only when the list is non-null and non-empty, each as
     * a knowledgeId and chatFileId pair.
     */
    private List<ChatFileItem> fileList;
    private boolean knowledgeEnabled;
    /**
     * Kept and read back through its accessors, but toRequestString does not write it.
     */
    private int messageId;
    private int parentMessageId = 0;
    private String prompt = "";
    private boolean searchEnabled = false;
    /**
     * Thinking starts on and search starts off. knowledgeEnabled starts false as the Java default.
     */
    private boolean thinkingEnabled = true;
    /**
     * Collects lat, lon and locationAuthorized from their setters and is embedded whole as the
     * extra field of the request.
     */
    private JSONObject extra = new JSONObject();

    public String getChatSessionId() {
        return chatSessionId;
    }

    public List<ChatFileItem> getFileList() {
        return fileList;
    }

    public int getMessageId() {
        return messageId;
    }

    /**
     * 已生成的消息id；为 0 表示当前为首次消息
     */
    public int getParentMessageId() {
        return parentMessageId;
    }

    public String getPrompt() {
        return prompt;
    }

    public boolean isFirstMessage() {
        return parentMessageId == 0;
    }

    public boolean isKnowledgeEnabled() {
        return knowledgeEnabled;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isThinkingEnabled() {
        return thinkingEnabled;
    }

    /**
     * Clears the location extras, the attachments and the prompt. It keeps chatSessionId, both
     * message ids and the feature switches, so the same object can serve the next turn.
     */
    public void reset() {
        extra = new JSONObject();
        fileList = null;
        prompt = "";
    }

    public void setChatSessionId(String id) {
        chatSessionId = id;
    }

    public void setFileList(List<ChatFileItem> list) {
        fileList = list;
    }

    public void setKnowledgeEnabled(boolean enabled) {
        knowledgeEnabled = enabled;
    }

    public void setLatitude(double latitude) {
        // JSONObject.put rejects NaN and infinite doubles with JSONException. The error is
        // printed, and extra keeps any earlier lat value.
        try {
            extra.put("lat", latitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLocationAuthorized(boolean authorized) {
        try {
            extra.put("locationAuthorized", authorized);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setLongitude(double longitude) {
        try {
            extra.put("lon", longitude);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMessageId(int id) {
        messageId = id;
    }

    public void setParentMessageId(int id) {
        parentMessageId = id;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setSearchEnabled(boolean enabled) {
        searchEnabled = enabled;
    }

    public void setThinkingEnabled(boolean enabled) {
        thinkingEnabled = enabled;
    }

    @NonNull
    public String toRequestString() {
        JSONObject json = new JSONObject();
        // Any failure stops filling early, and the object built so far is still returned. The
        // result is therefore always a JSON string, even when later fields are missing.
        try {
            json.put("chatSessionId", chatSessionId);
            json.put("prompt", prompt);
            json.put("parentMessageId", parentMessageId);
            json.put("thinkingEnabled", thinkingEnabled);
            json.put("searchEnabled", searchEnabled);
            json.put("knowledgeEnabled", knowledgeEnabled);
            json.put("extra", extra);
            // A null or empty list leaves out the fileList key entirely instead of sending an
            // empty array.
            if (fileList != null && fileList.size() > 0) {
                JSONArray array = new JSONArray();
                for (ChatFileItem item : fileList) {
                    JSONObject file = new JSONObject();
                    file.put("knowledgeId", item.getKnowledgeId());
                    file.put("chatFileId", item.getChatFileId());
                    array.put(file);
                }

                json.put("fileList", array);
            }
        } catch (Throwable ignore) {
        }
        return json.toString();
    }

    @NonNull
    @Override
    public String toString() {
        // Debug text covering only some fields: fileList and knowledgeEnabled are not included.
        return "SSERequestData{" +
                "chatSessionId='" + chatSessionId + '\'' +
                ", prompt='" + prompt + '\'' +
                ", parentMessageId=" + parentMessageId +
                ", thinkingEnabled=" + thinkingEnabled +
                ", searchEnabled=" + searchEnabled +
                ", extra=" + extra +
                '}';
    }
}
