/*
 * Outcome of publishing a file. ok defaults to false, and the resulting uri, filename, error code
 * and error message stay null unless passed to the constructor.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadPublishResult : UTSObject {
    @JsonNotNull
    open var ok: Boolean = false;
    open var uri: String? = null;
    open var filename: String? = null;
    open var errorCode: String? = null;
    open var errorMessage: String? = null;
    constructor(ok: Boolean = false, uri: String? = null, filename: String? = null, errorCode: String? = null, errorMessage: String? = null) : super() {
        this.ok = ok;
        this.uri = uri;
        this.filename = filename;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
