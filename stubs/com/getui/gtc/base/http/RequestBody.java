// Stand-in for Getui GTC's http RequestBody (com.getui.gtc.base.http), handed on to OkHttp's.
package com.getui.gtc.base.http;

public final class RequestBody {
    final okhttp3.RequestBody okBody;

    private RequestBody(okhttp3.RequestBody okBody) {
        this.okBody = okBody;
    }

    public static RequestBody create(MediaType contentType, String content) {
        return new RequestBody(okhttp3.RequestBody.create(content, contentType == null ? null : contentType.okMediaType));
    }
}
