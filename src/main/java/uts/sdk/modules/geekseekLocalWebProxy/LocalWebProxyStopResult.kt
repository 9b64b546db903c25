package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Stop result: ok, or the error fields when the native result could not be read.
 */
open class LocalWebProxyStopResult (
  @JsonNotNull
  var ok: Boolean = false,
  var errorCode: String? = null,
  var errorMessage: String? = null,
) : UTSObject()
