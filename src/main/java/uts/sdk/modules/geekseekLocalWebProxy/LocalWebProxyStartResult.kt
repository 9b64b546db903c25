/*
 * Has the same field names as the JSON built by startProxy and failure; ok defaults to false.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class LocalWebProxyStartResult (
  @JsonNotNull
  var ok: Boolean = false,
  var proxyId: String? = null,
  var localOrigin: String? = null,
  var portPolicyVersion: Number? = null,
  var errorCode: String? = null,
  var errorMessage: String? = null,
) : UTSObject()
