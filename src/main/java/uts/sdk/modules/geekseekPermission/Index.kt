/*
 * Answers every permission request with a fixed failure result. The JS variant first adapts a
 * UTSCallback into a plain function.
 */
package uts.sdk.modules.geekseekPermission

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO

public fun unsupportedResult(action: String): UTSJSONObject {
	return _uO(
		"ok" to false,
		"errorCode" to "PLUGIN_NOT_SUPPORTED_IN_CURRENT_PLATFORM",
		"errorMessage" to ("geekseek-permission." + action + " is not supported in current runtime")
	)
}

/**
 * 请求权限
 */
public fun requestPermission(options: Any, callback: ((result: Any) -> Unit)?): Unit {
	callback?.invoke(unsupportedResult("requestPermission"))
}

/**
 * 原生 JS Bridge 上下文桥接
 */
@Suppress("UNCHECKED_CAST")
public fun requestPermissionByJs(options: Any, callback: UTSCallback?): Unit {
	// A null callback stays null. Otherwise the cached fnJS is reused, or a wrapper that forwards
	// to callback is created and stored once.
	requestPermission(options, if (callback == null) null else (callback.fnJS ?: run {
		callback.fnJS = fun(result: Any) {
			callback(result)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}
