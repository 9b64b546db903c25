/*
 * Names the listener to stop by its required id, which the constructor sets.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WebviewDownloadListenerStopOptions : UTSObject {
    @JsonNotNull
    var listenerId: String;
    constructor(listenerId: String) : super() {
        this.listenerId = listenerId;
    }
}
