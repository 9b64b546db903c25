/*
 * Holds a proxy event as a UTS object; event, proxyId, statusCode and result are required, and
 * source and msg may be null.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocalWebProxyEvent (
  @JsonNotNull
  var event: String,
  @JsonNotNull
  var proxyId: String,
  @JsonNotNull
  var statusCode: Number,
  @JsonNotNull
  var result: Number,
  var source: String? = null,
  var msg: String? = null,
) : UTSObject()
