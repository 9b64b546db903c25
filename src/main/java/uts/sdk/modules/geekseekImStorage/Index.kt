/*
 * Exposes the storage module to the UTS/JS side: plain functions delegate to ImStorage, and the
 * ByJs variants adapt a UTSCallback into a Kotlin function. Without an app context, execute
 * answers at once with an IO error shaped like ImStorage's own.
 */
package uts.sdk.modules.geekseekImStorage

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO

/**
 * Echoes the id when the JSON parses to an object that has one, otherwise an empty string, and
 * swallows parse failures.
 */
fun storageErrorResponse(requestJson: String, code: String): String {
    var responseId = ""
    try {
    val request = JSON.parseObject(requestJson)
    if (request != null) {
    responseId = request.getString("id") ?: ""
    }
    } catch (_: Throwable) {
    }
    return JSON.stringify(_uO(
    "v" to 1,
    "id" to responseId,
    "ok" to false,
    "error" to _uO("code" to code),
    ))
}

fun isSupported(): Boolean = true

fun createRuntimeId(): String = ImStorage.createRuntimeId()

fun execute(requestJson: String, callback: (String) -> Unit) {
    val context = UTSAndroid.getAppContext()
    if (context == null) {
    callback(storageErrorResponse(requestJson, "IO"))
    return
    }
    ImStorage.execute(context, requestJson, callback)
}

fun isSupportedByJs(): Boolean = isSupported()

fun createRuntimeIdByJs(): String = createRuntimeId()

fun executeByJs(requestJson: String, callback: UTSCallback) {
    // Reuses the callback's fnJS if it is set; otherwise stores a wrapper that invokes the
    // UTSCallback and passes that on.
    val fnJS = callback.fnJS ?: run {
    callback.fnJS = fun(responseJson: String) { callback(responseJson) }
    callback.fnJS
    }
    @Suppress("UNCHECKED_CAST")
    execute(requestJson, fnJS as (responseJson: String) -> Unit)
}
