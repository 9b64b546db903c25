/*
 * Options object that carries a listener id and a request id, both set from the constructor,
 * annotated @JsonNotNull and open for override.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadAcknowledgeOptions(listenerId: String, requestId: String) : UTSObject() {
    @JsonNotNull
    open var listenerId: String = listenerId
    @JsonNotNull
    open var requestId: String = requestId
}
