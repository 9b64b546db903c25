/*
 * Reaches the WeChat open SDK entirely through reflection, to check whether WeChat is installed
 * and to send a launch-mini-program request. Each call builds and registers a fresh API object for
 * the given app id. Failures come back as values rather than exceptions: false from the install
 * check, and an error string from the launch, where an empty string means the request was
 * accepted.
 */
package uts.sdk.modules.geekseekWxchat

import android.content.Context

class WXChatLauncher {
  companion object {
    @JvmStatic
    fun isWXAppInstalled(context: Context, appId: String): Boolean {
      return try {
        val api = createWXApi(context, appId)
        val method = api.javaClass.getMethod("isWXAppInstalled")
        val installed = method.invoke(api)
        // A null or non-Boolean return counts as not installed, and so does any reflection
        // failure.
        installed is Boolean && installed
      } catch (_: Throwable) {
        false
      }
    }

    @JvmStatic
    fun launchMiniProgram(
      context: Context,
      appId: String,
      miniProgramId: String,
      path: String,
      miniProgramType: Int
    ): String {
      return try {
        val api = createWXApi(context, appId)
        val reqClass = Class.forName("com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram\$Req")
        val req = reqClass.getConstructor().newInstance()

        // Req fields are set by name; a missing field throws NoSuchFieldException, which falls
        // into the generic failure message below.
        reqClass.getField("userName").set(req, miniProgramId)
        reqClass.getField("path").set(req, path)
        reqClass.getField("miniprogramType").setInt(req, miniProgramType)

        // getMethod matches declared parameter types exactly, so sendReq must be looked up by
        // BaseReq rather than by the Req class.
        val method = api.javaClass.getMethod("sendReq", Class.forName("com.tencent.mm.opensdk.modelbase.BaseReq"))
        val result = method.invoke(api, req)
        // An empty string is the success signal to callers; a false or non-Boolean result yields
        // the failure text.
        if (result is Boolean && result) "" else "wechat mini program launch request failed"
      } catch (throwable: ClassNotFoundException) {
        "wechat sdk is missing in current custom base: ${throwable.message ?: throwable.javaClass.simpleName}"
      } catch (throwable: Throwable) {
        "wechat mini program launch failed: ${throwable.message ?: throwable.javaClass.simpleName}"
      }
    }

    // The WeChat SDK is accessed through reflection so it stays an optional dependency.
    private fun createWXApi(context: Context, appId: String): Any {
      val factoryClass = Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory")
      val createWXAPI = factoryClass.getMethod(
        "createWXAPI",
        Context::class.java,
        String::class.java,
        Boolean::class.javaPrimitiveType
      )
      // The factory method is static, so it is invoked with a null receiver. A null result is
      // turned into an exception that the callers catch.
      val api = createWXAPI.invoke(null, context, appId, false)
        ?: throw IllegalStateException("createWXAPI returned null")
      val registerApp = api.javaClass.getMethod("registerApp", String::class.java)
      registerApp.invoke(api, appId)
      return api
    }
  }
}
