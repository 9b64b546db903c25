package com.ralrolix.model.knowledge;

/**
 * Mutable holder with the same three fields as KnowledgeAdd: an identifier, a knowledge id and a
 * position. The strings stay null and position stays 0 until a setter runs.
 */
public class KnowledgeRemove {
    private String identifier;
    private String knowledgeId;
    private int position;

    public String getIdentifier() {
        return identifier;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }

    public int getPosition() {
        return position;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setKnowledgeId(String knowledgeId) {
        this.knowledgeId = knowledgeId;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
