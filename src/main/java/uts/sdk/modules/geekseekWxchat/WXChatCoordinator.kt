/*
 * Holds the session id and app id of the single WeChat request in flight, shared process-wide
 * through companion fields. Writes happen under the companion lock, while the getters are plain
 * volatile reads without the lock. A new beginRequest simply overwrites any earlier request.
 */
package uts.sdk.modules.geekseekWxchat

import android.util.Log

class WXChatCoordinator {
  companion object {
    private const val LOG_TAG = "GeekseekWxchat"
    private const val LOG_PREFIX = "[shell-host][geekseek-wxchat]"
    @Volatile
    private var activeSessionId = ""
    @Volatile
    private var activeAppId = ""

    private fun logInfo(message: String) {
      Log.i(LOG_TAG, "$LOG_PREFIX $message")
    }

    @JvmStatic
    fun beginRequest(sessionId: String, appId: String) {
      synchronized(this) {
        logInfo("beginRequest sessionId=$sessionId appId=$appId")
        activeSessionId = sessionId
        activeAppId = appId
      }
    }

    @JvmStatic
    fun currentSessionId(): String {
      return activeSessionId
    }

    @JvmStatic
    fun currentAppId(): String {
      return activeAppId
    }

    @JvmStatic
    fun clearRequest(sessionId: String) {
      synchronized(this) {
        logInfo("clearRequest requestSessionId=$sessionId activeSessionId=$activeSessionId")
        // Only the matching session id can clear the state. A late clear for an old session, or a
        // blank id, therefore leaves a newer request untouched.
        if (sessionId.isNotBlank() && activeSessionId == sessionId) {
          clearLocked()
        }
      }
    }

    // Caller must hold the companion lock.
    private fun clearLocked() {
      logInfo("clearLocked activeSessionId=$activeSessionId")
      activeSessionId = ""
      activeAppId = ""
    }
  }
}
