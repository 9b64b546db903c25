/*
 * JSON-object form of the stop options; reading listenerId before assigning it throws.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

open class WebviewDownloadListenerStopOptionsJSONObject : UTSJSONObject() {
    open lateinit var listenerId: String;
}
