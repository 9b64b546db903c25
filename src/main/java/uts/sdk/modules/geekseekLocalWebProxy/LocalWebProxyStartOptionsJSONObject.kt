/*
 * JSON-object form of the start options; reading upstreamOrigin or requestHeaders before it is set
 * throws, as with any lateinit property.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject

open class LocalWebProxyStartOptionsJSONObject : UTSJSONObject() {
  lateinit var upstreamOrigin: String

  lateinit var requestHeaders: UTSJSONObject

  var preferredPort: Number? = null

  var excludedPorts: UTSArray<Number>? = null
}
