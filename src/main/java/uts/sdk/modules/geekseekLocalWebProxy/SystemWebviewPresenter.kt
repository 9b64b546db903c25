/*
 * Shows an absolute http(s) URL in a full-screen dialog that holds a toolbar (back, title, close)
 * above a WebView. open checks the URL on the caller's thread, then hands showDialog to the main
 * thread through runOnMainThread. showDialog first tears down any previous session, so
 * activeSession tracks at most one Session at a time. Each Session is torn down by releaseSession,
 * which runs its teardown only once; it is reached from dialog dismissal, a failed show or
 * replacement. The navigation clients block main-frame loads of non-http(s) schemes and report
 * main-frame load errors as toasts. The back key and back button step through WebView history
 * before closing.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class SystemWebviewPresenter {
  companion object {
    /**
     * Bound to the main looper; runOnMainThread posts work here when it is called from another
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set before each dialog is shown, and cleared by releaseSession only while it still points at
     * the session being released.
     */
    private val activeSession = AtomicReference<Session?>(null)

    @JvmStatic
    fun open(activity: Activity, url: String) {
      val normalizedUrl = normalizeHttpUrl(url)
        ?: throw IllegalArgumentException(
          "SystemWebviewPresenter.open only accepts absolute http(s) URLs",
        )
      // Any exception from showDialog reaches the caller, also from a background thread, because
      // runOnMainThread rethrows it there.
      runOnMainThread {
        showDialog(activity, normalizedUrl)
      }
    }

    private fun showDialog(activity: Activity, normalizedUrl: String) {
      if (activity.isFinishing || activity.isDestroyed) {
        throw IllegalStateException("Android activity is finishing or destroyed")
      }
      // The old session is closed before the new views are built, so two dialogs never share
      // activeSession.
      dismissActiveSession()

      val context: Context = activity
      val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
      val actionBar = LinearLayout(context)
      actionBar.orientation = LinearLayout.HORIZONTAL
      actionBar.gravity = Gravity.CENTER_VERTICAL
      actionBar.setBackgroundColor(SYSTEM_WEBVIEW_TOOLBAR_COLOR)
      val backButton = createActionView(context, SYSTEM_WEBVIEW_BACK_LABEL)
      val closeButton = createActionView(context, SYSTEM_WEBVIEW_CLOSE_LABEL)
      val titleView = TextView(context)
      titleView.setTextColor(Color.WHITE)
      titleView.setTextSize(15f)
      titleView.maxLines = 1
      titleView.ellipsize = TextUtils.TruncateAt.END
      titleView.setPadding(
        dp(context, SYSTEM_WEBVIEW_TITLE_PADDING_DP),
        0,
        dp(context, SYSTEM_WEBVIEW_TITLE_PADDING_DP),
        0,
      )
      titleView.text = normalizedUrl
      // Zero width with weight 1 lets the title fill the space between the two buttons and
      // ellipsize at the end.
      titleView.layoutParams = LinearLayout.LayoutParams(
        0,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        1f,
      )
      actionBar.addView(backButton)
      actionBar.addView(titleView)
      actionBar.addView(closeButton)
      actionBar.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        dp(context, SYSTEM_WEBVIEW_TOOLBAR_HEIGHT_DP),
      )

      val webView = WebView(context)
      webView.setBackgroundColor(Color.BLACK)
      // Zero height with weight 1 fills everything below the fixed-height toolbar.
      webView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        0,
        1f,
      )
      configureWebView(webView)
      webView.webViewClient = createWebViewClient(activity)
      webView.webChromeClient = createWebChromeClient(titleView)

      // The button shares navigateBackOrClose with the hardware back key, so both behave the same.
      backButton.setOnClickListener {
        navigateBackOrClose(webView, dialog)
      }
      closeButton.setOnClickListener {
        dismissQuietly(dialog)
      }
      val content = LinearLayout(context)
      content.orientation = LinearLayout.VERTICAL
      content.setBackgroundColor(Color.BLACK)
      content.addView(actionBar)
      content.addView(webView)
      dialog.setContentView(content)
      // Stops a touch outside the window from closing the page by accident.
      dialog.setCanceledOnTouchOutside(false)
      dialog.setOnKeyListener { _, keyCode, event ->
        handleDialogKeyEvent(keyCode, event, webView, dialog)
      }
      val session = Session(activity, dialog, webView)
      // Dismissal is the normal release path, and it covers the close button, closing on back and
      // dismissActiveSession.
      dialog.setOnDismissListener {
        releaseSession(session)
      }
      activeSession.set(session)
      try {
        // A failed registration is only logged, and the dialog still opens.
        activity.application.registerActivityLifecycleCallbacks(session.lifecycleCallbacks)
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "lifecycle callback registration failed", error)
      }
      try {
        dialog.show()
      } catch (error: Throwable) {
        // The session is released here directly, and the error is then rethrown to open's caller.
        releaseSession(session)
        throw error
      }
      // The window size is set after show so the dialog fills the screen.
      dialog.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      try {
        // Only errors thrown right away are caught here; later load failures arrive through
        // onReceivedError.
        webView.loadUrl(normalizedUrl)
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView load failed", error)
        showNotice(context, "页面加载失败")
      }
    }

    /**
     * Turns on JavaScript and DOM storage, and turns off popups, file and content access and mixed
     * content.
     */
    private fun configureWebView(webView: WebView) {
      val settings = webView.settings
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.loadsImagesAutomatically = true
      settings.useWideViewPort = true
      settings.loadWithOverviewMode = true
      settings.setSupportZoom(true)
      settings.builtInZoomControls = true
      settings.displayZoomControls = false
      settings.setSupportMultipleWindows(false)
      settings.javaScriptCanOpenWindowsAutomatically = false
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    private fun createWebViewClient(activity: Activity): WebViewClient {
      return object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          // Subframe navigations go ahead without a scheme check.
          if (!request.isForMainFrame) {
            return false
          }
          // Returning true cancels the navigation, and false lets the WebView load it.
          return handleMainFrameNavigation(activity, request.url.toString())
        }

        @Deprecated("Required for WebView clients below API 24.")
        override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
          // This older callback does not say whether the load is for the main frame, so every URL
          // is checked.
          return handleMainFrameNavigation(activity, url)
        }

        override fun onReceivedError(
          view: WebView,
          request: WebResourceRequest,
          error: WebResourceError,
        ) {
          // Errors for subresources such as images are ignored, so one failed asset does not raise
          // a toast.
          if (!request.isForMainFrame) {
            return
          }
          showNotice(activity, "$SYSTEM_WEBVIEW_LOAD_FAILED_PREFIX：${error.description ?: ""}")
        }

        @Deprecated("Only reached on API 21/22 clients.")
        override fun onReceivedError(
          view: WebView,
          errorCode: Int,
          description: String?,
          failingUrl: String?,
        ) {
          // Without main-frame info, an error is reported only when the failing URL equals the
          // page's current URL.
          if (failingUrl != null && failingUrl == view.url) {
            showNotice(activity, "$SYSTEM_WEBVIEW_LOAD_FAILED_PREFIX：${description ?: ""}")
          }
        }
      }
    }

    private fun createWebChromeClient(titleView: TextView): WebChromeClient {
      return object : WebChromeClient() {
        override fun onReceivedTitle(view: WebView, title: String?) {
          // A null or blank title keeps the previous text, which starts as the URL.
          val safeTitle = title?.trim()?.takeIf { it.isNotEmpty() } ?: return
          titleView.text = safeTitle
        }
      }
    }

    private fun handleDialogKeyEvent(
      keyCode: Int,
      event: KeyEvent,
      webView: WebView,
      dialog: Dialog,
    ): Boolean {
      // Other keys return false so the dialog handles them as usual.
      if (keyCode != KeyEvent.KEYCODE_BACK) {
        return false
      }
      // Both DOWN and UP are consumed, but the action runs only on UP, so one press goes back
      // once.
      if (event.action == KeyEvent.ACTION_UP) {
        navigateBackOrClose(webView, dialog)
      }
      return true
    }

    private fun navigateBackOrClose(webView: WebView, dialog: Dialog) {
      // If canGoBack throws, the page is treated as having no history and the dialog closes.
      val canGoBack = try {
        webView.canGoBack()
      } catch (error: Throwable) {
        false
      }
      if (canGoBack) {
        try {
          webView.goBack()
          return
        } catch (error: Throwable) {
          // A failed goBack falls through to closing the dialog.
          Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView goBack failed", error)
        }
      }
      dismissQuietly(dialog)
    }

    private fun handleMainFrameNavigation(activity: Activity, rawUrl: String?): Boolean {
      val url = rawUrl ?: return false
      // Empty URLs and http(s) URLs go ahead; any other scheme, such as "tel:123", is blocked with
      // a toast.
      if (url.isNotEmpty() && !isHttpUrl(url)) {
        Log.i(SYSTEM_WEBVIEW_LOG_TAG, "blocked unsupported main-frame navigation scheme")
        showNotice(activity, SYSTEM_WEBVIEW_BLOCKED_SCHEME_MESSAGE)
        return true
      }
      return false
    }

    private fun showNotice(context: Context, message: String) {
      try {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView notice failed", error)
      }
    }

    private fun createActionView(context: Context, label: String): TextView {
      val actionView = TextView(context)
      actionView.text = label
      actionView.setTextColor(Color.WHITE)
      actionView.setTextSize(15f)
      actionView.gravity = Gravity.CENTER
      actionView.setPadding(
        dp(context, SYSTEM_WEBVIEW_ACTION_PADDING_DP),
        0,
        dp(context, SYSTEM_WEBVIEW_ACTION_PADDING_DP),
        0,
      )
      actionView.isClickable = true
      actionView.isFocusable = true
      val background = StateListDrawable()
      // The pressed state must come before the empty state set, since a StateListDrawable uses the
      // first state that matches and an empty set matches every state.
      background.addState(
        intArrayOf(android.R.attr.state_pressed),
        ColorDrawable(SYSTEM_WEBVIEW_ACTION_PRESSED_COLOR),
      )
      background.addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
      actionView.background = background
      actionView.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      return actionView
    }

    private fun dismissQuietly(dialog: Dialog) {
      try {
        // Dismissing fires the dismiss listener, which calls releaseSession.
        dialog.dismiss()
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView dialog dismiss failed", error)
      }
    }

    private fun dismissActiveSession() {
      val previousSession = activeSession.get() ?: return
      // A dialog that is not showing is released directly, since dismissing it is not relied on
      // here to fire the listener.
      if (previousSession.dialog.isShowing) {
        dismissQuietly(previousSession.dialog)
      } else {
        releaseSession(previousSession)
      }
    }

    private fun releaseSession(session: Session) {
      // This flag makes the teardown run only once when both the dismiss listener and another path
      // call it.
      if (!session.released.compareAndSet(false, true)) {
        return
      }
      // Compare-and-set keeps a newer session in place when an older one is released late.
      activeSession.compareAndSet(session, null)
      try {
        session.activity.application.unregisterActivityLifecycleCallbacks(
          session.lifecycleCallbacks,
        )
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "lifecycle callback removal failed", error)
      }
      val webView = session.webView
      try {
        webView.stopLoading()
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView stopLoading failed", error)
      }
      try {
        // The clients are replaced first so late callbacks cannot update the title or show toasts,
        // and the view is detached from its parent before destroy.
        webView.webChromeClient = null
        webView.webViewClient = WebViewClient()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.removeAllViews()
        webView.destroy()
      } catch (error: Throwable) {
        Log.w(SYSTEM_WEBVIEW_LOG_TAG, "system WebView teardown failed", error)
      }
    }

    // Runs the action on the main thread; from other threads it waits for completion and rethrows its failure.
    private fun runOnMainThread(action: () -> Unit) {
      // On the main thread the action runs inline and its exceptions reach the caller directly.
      if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
        return
      }
      val latch = CountDownLatch(1)
      val error = AtomicReference<Throwable?>(null)
      mainHandler.post {
        try {
          action()
        } catch (actionError: Throwable) {
          error.set(actionError)
        } finally {
          latch.countDown()
        }
      }
      val completed = try {
        // The wait is capped at SYSTEM_WEBVIEW_MAIN_THREAD_TIMEOUT_MS; after a timeout the posted
        // action can still run later.
        latch.await(SYSTEM_WEBVIEW_MAIN_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)
      } catch (interrupted: InterruptedException) {
        // Restores the interrupt flag before reporting the interruption as IllegalStateException.
        Thread.currentThread().interrupt()
        throw IllegalStateException("Android system WebView main-thread call was interrupted")
      }
      if (!completed) {
        throw IllegalStateException("Android system WebView main-thread call timed out")
      }
      // An error caught on the main thread is rethrown on the waiting thread.
      error.get()?.let { throw it }
    }

    private fun normalizeHttpUrl(raw: String): String? {
      val candidate = raw.trim()
      if (candidate.isEmpty() || !isHttpUrl(candidate)) {
        return null
      }
      val parsed = try {
        Uri.parse(candidate)
      } catch (error: Throwable) {
        null
      } ?: return null
      // An opaque form such as "https:example.com" has the scheme https but no host, so it is
      // rejected; on success the trimmed input is returned as is.
      return if (parsed.host.isNullOrEmpty()) null else candidate
    }

    private fun isHttpUrl(raw: String): Boolean {
      val scheme = try {
        Uri.parse(raw).scheme
      } catch (error: Throwable) {
        null
      } ?: return false
      return scheme.equals("http", ignoreCase = true) ||
        scheme.equals("https", ignoreCase = true)
    }

    private fun dp(context: Context, value: Int): Int {
      // The result is truncated, not rounded; for example, 16 dp at density 1.33 gives 21.28,
      // which becomes 21 px.
      return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        context.resources.displayMetrics,
      ).toInt()
    }
  }
}
