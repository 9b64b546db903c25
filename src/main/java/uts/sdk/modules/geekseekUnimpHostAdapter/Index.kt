/*
 * Provides the UniMP host-adapter API for a runtime in which every operation is unsupported. Each
 * operation that takes a result callback calls it once, synchronously, with the failure object
 * from unsupportedResult, and a null callback means nothing happens. The ByJs variants adapt a
 * script-side UTSCallback into a Kotlin function and forward it to the matching plain function.
 * The event listener is accepted but never stored or invoked, and supportsCurrentCloseUniMP always
 * reports false.
 */
package uts.sdk.modules.geekseekUnimpHostAdapter

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

/**
 * Builds the shared failure object with result -1; for action "openUniMP", errMsg reads
 * "geekseek-unimp-host-adapter.openUniMP:fail unsupported".
 */
fun unsupportedResult(action: String): UTSJSONObject {
	return _uO(
		"type" to "fail",
		"code" to "PLUGIN_NOT_SUPPORTED_IN_CURRENT_PLATFORM",
		"result" to -1,
		"message" to "geekseek-unimp-host-adapter." + action + " is not supported in current runtime",
		"errMsg" to "geekseek-unimp-host-adapter." + action + ":fail unsupported"
	)
}

/**
 * The options are ignored; only the callback is used, and the same holds for the appid, event and
 * payload arguments below.
 */
fun installUniMP(options: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("installUniMP"))
}

fun openUniMP(options: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("openUniMP"))
}

fun getUniMPVersion(appid: String, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("getUniMPVersion"))
}

fun sendUniMPEvent(appid: String, event: String, payload: UTSJSONObject, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("sendUniMPEvent"))
}

/**
 * The listener is dropped, so no payload is ever delivered to it.
 */
fun onUniMPEventReceive(listener: (UTSJSONObject) -> Unit) {
	// No-op on plain Android runtime.
}

fun hideUniMP(appid: String, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("hideUniMP"))
}

fun showUniMP(appid: String, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("showUniMP"))
}

fun closeUniMP(appid: String, callback: ((UTSJSONObject) -> Unit)?) {
	callback?.invoke(unsupportedResult("closeUniMP"))
}

fun supportsCurrentCloseUniMP(): Boolean {
	return false
}

/**
 * The adapter lambda is cached in fnJS on first use, so later calls with the same UTSCallback
 * reuse it; a null callback is passed on as null. The other ByJs wrappers follow this pattern.
 */
fun installUniMPByJs(options: UTSJSONObject, callback: UTSCallback?) {
	installUniMP(options, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun openUniMPByJs(options: UTSJSONObject, callback: UTSCallback?) {
	openUniMP(options, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun getUniMPVersionByJs(appid: String, callback: UTSCallback?) {
	getUniMPVersion(appid, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun sendUniMPEventByJs(appid: String, event: String, payload: UTSJSONObject, callback: UTSCallback?) {
	sendUniMPEvent(appid, event, payload, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun onUniMPEventReceiveByJs(listener: UTSCallback) {
	// Same caching as the other wrappers, but the listener is non-null, so there is no null
	// branch.
	onUniMPEventReceive((listener.fnJS ?: run {
		listener.fnJS = fun(payload: UTSJSONObject) {
			listener.invoke(payload);
		}
		listener.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun hideUniMPByJs(appid: String, callback: UTSCallback?) {
	hideUniMP(appid, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun showUniMPByJs(appid: String, callback: UTSCallback?) {
	showUniMP(appid, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

fun closeUniMPByJs(appid: String, callback: UTSCallback?) {
	closeUniMP(appid, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: UTSJSONObject) {
			callback.invoke(result);
		}
		callback.fnJS
	}) as (UTSJSONObject) -> Unit)
}

/**
 * Mirrors the native check, so script callers also get false.
 */
fun supportsCurrentCloseUniMPByJs(): Boolean {
	return supportsCurrentCloseUniMP();
}
