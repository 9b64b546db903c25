/*
 * Stop options holding only the required proxyId.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocalWebProxyStopOptions (
  @JsonNotNull
  var proxyId: String,
) : UTSObject()
