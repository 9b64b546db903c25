/*
 * Carries a single title string, readable only through its getter.
 */
package com.ralrolix.model;

public class CompletionTitle {
    private String title;

    public String getTitle() {
        return title;
    }
}
