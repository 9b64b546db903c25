/*
 * Connects a JavaScript-facing layer to Android helpers for a local Web proxy, WebView download
 * interception, publishing a file to public downloads, opening a system WebView and a WebView file
 * chooser. Most calls gather inputs such as the current activity or serialized options, call a
 * native helper that answers with JSON text, and parse that text into a typed result; a fixed
 * failure result replaces it when parsing fails. Native events also arrive as JSON text and are
 * parsed before they reach the caller's callback. The ByJs variants turn JSON-object options into
 * typed options and adapt a UTSCallback into a Kotlin lambda. File chooser attach and detach share
 * fileChooserListenerIds, which decides when the activity-result hook is registered or removed.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.content.Intent

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo
import io.dcloud.uts.numberEquals

/**
 * Turns the proxy's start reply into a typed result. A thrown parse error or a null parse gives
 * ok=false with LOCAL_WEB_PROXY_NATIVE_RESULT_INVALID, so bad native output never surfaces as an
 * exception here.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun parseStartResult(raw: String): LocalWebProxyStartResult {
    val parsed = try {
        JSON.parse<LocalWebProxyStartResult>(raw)
    } catch (_err: Throwable) {
        null
    }
    if (parsed != null) {
        return parsed!!
    }
    return LocalWebProxyStartResult(
        ok = false,
        errorCode = "LOCAL_WEB_PROXY_NATIVE_RESULT_INVALID",
        errorMessage = "Android local Web proxy returned an invalid result",
    )
}
/**
 * Same fallback pattern as parseStartResult, applied to the stop reply.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun parseStopResult(raw: String): LocalWebProxyStopResult {
    val parsed = try {
        JSON.parse<LocalWebProxyStopResult>(raw)
    } catch (_err: Throwable) {
        null
    }
    if (parsed != null) {
        return parsed!!
    }
    return LocalWebProxyStopResult(
        ok = false,
        errorCode = "LOCAL_WEB_PROXY_NATIVE_RESULT_INVALID",
        errorMessage = "Android local Web proxy returned an invalid result",
    )
}
/**
 * Shared by attach, detach and acknowledge, so all three report unparseable native output with the
 * same error code.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun parseDownloadListenerResult(raw: String): WebviewDownloadListenerResult {
    val parsed = try {
        JSON.parse<WebviewDownloadListenerResult>(raw)
    } catch (_err: Throwable) {
        null
    }
    if (parsed != null) {
        return parsed!!
    }
    return WebviewDownloadListenerResult(
        ok = false,
        errorCode = "WEBVIEW_DOWNLOAD_LISTENER_NATIVE_RESULT_INVALID",
        errorMessage = "Android WebView download listener returned an invalid result",
    )
}
/**
 * Used inside the publish callback, so a bad native reply still reaches the caller as an ok=false
 * result and is not lost.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun parseDownloadPublishResult(raw: String): WebviewDownloadPublishResult {
    val parsed = try {
        JSON.parse<WebviewDownloadPublishResult>(raw)
    } catch (_err: Throwable) {
        null
    }
    if (parsed != null) {
        return parsed!!
    }
    return WebviewDownloadPublishResult(
        ok = false,
        errorCode = "WEBVIEW_DOWNLOAD_PUBLIC_NATIVE_RESULT_INVALID",
        errorMessage = "Android public download publisher returned an invalid result",
    )
}
/**
 * Validates and serializes the options, starts the proxy through LocalWebProxyBridge, and relays
 * each parsed event to callback. Validation failures return early and the bridge is not called.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun startLocalWebProxy(options: LocalWebProxyStartOptions, callback: (event: LocalWebProxyEvent) -> Unit): LocalWebProxyStartResult {
    // Both values are sent to the bridge as JSON text. A missing excludedPorts is sent as an empty
    // array instead of failing the null check below.
    val requestHeadersText = JSON.stringify(options.requestHeaders)
    val excludedPortsText = JSON.stringify(options.excludedPorts ?: UTSArray<Number>())
    if (requestHeadersText == null || excludedPortsText == null) {
        return LocalWebProxyStartResult(
            ok = false,
            errorCode = "LOCAL_WEB_PROXY_OPTIONS_INVALID",
            errorMessage = "Android local Web proxy options cannot be serialized",
        )
    }
    // A missing preferredPort becomes 0. For example, 8080 passes, 80 fails because it is below
    // 1024, and 8080.5 fails because its floor, 8080, differs from it.
    val preferredPort = options.preferredPort ?: (0 as Number)
    // 0 means "any port"; otherwise the port must be an integer in 1024..65535
    if (!numberEquals(preferredPort, 0) && (preferredPort < (1024 as Number) || preferredPort > (65535 as Number) || !numberEquals(Math.floor(preferredPort), preferredPort))) {
        return LocalWebProxyStartResult(
            ok = false,
            errorCode = "LOCAL_WEB_PROXY_OPTIONS_INVALID",
            errorMessage = "Android local Web proxy preferredPort is invalid",
        )
    }
    // toInt() is lossless here because the check above allows only whole numbers in range, or 0.
    val rawResult = LocalWebProxyBridge.startProxy(
        options.upstreamOrigin,
        requestHeadersText,
        preferredPort.toInt(),
        excludedPortsText,
        { eventText ->
            val event = try {
                JSON.parse<LocalWebProxyEvent>(eventText)
            } catch (_err: Throwable) {
                null
            }
            // An event that fails to parse is dropped and the callback is not told.
            if (event != null) {
                callback(event!!)
            }
        },
    )
    return parseStartResult(rawResult)
}
/**
 * proxyId goes to the bridge unchanged, and its reply uses the same parse-or-fallback handling.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun stopLocalWebProxy(options: LocalWebProxyStopOptions): LocalWebProxyStopResult {
    return parseStopResult(LocalWebProxyBridge.stopProxy(options.proxyId))
}
/**
 * Needs the current activity; without one it returns a failure result and the interceptor is not
 * called.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun attachWebviewDownloadListener(options: WebviewDownloadListenerOptions, callback: (event: WebviewDownloadListenerEvent) -> Unit): WebviewDownloadListenerResult {
    val activity = UTSAndroid.getUniActivity() as Activity?
    if (activity == null) {
        return WebviewDownloadListenerResult(
            ok = false,
            errorCode = "WEBVIEW_DOWNLOAD_LISTENER_ACTIVITY_UNAVAILABLE",
            errorMessage = "Android current activity is unavailable",
        )
    }
    // Only an explicit true enables requiresDeliveryAck; null or false both pass false.
    val rawResult = WebviewDownloadInterceptor.attach(
        activity,
        options.targetUrl,
        options.requiresDeliveryAck == true,
        { eventText ->
            val event = try {
                JSON.parse<WebviewDownloadListenerEvent>(eventText)
            } catch (_err: Throwable) {
                null
            }
            if (event != null) {
                callback(event!!)
            }
        },
    )
    return parseDownloadListenerResult(rawResult)
}
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun detachWebviewDownloadListener(options: WebviewDownloadListenerStopOptions): WebviewDownloadListenerResult {
    return parseDownloadListenerResult(WebviewDownloadInterceptor.detach(options.listenerId))
}
/**
 * Passes listenerId and requestId to the interceptor and reports its reply through the shared
 * download-listener parser.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun acknowledgeWebviewDownload(options: WebviewDownloadAcknowledgeOptions): WebviewDownloadListenerResult {
    return parseDownloadListenerResult(
        WebviewDownloadInterceptor.acknowledge(options.listenerId, options.requestId),
    )
}
/**
 * Returns nothing. Every outcome, including a missing activity, is delivered through callback.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun publishWebviewDownloadToPublicDownloads(options: WebviewDownloadPublishOptions, callback: (result: WebviewDownloadPublishResult) -> Unit) {
    val activity = UTSAndroid.getUniActivity() as Activity?
    if (activity == null) {
        callback(WebviewDownloadPublishResult(
            ok = false,
            errorCode = "WEBVIEW_DOWNLOAD_PUBLIC_ACTIVITY_UNAVAILABLE",
            errorMessage = "Android current activity is unavailable",
        ))
        // Returning here keeps the publisher from being called without an activity, and callback
        // is invoked exactly once on this path.
        return
    }
    WebviewDownloadPublisher.publish(
        activity,
        options.sourcePath,
        { eventText -> callback(parseDownloadPublishResult(eventText)) },
    )
}
/**
 * Unlike the other entry points, a missing activity is reported by throwing a UTSError, not by
 * returning a result.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun openSystemWebview(url: String) {
    val activity = UTSAndroid.getUniActivity() as Activity?
        ?: throw UTSError("SYSTEM_WEBVIEW_ACTIVITY_UNAVAILABLE")
    SystemWebviewPresenter.open(activity, url)
}
// The activity result hook is registered while at least one file chooser listener is attached
val fileChooserListenerIds = UTSArray<String>()
/**
 * Kept as a single stored lambda so the same reference can be passed to both onAppActivityResult
 * and offAppActivityResult. Activity results are forwarded to WebviewFileChooser.
 */
val fileChooserActivityResult = { requestCode: Int, resultCode: Int, data: Intent? ->
    WebviewFileChooser.onActivityResult(requestCode, resultCode, data)
}
/**
 * Parses the file chooser reply. A thrown parse error or a null parse gives ok=false with
 * WEBVIEW_FILE_CHOOSER_INVALID_RESULT.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun parseFileChooserResult(raw: String): WebviewFileChooserResult {
    val parsed = try {
        JSON.parse<WebviewFileChooserResult>(raw)
    } catch (_err: Throwable) {
        null
    }
    if (parsed != null) {
        return parsed!!
    }
    return WebviewFileChooserResult(
        ok = false,
        errorCode = "WEBVIEW_FILE_CHOOSER_INVALID_RESULT",
        errorMessage = "Invalid native file chooser result",
    )
}
/**
 * Attaches the native chooser, then records the returned listenerId so the activity-result hook
 * stays registered while any listener is tracked.
 */
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun attachWebviewFileChooser(options: WebviewFileChooserOptions): WebviewFileChooserResult {
    val activity = UTSAndroid.getUniActivity() as Activity?
    if (activity == null) {
        return WebviewFileChooserResult(
            ok = false,
            errorCode = "WEBVIEW_FILE_CHOOSER_ACTIVITY_UNAVAILABLE",
            errorMessage = "Android current activity is unavailable",
        )
    }
    val result = parseFileChooserResult(WebviewFileChooser.attach(activity, options.targetUrl))
    // A missing listenerId becomes empty, so it fails the length check and is never tracked.
    val listenerId = result.listenerId ?: ""
    // A duplicate id is not pushed again, so one detach is enough to remove it.
    if (result.ok == true && listenerId.length > 0 && !(fileChooserListenerIds.includes(listenerId))) {
        // The hook is registered only when the list goes from empty to one. For example, attaching
        // "a" registers the hook and gives ["a"], and then attaching "b" only pushes, giving
        // ["a","b"].
        if (numberEquals(fileChooserListenerIds.length, 0)) {
            UTSAndroid.onAppActivityResult(fileChooserActivityResult)
        }
        fileChooserListenerIds.push(listenerId)
    }
    return result
}
@Suppress("UNCHECKED_CAST", "USELESS_CAST", "INAPPLICABLE_JVM_NAME", "UNUSED_ANONYMOUS_PARAMETER")
public fun detachWebviewFileChooser(options: WebviewFileChooserStopOptions): WebviewFileChooserResult {
    // Native detach runs even for an id this file never tracked; only the tracking list depends on
    // the outcome.
    val result = parseFileChooserResult(WebviewFileChooser.detach(options.listenerId))
    val index = fileChooserListenerIds.indexOf(options.listenerId)
    // The list changes only when detach succeeded and the id was tracked; a failed detach keeps
    // the id and the hook.
    if (result.ok == true && index >= 0) {
        fileChooserListenerIds.splice(index, 1)
        // The hook is removed only when the last id goes. With ["a","b"], detaching "a" leaves
        // ["b"] and the hook stays, and detaching "b" leaves [] and removes it.
        if (numberEquals(fileChooserListenerIds.length, 0)) {
            UTSAndroid.offAppActivityResult(fileChooserActivityResult)
        }
    }
    return result
}
/**
 * Copies the JSON-object fields into typed options. The callback is adapted into a lambda that
 * forwards each event to callback.invoke.
 */
public fun startLocalWebProxyByJs(options: LocalWebProxyStartOptionsJSONObject, callback: UTSCallback): LocalWebProxyStartResult {
    val arg1 = LocalWebProxyStartOptions(
        upstreamOrigin = options.upstreamOrigin,
        requestHeaders = options.requestHeaders,
        preferredPort = options.preferredPort,
        excludedPorts = options.excludedPorts,
    )
    // The wrapper is cached on the callback so the same function instance is reused
    val arg2 = callback.fnJS ?: run {
        callback.fnJS = { event: LocalWebProxyEvent ->
            callback.invoke(event)
        }
        callback.fnJS
    }
    // The cast is needed because fnJS is read back without the lambda's function type.
    return startLocalWebProxy(arg1, arg2 as (event: LocalWebProxyEvent) -> Unit)
}
/**
 * Copies proxyId into typed options and delegates to stopLocalWebProxy.
 */
public fun stopLocalWebProxyByJs(options: LocalWebProxyStopOptionsJSONObject): LocalWebProxyStopResult {
    val arg1 = LocalWebProxyStopOptions(
        proxyId = options.proxyId,
    )
    return stopLocalWebProxy(arg1)
}
/**
 * Copies targetUrl and requiresDeliveryAck into typed options and reuses or creates the wrapper
 * cached in callback.fnJS, as the proxy variant does.
 */
public fun attachWebviewDownloadListenerByJs(options: WebviewDownloadListenerOptionsJSONObject, callback: UTSCallback): WebviewDownloadListenerResult {
    val arg1 = WebviewDownloadListenerOptions(
        targetUrl = options.targetUrl,
        requiresDeliveryAck = options.requiresDeliveryAck,
    )
    val arg2 = callback.fnJS ?: run {
        callback.fnJS = { event: WebviewDownloadListenerEvent ->
            callback.invoke(event)
        }
        callback.fnJS
    }
    return attachWebviewDownloadListener(arg1, arg2 as (event: WebviewDownloadListenerEvent) -> Unit)
}
/**
 * Copies listenerId into typed options and delegates to detachWebviewDownloadListener.
 */
public fun detachWebviewDownloadListenerByJs(options: WebviewDownloadListenerStopOptionsJSONObject): WebviewDownloadListenerResult {
    val arg1 = WebviewDownloadListenerStopOptions(
        listenerId = options.listenerId,
    )
    return detachWebviewDownloadListener(arg1)
}
/**
 * Copies both ids into typed options and delegates to acknowledgeWebviewDownload.
 */
public fun acknowledgeWebviewDownloadByJs(options: WebviewDownloadAcknowledgeOptionsJSONObject): WebviewDownloadListenerResult {
    val arg1 = WebviewDownloadAcknowledgeOptions(
        listenerId = options.listenerId,
        requestId = options.requestId,
    )
    return acknowledgeWebviewDownload(arg1)
}
/**
 * The cached wrapper gets the parsed publish result, including early failures, through
 * callback.invoke.
 */
public fun publishWebviewDownloadToPublicDownloadsByJs(options: WebviewDownloadPublishOptionsJSONObject, callback: UTSCallback) {
    val arg1 = WebviewDownloadPublishOptions(
        sourcePath = options.sourcePath,
    )
    val arg2 = callback.fnJS ?: run {
        callback.fnJS = { result: WebviewDownloadPublishResult ->
            callback.invoke(result)
        }
        callback.fnJS
    }
    return publishWebviewDownloadToPublicDownloads(arg1, arg2 as (result: WebviewDownloadPublishResult) -> Unit)
}
/**
 * Passes the url unchanged, so a missing activity throws from here as well.
 */
public fun openSystemWebviewByJs(url: String) {
    return openSystemWebview(url)
}
/**
 * Delegates to attachWebviewFileChooser, so listener tracking and hook registration apply to JS
 * callers as well.
 */
public fun attachWebviewFileChooserByJs(options: WebviewFileChooserOptionsJSONObject): WebviewFileChooserResult {
    val arg1 = WebviewFileChooserOptions(
        targetUrl = options.targetUrl,
    )
    return attachWebviewFileChooser(arg1)
}
/**
 * Delegates to detachWebviewFileChooser, so a JS detach can also remove the activity-result hook.
 */
public fun detachWebviewFileChooserByJs(options: WebviewFileChooserStopOptionsJSONObject): WebviewFileChooserResult {
    val arg1 = WebviewFileChooserStopOptions(
        listenerId = options.listenerId,
    )
    return detachWebviewFileChooser(arg1)
}
