/*
 * Bundles one download's URL, user agent, content disposition, MIME type and length.
 */
package uts.sdk.modules.geekseekLocalWebProxy

internal data class DownloadRequest(
  val url: String,
  val userAgent: String,
  val contentDisposition: String,
  val mimeType: String,
  val contentLength: Long,
)
