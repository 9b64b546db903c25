/*
 * Models one event from a streaming chat reply. Its type says whether content is thinking text,
 * answer text or a marker such as done, cancel or error. merge folds a batch of events so each
 * type appears once, joining content in arrival order and keeping the latest status fields.
 * updateText then copies the joined content into thinkingText or answerText according to the type.
 */
package com.ralrolix.sse;

import androidx.annotation.NonNull;

import com.ralrolix.model.KnowledgeReference;
import com.ralrolix.model.ReferenceData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SseResponse {
    /**
     * Marker annotations with no members, used only to tag responseState and its accessors.
     */
    public @interface AnswerState {
    }

    public @interface ResponseState {
    }

    /**
     * String values compared against type; updateText reacts only to the thinking and text values.
     */
    public static final String ANSWER_SENSITIVE = "sensitive";
    public static final String ANSWER_STATE_THINKING = "thinking";
    public static final String ANSWER_STATE_TEXT = "text";
    public static final String ANSWER_STATE_DONE = "[DONE]";
    public static final String ANSWER_STATE_CANCEL = "[CANCEL]";
    public static final String ANSWER_STATE_ERROR = "[ERROR]";
    /**
     * Values for responseState. A new instance holds 0, which matches neither.
     */
    public static final int RESPONSE_STATE_SUCCESS = 1;
    public static final int RESPONSE_STATE_FAILURE = 2;

    public static final String STATUS_NO_RELEVANT_KNOWLEDGE = "no_relevant_knowledge";
    private String content;
    /**
     * -1 marks an id that was never set, which differs from 0.
     */
    private int messageId = -1;
    private int parentId = -1;
    private int thinkingSeconds;
    private String type;
    private @ResponseState
    int responseState;
    private int errorCode;
    private String errorMessage;

    private ArrayList<ReferenceData> references;
    private String answerText;
    private String thinkingText;
    /**
     * 专门接收知识库引用列表的字段
     */
    private ArrayList<KnowledgeReference> knowledgeReferences;
    private String status;
    /**
     * merge sets this once any later event in a batch reports true, and merge never clears it.
     */
    private boolean webSearched;

    public SseResponse(String type) {
        this.type = type;
    }

    public SseResponse() {
    }

    public SseResponse(String content, int messageId, int parentId, int thinkingSeconds, String type) {
        this.content = content;
        this.messageId = messageId;
        this.parentId = parentId;
        this.thinkingSeconds = thinkingSeconds;
        this.type = type;
    }

    /**
     * A null list, or one with 0 or 1 elements, comes back as the same object. Otherwise a new
     * list is built and null elements are skipped. The first event of each type becomes the
     * accumulator and is changed in place, so the original objects see the joined content.
     * Example: thinking "a", text "x", thinking "b" yields [thinking "ab", text "x"]. The
     * LinkedHashMap orders the result by each type's first appearance.
     */
    public static List<SseResponse> merge(List<SseResponse> list) {
        if (list == null || list.isEmpty() || list.size() == 1) return list;
        Map<String, SseResponse> map = new LinkedHashMap<>();
        for (SseResponse sseResponse : list) {
            if (sseResponse == null) continue;

            String type = sseResponse.getType();
            SseResponse dstResponse = map.get(type);
            if (dstResponse == null) {
                map.put(type, sseResponse);
                continue;
            }

            String dstContent = dstResponse.getContent();
            String srcContent = sseResponse.getContent();
            // Null content on either side counts as absent: null plus "b" gives "b", and two nulls
            // stay null.
            if (dstContent != null && srcContent != null)
                dstContent = dstContent + srcContent;
            else
                dstContent = dstContent != null ? dstContent : srcContent;
            dstResponse.setContent(dstContent);
            dstResponse.updateText();

            // Scalar status fields are overwritten, so the last event in the batch wins. This
            // includes a zero errorCode, which replaces an earlier nonzero one.
            dstResponse.setThinkingSeconds(sseResponse.getThinkingSeconds());
            dstResponse.setResponseState(sseResponse.getResponseState());
            dstResponse.setErrorCode(sseResponse.getErrorCode());
            dstResponse.setErrorMessage(sseResponse.getErrorMessage());

            ArrayList<ReferenceData> refs = sseResponse.getReferences();
            // Reference lists are replaced, not appended, and only when the later event carries
            // one.
            if (refs != null)
                dstResponse.setReferences(refs);

            ArrayList<KnowledgeReference> knowledgeRefs = sseResponse.getKnowledgeReferences();
            if (knowledgeRefs != null)
                dstResponse.setKnowledgeReferences(knowledgeRefs);

            if (sseResponse.isWebSearched())
                dstResponse.setWebSearched(true);
        }
        return new ArrayList<>(map.values());
    }

    public String getAnswerText() {
        return answerText;
    }

    public String getContent() {
        return content;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ArrayList<KnowledgeReference> getKnowledgeReferences() {
        return knowledgeReferences;
    }

    public int getMessageId() {
        return messageId;
    }

    public int getParentId() {
        return parentId;
    }

    public ArrayList<ReferenceData> getReferences() {
        return references;
    }

    public @ResponseState
    int getResponseState() {
        return responseState;
    }

    public String getStatus() {
        return status;
    }

    public int getThinkingSeconds() {
        return thinkingSeconds;
    }

    public String getThinkingText() {
        return thinkingText;
    }

    public String getType() {
        return type;
    }

    public boolean isWebSearched() {
        return webSearched;
    }

    public void setAnswerText(String answerText) {
        this.answerText = answerText;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setKnowledgeReferences(ArrayList<KnowledgeReference> knowledgeReferences) {
        this.knowledgeReferences = knowledgeReferences;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public void setReferences(ArrayList<ReferenceData> references) {
        this.references = references;
    }

    public void setResponseState(@ResponseState int responseState) {
        this.responseState = responseState;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setThinkingSeconds(int thinkingSeconds) {
        this.thinkingSeconds = thinkingSeconds;
    }

    public void setThinkingText(String thinkingText) {
        this.thinkingText = thinkingText;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWebSearched(boolean webSearched) {
        this.webSearched = webSearched;
    }

    @NonNull
    @Override
    public String toString() {
        return "SseResponse{" +
                "content='" + content + '\'' +
                ", messageId=" + messageId +
                ", parentId=" + parentId +
                ", thinkingSeconds=" + thinkingSeconds +
                ", type='" + type + '\'' +
                ", errorCode=" + errorCode +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    public void updateText() {
        // Any type other than thinking or text leaves both text fields unchanged. type must be
        // non-null here, since equals is called on it.
        if (type.equals(ANSWER_STATE_THINKING))
            thinkingText = content;
        else if (type.equals(ANSWER_STATE_TEXT))
            answerText = content;
    }
}
