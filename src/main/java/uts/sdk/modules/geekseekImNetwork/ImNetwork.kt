/*
 * Bridges a script layer to OkHttp for one-shot HTTP requests and WebSocket connections, and polls
 * the app's foreground state. Each operation is keyed by a caller id, and owners maps that id to
 * its current callback. Every event is posted to the main thread and delivered only if that exact
 * callback still owns the id, so cancelling, closing or re-registering the id silences late
 * events. Terminal events clear the id from owners, calls and sockets. Before any network work,
 * builder validates the URL, origin, path and headers, and a failed check becomes an
 * INVALID_REQUEST error.
 */
package uts.sdk.modules.geekseekImNetwork

import android.app.ActivityManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

class ImNetwork {
	companion object {
		/**
		 * Response bodies over 8 MiB fail with RESPONSE_READ_FAILED, and text frames over 1 MiB
		 * end the socket whether they are received or sent.
		 */
		private const val MAX_HTTP_BYTES = 8 * 1024 * 1024
		private const val MAX_SOCKET_BYTES = 1024 * 1024
		private val main = Handler(Looper.getMainLooper())
		/**
		 * Redirects, retries, cookies and caching are all off; per-request timeouts use newBuilder
		 * copies of this client.
		 */
		private val client = OkHttpClient.Builder()
			.followRedirects(false)
			.followSslRedirects(false)
			.retryOnConnectionFailure(false)
			.cookieJar(CookieJar.NO_COOKIES)
			.cache(null)
			.build()
		private val calls = ConcurrentHashMap<String, Call>()
		private val sockets = ConcurrentHashMap<String, WebSocket>()
		/**
		 * Compared by identity in emit, so a new lambda registered under the same id replaces the
		 * old one and its pending events are dropped.
		 */
		private val owners = ConcurrentHashMap<String, (String) -> Unit>()
		private val appObservers = ConcurrentHashMap<String, Runnable>()

		/**
		 * The ownership check runs at delivery time on the main thread. A terminal event drops the
		 * call and cancels and drops the socket before invoking the callback, so nothing for that
		 * id follows it.
		 */
		private fun emit(id: String, callback: (String) -> Unit, event: JSONObject, terminal: Boolean = false) {
			val payload = event.toString()
			main.post {
				if (owners[id] !== callback) return@post
				if (terminal) { owners.remove(id, callback); calls.remove(id); sockets.remove(id)?.cancel() }
				callback(payload)
			}
		}

		private fun error(id: String, callback: (String) -> Unit, code: String) {
			emit(id, callback, JSONObject().put("type", "error").put("code", code), true)
		}

		private fun matchesOrigin(uri: URI, value: String): Boolean {
			val origin = URI(value)
			val host = origin.host ?: return false
			val scheme = origin.scheme ?: return false
			if (scheme != "http" && scheme != "https" && scheme != "ws" && scheme != "wss") return false
			if (origin.port != -1 && origin.port !in 1..65535) return false
			if (value != "$scheme://$host${if (origin.port == -1) "" else ":${origin.port}"}" || origin.rawUserInfo != null || origin.rawPath.isNotEmpty() || origin.rawQuery != null || origin.rawFragment != null) return false
			val defaultPort = if (scheme == "https" || scheme == "wss") 443 else 80
			val expectedPort = if (origin.port == -1) defaultPort else origin.port
			val actualPort = if (uri.port == -1) defaultPort else uri.port
			return uri.scheme == scheme && uri.host.equals(host, ignoreCase = true) && actualPort == expectedPort && uri.rawUserInfo == null && uri.rawFragment == null
		}

		// The path must sit under the API prefix and contain no dot segments or embedded slashes.
		private fun isPlainPath(uri: URI, url: HttpUrl, apiPrefix: String): Boolean {
			// The prefix is checked on both the java.net.URI raw path and OkHttp's encoded path.
			if (!uri.rawPath.startsWith(apiPrefix) || !url.encodedPath.startsWith(apiPrefix)) return false
			// uri.path is decoded, so percent-encoded dot segments and backslashes are caught too.
			for (segment in uri.path.split('/')) {
				if (segment == "." || segment == "..") return false
				if (segment.contains('\\')) return false
			}
			// pathSegments are decoded, so an encoded slash inside one segment is rejected.
			return url.pathSegments.all { !it.contains('/') && !it.contains('\\') }
		}

		/**
		 * Returns a builder with URL and headers set, leaving the method to the caller. Failed
		 * requires and unparsable URLs throw, which callers report as INVALID_REQUEST.
		 */
		private fun builder(options: JSONObject, websocket: Boolean): Request.Builder {
			val raw = options.getString("url")
			val builder = Request.Builder().url(raw)
			val url = builder.build().url
			require(url.username.isEmpty() && url.password.isEmpty())
			val headers = options.optJSONObject("header") ?: JSONObject()
			val development = options.optString("developmentOrigin")
			val gateway = options.optString("gatewayOrigin")
			val insecure = if (websocket) "ws" else "http"
			val secure = if (websocket) "wss" else "https"
			val uri = URI(raw)
			require(uri.rawUserInfo == null && uri.rawFragment == null)
			// Gateway traffic must sit under the device-proxy prefix, which has a separate
			// WebSocket form; otherwise the prefix is "/api/v4/".
			val apiPrefix = if (gateway.isNotEmpty()) if (websocket) "/gai/v1/device-proxy/ws/api/v4/" else "/gai/v1/device-proxy/api/v4/" else "/api/v4/"
			val plainPath = isPlainPath(uri, url, apiPrefix)
			// Insecure schemes are only allowed against the development origin or through the gateway.
			if (uri.scheme != secure) {
				require(
					(development.isNotEmpty() && uri.scheme == insecure && matchesOrigin(uri, development) && plainPath) || gateway.isNotEmpty()
				)
			}
			// Both gateway headers must be present, non-blank and free of control characters, with
			// key names matched case-insensitively.
			if (gateway.isNotEmpty()) {
				require((uri.scheme == insecure || uri.scheme == secure) && matchesOrigin(uri, gateway) && plainPath)
				var hasDevice = false
				var hasSession = false
				val keys = headers.keys()
				while (keys.hasNext()) {
					val key = keys.next()
					if (key.equals("X-GAI-Device", true) || key.equals("X-GAI-Session-Id", true)) {
						val value = headers.getString(key)
						require(value.isNotBlank() && value.none { it.isISOControl() })
						hasDevice = hasDevice || key.equals("X-GAI-Device", true)
						hasSession = hasSession || key.equals("X-GAI-Session-Id", true)
					}
				}
				require(hasDevice && hasSession)
			}
			val allKeys = headers.keys()
			// Cookie and Host are rejected in any case; header() replaces earlier values, so among
			// keys differing only by case the last iterated wins.
			while (allKeys.hasNext()) { val key = allKeys.next(); require(!key.equals("Cookie", true) && !key.equals("Host", true)); builder.header(key, headers.getString(key)) }
			return builder
		}

		@JvmStatic
		fun request(id: String, optionsJson: String, callback: (String) -> Unit) {
			// Registered before parsing so an INVALID_REQUEST error still reaches this callback.
			owners[id] = callback
			try {
				val options = JSONObject(optionsJson)
				val method = options.optString("method", "GET")
				val body = when {
					// A non-null data value becomes the body with no content type; an explicit
					// JSON null means no body.
					options.has("data") && !options.isNull("data") -> options.getString("data").toRequestBody(null)
					// OkHttp requires a body for these methods, so an empty one is supplied.
					method == "POST" || method == "PUT" || method == "PATCH" -> ByteArray(0).toRequestBody(null)
					else -> null
				}
				val request = builder(options, false).method(method, body).build()
				// Example: 500 becomes 1000, 120000 becomes 60000, and an absent timeout gives
				// 30000.
				val timeout = options.optLong("timeout", 30000).coerceIn(1000, 60000)
				val call = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build().newCall(request)
				calls[id] = call
				call.enqueue(object : Callback {
					// A cancelled call also ends here, but cancelRequest has already removed the
					// owner, so the error is dropped.
					override fun onFailure(call: Call, e: IOException) { error(id, callback, "NETWORK_ERROR") }
					override fun onResponse(call: Call, response: Response) {
						response.use {
							try {
								val output = ByteArrayOutputStream()
								response.body?.byteStream()?.use { input ->
									val buffer = ByteArray(8192)
									while (true) {
										val read = input.read(buffer)
										if (read < 0) break
										// The check precedes the write, so exactly 8 MiB is
										// accepted and one byte more fails.
										if (output.size() + read > MAX_HTTP_BYTES) throw IOException("RESPONSE_TOO_LARGE")
										output.write(buffer, 0, read)
									}
								}
								val headers = JSONObject()
								// For repeated headers response.header returns the last value, so
								// only that one is kept.
								for (name in response.headers.names()) headers.put(name, response.header(name) ?: "")
								emit(id, callback, JSONObject().put("type", "response").put("statusCode", response.code).put("header", headers).put("data", output.toString("UTF-8")), true)
							} catch (_: Exception) { error(id, callback, "RESPONSE_READ_FAILED") }
						}
					}
				})
			} catch (_: Exception) { error(id, callback, "INVALID_REQUEST") }
		}

		@JvmStatic
		fun cancelRequest(id: String) { owners.remove(id); calls.remove(id)?.cancel() }

		@JvmStatic
		fun connect(id: String, optionsJson: String, callback: (String) -> Unit) {
			owners[id] = callback
			try {
				val request = builder(JSONObject(optionsJson), true).build()
				sockets[id] = client.newWebSocket(request, object : WebSocketListener() {
					override fun onOpen(webSocket: WebSocket, response: Response) { emit(id, callback, JSONObject().put("type", "open")) }
					override fun onMessage(webSocket: WebSocket, text: String) {
						// Measured in UTF-8 bytes; the socket is cancelled before the terminal
						// error.
						if (text.toByteArray(Charsets.UTF_8).size > MAX_SOCKET_BYTES) { webSocket.cancel(); error(id, callback, "FRAME_TOO_LARGE") }
						else emit(id, callback, JSONObject().put("type", "message").put("data", text))
					}
					override fun onMessage(webSocket: WebSocket, bytes: ByteString) { webSocket.cancel(); error(id, callback, "BINARY_FRAME_UNSUPPORTED") }
					// The peer's close code is echoed back to complete the close handshake. A close
					// without a status code is answered with a normal close.
					override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(if (code == 1005) 1000 else code, null) }
					// The close event carries neither code nor reason.
					override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { emit(id, callback, JSONObject().put("type", "close"), true) }
					override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
						val event = JSONObject().put("type", "error").put("code", "NETWORK_ERROR")
						// httpStatus is added only when the failed handshake returned a 4xx or 5xx
						// response.
						if (response != null && response.code in 400..599) event.put("httpStatus", response.code)
						emit(id, callback, event, true)
					}
				})
				// If close ran or another callback took the id while the socket was being created,
				// the socket just stored is cancelled.
				if (owners[id] !== callback) sockets.remove(id)?.cancel()
			} catch (_: Exception) { error(id, callback, "INVALID_REQUEST") }
		}

		@JvmStatic
		fun send(id: String, data: String) {
			// Without an owner, send does nothing. An oversized message, or a send the socket
			// refuses, ends the connection with a terminal SEND_FAILED.
			val callback = owners[id] ?: return
			if (data.toByteArray(Charsets.UTF_8).size > MAX_SOCKET_BYTES || sockets[id]?.send(data) != true) error(id, callback, "SEND_FAILED")
		}

		@JvmStatic
		fun close(id: String) { owners.remove(id); sockets.remove(id)?.cancel() }

		@JvmStatic
		fun observeAppState(id: String, context: Context, callback: (String) -> Unit) {
			unobserveAppState(id)
			val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
			var lastForeground: Boolean? = null
			var lastBackground: Boolean? = null
			val observer = object : Runnable {
				override fun run() {
					// A replaced or removed observer stops here, even if a run was already queued.
					if (appObservers[id] !== this) return
					val foreground = try {
						manager.runningAppProcesses?.any {
							it.uid == Process.myUid() && (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
						} == true
					} catch (_: Exception) { false }
					val backgroundAllowed = ImForegroundService.isRunning()
					if (lastForeground != foreground || lastBackground != backgroundAllowed) {
						lastForeground = foreground
						lastBackground = backgroundAllowed
						callback(JSONObject().put("type", "app-state").put("foreground", foreground).put("backgroundAllowed", backgroundAllowed).toString())
					}
					// Reschedules itself only while still registered.
					if (appObservers[id] === this) main.postDelayed(this, 1000)
				}
			}
			appObservers[id] = observer
			main.post(observer)
		}


		@JvmStatic
		fun refreshAppState() {
			main.post {
				for (observer in appObservers.values) {
					main.removeCallbacks(observer)
					observer.run()
				}
			}
		}

		@JvmStatic
		fun unobserveAppState(id: String) { appObservers.remove(id)?.let { main.removeCallbacks(it) } }
	}
}
