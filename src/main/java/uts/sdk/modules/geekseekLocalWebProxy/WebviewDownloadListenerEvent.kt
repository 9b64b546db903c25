package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadListenerEvent : UTSObject {
    open var event: String? = null;
    open var requestId: String? = null;
    @JsonNotNull
    open var url: String;
    @JsonNotNull
    open var userAgent: String;
    @JsonNotNull
    open var contentDisposition: String;
    @JsonNotNull
    open var mimeType: String;
    @JsonNotNull
    open var contentLength: Number;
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
