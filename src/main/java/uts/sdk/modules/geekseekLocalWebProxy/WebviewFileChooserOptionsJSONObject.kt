/*
 * A JSON-object form that carries the target URL for file-chooser interception.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

public open class WebviewFileChooserOptionsJSONObject : UTSJSONObject() {
    public open lateinit var targetUrl: String
}
