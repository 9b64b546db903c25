/*
 * attach finds the WebView that shows a target URL, wraps its chrome client so the page's file
 * inputs go to choose, and returns a JSON result carrying a listener id; detach puts the old
 * client back. Only one pick can be open at a time across all registrations, because pending is a
 * single slot in the companion: choose fills it, and onActivityResult or detach empties it. The
 * host must pass its activity results to onActivityResult. Accept types filter twice: first as the
 * picker's MIME types, then for each returned URI. Plain Android WebViews and X5 WebViews, which
 * are reached by reflection, are both handled.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Takes over the file chooser of the page's WebView: a page's file input opens the system picker,
 * whose answer comes back through the host's activity-result hook (onActivityResult), filtered by
 * the input's accept types.
 */
class WebviewFileChooser {
  /**
   * One attached view: its listener id, the activity that launches the picker and resolves its
   * URIs, the view, and the chrome client it had before attach, which detach restores.
   */
  class Registration(val listenerId: String, val activity: Activity, val view: View, val original: Any?) {
    /** Opens the system picker for the page; false when another pick is still open. */
    fun choose(acceptTypes: Array<String>, multiple: Boolean, callback: (Array<Uri>?) -> Unit): Boolean {
      // While a picker is open, a second file input gets false, so the WebView gets no file from
      // this call.
      if (pending != null) return false
      val accept = WebviewFileAccept(acceptTypes)
      val intent = Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(accept.pickerType)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
      // With a single type, setType is enough; with several, they are listed in EXTRA_MIME_TYPES.
      if (accept.pickerTypes.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, accept.pickerTypes)
      // The slot is taken before the picker starts; if the start throws, it is cleared again so
      // later picks are not blocked.
      pending = PendingChoice(this, accept, callback)
      return try {
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        true
      } catch (error: Throwable) {
        pending = null
        Log.w(TAG, "file picker could not be started", error)
        false
      }
    }
  }

  private class PendingChoice(val owner: Registration, val accept: WebviewFileAccept, val callback: (Array<Uri>?) -> Unit)

  companion object {
    private const val TAG = "WebviewFileChooser"
    /**
     * Lets onActivityResult pick out this class's results among all of the activity's results.
     */
    private const val REQUEST_CODE = 4211
    /**
     * Keyed by the listener id that attach returns.
     */
    private val registrations = ConcurrentHashMap<String, Registration>()
    @Volatile
    private var pending: PendingChoice? = null

    @JvmStatic
    fun attach(activity: Activity, targetUrl: String): String {
      val target = targetUrl.trim().substringBefore('#')
      if (target.isEmpty()) {
        return failure("WEBVIEW_FILE_CHOOSER_TARGET_URL_UNAVAILABLE", "Android WebView target URL is not ready")
      }
      if (activity.isFinishing || activity.isDestroyed) {
        return failure("WEBVIEW_FILE_CHOOSER_ACTIVITY_UNAVAILABLE", "Android activity is finishing or destroyed")
      }
      val candidates = mutableListOf<View>()
      activity.window?.decorView?.let { collectWebViews(it, candidates) }
      // A WebView whose URL matches wins; otherwise the last one found, in depth-first order, is
      // used.
      val view = candidates.firstOrNull { readUrl(it)?.trim()?.substringBefore('#') == target } ?: candidates.lastOrNull()
        ?: return failure("WEBVIEW_FILE_CHOOSER_WEBVIEW_NOT_FOUND", "Android WebView or X5 WebView was not found for the target URL")
      val listenerId = UUID.randomUUID().toString()
      if (view is WebView) {
        // The getter exists only from API 26. Below that, original is null, callbacks fall back to
        // the defaults, and detach leaves the view with no client.
        val original = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.webChromeClient else null
        val registration = Registration(listenerId, activity, view, original)
        // Callbacks that are not overridden here get WebChromeClient's default behaviour, not the
        // original client's.
        view.webChromeClient = object : WebChromeClient() {
          override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
            val multiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            // A null callback value leaves the page's input empty, as a cancelled pick.
            return registration.choose(fileChooserParams.acceptTypes ?: emptyArray(), multiple) { uris -> filePathCallback.onReceiveValue(uris) }
          }

          override fun onProgressChanged(view: WebView, newProgress: Int) {
            original?.onProgressChanged(view, newProgress)
          }

          override fun onReceivedTitle(view: WebView, title: String?) {
            original?.onReceivedTitle(view, title)
          }

          override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            // super runs only when there is no original client; a false returned by the original
            // client is passed through as it is.
            return original?.onJsAlert(view, url, message, result) ?: super.onJsAlert(view, url, message, result)
          }

          override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
            return original?.onJsConfirm(view, url, message, result) ?: super.onJsConfirm(view, url, message, result)
          }

          override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
            return original?.onJsPrompt(view, url, message, defaultValue, result) ?: super.onJsPrompt(view, url, message, defaultValue, result)
          }

          override fun onPermissionRequest(request: PermissionRequest?) {
            if (original != null) original.onPermissionRequest(request) else super.onPermissionRequest(request)
          }

          override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            if (original != null) original.onPermissionRequestCanceled(request) else super.onPermissionRequestCanceled(request)
          }

          override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
            if (original != null) original.onGeolocationPermissionsShowPrompt(origin, callback) else super.onGeolocationPermissionsShowPrompt(origin, callback)
          }

          override fun onGeolocationPermissionsHidePrompt() {
            if (original != null) original.onGeolocationPermissionsHidePrompt() else super.onGeolocationPermissionsHidePrompt()
          }

          override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            if (original != null) original.onShowCustomView(view, callback) else super.onShowCustomView(view, callback)
          }

          override fun onHideCustomView() {
            if (original != null) original.onHideCustomView() else super.onHideCustomView()
          }
        }
        // A registration is stored only after its client has been installed.
        registrations[listenerId] = registration
      } else {
        val original = runCatching { view.javaClass.getMethod("getWebChromeClient").invoke(view) }.getOrNull()
        val registration = Registration(listenerId, activity, view, original)
        // The factory gets a plain object when the view had no client.
        val client = X5FileChooserFactory.create(registration, original ?: Any())
        if (!setX5ChromeClient(view, client)) {
          return failure("WEBVIEW_FILE_CHOOSER_ATTACH_FAILED", "Android X5 WebView file chooser could not be installed")
        }
        registrations[listenerId] = registration
      }
      return JSONObject().put("ok", true).put("listenerId", listenerId).toString()
    }

    /**
     * Returns ok for ids that are unknown or already detached too.
     */
    @JvmStatic
    fun detach(listenerId: String): String {
      val registration = registrations.remove(listenerId.trim())
      if (registration != null) {
        // A pick still open for this page ends as cancelled.
        val choice = pending
        // The identity check leaves another page's open pick alone.
        if (choice != null && choice.owner === registration) {
          pending = null
          // The picker may still be on screen; its later result is dropped, because pending is now
          // empty.
          choice.callback(null)
        }
        val view = registration.view
        if (view is WebView) {
          view.webChromeClient = registration.original as? WebChromeClient
        } else {
          // If the view had no client before, any one-argument setWebChromeClient is called with
          // null, and a failure is ignored.
          setX5ChromeClient(view, registration.original)
        }
      }
      return JSONObject().put("ok", true).toString()
    }

    @JvmStatic
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      if (requestCode != REQUEST_CODE) return
      val choice = pending ?: return
      // Emptied before filtering, so a second result is ignored and a new pick can open while this
      // one finishes.
      pending = null
      val picked = ArrayList<Uri>()
      if (resultCode == Activity.RESULT_OK && data != null) {
        val clipData = data.clipData
        // Multiple selection returns clipData; a single pick usually returns only data.data.
        if (clipData != null) {
          for (index in 0 until clipData.itemCount) clipData.getItemAt(index).uri?.let { picked.add(it) }
        } else {
          data.data?.let { picked.add(it) }
        }
      }
      val resolver = choice.owner.activity.contentResolver
      // A URI whose check throws counts as rejected.
      val accepted = picked.filter { uri -> runCatching { choice.accept.accepts(resolver, uri) }.getOrDefault(false) }
      // No accepted file answers the page as a cancelled pick.
      choice.callback(if (accepted.isEmpty()) null else accepted.toTypedArray())
    }

    /**
     * WebView is itself a ViewGroup, so its children are searched as well.
     */
    private fun collectWebViews(view: View, out: MutableList<View>) {
      if (view is WebView || isX5WebView(view)) out.add(view)
      if (view is ViewGroup) {
        for (index in 0 until view.childCount) view.getChildAt(index)?.let { collectWebViews(it, out) }
      }
    }

    /**
     * Matches by class name along the superclass chain, so subclasses of the X5 WebView count too.
     */
    private fun isX5WebView(view: View): Boolean {
      var type: Class<*>? = view.javaClass
      while (type != null) {
        if (type.name == "com.tencent.smtt.sdk.WebView") return true
        type = type.superclass
      }
      return false
    }

    /**
     * If the URL can't be read, the view can still be used, but only as the last-found fallback.
     */
    private fun readUrl(view: View): String? {
      if (view is WebView) return runCatching { view.url }.getOrNull()
      return runCatching { view.javaClass.getMethod("getUrl").invoke(view) as? String }.getOrNull()
    }

    /**
     * Takes the first public one-argument setter whose parameter type accepts the client; with a
     * null client, any such overload matches. Returns false when there is no setter or the call
     * throws.
     */
    private fun setX5ChromeClient(view: View, client: Any?): Boolean {
      val setter = view.javaClass.methods.firstOrNull { method ->
        method.name == "setWebChromeClient" && method.parameterTypes.size == 1 &&
          (client == null || method.parameterTypes[0].isInstance(client))
      } ?: return false
      return runCatching { setter.invoke(view, client) }
        .onFailure { Log.w(TAG, "X5 setWebChromeClient reflection failed", it) }
        .isSuccess
    }

    /**
     * Error result in the same JSON shape that attach's callers read.
     */
    private fun failure(code: String, message: String): String {
      return JSONObject().put("ok", false).put("errorCode", code).put("errorMessage", message).toString()
    }
  }
}
