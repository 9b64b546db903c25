package com.ralrolix.model;

import com.ralrolix.net.GsonConverter;

/**
 * The server's reply envelope {"code": int, "msg": string, "data": T}. Success is code 0; a
 * missing code counts as failure.
 */
public class CommonResponse<T> {
    private int code = -1;
    private String msg;
    private T data;

    public CommonResponse() {
    }

    public CommonResponse(int code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> CommonResponse<T> fromJson(String json, Class<T> dataClass) {
        return GsonConverter.convertToCommonResponse(json, dataClass);
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
