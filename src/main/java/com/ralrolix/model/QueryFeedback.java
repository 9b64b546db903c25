/*
 * Wraps one map from string keys to feedback-type strings; the getter returns the stored map
 * itself, which is null until set.
 */
package com.ralrolix.model;

import java.util.Map;

public class QueryFeedback {
    private Map<String, String> knowledgeFeedbackType;

    public Map<String, String> getKnowledgeFeedbackType() {
        return knowledgeFeedbackType;
    }

    public void setKnowledgeFeedbackType(Map<String, String> knowledgeFeedbackType) {
        this.knowledgeFeedbackType = knowledgeFeedbackType;
    }







}
