/*
 * Carries the required source path of the file to publish, which the constructor sets.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadPublishOptions : UTSObject {
    @JsonNotNull
    var sourcePath: String;
    constructor(sourcePath: String) : super() {
        this.sourcePath = sourcePath;
    }
}
