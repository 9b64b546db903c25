// Stand-in for Getui GTC's http Request (com.getui.gtc.base.http), handed on to OkHttp's.
package com.getui.gtc.base.http;

public final class Request {
    final okhttp3.Request okRequest;

    private Request(okhttp3.Request okRequest) {
        this.okRequest = okRequest;
    }

    public static final class Builder {
        private String url;
        private RequestBody body;
        private String method = "GET";

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder body(RequestBody body) {
            this.body = body;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Request build() {
            return new Request(new okhttp3.Request.Builder()
                    .url(url)
                    .method(method, body == null ? null : body.okBody)
                    .build());
        }
    }
}
