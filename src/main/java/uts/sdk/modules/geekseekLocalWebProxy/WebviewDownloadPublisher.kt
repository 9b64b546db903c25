/*
 * Copies a file from the app's own storage into the shared Downloads collection on a background
 * thread, then reports the outcome to a callback on the main thread as a JSON string. publish
 * hands the work to one daemon executor, which runs publishToDownloads. That method checks the
 * path and the storage location, inserts a pending MediaStore row, streams the bytes into it,
 * clears the pending flag, reads back the stored name and deletes the source. Success and failure
 * both come back as a JSON object with an "ok" flag built by encode, and dispatchCallback posts it
 * through one main-looper Handler.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

private const val PUBLISH_LOG_TAG = "WebviewDownloadPublisher"

/**
 * Used both as the buffered input size and as the copyTo chunk size: 64 * 1024 = 65536 bytes.
 */
private const val COPY_BUFFER_BYTES = 64 * 1024

class WebviewDownloadPublisher {
  companion object {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread runs publishes one at a time in submission order, and the daemon flag keeps
     * it from holding the process open.
     */
    private val publishExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
      Thread(runnable, "gezhi-webview-download-publisher").apply { isDaemon = true }
    }

    @JvmStatic
    fun publish(activity: Activity, sourcePath: String, callback: (String) -> Unit) {
      // Only the application context goes to the background task, not the Activity itself.
      val appContext = activity.applicationContext
      // If execute throws, for example because the task is rejected, the callback still receives a
      // failure JSON instead of never being called.
      runCatching {
        publishExecutor.execute {
          val result = publishToDownloads(appContext, sourcePath)
          dispatchCallback(callback, result)
        }
      }.onFailure { error ->
        dispatchCallback(
          callback,
          failure(
            "WEBVIEW_DOWNLOAD_PUBLIC_EXECUTOR_UNAVAILABLE",
            error.message ?: "Android public download executor is unavailable"
          )
        )
      }
    }

    private fun dispatchCallback(callback: (String) -> Unit, result: String) {
      // The callback always runs on the main thread, and any exception it throws is logged rather
      // than escaping the posted task.
      mainHandler.post {
        runCatching { callback(result) }.onFailure { error ->
          Log.w(PUBLISH_LOG_TAG, "public download callback failed", error)
        }
      }
    }

    private fun publishToDownloads(context: Context, sourcePath: String): String {
      // MediaStore.Downloads, RELATIVE_PATH and IS_PENDING all require API 29 (Q), so older
      // devices get an explicit failure.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return failure(
          "WEBVIEW_DOWNLOAD_PUBLIC_UNSUPPORTED_ANDROID_VERSION",
          "Publishing to the public Downloads collection requires Android 10 or newer"
        )
      }
      // The path is canonical here, so the storage check below compares resolved paths rather than
      // ones containing "..".
      val sourceFile = resolveSourceFile(sourcePath)
        ?: return failure(
          "WEBVIEW_DOWNLOAD_SOURCE_PATH_INVALID",
          "Downloaded file path is invalid"
        )
      if (!isInsideAppStorage(context, sourceFile)) {
        return failure(
          "WEBVIEW_DOWNLOAD_SOURCE_OUTSIDE_APP_STORAGE",
          "Downloaded file is outside app-owned storage"
        )
      }
      // This runs after the storage check, so a missing file outside app storage reports
      // OUTSIDE_APP_STORAGE rather than NOT_FOUND.
      if (!sourceFile.isFile) {
        return failure("WEBVIEW_DOWNLOAD_SOURCE_NOT_FOUND", "Downloaded file does not exist")
      }
      // Only the last path segment is kept, with reserved characters replaced; for example
      // "a:b.pdf" becomes "a_b.pdf".
      val filename = sanitizeFilename(sourceFile.name)
      if (filename.isEmpty()) {
        return failure("WEBVIEW_DOWNLOAD_FILENAME_INVALID", "Downloaded file name is invalid")
      }

      val resolver = context.contentResolver
      val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
      // The entry stays pending until the copy has finished.
      val pendingValues = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
        put(MediaStore.MediaColumns.MIME_TYPE, resolveMimeType(filename))
        put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/")
        put(MediaStore.MediaColumns.IS_PENDING, 1)
      }
      var publicUri: Uri? = null
      return try {
        // publicUri is set before the stream is opened, so the catch block can delete a row that
        // was only partly written.
        publicUri = resolver.insert(collection, pendingValues)
          ?: throw IOException("Android Downloads collection rejected the file")
        (resolver.openOutputStream(publicUri, "w")
          ?: throw IOException("Android Downloads output stream is unavailable")).use { output ->
          sourceFile.inputStream().buffered(COPY_BUFFER_BYTES).use { input ->
            input.copyTo(output, COPY_BUFFER_BYTES)
          }
        }
        val publishedValues = ContentValues().apply {
          put(MediaStore.MediaColumns.IS_PENDING, 0)
        }
        // If zero rows are updated, the code throws so that the catch block removes the
        // still-pending row.
        val updated = resolver.update(publicUri, publishedValues, null, null)
        if (updated <= 0) throw IOException("Android Downloads item could not be published")
        // The provider can store a different display name than the one requested, so the actual
        // name is read back, with the requested name as a fallback.
        val publishedFilename = readPublishedFilename(context, publicUri, filename)
        // The source is deleted only after publishing succeeds, and a failed delete is logged but
        // still reported as success.
        if (!sourceFile.delete()) {
          Log.w(PUBLISH_LOG_TAG, "temporary managed download could not be deleted")
        }
        Log.i(PUBLISH_LOG_TAG, "published to public Downloads filename=$publishedFilename")
        encode(
          mapOf(
            "ok" to true,
            "uri" to publicUri.toString(),
            "filename" to publishedFilename
          )
        )
      } catch (error: Throwable) {
        // Any failure after the insert deletes the row, so no pending or partial entry remains;
        // errors during this cleanup are only logged.
        publicUri?.let { failedUri ->
          runCatching { resolver.delete(failedUri, null, null) }.onFailure { cleanupError ->
            Log.w(PUBLISH_LOG_TAG, "failed public download cleanup failed", cleanupError)
          }
        }
        Log.w(PUBLISH_LOG_TAG, "publish to public Downloads failed", error)
        failure(
          "WEBVIEW_DOWNLOAD_PUBLIC_PUBLISH_FAILED",
          error.message ?: "Android public download publishing failed"
        )
      }
    }

    private fun resolveSourceFile(sourcePath: String): File? {
      var raw = sourcePath.trim()
      if (raw.isEmpty()) return null
      return runCatching {
        if (raw.startsWith("file://", ignoreCase = true)) {
          raw = Uri.parse(raw).path.orEmpty()
        }
        if (raw.isEmpty()) return null
        File(raw).canonicalFile
      }.getOrNull()
    }

    // Accepts only files below the app's own internal or external storage roots.
    private fun isInsideAppStorage(context: Context, sourceFile: File): Boolean {
      // The parents of the files and cache directories are used, so the whole app data directory
      // counts as app storage; external directories that are null are dropped.
      val roots = listOf(
        context.filesDir.parentFile,
        context.cacheDir.parentFile,
        context.getExternalFilesDir(null)?.parentFile,
        context.externalCacheDir?.parentFile
      ).filterNotNull().mapNotNull { root ->
        runCatching { root.canonicalFile }.getOrNull()
      }
      val sourcePath = sourceFile.path
      // Requiring the separator after the root stops a sibling such as ".../app2/x" from matching
      // the root ".../app".
      return roots.any { root -> sourcePath == root.path || sourcePath.startsWith("${root.path}${File.separator}") }
    }

    /**
     * Path separators, reserved characters and control characters U+0000–U+001F become "_", and
     * the result is capped at 240 characters; a blank name gives "".
     */
    private fun sanitizeFilename(value: String): String {
      return value
        .trim()
        .replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "_")
        .take(240)
    }

    private fun resolveMimeType(filename: String): String {
      // "report.PDF" gives "pdf"; a name with no dot gives "" and falls back to
      // application/octet-stream.
      val extension = filename.substringAfterLast('.', "").lowercase(Locale.US)
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "application/octet-stream"
    }

    /**
     * A query error, an empty cursor, a missing column or a null value all return the fallback.
     */
    private fun readPublishedFilename(context: Context, uri: Uri, fallback: String): String {
      return runCatching {
        context.contentResolver.query(
          uri,
          arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
          null,
          null,
          null
        )?.use { cursor ->
          if (cursor.moveToFirst()) {
            val index = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
            if (index >= 0) cursor.getString(index) ?: fallback else fallback
          } else {
            fallback
          }
        } ?: fallback
      }.getOrDefault(fallback)
    }

    private fun failure(code: String, message: String): String = encode(
      mapOf(
        "ok" to false,
        "errorCode" to code,
        "errorMessage" to message
      )
    )

    /**
     * Null values are left out of the payload rather than written as JSON null.
     */
    private fun encode(values: Map<String, Any?>): String {
      val payload = JSONObject()
      values.forEach { (key, value) ->
        if (value != null) payload.put(key, value)
      }
      return payload.toString()
    }
  }
}
