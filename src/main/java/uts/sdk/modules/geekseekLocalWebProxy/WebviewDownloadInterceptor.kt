/*
 * Intercepts download requests from an Android WebView, or from a view whose class chain includes
 * com.tencent.smtt.sdk.WebView, and forwards each one to a caller callback as a JSON string.
 * attach scans the activity's view tree and picks a WebView. It keeps the view's own download
 * listener as a fallback, installs an intercepting listener and registers it under a random
 * listenerId. With delivery acknowledgment on, each request gets a requestId and a timer on the
 * main handler; acknowledge cancels the timer, and otherwise the fallback listener gets the
 * download. detach hands any pending requests to the fallback and restores it, and every public
 * call returns JSON with an "ok" flag.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.WebView
import io.dcloud.uts.numberEquals
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

internal class WebviewDownloadInterceptor {

	/**
	 * Everything is static, so the two maps below are shared by every attached WebView and every
	 * thread that calls in.
	 */
	companion object {
		private const val TAG = "WebviewDownloadInterceptor"
		/**
		 * How long a caller off the main thread waits in onMainThread before it gets a timeout
		 * failure.
		 */
		private const val MAIN_THREAD_TIMEOUT_MS = 5000L
		/**
		 * Delay after which an unacknowledged request is handed to the fallback listener.
		 */
		private const val DELIVERY_ACK_TIMEOUT_MS = 2500L
		private val mainHandler = Handler(Looper.getMainLooper())
		/**
		 * Keyed by listenerId; entries are added by attach and removed only by detach.
		 */
		private val registrations = ConcurrentHashMap<String, Registration>()
		/**
		 * Keyed by requestId. Acknowledge, the timeout, a callback failure or detach may each
		 * remove an entry. Each path acts only if its own remove returns that same instance (===),
		 * so a request is settled once.
		 */
		private val pendingDeliveries = ConcurrentHashMap<String, PendingDelivery>()

		/**
		 * Each failure check returns before any listener is installed, so a failed attach leaves
		 * the WebView's listener unchanged.
		 */
		@JvmStatic
		fun attach(
			activity: Activity,
			targetUrl: String,
			requiresDeliveryAck: Boolean,
			eventCallback: (String) -> Unit
		): String {
			return onMainThread {
				// A blank target is rejected here, so the later "targetReady" log value is always
				// true.
				val target = targetUrl.trim()
				if (target.isEmpty()) {
					return@onMainThread failure(
						"WEBVIEW_DOWNLOAD_LISTENER_TARGET_URL_UNAVAILABLE",
						"Android WebView target URL is not ready"
					)
				}
				if (activity.isFinishing || activity.isDestroyed) {
					return@onMainThread failure(
						"WEBVIEW_DOWNLOAD_LISTENER_ACTIVITY_UNAVAILABLE",
						"Android activity is finishing or destroyed"
					)
				}
				val decorView = activity.window?.decorView ?: return@onMainThread failure(
					"WEBVIEW_DOWNLOAD_LISTENER_DECOR_VIEW_UNAVAILABLE",
					"Android activity decor view is unavailable"
				)
				val candidates = mutableListOf<View>()
				collectWebViews(decorView, candidates)
				for (candidate in candidates) {
					// Renderer priority is raised on every candidate found, not only on the one
					// selected.
					protectRenderer(candidate)
				}
				Log.i(
					TAG,
					"scan complete targetReady=" +
						target.isNotEmpty() +
						" candidateCount=" +
						candidates.size +
						" candidates=" +
						describeCandidates(candidates)
				)
				val webview = selectWebView(candidates, target)
					?: return@onMainThread failure(
						"WEBVIEW_DOWNLOAD_LISTENER_WEBVIEW_NOT_FOUND",
						"Android WebView or X5 WebView was not found for the target URL"
					).also {
						Log.w(
							TAG,
							"code=WEBVIEW_DOWNLOAD_LISTENER_WEBVIEW_NOT_FOUND no WebView candidate matched targetUrl; candidateCount=" +
								candidates.size
						)
					}
				val listenerId = UUID.randomUUID().toString()
				// Resolved before installation because installing replaces the WebView's current
				// listener; without this object a download could not be handed back.
				val fallbackListener = resolveFallbackDownloadListener(webview)
					?: return@onMainThread failure(
						"WEBVIEW_DOWNLOAD_LISTENER_FALLBACK_UNAVAILABLE",
						"Android WebView native download fallback is unavailable"
					).also {
						Log.w(
							TAG,
							"code=WEBVIEW_DOWNLOAD_LISTENER_FALLBACK_UNAVAILABLE cannot preserve the WebView's native DownloadListener class=" +
								webview.javaClass.name
						)
					}
				// The closure captures listenerId, and the registration is stored only after
				// installation succeeds.
				val installedListener = installDownloadListener(webview) { request ->
					dispatchDownloadRequest(
						listenerId,
						fallbackListener,
						requiresDeliveryAck,
						eventCallback,
						request
					)
				} ?: return@onMainThread failure(
					"WEBVIEW_DOWNLOAD_LISTENER_ATTACH_FAILED",
					"Android WebView download listener could not be installed"
				).also {
					Log.w(
						TAG,
						"code=WEBVIEW_DOWNLOAD_LISTENER_ATTACH_FAILED listener install failed class=" +
							webview.javaClass.name +
							" isSystem=" +
							(webview is WebView) +
							" isX5=" +
							isX5WebView(webview)
					)
				}
				registrations[listenerId] = Registration(webview, installedListener, fallbackListener)
				Log.i(
					TAG,
					"attached DownloadListener listenerId=" +
						listenerId +
						" webview=" +
						webview.javaClass.name +
						" isSystem=" +
						(webview is WebView) +
						" isX5=" +
						isX5WebView(webview) +
						" urlReady=" +
						(!readUrl(webview).isNullOrBlank()) +
						" hasSystemFallback=true requiresDeliveryAck=" +
						requiresDeliveryAck
				)
				// The returned listenerId is the key that detach and acknowledge expect.
				encode(mapOf("ok" to true, "listenerId" to listenerId, "deliveryAckEnabled" to requiresDeliveryAck))
			}
		}

		/**
		 * An unknown or already-detached id still returns ok=true. Pending requests go to the
		 * fallback before the original listener is restored.
		 */
		@JvmStatic
		fun detach(listenerId: String): String {
			return onMainThread {
				val normalizedId = listenerId.trim()
				val registration = registrations.remove(normalizedId)
				if (registration != null) {
					fallbackPendingDeliveries(normalizedId)
					clearDownloadListener(registration)
				}
				encode(mapOf("ok" to true))
			}
		}

		/**
		 * Runs on the calling thread without a main-thread hop and relies on the concurrent map. A
		 * listener mismatch leaves the delivery pending.
		 */
		@JvmStatic
		fun acknowledge(listenerId: String, requestId: String): String {
			val normalizedListenerId = listenerId.trim()
			val normalizedRequestId = requestId.trim()
			if (normalizedListenerId.isEmpty() || normalizedRequestId.isEmpty()) {
				return failure("WEBVIEW_DOWNLOAD_ACK_INVALID", "Android WebView download acknowledgment is invalid")
			}
			val delivery = pendingDeliveries[normalizedRequestId] ?: return failure(
				"WEBVIEW_DOWNLOAD_ACK_NOT_FOUND",
				"Android WebView download acknowledgment is no longer pending"
			)
			if (delivery.listenerId != normalizedListenerId) {
				return failure(
					"WEBVIEW_DOWNLOAD_ACK_LISTENER_MISMATCH",
					"Android WebView download acknowledgment listener does not match"
				)
			}
			// If the timeout removed the entry first, remove returns null and nothing is
			// cancelled, but the reply is still ok=true.
			if (pendingDeliveries.remove(normalizedRequestId) === delivery) {
				mainHandler.removeCallbacks(delivery.fallbackAction)
				Log.i(
					TAG,
					"delivery acknowledged listenerId=" + normalizedListenerId + " requestId=" + normalizedRequestId
				)
			}
			return encode(mapOf("ok" to true))
		}

		/**
		 * Only for system WebViews on API 26 and above; the false argument keeps the priority
		 * while the view is not visible.
		 */
		private fun protectRenderer(view: View) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || view !is WebView) {
				return
			}
			try {
				view.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
				Log.i(TAG, "renderer priority protected class=" + view.javaClass.name)
			} catch (error: Throwable) {
				Log.w(TAG, "renderer priority protection failed", error)
			}
		}

		/**
		 * Depth-first pre-order walk that also descends into matched views. The resulting order
		 * decides the "last candidate" fallback in selectWebView.
		 */
		private fun collectWebViews(view: View, out: MutableList<View>) {
			if (view is WebView || isX5WebView(view)) {
				out.add(view)
			}
			if (view is ViewGroup) {
				val childCount = view.childCount
				for (index in 0 until childCount) {
					view.getChildAt(index)?.let { collectWebViews(it, out) }
				}
			}
		}

		/**
		 * Compares class names up the superclass chain, so subclasses match without the X5 library
		 * being linked.
		 */
		private fun isX5WebView(view: View): Boolean {
			var type: Class<*>? = view.javaClass
			while (type != null) {
				if (type.name == "com.tencent.smtt.sdk.WebView") {
					return true
				}
				type = type.superclass
			}
			return false
		}

		private fun selectWebView(candidates: List<View>, targetUrl: String): View? {
			if (candidates.isEmpty()) {
				return null
			}
			val normalizedTarget = normalizeUrl(targetUrl)
			if (normalizedTarget.isNotEmpty()) {
				val exact = candidates.firstOrNull { normalizeUrl(readUrl(it) ?: "") == normalizedTarget }
				if (exact != null) {
					Log.i(TAG, "selected WebView by exact URL class=" + exact.javaClass.name)
					return exact
				}
			}
			// No exact URL match: prefer the largest visible candidate, else the last one found.
			val visible = candidates.filter(::isVisible)
			// maxByOrNull keeps the first of equal maxima: 1080x1920 (2073600) beats 1080x800
			// (864000). With nothing shown or sized, the last candidate in tree order is used.
			val selected =
				visible.maxByOrNull { visibleArea(it) } ?: candidates.last()
			Log.i(
				TAG,
				"selected WebView by visible-area fallback class=" +
					selected.javaClass.name +
					" isSystem=" +
					(selected is WebView) +
					" isX5=" +
					isX5WebView(selected) +
					" visible=" +
					isVisible(selected) +
					" area=" +
					visibleArea(selected)
			)
			return selected
		}

		private fun describeCandidates(candidates: List<View>): String {
			if (candidates.isEmpty()) {
				return "none"
			}
			return candidates.joinToString(";") { candidate ->
				candidate.javaClass.name +
					"[system=" +
					(candidate is WebView) +
					",x5=" +
					isX5WebView(candidate) +
					",visible=" +
					isVisible(candidate) +
					",urlReady=" +
					(!readUrl(candidate).isNullOrBlank()) +
					",area=" +
					visibleArea(candidate) +
					"]"
			}
		}

		/**
		 * Non-system views are read through a public getUrl found by reflection. Any exception
		 * gives null, which selectWebView compares as "".
		 */
		private fun readUrl(view: View): String? {
			if (view is WebView) {
				return runCatching { view.url }.getOrNull()
			}
			return runCatching {
				view.javaClass.getMethod("getUrl").invoke(view) as? String
			}.getOrNull()
		}

		private fun normalizeUrl(value: String): String {
			val trimmed = value.trim()
			val hashIndex = trimmed.indexOf('#')
			return if (hashIndex >= 0) trimmed.substring(0, hashIndex) else trimmed
		}

		/**
		 * isShown needs this view and every ancestor to be VISIBLE and attached; zero-size views
		 * count as hidden.
		 */
		private fun isVisible(view: View): Boolean {
			return view.isShown && view.width > 0 && view.height > 0
		}

		/**
		 * The full width times height, not the on-screen clipped area; Long keeps large products
		 * from overflowing Int.
		 */
		private fun visibleArea(view: View): Long {
			return view.width.toLong() * view.height.toLong()
		}

		/**
		 * Returns the installed listener object, or null when an X5 view's listener type or setter
		 * cannot be reached.
		 */
		private fun installDownloadListener(
			view: View,
			onDownloadRequested: (DownloadRequest) -> Unit
		): Any? {
			val dispatch: (
				String,
				String,
				String,
				String,
				Long
			) -> Unit = { url, userAgent, contentDisposition, mimeType, contentLength ->
				if (url.isNotBlank()) {
					onDownloadRequested.invoke(DownloadRequest(url, userAgent, contentDisposition, mimeType, contentLength))
				}
			}
			if (view is WebView) {
				val listener = DownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
					dispatch(url, userAgent, contentDisposition, mimeType, contentLength)
				}
				view.setDownloadListener(listener)
				return listener
			}
			// From here on the view is treated as X5, because only WebView and X5 candidates are
			// collected.
			val downloadListenerClass = loadX5DownloadListenerClass(view)
			if (downloadListenerClass == null) {
				Log.w(TAG, "X5 DownloadListener class unavailable webview=" + view.javaClass.name)
				return null
			}
			// X5 uses its own DownloadListener interface, implemented here through a dynamic proxy.
			val handler = InvocationHandler { proxy, method, args ->
				when (method.name) {
					"onDownloadStart" -> {
						// args is null for zero-argument methods; missing or mistyped arguments
						// become "" or 0.
						val values = args ?: emptyArray<Any?>()
						dispatch(
							values.getOrNull(0) as? String ?: "",
							values.getOrNull(1) as? String ?: "",
							values.getOrNull(2) as? String ?: "",
							values.getOrNull(3) as? String ?: "",
							(values.getOrNull(4) as? Number)?.toLong() ?: 0L
						)
						null
					}
					"equals" -> numberEquals(proxy, args?.firstOrNull())
					"hashCode" -> System.identityHashCode(proxy)
					"toString" -> "WebviewDownloadInterceptor.DownloadListener"
					else -> null
				}
			}
			// Prefers the loader of the listener interface so the proxy can implement that exact
			// Class object.
			val classLoader = downloadListenerClass.classLoader
				?: view.javaClass.classLoader
				?: ClassLoader.getSystemClassLoader()
			val proxy = Proxy.newProxyInstance(
				classLoader,
				arrayOf(downloadListenerClass),
				handler
			)
			// The proxy is returned only if the reflective setDownloadListener call succeeds;
			// otherwise null, and attach fails.
			return runCatching {
				view.javaClass.getMethod("setDownloadListener", downloadListenerClass).invoke(view, proxy)
				proxy
			}.onFailure {
				Log.w(TAG, "setDownloadListener reflection failed", it)
			}.getOrNull()
		}

		/**
		 * Puts the fallback back as the listener. For X5 views it silently does nothing if the
		 * listener class cannot be loaded.
		 */
		private fun clearDownloadListener(registration: Registration) {
			val view = registration.view
			if (view is WebView) {
				view.setDownloadListener(registration.fallbackListener as? DownloadListener)
				return
			}
			val downloadListenerClass = loadX5DownloadListenerClass(view) ?: return
			runCatching {
				view.javaClass
					.getMethod("setDownloadListener", downloadListenerClass)
					.invoke(view, registration.fallbackListener)
			}.onFailure {
				Log.w(TAG, "restore DownloadListener reflection failed", it)
			}
		}

		/**
		 * The fallback is the WebView object itself, and only when it implements the relevant
		 * DownloadListener interface; otherwise null.
		 */
		private fun resolveFallbackDownloadListener(view: View): Any? {
			if (view is WebView) {
				return view as? DownloadListener
			}
			val downloadListenerClass = loadX5DownloadListenerClass(view) ?: return null
			return view.takeIf { downloadListenerClass.isInstance(it) }
		}

		private fun dispatchDownloadRequest(
			listenerId: String,
			fallbackListener: Any,
			requiresDeliveryAck: Boolean,
			eventCallback: (String) -> Unit,
			request: DownloadRequest
		) {
			// Without acknowledgment the event has no requestId, and the fallback runs only if the
			// callback throws.
			if (!requiresDeliveryAck) {
				try {
					eventCallback.invoke(encodeDownloadEvent("", request))
				} catch (error: Throwable) {
					Log.w(TAG, "download callback delivery failed; using system listener", error)
					invokeFallbackDownloadListener(fallbackListener, request)
				}
				return
			}
			// The entry is stored and the timer posted before the callback runs, so an acknowledge
			// arriving during the callback finds the entry.
			val requestId = UUID.randomUUID().toString()
			// Hands the download to the native listener if no acknowledgment arrives in time.
			val fallbackAction = Runnable {
				// An entry already settled by acknowledge, a failure or detach makes this a no-op.
				val expired = pendingDeliveries.remove(requestId) ?: return@Runnable
				Log.w(
					TAG,
					"delivery acknowledgment timed out; using system listener listenerId=" +
						expired.listenerId +
						" requestId=" +
						expired.requestId
				)
				invokeFallbackDownloadListener(expired.fallbackListener, expired.request)
			}
			val pending = PendingDelivery(
				listenerId,
				requestId,
				fallbackListener,
				request,
				fallbackAction
			)
			pendingDeliveries[requestId] = pending
			mainHandler.postDelayed(fallbackAction, DELIVERY_ACK_TIMEOUT_MS)
			try {
				eventCallback.invoke(encodeDownloadEvent(requestId, request))
			} catch (error: Throwable) {
				// The fallback runs only if this path still owns the entry, so it cannot duplicate
				// an acknowledge or timeout that has already happened.
				if (pendingDeliveries.remove(requestId) === pending) {
					mainHandler.removeCallbacks(fallbackAction)
					Log.w(TAG, "download callback delivery failed; using system listener", error)
					invokeFallbackDownloadListener(fallbackListener, request)
				}
			}
		}

		/**
		 * Takes a snapshot with filter, then settles each matching request by handing it to the
		 * fallback at once.
		 */
		private fun fallbackPendingDeliveries(listenerId: String) {
			val matchingDeliveries = pendingDeliveries.values.filter { it.listenerId == listenerId }
			for (delivery in matchingDeliveries) {
				if (pendingDeliveries.remove(delivery.requestId) === delivery) {
					mainHandler.removeCallbacks(delivery.fallbackAction)
					invokeFallbackDownloadListener(delivery.fallbackListener, delivery.request)
				}
			}
		}

		/**
		 * Calls an android.webkit DownloadListener directly; any other object is tried through its
		 * first public five-parameter onDownloadStart. Returns false when there is no such method
		 * or the call throws.
		 */
		private fun invokeFallbackDownloadListener(fallbackListener: Any, request: DownloadRequest): Boolean {
			return runCatching {
				if (fallbackListener is DownloadListener) {
					fallbackListener.onDownloadStart(
						request.url,
						request.userAgent,
						request.contentDisposition,
						request.mimeType,
						request.contentLength
					)
					return@runCatching true
				}
				val onDownloadStart = fallbackListener.javaClass.methods
					.firstOrNull { method ->
						method.name == "onDownloadStart" && method.parameterTypes.size == 5
					}
					?: return@runCatching false
				onDownloadStart.invoke(
					fallbackListener,
					request.url,
					request.userAgent,
					request.contentDisposition,
					request.mimeType,
					request.contentLength
				)
				true
			}.onFailure {
				Log.w(TAG, "system DownloadListener fallback failed", it)
			}.getOrDefault(false)
		}

		/**
		 * First uses the parameter type of a one-argument setDownloadListener on the view.
		 * Otherwise it tries three class loaders in order, and the return inside runCatching exits
		 * the function on the first one that loads.
		 */
		private fun loadX5DownloadListenerClass(view: View): Class<*>? {
			view.javaClass.methods
				.firstOrNull { method ->
					method.name == "setDownloadListener" &&
						method.parameterTypes.size == 1 &&
						isX5DownloadListenerClass(method.parameterTypes[0])
				}
				?.let { return it.parameterTypes[0] }
			val classLoaders = listOfNotNull(
				view.javaClass.classLoader,
				Thread.currentThread().contextClassLoader,
				WebviewDownloadInterceptor::class.java.classLoader
			)
			for (classLoader in classLoaders) {
				runCatching {
					return Class.forName(
						"com.tencent.smtt.sdk.DownloadListener",
						false,
						classLoader
					)
				}
			}
			return null
		}

		private fun isX5DownloadListenerClass(type: Class<*>): Boolean {
			return type.name == "com.tencent.smtt.sdk.DownloadListener"
		}

		private fun encodeDownloadEvent(requestId: String, request: DownloadRequest): String {
			return encode(
				buildMap {
					put("url", request.url)
					put("userAgent", request.userAgent)
					put("contentDisposition", request.contentDisposition)
					put("mimeType", request.mimeType)
					put("contentLength", request.contentLength)
					if (requestId.isNotEmpty()) {
						put("requestId", requestId)
					}
				}
			)
		}

		private fun encode(payload: Map<String, Any?>): String {
			return JSONObject().apply {
				for ((key, value) in payload) {
					put(key, value)
				}
			}.toString()
		}

		/**
		 * Every failure has the shape {"ok":false,"errorCode":…,"errorMessage":…}.
		 */
		private fun failure(code: String, message: String): String {
			return encode(mapOf("ok" to false, "errorCode" to code, "errorMessage" to message))
		}

		// Runs the action on the main thread and waits for its result.
		private fun onMainThread(action: () -> String): String {
			// Already on the main thread, the action runs inline; posting and then waiting here
			// would block the looper that must run it.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				return action()
			}
			val latch = CountDownLatch(1)
			val result = AtomicReference<String>()
			// If the action throws, the exception is logged, result stays null and the caller gets
			// RESULT_UNAVAILABLE.
			mainHandler.post {
				try {
					result.set(action())
				} catch (error: Throwable) {
					Log.w(TAG, "main-thread WebView download listener action failed", error)
				} finally {
					latch.countDown()
				}
			}
			return try {
				// After a timeout the posted action is not cancelled and may still run later, for
				// example still installing a listener whose id the caller never receives.
				if (!latch.await(MAIN_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					return failure(
						"WEBVIEW_DOWNLOAD_LISTENER_MAIN_THREAD_TIMEOUT",
						"Android WebView download listener main-thread operation timed out"
					)
				}
				result.get()
					?: failure(
						"WEBVIEW_DOWNLOAD_LISTENER_MAIN_THREAD_RESULT_UNAVAILABLE",
						"Android WebView download listener main-thread result is unavailable"
					)
			} catch (error: InterruptedException) {
				// Restores the interrupt flag that await cleared so that callers can still see it.
				Thread.currentThread().interrupt()
				failure(
					"WEBVIEW_DOWNLOAD_LISTENER_MAIN_THREAD_INTERRUPTED",
					"Android WebView download listener main-thread operation was interrupted"
				)
			}
		}
	}

}
