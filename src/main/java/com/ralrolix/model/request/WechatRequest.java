/*
 * Immutable request body with one code string, sent as {"code": ...} by UmpService's bind and
 * login calls.
 */
package com.ralrolix.model.request;

public class WechatRequest {

    private final String code;

    public WechatRequest(String code) {
        this.code = code;
    }

    public static WechatRequest fromCode(String code) {
        return new WechatRequest(code);
    }

    public String getCode() {
        return code;
    }
}
