/*
 * Response carrying a numeric code, a message and knowledge items keyed by string.
 */
package com.ralrolix.model;

import java.util.Map;

public class KnowledgeStatusResponse {
    public int code;
    public String msg;
    public Map<String, KnowledgeItem> data;
}
