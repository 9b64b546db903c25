// Stand-in for Getui GTC's http ResponseBody (com.getui.gtc.base.http), read from OkHttp's.
package com.getui.gtc.base.http;

import java.nio.charset.StandardCharsets;

public final class ResponseBody {
    private final byte[] bytes;

    ResponseBody(byte[] bytes) {
        this.bytes = bytes;
    }

    public String string() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
