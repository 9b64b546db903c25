// Stand-in for Getui GTC's http Response (com.getui.gtc.base.http), read from OkHttp's.
package com.getui.gtc.base.http;

public final class Response {
    private final ResponseBody body;

    Response(ResponseBody body) {
        this.body = body;
    }

    public ResponseBody body() {
        return body;
    }
}
