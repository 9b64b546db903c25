/*
 * Immutable value record pairing a download request with listener and request ids and a fallback
 * Runnable.
 */
package uts.sdk.modules.geekseekLocalWebProxy

internal data class PendingDelivery(
	val listenerId: String,
	val requestId: String,
	val fallbackListener: Any,
	val request: DownloadRequest,
	val fallbackAction: Runnable
)
