/*
 * Runs storage requests one at a time on a single background thread and posts each JSON response
 * back on the main thread. Each request first needs a slot from the admission counter. If there is
 * none, the caller gets a BUSY error at once on its own thread. The engine is created lazily under
 * the no-backup files directory and then reused, and any exception becomes an IO error.
 */
package uts.sdk.modules.geekseekImStorage

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

object ImStorage {
  private val worker: ExecutorService = Executors.newSingleThreadExecutor()

  private val main: Handler = Handler(Looper.getMainLooper())

  private val admission = ImStorageAdmission()

  /**
   * Only read and written inside worker tasks, so the single worker thread keeps lazy creation
   * from racing.
   */
  private var engine: ImSQLiteEngine? = null

  @JvmStatic
  fun createRuntimeId(): String = UUID.randomUUID().toString()

  /**
   * Builds a version-1 failure response that echoes the request's id, or an empty id when the JSON
   * can't be parsed.
   */
  private fun executeRejected(requestJson: String, code: String): String {
    var runtimeId = ""
    try {
      runtimeId =
        JSONObject(requestJson)
          .optString("id")
    } catch (_: Exception) {
    }
    return JSONObject()
      .put("v", 1)
      .put(
        "id",
        runtimeId,
      )
      .put("ok", false)
      .put("error", JSONObject().put("code", code))
      .toString()
  }

  @JvmStatic
  fun execute(
    context: Context,
    requestJson: String,
    callback: (String) -> Unit,
  ) {
    val ticket =
      admission.acquire(requestJson)
        ?: run {
          callback(executeRejected(requestJson, "BUSY"))
          return
        }
    try {
      worker.execute {
        val responseJson =
          try {
            val activeEngine =
              engine
                ?: ImSQLiteEngine(
                  File(
                    context.applicationContext.noBackupFilesDir,
                    "im/sqlite",
                  ),
                ).also { engine = it }
            activeEngine.execute(requestJson)
          } catch (_: Exception) {
            executeRejected(requestJson, "IO")
          } finally {
            // The slot is freed before the response is posted, so a waiting callback never holds
            // capacity.
            admission.release(ticket)
          }
        main.post {
          callback(responseJson)
        }
      }
    } catch (_: RejectedExecutionException) {
      admission.release(ticket)
      callback(executeRejected(requestJson, "BUSY"))
    }
  }
}
