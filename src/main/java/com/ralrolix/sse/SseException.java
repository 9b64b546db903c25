package com.ralrolix.sse;

/**
 * An error the server answered with {"code", "msg"} instead of opening the stream.
 */
public class SseException extends Exception {
    private final int code;
    private final String msg;

    public SseException(int code, String msg) {
        super(code + ": " + msg);
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
