/*
 * Holds one download reported to a listener: the URL, user agent, content disposition, MIME type
 * and length are required, and the event and request identifiers are optional.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadListenerEvent : UTSObject {
    open var event: String? = null;
    open var requestId: String? = null;
    @JsonNotNull
    var url: String;
    @JsonNotNull
    var userAgent: String;
    @JsonNotNull
    var contentDisposition: String;
    @JsonNotNull
    var mimeType: String;
    @JsonNotNull
    var contentLength: Number;
    /**
     * The constructor sets every field, so event and requestId are null whenever they are not
     * passed in.
     */
    constructor(event: String? = null, requestId: String? = null, url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Number) : super() {
        this.event = event;
        this.requestId = requestId;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
    }
}
