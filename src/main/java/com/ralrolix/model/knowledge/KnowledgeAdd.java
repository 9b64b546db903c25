/*
 * Mutable holder pairing an identifier and a knowledge id with an int position, filled through
 * setters. Nothing checks the values: the strings stay null and position stays 0 until set.
 */
package com.ralrolix.model.knowledge;

public class KnowledgeAdd {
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
