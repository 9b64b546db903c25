/*
 * Pairs an upstream socket with a flag saying whether requests sent on it use an absolute request
 * target.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import java.net.Socket

internal data class UpstreamConnection(
  val socket: Socket,
  val absoluteRequestTarget: Boolean
)
