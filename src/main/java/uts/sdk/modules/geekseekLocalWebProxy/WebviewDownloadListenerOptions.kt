/*
 * Carries the settings for starting a download listener: a required target URL and an optional
 * flag that asks for delivery acknowledgement.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadListenerOptions : UTSObject {
    @JsonNotNull
    var targetUrl: String;
    open var requiresDeliveryAck: Boolean? = null;
    constructor(targetUrl: String, requiresDeliveryAck: Boolean? = null) : super() {
        this.targetUrl = targetUrl;
        this.requiresDeliveryAck = requiresDeliveryAck;
    }
}
