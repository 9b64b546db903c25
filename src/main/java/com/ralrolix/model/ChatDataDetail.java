/*
 * Models one chat message, either the user's question or an AI answer, as a Room entity keyed by
 * messageId. Answer and thinking text arrive in pieces and are appended to two
 * SpannableStringBuilders; getContent and getThinkingContent copy them into the persisted string
 * fields. createMyQuestion and createAIAnswer build a question and answer pair from one SseRequest
 * with consecutive ids, and dealChatDetails parses a server history array. Fields marked @Ignore
 * hold state Room does not store, such as expansion, share selection, error text and the streamed
 * answer and response states.
 */
package com.ralrolix.model;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;
import androidx.room.TypeConverters;

import com.ralrolix.sse.SseRequest;
import com.ralrolix.sse.SseResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TODO<ai输出内容详情>
 */

@TypeConverters

@Entity
public class ChatDataDetail extends ChatBindCache {
    /**
     * Message kinds for the type field; 0 is also what an unset int type reads as.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_MY_QUESTION_TEXT = 1;
    public static final int TYPE_AI_ANSWER_TEXT_V3 = 2;
    public static final int TYPE_AI_ANSWER_TEXT_R1 = 3;
    /**
     * 1=文字问题
     * 2=文字回答
     * 3=深度思考模式
     */
    private int type;

    private int parentId;
    /**
     * The only primary key, so Room's replace and upsert treat two objects with the same messageId
     * as the same row.
     */
    @PrimaryKey
    private int messageId;
    private String content;
    /**
     * The stored copy, refreshed from thinkingContentSpannable each time getThinkingContent is
     * called.
     */
    private String thinkingContent;
    /**
     * Not stored, so every new object, including rows loaded from the database, starts with both
     * of these flags true.
     */
    @Ignore
    private boolean isFirstThinking = true;
    @Ignore
    private boolean isFirstAnswer = true;
    private int thinkingSeconds = 0;

    private boolean isSelf;

    private long time;

    /**
     * @see #updateState()
     */
    @Ignore
    @SseResponse.AnswerState
    private String answerState;

    /**
     * @see #updateState()
     */
    @Ignore
    @SseResponse.ResponseState
    private int responseState;

    @Ignore
    private boolean isLastMessage = false;

    /**
     * 展开状态
     */
    @Ignore
    private boolean isArrowExpand = true;

    @Ignore
    private boolean isSharingStatus = false;

    /**
     * 是否选中，用于分享选择
     */
    @Ignore
    private boolean isShareChecked = false;

    /**
     * 是否点赞点踩
     */
    @Ignore
    private boolean isFeedback = false;

    /**
     * A stored column; dealChatDetails sets it from the server's "shareCreate", defaulting to
     * false.
     */
    private boolean shareCreate = false;

    private boolean thinkingEnabled;

    private boolean searchEnabled;

    private String uid;

    private boolean knowledgeEnabled;

    public boolean isThinkingEnabled() {
        return thinkingEnabled;
    }

    private String chatSessionId;

    /**
     * Initialized inline, which only a constructor run does; after Java deserialization these
     * transient builders are null.
     */
    @Ignore
    private transient SpannableStringBuilder contentSpannable = new SpannableStringBuilder("");
    @Ignore
    private transient SpannableStringBuilder thinkingContentSpannable= new SpannableStringBuilder("");

    private ArrayList<ReferenceData> references;

    /**
     * Appends to the spannable only; the content field catches up on the next getContent. For
     * example, appending "Hel" then "lo" makes getContent return "Hello". Null or empty pieces are
     * ignored.
     */
    public void appendContent(String content) {
        if (TextUtils.isEmpty(content))
            return;
        contentSpannable.append(content);
    }

    public void appendThinkingContent(String thinkingContent) {
        if (TextUtils.isEmpty(thinkingContent))
            return;
        thinkingContentSpannable.append(thinkingContent);
    }

    public String getAnswerState() {
        return answerState;
    }

    public String getChatSessionId() {
        return chatSessionId;
    }

    /**
     * Has the side effect of overwriting the content field with the spannable text, so toString
     * shows content as of the last getContent or setContent call.
     */
    public String getContent() {
        content = contentSpannable.toString();
        return content;
    }

    public String getErrorMessage() {
        return TextUtils.isEmpty(errorMessage) ? "服务器繁忙，请稍后重试~" : errorMessage;
    }

    public List<ChatFileItem> getFileList() {
        return fileList;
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

    public int getResponseState() {
        return responseState;
    }

    public String getStatus() {
        return status;
    }

    public String getThinkingContent() {
        thinkingContent = thinkingContentSpannable.toString();
        return thinkingContent;
    }

    public int getThinkingSeconds() {
        return thinkingSeconds;
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getUid() {
        return uid;
    }

    public boolean isArrowExpand() {
        return isArrowExpand;
    }

    public boolean isFeedback() {
        return isFeedback;
    }

    public boolean isFirstAnswer() {
        return isFirstAnswer;
    }

    public boolean isFirstThinking() {
        return isFirstThinking;
    }

    public boolean isKnowledgeEnabled() {
        return knowledgeEnabled;
    }

    public boolean isLastMessage() {
        return isLastMessage;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public boolean isShareChecked() {
        return isShareChecked;
    }

    public boolean isShareCreate() {
        return shareCreate;
    }

    public ChatDataDetail() {
    }

    public boolean isSharingStatus() {
        return isSharingStatus;
    }

    public void setAnswerState(String answerState) {
        this.answerState = answerState;
    }

    public void setArrowExpand(boolean arrowExpand) {
        isArrowExpand = arrowExpand;
    }

    public void setChatSessionId(String chatSessionId) {
        this.chatSessionId = chatSessionId;
    }

    /**
     * Resets the spannable so later appends continue from this text. setContent(null) leaves
     * content null, but the next getContent returns "" because appending null is ignored.
     */
    public void setContent(String content) {
        this.content = content;
        contentSpannable.clear();
        appendContent(content);
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFeedback(boolean feedback) {
        isFeedback = feedback;
    }

    public void setFileList(List<ChatFileItem> fileList) {
        this.fileList = fileList;
    }

    public void setFirstAnswer(boolean firstAnswer) {
        isFirstAnswer = firstAnswer;
    }

    public void setFirstThinking(boolean firstThinking) {
        isFirstThinking = firstThinking;
    }

    public void setKnowledgeEnabled(boolean knowledgeEnabled) {
        this.knowledgeEnabled = knowledgeEnabled;
    }

    public void setKnowledgeReferences(ArrayList<KnowledgeReference> knowledgeReferences) {
        this.knowledgeReferences = knowledgeReferences;
    }

    public void setLastMessage(boolean lastMessage) {
        isLastMessage = lastMessage;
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

    public void setResponseState(int responseState) {
        this.responseState = responseState;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }

    public void setSelf(boolean self) {
        isSelf = self;
    }

    public void setShareChecked(boolean shareChecked) {
        isShareChecked = shareChecked;
    }

    public void setShareCreate(boolean shareCreate) {
        this.shareCreate = shareCreate;
    }

    public void setSharingStatus(boolean sharingStatus) {
        isSharingStatus = sharingStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Same reset rule as setContent, applied to the thinking text and its spannable.
     */
    public void setThinkingContent(String thinkingContent) {
        this.thinkingContent = thinkingContent;
        thinkingContentSpannable.clear();
        appendThinkingContent(thinkingContent);
    }

    public void setThinkingEnabled(boolean thinkingEnabled) {
        this.thinkingEnabled = thinkingEnabled;
    }

    public void setThinkingSeconds(int thinkingSeconds) {
        this.thinkingSeconds = thinkingSeconds;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public boolean isWebSearched() {
        return webSearched;
    }

    public void setWebSearched(boolean webSearched) {
        this.webSearched = webSearched;
    }

    /**
     * Ids are derived from the request's parent id P: the answer's parent is P+1 and its id is
     * P+2, chaining onto createMyQuestion's message id P+1. For example, P=4 gives a question 4→5
     * and an answer 5→6. Content starts empty and is filled by appends, and uid is not set.
     */
    public static ChatDataDetail createAIAnswer(SseRequest data) {
        ChatDataDetail detailChatData = new ChatDataDetail();
        // Thinking mode picks TYPE_AI_ANSWER_TEXT_R1, and otherwise TYPE_AI_ANSWER_TEXT_V3, the
        // same rule dealChatDetails applies to non-user roles.
        if (data.isThinkingEnabled()) {
            detailChatData.setType(TYPE_AI_ANSWER_TEXT_R1);
        } else {
            detailChatData.setType(TYPE_AI_ANSWER_TEXT_V3);
        }
        detailChatData.setChatSessionId(data.getChatSessionId());
        detailChatData.setThinkingEnabled(data.isThinkingEnabled());
        detailChatData.setSearchEnabled(data.isSearchEnabled());
        detailChatData.setKnowledgeEnabled(data.isKnowledgeEnabled());
        detailChatData.setParentId(data.getParentMessageId() + 1);
        detailChatData.setMessageId(data.getParentMessageId() + 2);
        return detailChatData;
    }

    /**
     * The question takes the request's parent id as its parent and P+1 as its own id, and it
     * carries the prompt as content and the request's file list.
     */
    public static ChatDataDetail createMyQuestion(SseRequest data) {
        ChatDataDetail mQuestionData = new ChatDataDetail();
        mQuestionData.setType(TYPE_MY_QUESTION_TEXT);
        mQuestionData.setContent(data.getPrompt());
        mQuestionData.setChatSessionId(data.getChatSessionId());
        mQuestionData.setThinkingEnabled(data.isThinkingEnabled());
        mQuestionData.setSearchEnabled(data.isSearchEnabled());
        mQuestionData.setKnowledgeEnabled(data.isKnowledgeEnabled());
        mQuestionData.setParentId(data.getParentMessageId());
        mQuestionData.setMessageId(data.getParentMessageId() + 1);
        mQuestionData.setFileList(data.getFileList());
        return mQuestionData;
    }

    /**
     * Builds one ChatDataDetail per element of the server's history array and stamps each with the
     * given uid and session id. Missing numbers and booleans default to 0 or false. A null array,
     * or an element that is not a JSON object, ends the loop there.
     */
    public static ArrayList<ChatDataDetail> dealChatDetails(JSONArray messages,
                                                 String uid, String chatSessionId) {
        ArrayList<ChatDataDetail> detailChatDataList = new ArrayList<>();
        try {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject messageData = messages.getJSONObject(i);
                ChatDataDetail detailChatData = new ChatDataDetail();
                detailChatData.setUid(uid);
                detailChatData.setChatSessionId(chatSessionId);
                detailChatData.setMessageId(messageData.optInt("messageId"));
                detailChatData.setParentId(messageData.optInt("parentId"));
                String role = messageData.optString("role");
                boolean thinkingEnabled = messageData.optBoolean("thinkingEnabled", false);
                // The role check ignores case, so "user" also counts as a question; any other
                // role, including a missing one, becomes an answer.
                if (role.equalsIgnoreCase("USER")) {
                    detailChatData.setType(TYPE_MY_QUESTION_TEXT);
                } else {
                    detailChatData.setType(thinkingEnabled ? TYPE_AI_ANSWER_TEXT_R1 :
                            TYPE_AI_ANSWER_TEXT_V3);
                }

                detailChatData.setShareCreate(messageData.optBoolean("shareCreate", false));
                detailChatData.setContent(messageData.optString("content"));
                detailChatData.setThinkingContent(messageData.optString("thinkingContent"));
                detailChatData.setThinkingEnabled(thinkingEnabled);
                detailChatData.setSearchEnabled(messageData.optBoolean("searchEnabled", false));
                detailChatData.setKnowledgeEnabled(messageData.optBoolean("knowledgeEnabled",
                        false));
                detailChatData.setTime(messageData.optLong("createTime", 0));
                detailChatData.setThinkingSeconds(messageData.optInt("thinkingSeconds", 0));
                detailChatData.setResponseState(1);
                detailChatData.setAnswerState("[DONE]");
                detailChatData.setStatus(messageData.optString("status"));
                // updateState overwrites the two states set just above, so the result depends only
                // on "status".
                detailChatData.updateState();
                detailChatData.setWebSearched(messageData.optBoolean("webSearched", false));
                detailChatData.setReferences(RoomListConverters.toReferencesList(
                        messageData.optString("references")));
                detailChatData.setKnowledgeReferences(RoomListConverters.toKnowledgeReferencesList(
                        messageData.optString("knowledgeReferences")));
                detailChatData.setFileList(RoomListConverters.toChatFileItemList(
                        messageData.optString("fileReferences")));
                detailChatDataList.add(detailChatData);
            }
        } catch (Throwable e) {
            // 解析失败时返回已解析的部分
        }

        return detailChatDataList;
    }

    @Ignore
    private String errorMessage;

    private ArrayList<KnowledgeReference> knowledgeReferences;

    private String status;

    /**
     * 是否联网搜索回答
     */
    private boolean webSearched;

    private List<ChatFileItem> fileList;

    /**
     * The match is exact and case-sensitive: "cancel" gives 2 and "[CANCEL]", "error" gives 2 and
     * "[ERROR]", and anything else, including null or "Cancel", gives 1 and "[DONE]". It is
     * private and is called only from dealChatDetails.
     */
    private void updateState() {
        if ("cancel".equals(status)) {
            setResponseState(2);
            setAnswerState("[CANCEL]");
        } else if ("error".equals(status)) {
            setResponseState(2);
            setAnswerState("[ERROR]");
        } else {
            setResponseState(1);
            setAnswerState("[DONE]");
        }
    }

    /**
     * The label "requestState" shows the responseState value; content and thinkingContent are the
     * field values, not fresh copies of the spannables.
     */
    @Override
    public String toString() {
        return "ChatDataDetail{" +
                "type=" + type +
                ", parentId=" + parentId +
                ", messageId=" + messageId +
                ", content='" + content + '\'' +
                ", thinkingContent='" + thinkingContent + '\'' +
                ", isFirstThinking=" + isFirstThinking +
                ", isFirstAnswer=" + isFirstAnswer +
                ", thinkingSeconds=" + thinkingSeconds +
                ", isSelf=" + isSelf +
                ", time=" + time +
                ", answerState='" + answerState + '\'' +
                ", requestState=" + responseState +
                ", isLastMessage=" + isLastMessage +
                ", thinkingEnabled=" + thinkingEnabled +
                ", searchEnabled=" + searchEnabled +
                ", uid='" + uid + '\'' +
                ", chatSessionId='" + chatSessionId + '\'' +
                ", chatSessionId='" + chatSessionId + '\'' +
                ", contentSpannable=" + contentSpannable +
                ", thinkingContentSpannable=" + thinkingContentSpannable +
                ", references=" + references +
                '}';
    }
}
