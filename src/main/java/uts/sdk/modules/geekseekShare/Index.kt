/*
 * Shares a local file to WeChat on Android and provides the console logging used along the way.
 * shareFile reads its options with defaults and checks the app id, the activity and whether WeChat
 * is installed. It then checks the file path and the scene, and only after that calls
 * WXShareLauncher.shareFile with a numeric scene and a generated transaction id. Every outcome is
 * a UTSJSONObject: success has ok true with errCode 0, scene and transaction, while failure has ok
 * false with an error code and message. All logging funnels through logWithConsole, which filters
 * by level and adds module and level tags.
 */
package uts.sdk.modules.geekseekShare

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.toString
import java.io.File

val DEFAULT_UTS_LOG_THRESHOLD = "debug";

/**
 * An empty string counts as no payload, so logWithConsole prints only the prefix for it.
 */
fun hasPayloadValue(payload: Any?): Boolean {
	if (payload == null) {
		return false;
	}
	if (UTSAndroid.`typeof`(payload) == "string") {
		return payload != "";
	}
	return true;
}

/**
 * Ranks levels from debug 0 to error 3; any other string ranks 4, so it passes every threshold
 * except silent.
 */
fun resolveLogOrder(level: String): Number {
	if (level == "debug") {
		return 0;
	} else if (level == "info") {
		return 1;
	} else if (level == "warn") {
		return 2;
	} else if (level == "error") {
		return 3;
	}
	return 4;
}

/**
 * Passes when the level ranks at or above the threshold: "info" (1) against "debug" (0) passes,
 * while "debug" (0) against "warn" (2) does not; "silent" blocks every level.
 */
fun passesLogThreshold(level: String, threshold: String): Boolean {
	if (threshold == "silent") {
		return false;
	}
	return resolveLogOrder(level) >= resolveLogOrder(threshold);
}

/**
 * Always returns the module constant, so with "debug" every level is logged.
 */
fun resolveRuntimeThreshold(): String {
	return DEFAULT_UTS_LOG_THRESHOLD;
}

/**
 * A blank or whitespace-only tag falls back to "app".
 */
fun normalizeModuleTag(moduleTag: String): String {
	val trimmed = moduleTag.trim();
	if (trimmed.length > 0) {
		return trimmed;
	}
	return "app";
}

/**
 * A blank message falls back to "event".
 */
fun normalizeMessage(message: String): String {
	val trimmed = message.trim();
	if (trimmed.length > 0) {
		return trimmed;
	}
	return "event";
}

/**
 * Any level other than error, warn or info, including unknown strings, is tagged DEBUG.
 */
fun normalizeLevelTag(level: String): String {
	if (level == "error") {
		return "ERROR";
	} else if (level == "warn") {
		return "WARN";
	} else if (level == "info") {
		return "INFO";
	}
	return "DEBUG";
}

/**
 * For example, tag " share ", level "warn" and message "x" give "[GSHELL][share][WARN] x".
 */
fun buildPrefix(moduleTag: String, level: String, message: String): String {
	return "[GSHELL][" + normalizeModuleTag(moduleTag) + "][" + normalizeLevelTag(level) + "] " + normalizeMessage(message);
}

/**
 * The threshold is checked before the prefix is built, so suppressed messages never build a
 * string.
 */
fun logWithConsole(level: String, moduleTag: String, message: String, payload: Any? = null): Unit {
	if (!passesLogThreshold(level, resolveRuntimeThreshold())) {
		return;
	}
	val prefix = buildPrefix(moduleTag, level, message);
	if (!hasPayloadValue(payload)) {
		console.log(prefix);
		return;
	}
	console.log(prefix, payload);
}

fun emitLogDebug(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("debug", moduleTag, message, payload);
}

fun emitLogInfo(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("info", moduleTag, message, payload);
}

fun emitLogWarn(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("warn", moduleTag, message, payload);
}

fun emitLogError(moduleTag: String, message: String, payload: Any? = null): Unit {
	logWithConsole("error", moduleTag, message, payload);
}

/**
 * Each log* function forwards to its emitLog* counterpart, which fixes the level passed to
 * logWithConsole.
 */
fun logInfo(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogInfo(moduleTag, message, payload);
}

fun logWarn(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogWarn(moduleTag, message, payload);
}

fun logError(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogError(moduleTag, message, payload);
}

fun logDebug(moduleTag: String, message: String, payload: Any? = null): Unit {
	emitLogDebug(moduleTag, message, payload);
}

val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

/**
 * The share helpers fix the module tag to "share" and pass the stage as the log message.
 */
fun logShareDebug(stage: String, payload: Any? = null): Unit {
	logDebug("share", stage, payload);
}

fun logShareInfo(stage: String, payload: Any? = null): Unit {
	logInfo("share", stage, payload);
}

fun logShareWarn(stage: String, payload: Any? = null): Unit {
	logWarn("share", stage, payload);
}

fun logShareError(stage: String, payload: Any? = null): Unit {
	logError("share", stage, payload);
}

fun success(scene: String, transaction: String): UTSJSONObject {
	return _uO(
		"ok" to true,
		"data" to _uO(
			"errCode" to 0,
			"errMsg" to "ok",
			"scene" to scene,
			"transaction" to transaction
		)
	);
}

fun failure(errorCode: String, errorMessage: String): UTSJSONObject {
	// Every failure is logged at error level before it is returned, so callers do not log it
	// again.
	logShareError("failure", _uO(
		"errorCode" to errorCode,
		"errorMessage" to errorMessage
	));
	return _uO(
		"ok" to false,
		"errorCode" to errorCode,
		"errorMessage" to errorMessage
	);
}

/**
 * A missing key yields the fallback; a present value is cast to String.
 */
fun readString(options: UTSJSONObject, key: String, fallback: String): String {
	val value = options[key];
	if (value == null) {
		return fallback;
	}
	return value as String;
}

fun buildTransaction(action: String): String {
	// Appends the current millisecond clock to the action, so action "file" at 1234 gives
	// "file-1234"; two calls within the same millisecond produce the same id.
	return action + "-" + Date.now().toString(10);
}

// WeChat scene codes: session 0, timeline 1, favorite 2
fun resolveScene(scene: String): Int {
	if (scene == "timeline") {
		return 1;
	} else if (scene == "favorite") {
		return 2;
	}
	return 0;
}

fun isContentUri(path: String): Boolean {
	return path.startsWith("content://");
}

fun ensureFileExists(filePath: String, label: String): UTSJSONObject? {
	if (filePath == "") {
		return failure("PLUGIN_INVALID_PARAMS", "$label is required");
	}
	if (isContentUri(filePath)) {
		return null;
	}
	val file = File(filePath);
	if (!file.exists()) {
		return failure("PLUGIN_INVALID_PARAMS", "$label does not exist: $filePath");
	}
	return null;
}

/**
 * Returns null when sharing can proceed; the checks run in the order app id, activity, WeChat
 * install, and the first check that fails sets the error.
 */
fun ensureActivityAndWechat(appId: String): UTSJSONObject? {
	if (appId == "") {
		return failure("PLUGIN_CONFIG_MISSING", "inject WECHAT_APP_ID in geekseek-share Android plugin");
	}
	logShareInfo("wechat readiness", _uO(
		"appId" to appId
	));
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return failure("PLUGIN_NATIVE_CALL_FAILED", "activity unavailable");
	}
	val available = WXShareLauncher.isWXAppInstalled(activity, appId);
	if (!available) {
		return failure("PLUGIN_NATIVE_CALL_FAILED", "wechat is unavailable in current runtime, please verify custom base sdk integration and app install state");
	}
	return null;
}

fun shareFile(options: UTSJSONObject): UTSJSONObject {
	logShareInfo("request", options);
	// appId falls back to WECHAT_APP_ID, and title falls back to fileName, which itself defaults
	// to an empty string.
	val appId = readString(options, "appId", WECHAT_APP_ID);
	val scene = readString(options, "scene", "session");
	val filePath = readString(options, "filePath", "");
	val fileName = readString(options, "fileName", "");
	val title = readString(options, "title", fileName);
	val description = readString(options, "description", "");
	val thumbImagePath = readString(options, "thumbImagePath", "");
	logShareDebug("normalized options", _uO(
		"appId" to appId,
		"scene" to scene,
		"filePath" to filePath,
		"fileName" to fileName,
		"title" to title,
		"descriptionLength" to description.length,
		"thumbImagePath" to thumbImagePath
	));
	// WeChat readiness is checked before the file, so a missing WeChat app is reported even when
	// the path is also bad.
	val activityError = ensureActivityAndWechat(appId);
	if (activityError != null) {
		return activityError;
	}
	val fileError = ensureFileExists(filePath, "filePath");
	if (fileError != null) {
		return fileError;
	}
	// Timeline is rejected only after the file checks, so a bad path is reported first.
	if (scene == "timeline") {
		return failure("PLUGIN_INVALID_PARAMS", "shareFile does not support timeline scene");
	}
	// The activity is fetched again because ensureActivityAndWechat returns only an error, not the
	// activity it found.
	val activity = UTSAndroid.getUniActivity();
	if (activity == null) {
		return failure("PLUGIN_NATIVE_CALL_FAILED", "activity unavailable");
	}
	val transaction = buildTransaction("file");
	logShareInfo("send request", _uO(
		"scene" to scene,
		"filePath" to filePath,
		"fileName" to fileName,
		"title" to title,
		"transaction" to transaction
	));
	// A non-empty return is treated as the error message, and an empty string counts as a
	// successful launch.
	val launchError = WXShareLauncher.shareFile(activity, appId, filePath, fileName, title, description, thumbImagePath, resolveScene(scene), transaction);
	if (launchError != "") {
		logShareWarn("send request returned launch error", _uO(
			"launchError" to launchError,
			"transaction" to transaction
		));
		return failure("PLUGIN_NATIVE_CALL_FAILED", launchError);
	}
	return success(scene, transaction);
}

/**
 * Entry point for JS callers; it returns the result of shareFile unchanged.
 */
fun shareFileByJs(options: UTSJSONObject): UTSJSONObject {
	return shareFile(options);
}
