// Stand-in for Getui GTC's http MediaType (com.getui.gtc.base.http), handed on to OkHttp's.
package com.getui.gtc.base.http;

public final class MediaType {
    final okhttp3.MediaType okMediaType;

    private MediaType(okhttp3.MediaType okMediaType) {
        this.okMediaType = okMediaType;
    }

    /**
     * Null when the text is no media type.
     */
    public static MediaType parse(String text) {
        okhttp3.MediaType parsed = okhttp3.MediaType.parse(text);
        return parsed == null ? null : new MediaType(parsed);
    }
}
