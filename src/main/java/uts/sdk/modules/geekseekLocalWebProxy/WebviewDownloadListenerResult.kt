/*
 * Outcome of starting a download listener. Every constructor argument has a default, so calling it
 * with no arguments gives ok false and every other field null.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadListenerResult : UTSObject {
    @JsonNotNull
    open var ok: Boolean = false;
    open var listenerId: String? = null;
    /**
     * This is null, not false, when no acknowledgement state is supplied.
     */
    open var deliveryAckEnabled: Boolean? = null;
    open var errorCode: String? = null;
    open var errorMessage: String? = null;
    constructor(ok: Boolean = false, listenerId: String? = null, deliveryAckEnabled: Boolean? = null, errorCode: String? = null, errorMessage: String? = null) : super() {
        this.ok = ok;
        this.listenerId = listenerId;
        this.deliveryAckEnabled = deliveryAckEnabled;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
