/*
 * Immutable value record of a connect host, a suffix and a Base64 certificate string.
 */
package uts.sdk.modules.geekseekLocalWebProxy

internal data class PinnedRemoteProxyEnvironment(
	val connectHost: String,
	val suffix: String,
	val certificateBase64: String
)
