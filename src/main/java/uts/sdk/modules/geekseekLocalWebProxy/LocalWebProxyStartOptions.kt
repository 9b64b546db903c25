/*
 * Start options as a UTS object: upstreamOrigin and requestHeaders are required, and preferredPort
 * and excludedPorts may be omitted.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class LocalWebProxyStartOptions (
  @JsonNotNull
  var upstreamOrigin: String,
  @JsonNotNull
  var requestHeaders: UTSJSONObject,
  var preferredPort: Number? = null,
  var excludedPorts: UTSArray<Number>? = null,
) : UTSObject()
