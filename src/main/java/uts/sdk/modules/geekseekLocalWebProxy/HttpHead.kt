/*
 * Holds an HTTP message's start line and its headers in order, with case-insensitive lookup by
 * name.
 */
package uts.sdk.modules.geekseekLocalWebProxy

internal data class HttpHead(val startLine: String, val headers: List<Header>) {
  /**
   * Returns the first matching header's value, or null when no header matches.
   */
  fun firstHeader(name: String): String? =
    headers.firstOrNull { it.name.equals(name, ignoreCase = true) }?.value

  /**
   * Splits every same-named header on commas, so Connection: keep-alive, Upgrade matches the token
   * upgrade.
   */
  fun headerContains(name: String, token: String): Boolean =
    headers
      .filter { it.name.equals(name, ignoreCase = true) }
      .flatMap { it.value.split(',') }
      .any { it.trim().equals(token, ignoreCase = true) }
}
