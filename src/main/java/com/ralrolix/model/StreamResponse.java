/*
 * Each event carries two parts: a Task with a text-success flag and a Result with a chunk of
 * content. Both parts and their fields are read-only and stay null or false unless set.
 */
package com.ralrolix.model;

/**
 * One event of the old completion stream (SseClient).
 */
public class StreamResponse {
    private Task task;
    private Result result;

    public Task getTask() {
        return task;
    }

    public Result getResult() {
        return result;
    }

    public static class Task {
        private boolean textSuccess;

        public boolean isTextSuccess() {
            return textSuccess;
        }
    }

    public static class Result {
        private String content;

        public String getContent() {
            return content;
        }
    }
}
