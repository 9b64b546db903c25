// Stand-in for Getui GTC's GtHttpClient (com.getui.gtc.base.http), handed on to OkHttp.
package com.getui.gtc.base.http;

import okhttp3.OkHttpClient;

public final class GtHttpClient {
    private final OkHttpClient okClient;

    private GtHttpClient(OkHttpClient okClient) {
        this.okClient = okClient;
    }

    public Call newCall(Request request) {
        return new Call(okClient.newCall(request.okRequest));
    }

    public static final class Builder {
        public GtHttpClient build() {
            return new GtHttpClient(new OkHttpClient());
        }
    }
}
