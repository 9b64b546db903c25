/*
 * Activity that WeChat opens to deliver a response, relaying that response to the rest of the
 * module. Each incoming intent, from onCreate or onNewIntent, is handed to the SDK's handleIntent
 * together with a dynamic proxy handler, using the app id stored in WXChatCoordinator. The
 * response is checked for type and error code, then turned into a success or error broadcast for
 * the current session; the session is cleared and the activity finishes. Failure paths, including
 * a blank app id and reflection errors, also try to broadcast an error.
 */
package uts.sdk.modules.geekseekWxchat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import java.lang.reflect.Proxy

class WXEntryProxyActivity : Activity() {
  companion object {
    private const val LOG_TAG = "GeekseekWxchat"
    private const val LOG_PREFIX = "[shell-host][geekseek-wxchat]"
    private const val WECHAT_COMMAND_LAUNCH_MINI_PROGRAM = 19
    private const val WECHAT_ERR_OK = 0
    private const val WECHAT_ERR_USER_CANCEL = -2
  }

  private fun logInfo(message: String) {
    Log.i(LOG_TAG, "$LOG_PREFIX $message")
  }

  private fun logWarn(message: String) {
    Log.w(LOG_TAG, "$LOG_PREFIX $message")
  }

  private fun logError(message: String, error: Throwable? = null) {
    if (error == null) {
      Log.e(LOG_TAG, "$LOG_PREFIX $message")
    } else {
      Log.e(LOG_TAG, "$LOG_PREFIX $message", error)
    }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    logInfo("onCreate intent=${intent != null} currentSessionId=${WXChatCoordinator.currentSessionId()}")
    handleWechatIntent(intent)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    logInfo("onNewIntent intent=${intent != null} currentSessionId=${WXChatCoordinator.currentSessionId()}")
    // setIntent keeps getIntent current for later reads; a null intent is still passed on to
    // handleWechatIntent.
    if (intent != null) {
      setIntent(intent)
    }
    handleWechatIntent(intent)
  }

  private fun sendErrorResult(message: String) {
    val sessionId = WXChatCoordinator.currentSessionId()
    logInfo("sendErrorResult sessionId=$sessionId message=$message")
    // With no active session there is nobody to notify, so nothing is sent or cleared. Clearing
    // right after sending makes a second response for the same session find a blank id and be
    // dropped.
    if (sessionId.isNotBlank()) {
      WXChatCallbackBroadcast.sendError(this, sessionId, message)
      WXChatCoordinator.clearRequest(sessionId)
    }
  }

  private fun sendSuccessResult(rawExtMsg: String) {
    val sessionId = WXChatCoordinator.currentSessionId()
    logInfo("sendSuccessResult sessionId=$sessionId rawExtMsgLength=${rawExtMsg.length}")
    if (sessionId.isNotBlank()) {
      WXChatCallbackBroadcast.sendSuccess(this, sessionId, rawExtMsg)
      WXChatCoordinator.clearRequest(sessionId)
    }
  }

  /**
   * Null responses and types other than mini-program launch are errors. errCode 0 with a non-blank
   * extMsg is the only success; a blank extMsg, -2, and every other code are errors. Every path
   * ends with finish().
   */
  private fun onWechatResp(resp: Any?) {
    logInfo("onWechatResp currentSessionId=${WXChatCoordinator.currentSessionId()}")
    if (resp == null) {
      logWarn("onWechatResp response is null")
      sendErrorResult("wechat callback response is null")
      finish()
      return
    }

    // The -1 fallback means a type that cannot be read is reported as unsupported.
    val type = readIntValue(resp, "getType", "type", -1)
    logInfo("onWechatResp type=$type")
    if (type != WECHAT_COMMAND_LAUNCH_MINI_PROGRAM) {
      logWarn("onWechatResp unsupported type=$type")
      sendErrorResult("unsupported wechat callback type: $type")
      finish()
      return
    }

    // -9999 matches no handled code, so an unreadable errCode lands in the generic branch with
    // whatever errStr can be read.
    val errCode = readIntValue(resp, "getErrCode", "errCode", -9999)
    logInfo("onWechatResp errCode=$errCode")
    when (errCode) {
      WECHAT_ERR_OK -> {
        val extMsg = readStringValue(resp, "getExtMsg", "extMsg")
        logInfo("onWechatResp extMsgLength=${extMsg.length}")
        // isBlank treats a whitespace-only extMsg as empty, which matches the sender dropping
        // blank extras.
        if (extMsg.isBlank()) {
          sendErrorResult("wechat callback extMsg is empty")
        } else {
          sendSuccessResult(extMsg)
        }
      }
      WECHAT_ERR_USER_CANCEL -> {
        sendErrorResult("user cancelled")
      }
      else -> {
        val errStr = readStringValue(resp, "getErrStr", "errStr")
        // For example, errCode -3 with errStr "x" yields "wechat callback failed: code=-3,
        // message=x"; errStr reads as "" when it cannot be found.
        sendErrorResult("wechat callback failed: code=$errCode, message=$errStr")
      }
    }

    finish()
  }

  private fun handleWechatIntent(sourceIntent: Intent?) {
    val appId = WXChatCoordinator.currentAppId()
    logInfo("handleWechatIntent start hasIntent=${sourceIntent != null} appIdBlank=${appId.isBlank()} currentSessionId=${WXChatCoordinator.currentSessionId()}")
    // The SDK cannot be built without an app id. The error broadcast goes out only if a session id
    // is still set.
    if (appId.isBlank()) {
      logWarn("handleWechatIntent appId unavailable")
      sendErrorResult("wechat appId is unavailable")
      finish()
      return
    }

    try {
      // Same build-and-register steps as WXChatLauncher.createWXApi, but with this activity as the
      // context.
      val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
      val createWXAPI = factoryClass.getMethod("createWXAPI", Context::class.java, String::class.java, Boolean::class.javaPrimitiveType)
      val api = createWXAPI.invoke(null, this, appId, false)!!
      val registerApp = api.javaClass.getMethod("registerApp", String::class.java)
      registerApp.invoke(api, appId)

      // Dynamic IWXAPIEventHandler that forwards onResp callbacks to this activity.
      val handlerClass = Class.forName("com.tencent.mm.opensdk.openapi.IWXAPIEventHandler")
      // onResp is forwarded and onReq ends the activity with an error. Other handler methods are
      // ignored, and every call returns null.
      val proxyHandler = Proxy.newProxyInstance(
        handlerClass.classLoader,
        arrayOf(handlerClass)
      ) { _, method, args ->
        when (method.name) {
          "onResp" -> onWechatResp(args?.getOrNull(0))
          "onReq" -> {
            sendErrorResult("unsupported wechat request callback")
            finish()
          }
        }
        null
      }

      val handleIntent = api.javaClass.getMethod(
        "handleIntent",
        Intent::class.java,
        handlerClass
      )
      val handled = handleIntent.invoke(api, sourceIntent, proxyHandler) as? Boolean
      logInfo("handleWechatIntent delegated to wx sdk handled=$handled")
      // isFinishing is checked so that a handler callback that has already reported and finished
      // is not followed by a second error.
      if (handled != true && !isFinishing) {
        sendErrorResult("wechat callback intent was not handled")
        finish()
      }
    } catch (throwable: Throwable) {
      logError("handleWechatIntent dispatch failed: ${throwable.message ?: throwable.javaClass.simpleName}", throwable)
      sendErrorResult("wechat callback dispatch failed: ${throwable.message ?: throwable.javaClass.simpleName}")
      finish()
    }
  }

  /**
   * Tries a public no-argument getter first, then a public field, accepting any Number from
   * either. Every exception is swallowed, so the fallback is returned when neither yields a
   * number.
   */
  private fun readIntValue(target: Any, methodName: String, fieldName: String, fallback: Int): Int {
    try {
      val method = target.javaClass.getMethod(methodName)
      val value = method.invoke(target)
      if (value is Int) {
        return value
      }
      if (value is Number) {
        // For example, a Long 5 becomes 5; values outside the Int range are truncated by toInt.
        return value.toInt()
      }
    } catch (_: Throwable) {
    }

    try {
      val field = target.javaClass.getField(fieldName)
      val value = field.get(target)
      if (value is Int) {
        return value
      }
      if (value is Number) {
        return value.toInt()
      }
    } catch (_: Throwable) {
    }

    return fallback
  }

  /**
   * Uses the same getter-then-field order as readIntValue, but only String values count; null or
   * any other type gives "".
   */
  private fun readStringValue(target: Any, methodName: String, fieldName: String): String {
    try {
      val method = target.javaClass.getMethod(methodName)
      val value = method.invoke(target)
      if (value is String) {
        return value
      }
    } catch (_: Throwable) {
    }

    try {
      val field = target.javaClass.getField(fieldName)
      val value = field.get(target)
      if (value is String) {
        return value
      }
    } catch (_: Throwable) {
    }

    return ""
  }
}
