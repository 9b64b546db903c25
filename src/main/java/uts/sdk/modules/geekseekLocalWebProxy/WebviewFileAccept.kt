package uts.sdk.modules.geekseekLocalWebProxy

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.util.Locale

class WebviewFileAccept(raw: Array<String>) {
  private val tokens = raw.asSequence()
    .flatMap { value -> value.split(',').asSequence() }
    .map { value -> value.trim().lowercase(Locale.ROOT) }
    .filter { value -> value.isNotEmpty() }
    .distinct()
    .toList()
  private val extensions = tokens.filter { token -> token.startsWith('.') && token.length > 1 }
  private val mimeTokens = tokens.filter { token -> MIME.matches(token) }
  private val unrestricted = tokens.isEmpty() || tokens.contains("*/*")
  /**
   * Holds one entry per token, with null for an unknown extension or a token like "foo" that is
   * neither form.
   */
  private val resolvedTypes = tokens.map { token ->
    when {
      token.startsWith('.') -> mimeForExtension(token.substring(1))
      MIME.matches(token) -> token
      else -> null
    }
  }
  val imagesOnly: Boolean
  val pickerTypes: Array<String>
  val pickerType: String

  init {
    imagesOnly = !unrestricted && resolvedTypes.isNotEmpty() && resolvedTypes.all { value -> value?.startsWith("image/") == true }
    pickerTypes = if (unrestricted) arrayOf("*/*") else {
      if (resolvedTypes.any { value -> value == null }) arrayOf("*/*") else resolvedTypes.filterNotNull().distinct().toTypedArray()
    }
    pickerType = if (pickerTypes.size == 1) pickerTypes[0] else if (imagesOnly) "image/*" else "*/*"
  }

  fun accepts(resolver: ContentResolver, uri: Uri): Boolean {
    if (unrestricted) return true
    // Parameters are stripped, so "text/plain; charset=utf-8" becomes "text/plain".
    val mime = resolver.getType(uri)?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
    if (mime != null && mimeTokens.any { accepted -> matchesMime(accepted, mime) }) return true
    if (extensions.isEmpty()) return false
    // Index 0 is the display name because it is the only projected column.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) cursor.getString(0)?.lowercase(Locale.ROOT) else null
    }
    return name != null && extensions.any { extension -> name.endsWith(extension) }
  }

  companion object {
    private val MIME = Regex("[a-z0-9!#$&^_.+*-]+/[a-z0-9!#$&^_.+*-]+")

    private fun matchesMime(accepted: String, actual: String): Boolean {
      return accepted == actual || (accepted.endsWith("/*") && actual.startsWith(accepted.dropLast(1)))
    }

    /**
     * Common image extensions are fixed here, and the rest go to MimeTypeMap, which can return
     * null.
     */
    private fun mimeForExtension(extension: String): String? {
      return when (extension) {
        "jpg", "jpeg", "jpe" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "heic" -> "image/heic"
        "heif" -> "image/heif"
        "avif" -> "image/avif"
        "webp" -> "image/webp"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
      }
    }
  }
}
