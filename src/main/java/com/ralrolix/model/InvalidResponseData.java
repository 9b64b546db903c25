package com.ralrolix.model;

/**
 * A reply whose code is not 0, read whole from the body.
 */
public class InvalidResponseData {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
