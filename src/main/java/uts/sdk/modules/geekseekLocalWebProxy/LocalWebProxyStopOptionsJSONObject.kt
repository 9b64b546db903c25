/*
 * JSON-object form of the stop options; reading proxyId before it is set throws.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.UTSJSONObject

open class LocalWebProxyStopOptionsJSONObject : UTSJSONObject() {
  lateinit var proxyId: String
}
