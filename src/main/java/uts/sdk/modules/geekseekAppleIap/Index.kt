/*
 * Gives the in-app purchase entry points for a runtime where purchases are not available: each of
 * the five operations calls its callback once, right away, with the failure object from
 * unsupportedResult, and never reads options. Each ByJs variant turns a UTSCallback into a plain
 * one-argument Kotlin function, stores it on fnJS and passes it to the matching operation, so JS
 * callers get the same not-supported result.
 */
package uts.sdk.modules.geekseekAppleIap

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import kotlin.to

fun unsupportedResult(action: String): UTSJSONObject {
	// For action "purchase" this gives ok=false, the fixed errorCode and the errorMessage
	// "geekseek-apple-iap.purchase is not supported in current runtime".
	return _uO(
		"ok" to false,
		"errorCode" to "PLUGIN_NOT_SUPPORTED_IN_CURRENT_PLATFORM",
		"errorMessage" to "geekseek-apple-iap.${action} is not supported in current runtime"
	)
}

fun getProducts(options: Any, callback: (res: Any) -> Unit) {
	callback(unsupportedResult("getProducts"))
}

fun purchase(options: Any, callback: (res: Any) -> Unit) {
	callback(unsupportedResult("purchase"))
}

fun finishTransaction(options: Any, callback: (res: Any) -> Unit) {
	callback(unsupportedResult("finishTransaction"))
}

fun getUnfinishedTransactions(callback: (res: Any) -> Unit) {
	callback(unsupportedResult("getUnfinishedTransactions"))
}

fun syncUnfinishedTransactions(callback: (res: Any) -> Unit) {
	callback(unsupportedResult("syncUnfinishedTransactions"))
}

/**
 * 将 UTSCallback 适配为内部回调函数再转发；
 * 适配后的函数会缓存到 callback.fnJS 上复用。
 */
fun getProductsByJs(options: Any, callback: UTSCallback) {
	// Once fnJS is set, later calls with the same UTSCallback pass that same function instance,
	// and the cast expects fnJS to hold a one-argument function.
	getProducts(options, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { res: Any ->
			callback.invoke(res)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}

fun purchaseByJs(options: Any, callback: UTSCallback) {
	purchase(options, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { res: Any ->
			callback.invoke(res)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}

fun finishTransactionByJs(options: Any, callback: UTSCallback) {
	finishTransaction(options, (if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { res: Any ->
			callback.invoke(res)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}

/**
 * This follows getProductsByJs, but the operation takes no options, so only the adapted callback
 * is passed.
 */
fun getUnfinishedTransactionsByJs(callback: UTSCallback) {
	getUnfinishedTransactions((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { res: Any ->
			callback.invoke(res)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}

fun syncUnfinishedTransactionsByJs(callback: UTSCallback) {
	syncUnfinishedTransactions((if (callback.fnJS != null) {
		callback.fnJS
	} else {
		callback.fnJS = { res: Any ->
			callback.invoke(res)
		}
		callback.fnJS
	}) as (result: Any) -> Unit)
}
