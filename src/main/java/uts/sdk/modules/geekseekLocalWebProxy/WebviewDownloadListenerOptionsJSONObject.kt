/*
 * JSON-object form of the listener options; reading targetUrl before assigning it throws.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

open class WebviewDownloadListenerOptionsJSONObject : UTSJSONObject() {
    open var requiresDeliveryAck: Boolean? = null;
    open lateinit var targetUrl: String;
}
