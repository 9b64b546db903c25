/*
 * A JSON-object form that carries the listener id whose interception should stop.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

public open class WebviewFileChooserStopOptionsJSONObject : UTSJSONObject() {
    public open lateinit var listenerId: String
}
