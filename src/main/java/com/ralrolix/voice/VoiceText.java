/*
 * Holds the recognizer's final-result JSON as decoded by Gson, both in VoiceEngine's 1204 callback
 * and in parseVoiceText. Gson binds JSON keys to these field names directly, since no other
 * mapping is given. getVoiceText reduces the result list to the text of its first entry.
 */
package com.ralrolix.voice;

import java.util.List;

public class VoiceText {
    private Addition addition;
    private int code;
    private String message;
    private String reqid;
    /**
     * Null when the JSON has no result key, and getVoiceText checks for that.
     */
    private List<Result> result;
    private int sequence;

    public Addition getAddition() {
        return addition;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getReqid() {
        return reqid;
    }

    public List<Result> getResult() {
        return result;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * Reads only the first entry. For example, [{text:"你好"}, {text:"x"}] gives "你好". A null or
     * empty list gives null, and a first entry without text also gives null.
     */
    public String getVoiceText() {
        List<Result> results = getResult();
        if (results != null && results.size() > 0) {
            return results.get(0).getText();
        }
        return null;
    }

    public void setAddition(Addition addition) {
        this.addition = addition;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReqid(String reqid) {
        this.reqid = reqid;
    }

    public void setResult(List<Result> result) {
        this.result = result;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    /**
     * Extra metadata stored in string fields, and none of it is read by getVoiceText.
     */
    public static class Addition {
        private String duration;
        private String logid;
        private String split_time;

        public String getDuration() {
            return duration;
        }

        public String getLogid() {
            return logid;
        }

        public String getSplit_time() {
            return split_time;
        }

        public void setDuration(String duration) {
            this.duration = duration;
        }

        public void setLogid(String logid) {
            this.logid = logid;
        }

        public void setSplit_time(String split_time) {
            this.split_time = split_time;
        }
    }

    /**
     * One recognition candidate with its confidence. getVoiceText ignores confidence and returns
     * the first candidate's text.
     */
    public static class Result {
        private double confidence;
        private String text;

        public double getConfidence() {
            return confidence;
        }

        public String getText() {
            return text;
        }

        public void setConfidence(double confidence) {
            this.confidence = confidence;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

}
