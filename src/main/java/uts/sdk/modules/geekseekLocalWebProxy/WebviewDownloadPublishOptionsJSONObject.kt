/*
 * JSON-object form of the publish options; reading sourcePath before assigning it throws.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

open class WebviewDownloadPublishOptionsJSONObject : UTSJSONObject() {
    open lateinit var sourcePath: String;
}
