/*
 * Launches a WeChat mini program for file picking and delivers one result object to a callback.
 * chooseWXChatFile reads and checks the options, confirms WeChat is available, registers a
 * broadcast receiver for the session, calls WXChatCoordinator.beginRequest, then launches the mini
 * program with a URL that carries session and device data. Module-level variables hold a single
 * active request: its session id, callback, receiver and receiver context. A request for a
 * different session finalizes the previous one with a superseded failure. A small logging layer
 * filters messages by level and prefixes them with module and level tags.
 */
package uts.sdk.modules.geekseekWxchat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.toString
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals

/**
 * resolveRuntimeThreshold returns this value; at "debug" every level passes the filter, and
 * "silent" would suppress all output.
 */
val DEFAULT_UTS_LOG_THRESHOLD: String = "debug"

/**
 * Used when options have no appId or a non-string one; an explicit "" skips this fallback and
 * fails with PLUGIN_CONFIG_MISSING.
 */
val WECHAT_APP_ID: String = "YOUR_WECHAT_APP_ID"

val WECHAT_MINI_PROGRAM_ID: String = "YOUR_WECHAT_MINI_PROGRAM_ID"

/**
 * Used when options carry no numeric maxCount.
 */
val DEFAULT_MAX_COUNT: Number = 5

/**
 * Inclusive upper bound, so valid maxCount values run from 1 to 200.
 */
val MAX_LIMIT: Number = 200

/**
 * Error message delivered to a pending callback when a request for another session replaces it.
 */
val WXCHAT_SUPERSEDED_MESSAGE: String = "wxchat request superseded by newer request"

/**
 * An empty string means no request is active; it is set only after receiver registration succeeds.
 */
var activeSessionId: String = ""

var activeCallback: ((UTSJSONObject) -> Unit)? = null

/**
 * Stored alongside activeReceiverContext so unregistration uses the same context the receiver was
 * registered with.
 */
var activeReceiver: BroadcastReceiver? = null

var activeReceiverContext: Context? = null

/**
 * Null and "" count as no payload, so logWithConsole prints only the prefix; any other value,
 * including 0 or false, is printed.
 */
fun hasPayloadValue(payload: Any?): Boolean {
  if (payload == null) {
    return false
  }
  if (UTSAndroid.`typeof`(payload) == "string") {
    return payload as String != ""
  }
  return true
}

/**
 * Unknown levels rank 4, above "error", so they pass every threshold except "silent".
 */
fun resolveLogOrder(level: String): Number {
  if (level == "debug") {
    return 0
  }
  if (level == "info") {
    return 1
  }
  if (level == "warn") {
    return 2
  }
  if (level == "error") {
    return 3
  }
  return 4
}

/**
 * Example: level "info" (1) against threshold "warn" (2) gives 1 >= 2, false, so the message is
 * dropped.
 */
fun passesLogThreshold(level: String, threshold: String): Boolean {
  if (threshold == "silent") {
    return false
  }
  return resolveLogOrder(level) >= resolveLogOrder(threshold)
}

fun resolveRuntimeThreshold(): String {
	return DEFAULT_UTS_LOG_THRESHOLD
}

fun normalizeModuleTag(moduleTag: String): String {
  val trimmed = moduleTag.trim().toString()
  if (trimmed.length > 0) {
    return trimmed
  }
  return "app"
}

fun normalizeMessage(message: String): String {
  val trimmed = message.trim().toString()
  if (trimmed.length > 0) {
    return trimmed
  }
  return "event"
}

/**
 * Unknown levels are tagged DEBUG here even though resolveLogOrder ranks them highest.
 */
fun normalizeLevelTag(level: String): String {
  if (level == "error") {
    return "ERROR"
  }
  if (level == "warn") {
    return "WARN"
  }
  if (level == "info") {
    return "INFO"
  }
  return "DEBUG"
}

/**
 * Example: buildPrefix(" ", "warn", "") gives "[GSHELL][app][WARN] event".
 */
fun buildPrefix(moduleTag: String, level: String, message: String): String {
  return "[GSHELL][" + normalizeModuleTag(moduleTag) + "][" + normalizeLevelTag(level) + "] " + normalizeMessage(message)
}

fun logWithConsole(level: String, moduleTag: String, message: String, payload: Any? = null): Unit {
  if (!passesLogThreshold(level, resolveRuntimeThreshold())) {
    return
  }
  val prefix = buildPrefix(moduleTag, level, message)
  if (!hasPayloadValue(payload)) {
    console.log(prefix)
    return
  }
  console.log(prefix, payload)
}

fun emitLogInfo(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("info", moduleTag, message, payload)
}

fun emitLogError(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("error", moduleTag, message, payload)
}

fun logInfo(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogInfo(moduleTag, message, payload)
}

fun logError(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogError(moduleTag, message, payload)
}

fun logWXChatInfo(stage: String, payload: Any?): Unit {
	logInfo("wxchat", stage, payload)
}

fun logWXChatError(stage: String, payload: Any?): Unit {
	logError("wxchat", stage, payload)
}

fun success(data: UTSJSONObject): UTSJSONObject {
  return _uO(
    "ok" to true,
    "data" to data
  )
}

/**
 * Every failure is logged at error level as it is built, so callers do not log it again.
 */
fun failure(errorCode: String, errorMessage: String): UTSJSONObject {
	logWXChatError("failure", _uO("errorCode" to errorCode, "errorMessage" to errorMessage))
	return _uO(
    "ok" to false,
    "errorCode" to errorCode,
    "errorMessage" to errorMessage
  )
}

fun readString(options: UTSJSONObject, key: String, fallback: String): String {
  // A missing, null or non-string value uses the fallback. An explicit "" is returned as is, so an empty
  // appId still reaches the config error below.
  val value = options.get(key)
  if (value == null || UTSAndroid.`typeof`(value) != "string") {
    return fallback
  }
  return value as String
}

/**
 * Only a value whose typeof is "number" is used; numeric strings such as "5" fall back.
 */
fun readNumber(options: UTSJSONObject, key: String, fallback: Number): Number {
  val value = options.get(key)
  if (value == null || UTSAndroid.`typeof`(value) != "number") {
    return fallback
  }
  return value as Number
}

/**
 * Unlike readString, an empty string here counts as missing and yields the fallback.
 */
fun readStringCandidate(value: Any?, fallback: String): String {
  if (UTSAndroid.`typeof`(value) == "string") {
    val text = value as String
    if (text != "") {
      return text
    }
  }
  return fallback
}

fun readStringFromRecord(record: UTSJSONObject, key: String, fallback: String): String {
  return readStringCandidate(record.get(key), fallback)
}

/**
 * Falls through to the secondary key when the primary is missing, not a string or empty; example:
 * {"fileId":"a"} with primary "id" gives "a".
 */
fun readStringFromRecord2(record: UTSJSONObject, primaryKey: String, secondaryKey: String, fallback: String): String {
  val primary = readStringCandidate(record.get(primaryKey), "")
  if (primary != "") {
    return primary
  }
  return readStringCandidate(record.get(secondaryKey), fallback)
}

fun readNumberCandidate(value: Any?, fallback: Number): Number {
  if (UTSAndroid.`typeof`(value) == "number") {
    return value as Number
  }
  return fallback
}

/**
 * The secondary key is read only when the primary is not a number, so {size:0, fileSize:9} keeps 0
 * while {fileSize:9} gives 9.
 */
fun readNumberFromRecord2(record: UTSJSONObject, primaryKey: String, secondaryKey: String, fallback: Number): Number {
  val number = readNumberCandidate(record.get(primaryKey), fallback)
  if (numberEquals(number, fallback) && UTSAndroid.`typeof`(record.get(primaryKey)) != "number") {
    return readNumberCandidate(record.get(secondaryKey), fallback)
  }
  return number
}

/**
 * Every scene other than "knowledge", including unknown ones, maps to "wxFile".
 */
fun resolveWhere(scene: String): String {
  if (scene == "knowledge") {
    return "main"
  }
  return "wxFile"
}

fun resolveLaunchPath(scene: String): String {
  if (scene == "knowledge") {
    return "/pages/main/main"
  }
  return "/pages/wxFile/wxFile"
}

/**
 * A generated id is "wxchat-" plus the current epoch milliseconds in base 10.
 */
fun resolveSessionId(rawSessionId: String): String {
  if (rawSessionId != "") {
    return rawSessionId
  }
  return "wxchat-" + Date.now().toString(10)
}

/**
 * "preview" maps to 2 and "test" to 1; "release" and any other value map to 0.
 */
fun resolveMiniProgramType(value: String): Int {
  if (value == "preview") {
    return 2
  }
  if (value == "test") {
    return 1
  }
  return 0
}

/**
 * Non-array input gives an empty list. Each element is cast to UTSJSONObject and rebuilt with
 * exactly four keys, where missing names default to "" and missing numbers to 0.
 */
fun buildFilesFromRaw(rawFiles: Any?): UTSArray<Any> {
  if (!UTSArray.isArray(rawFiles)) {
    return UTSArray<Any>()
  }
  val files = UTSArray<Any>()
  var index: Number = 0
  while (index < (rawFiles as UTSArray<*>).length) {
    val item = (rawFiles as UTSArray<*>)[index] as UTSJSONObject
    files.push(_uO(
      "id" to readStringFromRecord2(item, "id", "fileId", ""),
      "name" to readStringFromRecord2(item, "name", "fileName", ""),
      "size" to readNumberFromRecord2(item, "size", "fileSize", 0),
      "timestamp" to readNumberFromRecord2(item, "timestamp", "timeStamp", 0)
    ))
    index++
  }
  return files
}

/**
 * uid, sessionId, deviceCode and deviceToken are percent-encoded; maxCount is written in base 10.
 * Example: scene "knowledge", uid "a b" gives "/pages/main/main?uid=a%20b&sessionid=...".
 */
fun buildLaunchUrl(scene: String, sessionId: String, maxCount: Number, deviceCode: String, deviceToken: String, uid: String): String {
  return resolveLaunchPath(scene) +
  	"?uid=" + Uri.encode(uid) +
    "&sessionid=" + Uri.encode(sessionId) +
    "&maxCount=" + maxCount.toString(10) +
    "&deviceCode=" + Uri.encode(deviceCode) +
    "&deviceToken=" + Uri.encode(deviceToken)
}

/**
 * The result's scene comes from where, not from the scene argument. Example: scene "knowledge" and
 * rawExtMsg "{}" give where "main", scene "knowledge", the given sessionId and no files. Both
 * sessionId spellings carry the same value.
 */
fun buildResultFromExtMsg(scene: String, sessionId: String, rawExtMsg: String): UTSJSONObject {
  var record: UTSJSONObject = _uO()
  // The cast sits inside the try, so a payload that parses to a non-object lands in the catch as
  // well.
  try {
    record = JSON.parse(rawExtMsg) as UTSJSONObject
  } catch (_: Throwable) {
    // Unparsable payloads fall back to an empty record
    record = _uO()
  }
  val where = readStringFromRecord(record, "where", resolveWhere(scene))
  val resolvedSessionId = readStringFromRecord2(record, "sessionid", "sessionId", sessionId)
  val files = buildFilesFromRaw(record.get("files"))
  return _uO(
    "scene" to (if (where == "main") "knowledge" else "chat"),
    "where" to where,
    "sessionId" to resolvedSessionId,
    "sessionid" to resolvedSessionId,
    "files" to files,
  	"rawExtMsg" to rawExtMsg
  )
}

/**
 * A missing extra arrives as null and, like an empty string, yields the fallback.
 */
fun readIntentStringExtra(intent: Intent, key: String, fallback: String): String {
  return readStringCandidate(intent.getStringExtra(key), fallback)
}

/**
 * Leaves the receiver fields alone; callers pair it with clearActiveWXChatReceiver.
 */
fun clearActiveWXChatRequestState(): Unit {
	activeSessionId = ""
	activeCallback = null
}

/**
 * Snapshots both fields first and nulls them afterwards, whether or not anything was unregistered.
 */
fun clearActiveWXChatReceiver(): Unit {
  val receiver = activeReceiver
  val receiverContext = activeReceiverContext
  if (receiver != null && receiverContext != null) {
  	logWXChatInfo("clearActiveWXChatReceiver start", _uO("sessionId" to activeSessionId))
	WXChatCallbackBroadcast.unregisterReceiver(receiverContext, receiver)
  }
  activeReceiver = null
  activeReceiverContext = null
}

/**
 * The session id and callback are read before clearing, so the callback runs with the receiver,
 * module state and coordinator request already cleared. A callback that starts a new request is
 * therefore not treated as a replacement.
 */
fun finalizeActiveWXChatRequest(result: UTSJSONObject): Unit {
	val sessionId = activeSessionId
	val callback = activeCallback
	logWXChatInfo("finalizeActiveWXChatRequest", _uO("sessionId" to sessionId, "ok" to (result.get("ok") == true)))
	clearActiveWXChatReceiver()
	clearActiveWXChatRequestState()
	if (sessionId != "") {
		WXChatCoordinator.clearRequest(sessionId)
	}
	if (callback != null) {
		callback(result)
	}
}

/**
 * There are three cases. For the same session, the old receiver and callback are dropped and the
 * old callback is never called. For a different session, the old callback receives a superseded
 * failure. With nothing active, any leftover fields are cleared.
 */
fun replaceActiveWXChatRequest(sessionId: String): Unit {
	if (activeCallback != null && activeSessionId != "") {
		if (activeSessionId == sessionId) {
			logWXChatInfo("replaceActiveWXChatRequest reuse session", _uO("sessionId" to sessionId))
			clearActiveWXChatReceiver()
			clearActiveWXChatRequestState()
			return
		}
		logWXChatError("replaceActiveWXChatRequest", _uO("previousSessionId" to activeSessionId, "nextSessionId" to sessionId))
		finalizeActiveWXChatRequest(failure("PLUGIN_NATIVE_CALL_FAILED", WXCHAT_SUPERSEDED_MESSAGE))
		return
	}
	clearActiveWXChatReceiver()
	clearActiveWXChatRequestState()
}

fun registerWXChatCallbackReceiver(scene: String, sessionId: String, callback: (UTSJSONObject) -> Unit): Boolean {
	logWXChatInfo("registerWXChatCallbackReceiver start", _uO(
		"scene" to scene,
		"sessionId" to sessionId,
		"previousSessionId" to activeSessionId
	))
	val uniActivity = UTSAndroid.getUniActivity()
	if (uniActivity == null) {
		logWXChatError("registerWXChatCallbackReceiver failed", _uO(
			"sessionId" to sessionId,
			"reason" to "activity unavailable"
		))
		return false
	}
	// Runs before the new receiver is registered, so a superseded callback is finalized while the
	// new request is not yet active.
	replaceActiveWXChatRequest(sessionId)
  // The application context is both registered with and stored, so later unregistration uses that
  // same context.
  val applicationContext = uniActivity.applicationContext
  val receiver = WXChatCallbackReceiver(scene, sessionId)
  try {
    WXChatCallbackBroadcast.registerReceiver(applicationContext, receiver)
    // The four active fields are set together only after registration returns without throwing.
    activeSessionId = sessionId
    activeCallback = callback
    activeReceiver = receiver
    activeReceiverContext = applicationContext
    logWXChatInfo("registerWXChatCallbackReceiver success", _uO(
      "scene" to scene,
      "sessionId" to sessionId
    ))
    return true
  } catch (error: Throwable) {
    // Clearing here leaves no partial state behind after a failed registration.
    clearActiveWXChatReceiver()
    clearActiveWXChatRequestState()
    logWXChatError("registerWXChatCallbackReceiver failed", _uO(
      "scene" to scene,
      "sessionId" to sessionId,
      "message" to "$error"
    ))
    return false
  }
}

/**
 * Each check before registration reports its error straight to the callback and leaves the active
 * state untouched. After registration, a launch failure goes through finalizeActiveWXChatRequest
 * so the receiver and coordinator request are released. On success the callback is not called
 * here.
 */
fun chooseWXChatFile(options: UTSJSONObject, callback: (UTSJSONObject) -> Unit) {
	val appId = readString(options, "appId", WECHAT_APP_ID)
	val miniProgramId = readString(options, "miniProgramId", WECHAT_MINI_PROGRAM_ID)
	val miniProgramType = readString(options, "miniProgramType", "release")
	val sessionId = resolveSessionId(readString(options, "sessionId", ""))
	val deviceCode = readString(options, "deviceCode", "")
	val deviceToken = readString(options, "deviceToken", "")
	val uid = readString(options, "uid", "")
	val maxCount = readNumber(options, "maxCount", DEFAULT_MAX_COUNT)
	val scene = readString(options, "scene", "chat")

	logWXChatInfo("chooseWXChatFile start", _uO(
		"scene" to scene,
		"sessionId" to sessionId,
		"deviceCode" to deviceCode,
		"hasDeviceToken" to (deviceToken != ""),
		"maxCount" to maxCount,
		"miniProgramType" to miniProgramType
	))

	if (appId == "") {
		callback(failure("PLUGIN_CONFIG_MISSING", "inject WECHAT_APP_ID in geekseek-wxchat Android plugin"))
		return
	}

	if (miniProgramId == "") {
		callback(failure("PLUGIN_CONFIG_MISSING", "inject WECHAT_MINI_PROGRAM_ID in geekseek-wxchat Android plugin"))
		return
	}

	// Both values must be non-empty; uid is not checked and may be "".
	if (deviceCode == "" || deviceToken == "") {
		callback(failure("PLUGIN_INVALID_PARAMS", "deviceCode deviceToken are required"))
		return
	}

	// Example: 0 and 201 are rejected, while 1, 200 and 2.5 pass.
	if (maxCount < 1 || maxCount > MAX_LIMIT) {
		callback(failure("PLUGIN_INVALID_PARAMS", "maxCount must be between 1 and " + MAX_LIMIT.toString(10)))
		return
	}

	val uniActivity = UTSAndroid.getUniActivity()
	if (uniActivity == null) {
		callback(failure("PLUGIN_NATIVE_CALL_FAILED", "activity unavailable"))
		return
	}

	val context = uniActivity
	if (!WXChatLauncher.isWXAppInstalled(context, appId)) {
		callback(failure("PLUGIN_NATIVE_CALL_FAILED", "wechat is unavailable in current runtime, please verify custom base sdk integration and app install state"))
		return
	}

	// On failure, registerWXChatCallbackReceiver may already have finalized or dropped a previous
	// request.
	if (!registerWXChatCallbackReceiver(scene, sessionId, callback)) {
		callback(failure("PLUGIN_NATIVE_CALL_FAILED", "failed to register wxchat callback receiver"))
		return
	}

	// Runs after registration and before the launch, so a failed launch's finalize can clear this
	// request by session id.
	WXChatCoordinator.beginRequest(sessionId, appId)

	val launchUrl = buildLaunchUrl(scene, sessionId, maxCount, deviceCode, deviceToken, uid)
	val launchError = WXChatLauncher.launchMiniProgram(
		context,
		appId,
		miniProgramId,
		launchUrl,
		resolveMiniProgramType(miniProgramType)
	)
	// Any non-empty string from the launcher is treated as an error message.
	if (launchError != "") {
		logWXChatError("chooseWXChatFile launch failed", _uO(
			"scene" to scene,
			"sessionId" to sessionId,
			"launchError" to launchError
		))
		finalizeActiveWXChatRequest(failure(
			"PLUGIN_NATIVE_CALL_FAILED",
			launchError
		))
		return
	}
	logWXChatInfo("chooseWXChatFile launch success", _uO(
		"scene" to scene,
		"sessionId" to sessionId,
		"miniProgramType" to miniProgramType,
		"hasDeviceToken" to (deviceToken != "")
	))
}

/**
 * The wrapper is cached in fnJS, so repeated calls with the same UTSCallback pass the same
 * function instance.
 */
fun chooseWXChatFileByJs(options: UTSJSONObject, callback: UTSCallback) {
	// Reuse the JS callback's cached function wrapper, creating it on first use
	if (callback.fnJS == null) {
		callback.fnJS = { result: UTSJSONObject -> callback(result) }
	}
	chooseWXChatFile(options, callback.fnJS as (result: UTSJSONObject) -> Unit)
}
