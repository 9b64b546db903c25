/*
 * Holds the same two ids as lateinit properties, which throw if they are read before being
 * assigned.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

open class WebviewDownloadAcknowledgeOptionsJSONObject : UTSJSONObject() {
  open lateinit var listenerId: String
  open lateinit var requestId: String
}
