/*
 * Carries the outcome of a WeChat mini-program callback from the entry activity to the receiver
 * waiting for it, using a broadcast kept inside the app. The sending side builds an intent with
 * one fixed action, pinned to the app's own package. It carries a session id, a status string, and
 * either the raw extMsg or an error text. The receiving side registers a filter for that same
 * action. Blank strings are never put as extras, so whoever reads the intent must supply its own
 * defaults.
 */
package uts.sdk.modules.geekseekWxchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.Log

class WXChatCallbackBroadcast {
  companion object {
    private const val LOG_TAG = "GeekseekWxchat"
    private const val LOG_PREFIX = "[shell-host][geekseek-wxchat]"
    /**
     * This is both the filter action and the intent action; changing it on one side alone stops
     * delivery.
     */
    const val ACTION_WXCHAT_CALLBACK = "uts.sdk.modules.geekseekWxchat.ACTION_WXCHAT_CALLBACK"

    const val EXTRA_SESSION_ID = "sessionId"
    const val EXTRA_STATUS = "status"
    const val EXTRA_RAW_EXT_MSG = "rawExtMsg"
    const val EXTRA_ERROR_MESSAGE = "errorMessage"

    private const val STATUS_SUCCESS = "success"
    private const val STATUS_ERROR = "error"

    private fun logInfo(message: String) {
      Log.i(LOG_TAG, "$LOG_PREFIX $message")
    }

    @JvmStatic
    fun registerReceiver(context: Context, receiver: BroadcastReceiver) {
      val filter = IntentFilter(ACTION_WXCHAT_CALLBACK)

      // RECEIVER_NOT_EXPORTED, available from API 33, keeps other apps from reaching the receiver;
      // older releases only offer the two-argument form.
      if (Build.VERSION.SDK_INT >= 33) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(receiver, filter)
      }

      logInfo("registerReceiver action=$ACTION_WXCHAT_CALLBACK package=${context.packageName}")
    }

    @JvmStatic
    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
      // Unregistering a receiver that is not registered throws IllegalArgumentException. The
      // exception is logged and swallowed, so calling cleanup twice does not crash.
      try {
        context.unregisterReceiver(receiver)
        logInfo("unregisterReceiver action=$ACTION_WXCHAT_CALLBACK package=${context.packageName}")
      } catch (throwable: Throwable) {
        logInfo("unregisterReceiver ignored message=${throwable.message ?: throwable.javaClass.simpleName}")
      }
    }

    @JvmStatic
    fun sendSuccess(context: Context, sessionId: String, rawExtMsg: String) {
      send(
        context = context,
        sessionId = sessionId,
        status = STATUS_SUCCESS,
        rawExtMsg = rawExtMsg,
        errorMessage = ""
      )
    }

    @JvmStatic
    fun sendError(context: Context, sessionId: String, errorMessage: String) {
      send(
        context = context,
        sessionId = sessionId,
        status = STATUS_ERROR,
        rawExtMsg = "",
        errorMessage = errorMessage
      )
    }

    private fun send(
      context: Context,
      sessionId: String,
      status: String,
      rawExtMsg: String,
      errorMessage: String
    ) {
      val intent = Intent(ACTION_WXCHAT_CALLBACK).apply {
        // Pinning the package limits delivery to this app's own receivers.
        setPackage(context.packageName)
        putExtra(EXTRA_SESSION_ID, sessionId)
        putExtra(EXTRA_STATUS, status)
        // Blank values are skipped, so sendError's empty rawExtMsg never appears as an extra, and
        // sendSuccess never adds an error message.
        if (rawExtMsg.isNotBlank()) {
          putExtra(EXTRA_RAW_EXT_MSG, rawExtMsg)
        }
        if (errorMessage.isNotBlank()) {
          putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
        }
      }

      context.sendBroadcast(intent)
      logInfo(
        "send action=$ACTION_WXCHAT_CALLBACK sessionId=$sessionId status=$status rawExtMsgLength=${rawExtMsg.length} errorMessage=$errorMessage"
      )
    }
  }
}
