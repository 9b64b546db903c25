/*
 * Listens for the callback broadcast and turns it into the final result of the pending WeChat
 * request. A broadcast is acted on only when its session id is non-empty and equals both the id
 * this receiver was built with and the module's active session id; anything else is logged and
 * dropped. A matching success with a non-empty extMsg is passed to buildResultFromExtMsg. An empty
 * extMsg, or any other status, ends the request as PLUGIN_NATIVE_CALL_FAILED.
 */
package uts.sdk.modules.geekseekWxchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.dcloud.uts._uO

open class WXChatCallbackReceiver(
  scene: String,
  sessionId: String
) : BroadcastReceiver() {
  open lateinit var scene: String
  open lateinit var sessionId: String

  init {
    this.scene = scene
    this.sessionId = sessionId
  }

  override fun onReceive(context: Context, intent: Intent) {
    val incomingSessionId = readIntentStringExtra(intent, WXChatCallbackBroadcast.EXTRA_SESSION_ID, "")
    val status = readIntentStringExtra(intent, WXChatCallbackBroadcast.EXTRA_STATUS, "")
    logWXChatInfo(
      "wxchat callback broadcast received",
      _uO(
        "scene" to scene,
        "action" to readStringCandidate(intent.action, ""),
        "sessionId" to incomingSessionId,
        "activeSessionId" to getActiveSessionId()
      )
    )

    // Checking against both ids drops stale broadcasts once another request has begun. For
    // example, incoming "a" with active "b" is ignored even if this receiver was built for "a".
    if (incomingSessionId == "" || incomingSessionId != sessionId || incomingSessionId != getActiveSessionId()) {
      logWXChatInfo(
        "wxchat callback broadcast ignored",
        _uO(
          "scene" to scene,
          "expectedSessionId" to sessionId,
          "incomingSessionId" to incomingSessionId,
          "activeSessionId" to getActiveSessionId()
        )
      )
      return
    }

    // Only the exact string "success" counts. A missing status reads as "" and falls through to
    // the failure path.
    if (status == "success") {
      val rawExtMsg = readIntentStringExtra(intent, WXChatCallbackBroadcast.EXTRA_RAW_EXT_MSG, "")
      if (rawExtMsg == "") {
        finalizeActiveWXChatRequest(
          failure(
            "PLUGIN_NATIVE_CALL_FAILED",
            "wechat callback extMsg is empty"
          )
        )
        return
      }

      finalizeActiveWXChatRequest(
        success(
          buildResultFromExtMsg(
            scene = scene,
            sessionId = sessionId,
            rawExtMsg = rawExtMsg
          )
        )
      )
      return
    }

    // The sender puts no errorMessage extra when the text is blank, and in that case the fixed
    // fallback text is used.
    finalizeActiveWXChatRequest(
      failure(
        "PLUGIN_NATIVE_CALL_FAILED",
        readIntentStringExtra(intent, WXChatCallbackBroadcast.EXTRA_ERROR_MESSAGE, "geekseek-wxchat callback failed")
      )
    )
  }
}

// The session the module currently waits for (Index.kt's activeSessionId).
internal fun getActiveSessionId(): String = activeSessionId
