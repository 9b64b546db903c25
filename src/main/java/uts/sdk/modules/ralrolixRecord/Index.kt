/*
 * Bridges JavaScript calls to an Android audio recording service and keeps module-level variables
 * that mirror that service's state. Each `*ByJs` entry point caches a Kotlin lambda on the
 * `UTSCallback` and forwards to a function-typed value. That function reads or writes static
 * members of `AudioRecordService`, or sends it Intents under one of two candidate class names.
 * Before most decisions, `syncModuleStateFromService` refreshes `recording`, `paused` and
 * `currentFilePath`. Every start carries a generation number that each asynchronous step
 * re-checks, so a later `stopRecord` can cancel a start still in progress. A meeting layer wraps
 * `startRecord` with a request id and streams chunk events until it emits one `ended` event; file
 * helpers describe, read or delete recordings.
 */
package uts.sdk.modules.ralrolixRecord

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import io.dcloud.uts.*
import java.io.File
import java.io.RandomAccessFile

/**
 * `resolveRuntimeThreshold` returns this value. With `debug` (order 0) as the threshold, every
 * level passes `passesLogThreshold`.
 */
val DEFAULT_UTS_LOG_THRESHOLD = "debug" as String

/**
 * Util / Logger
 */
fun hasPayloadValue(payload: Any?): Boolean {
  // Only null and the empty string count as "no payload". Any other value, such as 0, false or an
  // empty object, is still appended to the log line.
  if (payload == null) {
    return false
  }
  if (UTSAndroid.`typeof`(payload) == "string") {
    return (payload as String != "")
  }
  return true
}

/**
 * Maps levels to ascending severity. Any unrecognized string, `silent` included, gets 4, which
 * ranks above `error`.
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

fun passesLogThreshold(level: String, threshold: String): Boolean {
  // `silent` suppresses every level. Otherwise a level passes when its order is at least the
  // threshold's; for example, `info` (1) against `warn` (2) gives 1 >= 2, so the line is dropped.
  // An unknown level (4) passes any threshold other than `silent`.
  if (threshold == "silent") {
    return false
  }
  return resolveLogOrder(level).compareTo(resolveLogOrder(threshold)) >= 0
}

fun resolveRuntimeThreshold(): String {
  return DEFAULT_UTS_LOG_THRESHOLD
}

// 极简 wav 录音模块，负责权限申请和录音控制
internal var currentFilePath = "" as String

/**
 * Mirrors the service. It is true while the service records, and also while another start
 * generation is pending, as set in `syncModuleStateFromService`.
 */
internal var recording = false

/**
 * Copied from `AudioRecordService.isServicePaused` on every sync, and forced to false after a
 * successful start.
 */
internal var paused = false

/**
 * Counts the chunk events delivered to the meeting callback. It is reset to 0 when a meeting
 * starts and when meeting state is reset.
 */
internal var realtimeSeq = 0 as Number

/**
 * A non-empty value marks an active meeting session. `startNewMeetingRecord` refuses to start
 * while it is set, and `resetMeetingRecordState` clears it.
 */
internal var realtimeRequestId = "" as String

/**
 * Closures in `startNewMeetingRecord` compare their captured callback to this one by reference, so
 * closures from an ended or replaced session stay silent.
 */
internal var realtimeCallback: ((event: NewMeetingRecordEvent) -> Unit)? = null

/**
 * Written by `startNewMeetingRecord` and read once by `consumeMeetingInitialElapsedMs`, which
 * zeroes it. It therefore affects only the next start.
 */
internal var pendingMeetingInitialElapsedMs = 0 as Number

/**
 * The lambda installed on the service reads this variable each time it runs, so the handler is
 * looked up when an action arrives.
 */
internal var externalSessionActionHandler: ((action: String) -> Unit)? = null

/**
 * The generation of the start now in progress; 0 means none. A start step may continue only while
 * its generation still equals this value.
 */
internal var currentRecordStartGeneration = 0 as Number

/**
 * Counts calls to `setAudioChunkCallback` over the module's lifetime; used only in log payloads.
 */
internal var callbackRegistrationCount = 0 as Number

/**
 * Delivered and ignored chunk counts since the last registration; both reset on each
 * `setAudioChunkCallback` and are logged when the callback is cleared.
 */
internal var callbackChunkCount = 0 as Number

internal var callbackIgnoredChunkCount = 0 as Number

/**
 * Trims the tag; a blank or whitespace-only tag becomes `app`.
 */
fun normalizeModuleTag(moduleTag: String): String {
  val tag = moduleTag.trim()
  if (tag.length > 0) {
    return tag
  }
  return "app"
}

/**
 * Trims the message; blank text becomes `event`.
 */
fun normalizeMessage(message: String): String {
  val text = message.trim()
  if (text.length > 0) {
    return text
  }
  return "event"
}

/**
 * Any level other than `error`, `warn` or `info` is labelled `DEBUG`, even though
 * `resolveLogOrder` ranks unknown levels highest.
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
 * For example, `(" record ", "warn", "")` gives `[GSHELL][record][WARN] event`.
 */
fun buildPrefix(moduleTag: String, level: String, message: String): String {
  return "[GSHELL][" + normalizeModuleTag(moduleTag) + "][" + normalizeLevelTag(level) + "] " + normalizeMessage(message)
}

/**
 * The threshold is checked first, so a filtered call never builds the prefix. The payload is
 * passed as a second console argument only when `hasPayloadValue` accepts it.
 */
fun logWithConsole(level: String, moduleTag: String, message: String, payload: Any? = null) {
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

fun emitLogInfo(moduleTag: String, message: String, payload: Any? = null) {
  logWithConsole("info", moduleTag, message, payload)
}

fun emitLogWarn(moduleTag: String, message: String, payload: Any? = null) {
  logWithConsole("warn", moduleTag, message, payload)
}

fun emitLogError(moduleTag: String, message: String, payload: Any? = null) {
  logWithConsole("error", moduleTag, message, payload)
}

/**
 * The `log*` functions pass through `emitLog*` to `logWithConsole` with a fixed level; the chain
 * adds no filtering of its own.
 */
fun logInfo(moduleTag: String, message: String, payload: Any? = null) {
  emitLogInfo(moduleTag, message, payload)
}

fun logWarn(moduleTag: String, message: String, payload: Any? = null) {
  emitLogWarn(moduleTag, message, payload)
}

fun logError(moduleTag: String, message: String, payload: Any? = null) {
  emitLogError(moduleTag, message, payload)
}

/**
 * Reads the pending value and zeroes it, so one meeting's offset reaches only one start. Zero or
 * negative values give 0; 1500.7 gives 1500.
 */
fun consumeMeetingInitialElapsedMs(): Number {
  val elapsedMs = pendingMeetingInitialElapsedMs
  pendingMeetingInitialElapsedMs = 0
  if (elapsedMs.compareTo(0) > 0) {
    return Math.floor(elapsedMs)
  }
  return 0
}

/**
 * These three helpers fix the module tag to `record` for all recorder logging.
 */
fun logRecordInfo(message: String, payload: Any? = null) {
  logInfo("record", message, payload)
}

fun logRecordWarn(message: String, payload: Any? = null) {
  logWarn("record", message, payload)
}

fun logRecordError(message: String, payload: Any? = null) {
  logError("record", message, payload)
}

/**
 * 录制内核 Core / Facade
 */
fun createRecordFilePath(): String {
  // Prefers the `ralrolix-record` folder in the app's external files directory. The file name is
  // the current epoch milliseconds plus `.wav`, for example `<dir>/1700000000000.wav`.
  val activity = UTSAndroid.getUniActivity()
  if (activity != null) {
    val externalDir = activity.getExternalFilesDir("ralrolix-record")
    if (externalDir != null) {
      if (!externalDir.exists()) {
        externalDir.mkdirs()
      }
      val path = externalDir.getPath() + "/" + Date.now().toString(10) + ".wav"
      logRecordInfo("create record path", _uO(
        "path" to path,
        "source" to "external"
      ))
      return path
    }
  }
  // Reached when there is no activity or `getExternalFilesDir` returns null; a subfolder of the
  // app cache path is used instead.
  val cacheDir = File(UTSAndroid.getAppCachePath(), "ralrolix-record/")
  if (!cacheDir.exists()) {
    cacheDir.mkdirs()
  }
  val cachePath = cacheDir.getPath() + "/" + Date.now().toString(10) + ".wav"
  logRecordInfo("create record path", _uO(
    "path" to cachePath,
    "source" to "cache"
  ))
  return cachePath
}

fun buildResult(success: Boolean, message: String, filePath: String): RecordResult {
  return RecordResult(
    success = success,
    message = message,
    filePath = filePath
  )
}

/**
 * Used for the interactive request. `POST_NOTIFICATIONS` is a runtime permission only from API 33,
 * so on older devices only `RECORD_AUDIO` is requested.
 */
fun resolveRecordRuntimePermissions(): UTSArray<String> {
  val permissions = utsArrayOf(
    "android.permission.RECORD_AUDIO" as String
  )
  if (Build.VERSION.SDK_INT >= 33) {
    permissions.push("android.permission.POST_NOTIFICATIONS" as String)
  }
  return permissions
}

/**
 * The only permission whose absence blocks a start in `startRecordWithLimit`.
 */
fun resolveRequiredRecordPermissions(): UTSArray<String> {
  val requiredPermissions = utsArrayOf(
    "android.permission.RECORD_AUDIO"
  )
  return requiredPermissions
}

/**
 * Emptied below API 33, so `startRecordWithLimit` skips the optional check when the length is 0.
 */
fun resolveOptionalRecordPermissions(): UTSArray<String> {
  val optionalPermissions = utsArrayOf(
    "android.permission.POST_NOTIFICATIONS"
  )
  if (Build.VERSION.SDK_INT < 33) {
    optionalPermissions.clear()
  }
  return optionalPermissions
}

fun isRecordAudioPermissionGranted(grantedList: UTSArray<String>): Boolean {
  return grantedList.indexOf("android.permission.RECORD_AUDIO") >= 0
}

fun isNotificationPermissionGranted(grantedList: UTSArray<String>): Boolean {
  return grantedList.indexOf("android.permission.POST_NOTIFICATIONS") >= 0
}

/**
 * Success depends only on `RECORD_AUDIO` being in `grantedList`. A denied notification permission
 * is logged and ignored, and counts as granted when it was never requested. For example, requested
 * `[RECORD_AUDIO, POST_NOTIFICATIONS]` with granted `[RECORD_AUDIO]` succeeds with a warning.
 */
fun buildRecordPermissionResult(requestedPermissions: UTSArray<String>, grantedList: UTSArray<String> = UTSArray()): RecordResult {
  val recordAudioGranted = isRecordAudioPermissionGranted(grantedList)
  val notificationPermissionGranted = if (requestedPermissions.indexOf("android.permission.POST_NOTIFICATIONS") >= 0) {
    isNotificationPermissionGranted(grantedList)
  } else {
    true
  }
  if (!recordAudioGranted) {
    return buildResult(false, "microphone permission denied", currentFilePath)
  }
  if (!notificationPermissionGranted) {
    logRecordWarn("notification permission denied but continue", _uO(
      "requestedPermissions" to requestedPermissions,
      "grantedList" to grantedList
    ))
  }
  return buildResult(true, "ok", currentFilePath)
}

/**
 * Calls back at once when there is no activity or everything is already granted. Otherwise it
 * calls back from the permission callbacks later. Both the grant and deny callbacks go through
 * `buildRecordPermissionResult`, so a partial grant that includes the microphone still succeeds.
 */
fun requestRecordRuntimePermissions(callback: (result: RecordResult) -> Unit) {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    logRecordError("request permission failed", _uO(
      "reason" to "activity is null"
    ))
    callback(buildResult(false, "activity is null", currentFilePath))
    return
  }
  val permissions = resolveRecordRuntimePermissions()
  val granted = UTSAndroid.checkSystemPermissionGranted(activity, permissions)
  logRecordInfo("request permission snapshot", _uO(
    "sdk" to Build.VERSION.SDK_INT,
    "permissions" to permissions,
    "granted" to granted
  ))
  if (granted) {
    callback(buildResult(true, "ok", currentFilePath))
    return
  }
  UTSAndroid.requestSystemPermission(activity, permissions, { allRight: Boolean, grantedList: UTSArray<String> ->
    logRecordInfo("request permission callback", _uO(
      "permissions" to permissions,
      "allRight" to allRight,
      "grantedList" to grantedList
    ))
    callback(buildRecordPermissionResult(permissions, grantedList))
  }, { doNotAskAgain: Boolean, grantedList: UTSArray<String> ->
    logRecordWarn("request permission denied", _uO(
      "permissions" to permissions,
      "doNotAskAgain" to doNotAskAgain,
      "grantedList" to grantedList
    ))
    callback(buildRecordPermissionResult(permissions, grantedList))
  })
}

/**
 * An empty argument falls back to the last recording path, which may itself be empty.
 */
fun resolveRecordFilePath(filePath: String): String {
  if (filePath.length > 0) {
    return filePath
  }
  return currentFilePath
}

/**
 * Decided only by a case-insensitive `.wav` suffix. Every other name is reported as raw `pcm16le`.
 */
fun inferRecordFileFormat(filePath: String): String {
  if (filePath.toLowerCase().endsWith(".wav")) {
    return "wav"
  }
  return "pcm16le"
}

/**
 * 44 bytes is the size of a canonical PCM WAV header; raw PCM has no header.
 */
fun resolveRecordHeaderBytes(fileFormat: String): Number {
  if (fileFormat == "wav") {
    return 44
  }
  return 0
}

fun buildRecordFileInfo(success: Boolean, message: String, filePath: String, format: String, headerBytes: Number, fileSize: Number): RecordFileInfo {
  return RecordFileInfo(
    success = success,
    message = message,
    filePath = filePath,
    format = format,
    headerBytes = headerBytes,
    fileSize = fileSize
  )
}

fun buildReadRecordChunkResult(success: Boolean, message: String, filePath: String, base64: String, bytesRead: Number, nextOffset: Number, eof: Boolean, fileSize: Number): ReadRecordChunkResult {
  return ReadRecordChunkResult(
    success = success,
    message = message,
    filePath = filePath,
    base64 = base64,
    bytesRead = bytesRead,
    nextOffset = nextOffset,
    eof = eof,
    fileSize = fileSize
  )
}

/**
 * Refreshes the mirrored state from the service's static fields. A pending start counts as
 * recording unless its generation equals `ignoredPendingStartGeneration`. For example, pending 5
 * with ignored 5 is not counted, so a caller's own start does not look like a stale session. An
 * empty `lastFilePath` leaves `currentFilePath` unchanged.
 */
fun syncModuleStateFromService(ignoredPendingStartGeneration: Number = 0) {
  val serviceIsRecording = AudioRecordService.isServiceRecording
  val pendingStartGeneration = AudioRecordService.pendingStartGeneration

  val hasPendingStart = pendingStartGeneration > 0 && !numberEquals(pendingStartGeneration, ignoredPendingStartGeneration)

  recording = serviceIsRecording || hasPendingStart
  paused = AudioRecordService.isServicePaused
  val lastFilePath = AudioRecordService.lastFilePath

  if (lastFilePath.length > 0) {
    currentFilePath = lastFilePath
  }
}

/**
 * Returns true once no other session is recording or paused, ignoring the caller's own generation.
 * If a session is active, it calls `stopActiveRecording`, re-syncs immediately and returns false
 * if the service still reports activity.
 */
fun cleanupActiveRecordSessionBeforeStart(nextFilePath: String, nextStartGeneration: Number): Boolean {
  syncModuleStateFromService(nextStartGeneration)
  if (!recording && !paused) {
    return true
  }
  val stalePath = currentFilePath

  logRecordWarn("cleanup stale record session before start", _uO(
    "nextFilePath" to nextFilePath,
    "currentFilePath" to stalePath,
    "recording" to recording,
    "paused" to paused
  ))
  logServiceSnapshot("before-start-cleanup", nextFilePath)

  // A false return is only logged; the re-sync below decides the outcome.
  if (!AudioRecordService.stopActiveRecording()) {
    logRecordWarn("cleanup stale record session direct stop skipped", _uO(
      "nextFilePath" to nextFilePath,
      "currentFilePath" to stalePath
    ))
  }

  syncModuleStateFromService(nextStartGeneration)

  logServiceSnapshot("after-start-cleanup", nextFilePath)
  if (!recording && !paused) {
    return true
  }

  logRecordError("cleanup stale record session failed", _uO(
    "reason" to "service still active after cleanup",
    "nextFilePath" to nextFilePath,
    "currentFilePath" to currentFilePath,
    "recording" to recording,
    "paused" to paused
  ))
  return false
}

/**
 * The permission values gathered here are only logged, not enforced. The service is launched by
 * explicit class name, with the path, generation (as Int) and initial elapsed milliseconds (as
 * Double) as extras. It returns true if any candidate class name was started without throwing.
 */
fun startServiceRecord(filePath: String, startGeneration: Number, initialElapsedMs: Number = 0): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    logRecordError("start service failed", _uO(
      "reason" to "activity is null",
      "filePath" to filePath
    ))
    return false
  }
  val packageName = activity.packageName
  val baseRecordAudioGranted = UTSAndroid.checkSystemPermissionGranted(activity, utsArrayOf(
    "android.permission.RECORD_AUDIO"
  ))
  val notificationPermissionGranted = if (Build.VERSION.SDK_INT >= 33) {
    UTSAndroid.checkSystemPermissionGranted(activity, utsArrayOf(
      "android.permission.POST_NOTIFICATIONS"
    ))
  } else {
    true
  }
  val foregroundPermissionGranted = UTSAndroid.checkSystemPermissionGranted(activity, utsArrayOf(
    "android.permission.FOREGROUND_SERVICE",
    "android.permission.FOREGROUND_SERVICE_MICROPHONE"
  ))
  val parentFile = File(filePath).getParentFile()
  logRecordInfo("start service request", _uO(
    "sdk" to Build.VERSION.SDK_INT,
    "packageName" to packageName,
    "recordAudioGranted" to baseRecordAudioGranted,
    "notificationPermissionGranted" to notificationPermissionGranted,
    "foregroundPermissionGranted" to foregroundPermissionGranted,
    "filePath" to filePath,
    "parentPath" to if (parentFile != null) parentFile.absolutePath else "null",
    "parentExists" to if (parentFile != null) parentFile.exists() else false,
    "parentCanWrite" to if (parentFile != null) parentFile.canWrite() else false
  ))
  try {
    // The two candidate names differ only by the package-name prefix; the first one that launches
    // without an exception wins.
    val classNames = utsArrayOf(
      "uts.sdk.modules.ralrolixRecord.AudioRecordService",
      packageName + ".uts.sdk.modules.ralrolixRecord.AudioRecordService"
    )
    var startedWithClassName = false
    classNames.forEach({ className ->
      if (startedWithClassName) {
        // Skips the remaining names once one launch has succeeded.
        return@forEach
      }
      try {
        val intent = Intent()
        intent.setClassName(activity, className)
        intent.setAction("ACTION_START_RECORDING")
        intent.putExtra("filePath", filePath)
        intent.putExtra("startGeneration", startGeneration.toInt())
        intent.putExtra("initialElapsedMs", initialElapsedMs.toDouble())
        // From API 26 a background start must use `startForegroundService`; earlier versions use a
        // plain `startService`.
        if (Build.VERSION.SDK_INT >= 26) {
          activity.startForegroundService(intent)
        } else {
          activity.startService(intent)
        }
        startedWithClassName = true
        logRecordInfo("start service launched", _uO(
          "className" to className,
          "foreground" to (Build.VERSION.SDK_INT >= 26)
        ))

      } catch (error: Throwable) {
        // Reached only while no attempt has succeeded, so the flag stays false and the next name
        // is tried.
        startedWithClassName = false
      }

    })
    logServiceSnapshot("after-start-request", filePath)
    return startedWithClassName
  } catch (error: Throwable) {
    logRecordError("start service exception", _uO(
      "filePath" to filePath,
      "error" to error.toString()
    ))
    return false
  }
}

/**
 * Sends one action Intent to the first candidate class name that accepts it without throwing.
 * Extras are added only when meaningful: a non-empty path, and a positive generation or start
 * time. The foreground start is used only when requested and on API 26 or later. It returns false
 * and logs when every name throws.
 */
fun dispatchServiceAction(action: String, filePath: String = "", startGeneration: Number = 0, useForeground: Boolean = false, startedAtMs: Number = 0): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    logRecordError("dispatch service action failed", _uO(
      "action" to action,
      "filePath" to filePath,
      "reason" to "activity is null"
    ))
    return false
  }
  val classNames = utsArrayOf(
    "uts.sdk.modules.ralrolixRecord.AudioRecordService",
    activity.packageName + ".uts.sdk.modules.ralrolixRecord.AudioRecordService"
  )
  for (className in resolveUTSValueIterator(classNames)) {
    try {
      val intent = Intent()
      intent.setClassName(activity, className)
      intent.setAction(action)
      if (filePath.length > 0) {
        intent.putExtra("filePath", filePath)
      }
      if (startGeneration.compareTo(0) > 0) {
        intent.putExtra("startGeneration", startGeneration.toInt())
      }
      if (startedAtMs.compareTo(0) > 0) {
        // The start time travels under a different extra key, `externalStartedAtMs`, than the one
        // used for the start request.
        intent.putExtra("externalStartedAtMs", startedAtMs.toDouble())
      }
      if (useForeground && Build.VERSION.SDK_INT >= 26) {
        activity.startForegroundService(intent)
      } else {
        activity.startService(intent)
      }
      logRecordInfo("dispatch service action", _uO(
        "action" to action,
        "filePath" to filePath,
        "className" to className
      ))
      return true
    } catch (error: Throwable) {
    }
  }
  logRecordError("dispatch service action failed", _uO(
    "action" to action,
    "filePath" to filePath
  ))
  return false
}

/**
 * Not a foreground start. `stopRecord` uses it only as a fallback when the direct stop leaves the
 * service active.
 */
fun stopServiceRecord(startGeneration: Number = 0): Boolean {
  return dispatchServiceAction("ACTION_STOP_RECORDING", "", startGeneration)
}

/**
 * API 33 added the `ResolveInfoFlags` overload; older versions take an int flag of 0.
 */
fun hasResolvedRecordService(pm: PackageManager, intent: Intent): Boolean {
  if (Build.VERSION.SDK_INT >= 33) {
    return pm.resolveService(intent, PackageManager.ResolveInfoFlags.of(0)) != null
  }
  return pm.resolveService(intent, 0) != null
}

/**
 * On a missing component, `getServiceInfo` throws `NameNotFoundException`; that is caught in
 * `checkServiceExists` and treated as unresolved.
 */
fun hasRecordServiceInfo(pm: PackageManager, component: ComponentName): Boolean {
  if (Build.VERSION.SDK_INT >= 33) {
    return pm.getServiceInfo(component, PackageManager.ComponentInfoFlags.of(0)) != null
  }
  return pm.getServiceInfo(component, 0) != null
}

/**
 * Tries each candidate name: first Intent resolution, then a direct component lookup. It stops at
 * the first hit. An exception for one name marks it unresolved and moves on to the next.
 */
fun checkServiceExists(): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    logRecordWarn("service missing activity")
    return false
  }
  try {
    val pm = activity.packageManager
    val classNames = utsArrayOf(
      "uts.sdk.modules.ralrolixRecord.AudioRecordService",
      activity.packageName + ".uts.sdk.modules.ralrolixRecord.AudioRecordService"
    )
    var resolved = false
    classNames.forEach({ className ->
      if (resolved) {
        return@forEach
      }
      try {
        val intent = Intent()
        intent.setClassName(activity, className)
        resolved = hasResolvedRecordService(pm, intent)
        if (!resolved) {
          val component = intent.component
          if (component != null) {
            resolved = hasRecordServiceInfo(pm, component)
          }
        }
      } catch (error: Throwable) {
        resolved = false
      }
    })
    if (!resolved) {
      logRecordWarn("service not declared")
    }
    return resolved
  } catch (error: Throwable) {
    logRecordError("check service failed", _uO(
      "error" to error.toString()
    ))
    return false
  }
}

/**
 * Both foreground-service permissions are checked as one group. `initRecord` calls this only for
 * the log line and ignores the result.
 */
fun checkForegroundServicePermission(): Boolean {
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    return false
  }
  val permissions = utsArrayOf(
    "android.permission.FOREGROUND_SERVICE",
    "android.permission.FOREGROUND_SERVICE_MICROPHONE"
  )
  val granted = UTSAndroid.checkSystemPermissionGranted(activity, permissions)
  logRecordInfo("foreground permission snapshot", _uO(
    "granted" to granted
  ))
  return granted
}

/**
 * Reads the service's static fields for diagnostics. `pathMatched` is true only when an expected
 * path was given and it equals the service's last path.
 */
fun logServiceSnapshot(tag: String, expectedFilePath: String = "") {
  val serviceRecording = AudioRecordService.isServiceRecording
  val servicePaused = AudioRecordService.isServicePaused
  val lastError = AudioRecordService.lastErrorMsg
  val lastPath = AudioRecordService.lastFilePath
  val queueSize = AudioRecordService.audioDataQueueSize

  logRecordInfo("service snapshot", _uO(
    "tag" to tag,
    "serviceRecording" to serviceRecording,
    "servicePaused" to servicePaused,
    "lastError" to lastError,
    "lastPath" to lastPath,
    "queueSize" to queueSize,
    "expectedFilePath" to expectedFilePath,
    "pathMatched" to (expectedFilePath.length > 0 && expectedFilePath == lastPath)
  ))
}

/**
 * Acts only when the given generation is still current, so a late callback from an older start
 * cannot cancel a newer one. In that case it cancels the generation on the service and clears it
 * here.
 */
fun clearCurrentRecordStartGeneration(startGeneration: Number) {
  if (numberEquals(currentRecordStartGeneration, startGeneration)) {
    AudioRecordService.cancelStartGeneration(startGeneration.toInt())
    currentRecordStartGeneration = 0
  }
}

/**
 * A generation of 0 or less is never current, even when `currentRecordStartGeneration` is 0.
 */
fun isCurrentRecordStartGeneration(startGeneration: Number): Boolean {
  return startGeneration.compareTo(0) > 0 && numberEquals(currentRecordStartGeneration, startGeneration)
}

/**
 * Runs the start steps in order: generation check, a service declaration check (a warning only), a
 * new file path, stale-session cleanup, and a second generation check. The second check is needed
 * because `stopRecord` may cancel the start during cleanup. Then the optional timed completion is
 * configured and the service is launched. On success the module state is set before the service
 * confirms anything.
 */
fun startRecordInternal(startGeneration: Number, callback: (result: RecordResult) -> Unit, initialElapsedMs: Number = 0, maxDurationMs: Number = 0, completed: ((result: RecordCompletion) -> Unit)? = null) {
  if (!isCurrentRecordStartGeneration(startGeneration)) {
    callback(buildResult(false, "record start cancelled", currentFilePath))
    return
  }
  if (!checkServiceExists()) {
    logRecordWarn("start record fallback", _uO(
      "reason" to "service not declared but continue"
    ))
  }
  val filePath = createRecordFilePath()
  if (!cleanupActiveRecordSessionBeforeStart(filePath, startGeneration)) {
    clearCurrentRecordStartGeneration(startGeneration)
    callback(buildResult(false, "cleanup stale recording failed", currentFilePath))
    return
  }
  if (!isCurrentRecordStartGeneration(startGeneration)) {
    callback(buildResult(false, "record start cancelled", currentFilePath))
    return
  }
  // Timed completion is registered only when both a positive limit and a `completed` callback are
  // given; plain `startRecord` passes 0 and null.
  if (maxDurationMs.compareTo(0) > 0 && completed != null) {
    AudioRecordService.configureTimedStart(startGeneration.toInt(), maxDurationMs.toLong(), { reason: String, totalSamples: Number, filePath: String -> completed(
      RecordCompletion(reason, totalSamples, filePath)
    ) })
  }
  // A failed launch marks the generation failed on the service and clears it here. The result
  // carries an empty path because `currentFilePath` was not updated.
  if (!startServiceRecord(filePath, startGeneration, initialElapsedMs)) {
    AudioRecordService.failStartGeneration(startGeneration.toInt())
    clearCurrentRecordStartGeneration(startGeneration)
    callback(buildResult(false, "start service failed", ""))
    return
  }
  currentFilePath = filePath
  recording = true
  paused = false
  logRecordInfo("start record success", _uO(
    "filePath" to filePath
  ))
  logServiceSnapshot("startRecordInternal-after-start", filePath)
  callback(buildResult(true, "ok", currentFilePath))
}

/**
 * Consumes the meeting offset and allocates a generation before any asynchronous step. A
 * `stopRecord` call made while the permission dialog is open can therefore cancel this start. The
 * sync ignores this generation so that it does not count as its own stale session.
 */
fun startRecordWithLimit(callback: (result: RecordResult) -> Unit, maxDurationMs: Number, completed: ((result: RecordCompletion) -> Unit)?) {
  val initialElapsedMs = consumeMeetingInitialElapsedMs()
  val startGeneration = UTSNumber.from(AudioRecordService.allocateStartGeneration())
  currentRecordStartGeneration = startGeneration
  syncModuleStateFromService(startGeneration)
  logRecordInfo("start record called", _uO(
    "recording" to recording,
    "paused" to paused,
    "startGeneration" to startGeneration
  ))
  val activity = UTSAndroid.getUniActivity()
  if (activity == null) {
    logRecordError("start record failed", _uO(
      "reason" to "activity is null"
    ))
    clearCurrentRecordStartGeneration(startGeneration)
    callback(buildResult(false, "activity is null", ""))
    return
  }
  val requiredPermissions = resolveRequiredRecordPermissions()
  val granted = UTSAndroid.checkSystemPermissionGranted(activity, requiredPermissions)
  val optionalPermissions = resolveOptionalRecordPermissions()
  // A missing notification permission only logs a warning; the start goes on.
  if (!numberEquals(optionalPermissions.length, 0) && !UTSAndroid.checkSystemPermissionGranted(activity, optionalPermissions)) {
    logRecordWarn("notification permission missing but continue", _uO(
      "optionalPermissions" to optionalPermissions,
      "sdk" to Build.VERSION.SDK_INT
    ))
  }
  if (!granted) {
    // The permission callback re-checks the generation first, because the user may have stopped
    // recording while the dialog was showing. A denial clears the generation before it is
    // reported.
    requestRecordRuntimePermissions({ result: RecordResult ->
      if (!isCurrentRecordStartGeneration(startGeneration)) {
        callback(buildResult(false, "record start cancelled", currentFilePath))
        return@requestRecordRuntimePermissions
      }
      if (!result.success) {
        clearCurrentRecordStartGeneration(startGeneration)
        callback(result)
        return@requestRecordRuntimePermissions
      }
      startRecordInternal(startGeneration, callback, initialElapsedMs, maxDurationMs, completed)
    })
    return
  }
  startRecordInternal(startGeneration, callback, initialElapsedMs, maxDurationMs, completed)
}

/**
 * Validates the environment without starting anything: an activity, a logged permission snapshot,
 * the service declared in the manifest, and its class loadable.
 */
val initRecord: () -> RecordResult = fun(): RecordResult {
  if (UTSAndroid.getUniActivity() == null) {
    logRecordError("init record failed", _uO(
      "reason" to "activity is null"
    ))
    return buildResult(false, "activity is null", currentFilePath)
  }
  checkForegroundServicePermission()
  if (!checkServiceExists()) {
    logRecordError("init record failed", _uO(
      "reason" to "AudioRecordService not declared"
    ))
    return buildResult(false, "AudioRecordService not declared in AndroidManifest.xml", currentFilePath)
  }
  try {
    // The two static reads force the service class to load, so a load failure surfaces here as a
    // Throwable.
    AudioRecordService.lastFilePath
    AudioRecordService.isServiceRecording
  } catch (error: Throwable) {
    logRecordError("init record failed", _uO(
      "reason" to "AudioRecordService class unavailable",
      "error" to error.toString()
    ))
    return buildResult(false, "AudioRecordService class not available: " + error.toString(), currentFilePath)
  }
  logRecordInfo("init record success")
  return buildResult(true, "ok", currentFilePath)
}

fun initRecordByJs(): RecordResult {
  return initRecord()
}

/**
 * Same as `requestRecordRuntimePermissions`; the result reports success even when only the
 * microphone is granted.
 */
val requestRecordPermission: (callback: (result: RecordResult) -> Unit) -> Unit = fun(callback: (result: RecordResult) -> Unit) {
  return requestRecordRuntimePermissions(callback)
}

/**
 * 用于申请录音所需的运行时权限。
 * @param callback 权限申请结果回调
 * @uniDescription request record runtime permissions
 */
fun requestRecordPermissionByJs(callback: UTSCallback) {
  // The wrapper lambda is stored on `callback.fnJS` the first time, so later calls with the same
  // `UTSCallback` reuse the same Kotlin function instance.
  return requestRecordPermission((if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(res: RecordResult) {
      callback(res)
    }
    callback.fnJS
  }) as (res: RecordResult) -> Unit)
}

/**
 * Limit 0 and a null completion mean no timed auto-stop is configured.
 */
val startRecord: (callback: (result: RecordResult) -> Unit) -> Unit = fun(callback: (result: RecordResult) -> Unit) {
  return startRecordWithLimit(callback, 0, null)
}

/**
 * 用于启动录音。
 * @param callback 启动结果回调
 * @uniDescription start record
 */
fun startRecordByJs(callback: UTSCallback) {
  return startRecord((if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(res: RecordResult) {
      callback(res)
    }
    callback.fnJS
  }) as (res: RecordResult) -> Unit)
}

fun getTimedRecordMaxDurationMs(): Number {
  return UTSNumber.from(AudioRecordService.timedRecordMaxDurationMs)
}

fun getTimedRecordMaxDurationMsByJs(): Number {
  return getTimedRecordMaxDurationMs()
}

fun getAudioLevel(): Number {
  return UTSNumber.from(AudioRecordService.audioLevel)
}

fun getAudioLevelByJs(): Number {
  return getAudioLevel()
}

/**
 * Accepts only a finite whole number from 1 up to the service maximum. For example, 0, 1500.5 or
 * the maximum plus one are each rejected through `started`, and `completed` is then never called.
 */
fun startTimedRecord(maxDurationMs: Number, started: (result: RecordResult) -> Unit, completed: (result: RecordCompletion) -> Unit) {
  if (!UTSNumber.isFinite(maxDurationMs) || !numberEquals(Math.floor(maxDurationMs), maxDurationMs) || maxDurationMs.compareTo(1) < 0 || maxDurationMs.compareTo(getTimedRecordMaxDurationMs()) > 0) {
    started(buildResult(false, "invalid maxDurationMs", ""))
    return
  }
  startRecordWithLimit(started, maxDurationMs, completed)
}

/**
 * 用于启动有限时长录音。
 * @param maxDurationMs 最长录音时长，单位毫秒，最小为1，最大为 getTimedRecordMaxDurationMs 的返回值
 * @param started 录音启动回调
 * @param completed 录音完成回调
 * @uniDescription start timed record with auto stop callback
 */
fun startTimedRecordByJs(maxDurationMs: Number, started: UTSCallback, completed: UTSCallback) {
  return startTimedRecord(maxDurationMs, (if (started.fnJS != null) {
    started.fnJS
  } else {
    started.fnJS = fun(res: RecordResult) {
      started(res)
    }
    started.fnJS
  }) as (res: RecordResult) -> Unit, (if (completed.fnJS != null) {
    completed.fnJS
  } else {
    completed.fnJS = fun(result: RecordCompletion) {
      completed(result)
    }
    completed.fnJS
  }) as (result: RecordCompletion) -> Unit)
}

/**
 * 用于设置录音服务的时长限制。
 * @param durationLimitMs 时长限制，单位毫秒，非正数按 0 处理
 * @uniDescription set record duration limit ms
 */
val setRecordDurationLimitMs: (durationLimitMs: Number) -> Unit = fun(durationLimitMs: Number) {
  // Non-positive input becomes 0 and fractions are floored; 2500.9 becomes 2500 and -3 becomes 0.
  // The service receives a Long.
  val normalized = if (durationLimitMs.compareTo(0) > 0) {
    Math.floor(durationLimitMs)
  } else {
    0
  }

  logRecordInfo("set record duration limit", _uO(
    "durationLimitMs" to normalized
  ))
  AudioRecordService.recordDurationLimitMs = normalized.toLong()
}

fun setRecordDurationLimitMsByJs(durationLimitMs: Number) {
  return setRecordDurationLimitMs(durationLimitMs)
}

/**
 * Returns whatever string the service hands back; only a non-empty value is logged.
 */
val consumeOpenMeetingRequest: () -> String = fun(): String {
  val payload = AudioRecordService.consumeOpenMeetingRequest()
  if (payload.length > 0) {
    logRecordInfo("consume open meeting request", _uO(
      "payload" to payload
    ))
  }
  return payload
}

fun consumeOpenMeetingRequestByJs(): String {
  return consumeOpenMeetingRequest()
}

/**
 * Cancels the larger of this module's and the service's pending generations, then tries a direct
 * stop. For example, current 3 with service pending 4 cancels 4, and a successful stop returns ok
 * at once. With current 3 and pending 0, it cancels 3 and falls through to confirm the stop with a
 * re-sync. If the service stays active, a stop Intent is sent and failure is reported.
 */
val stopRecord: () -> RecordResult = fun(): RecordResult {
  val pendingStartGeneration = UTSNumber.from(AudioRecordService.pendingStartGeneration)

  val startGenerationToCancel = Math.max(currentRecordStartGeneration, pendingStartGeneration)
  if (startGenerationToCancel.compareTo(0) > 0) {
    AudioRecordService.cancelStartGeneration(startGenerationToCancel.toInt())
  }
  syncModuleStateFromService()
  logRecordInfo("stop record called", _uO(
    "recording" to recording,
    "paused" to paused,
    "currentFilePath" to currentFilePath,
    "startGeneration" to startGenerationToCancel
  ))
  // Captured before the stop so the `not recording` check below sees the state as it was when the
  // call began.
  val wasInMemoryActive = recording || paused
  val stopTriggered = AudioRecordService.stopActiveRecording()
  if (stopTriggered && !numberEquals(currentRecordStartGeneration, startGenerationToCancel)) {
    return buildResult(true, "ok", currentFilePath)
  }
  syncModuleStateFromService()
  if (!recording && !paused) {
    clearCurrentRecordStartGeneration(startGenerationToCancel)
    // `not recording` is reported only when nothing was stopped, nothing was active and there was
    // no generation to cancel. Otherwise an idle service counts as a successful stop.
    if (!stopTriggered && !wasInMemoryActive && numberEquals(startGenerationToCancel, 0)) {
      return buildResult(false, "not recording", currentFilePath)
    }
    logRecordInfo("stop record success", _uO(
      "currentFilePath" to currentFilePath
    ))
    return buildResult(true, "ok", currentFilePath)
  }
  // The Intent needs a generation to target, and the call still reports failure even when the
  // Intent was sent.
  if (startGenerationToCancel.compareTo(0) > 0) {
    stopServiceRecord(startGenerationToCancel)
  }
  logRecordError("stop record failed", _uO(
    "reason" to "service still active",
    "currentFilePath" to currentFilePath
  ))
  return buildResult(false, "service still active", currentFilePath)
}

/**
 * 用于停止当前录音，服务相关动作可能异步执行。
 * @uniDescription stop record
 */
fun stopRecordByJs(): RecordResult {
  return stopRecord()
}

/**
 * Requires an active, unpaused session. Success requires both a true return from the service and a
 * re-sync that shows the paused state.
 */
val pauseRecord: () -> RecordResult = fun(): RecordResult {
  syncModuleStateFromService()
  logRecordInfo("pause record called", _uO(
    "recording" to recording,
    "paused" to paused
  ))
  if (!recording) {
    return buildResult(false, "not recording", currentFilePath)
  }
  if (paused) {
    return buildResult(false, "already paused", currentFilePath)
  }
  val serviceTriggered = AudioRecordService.pauseActiveRecording()
  syncModuleStateFromService()

  if (serviceTriggered && paused) {
    logRecordInfo("pause record success", _uO(
      "currentFilePath" to currentFilePath
    ))
    return buildResult(true, "ok", currentFilePath)
  }
  logRecordError("pause record failed", _uO(
    "reason" to "pause service not applied",
    "currentFilePath" to currentFilePath,
    "serviceRecording" to AudioRecordService.isServiceRecording,
    "servicePaused" to AudioRecordService.isServicePaused
  ))
  return buildResult(false, "pause service failed", currentFilePath)
}

/**
 * 用于暂停录音。
 * @uniDescription pause record
 */
fun pauseRecordByJs(): RecordResult {
  return pauseRecord()
}

/**
 * Success requires a true service return and a re-sync showing the session recording and no longer
 * paused.
 */
val resumeRecord: () -> RecordResult = fun(): RecordResult {
  syncModuleStateFromService()
  logRecordInfo("resume record called", _uO(
    "recording" to recording,
    "paused" to paused
  ))
  if (!paused) {
    return buildResult(false, "not paused", currentFilePath)
  }
  val serviceTriggered = AudioRecordService.resumeActiveRecording()
  syncModuleStateFromService()

  if (serviceTriggered && !paused && recording) {
    logRecordInfo("resume record success", _uO(
      "currentFilePath" to currentFilePath
    ))
    return buildResult(true, "ok", currentFilePath)
  }
  logRecordError("resume record failed", _uO(
    "reason" to "resume service not applied",
    "currentFilePath" to currentFilePath,
    "serviceRecording" to AudioRecordService.isServiceRecording,
    "servicePaused" to AudioRecordService.isServicePaused
  ))
  return buildResult(false, "resume service failed", currentFilePath)
}

/**
 * 用于恢复已暂停的录音。
 * @uniDescription resume record
 */
fun resumeRecordByJs(): RecordResult {
  return resumeRecord()
}

val isRecording: () -> Boolean = fun(): Boolean {
  syncModuleStateFromService()
  // Parsed as `(recording && !paused) || isServiceRecording`. Because `recording` also covers a
  // pending start, this can be true before audio actually flows.
  return recording && !paused || AudioRecordService.isServiceRecording
}

/**
 * 用于判断当前是否正在录音。
 * @uniDescription is recording
 */
fun isRecordingByJs(): Boolean {
  return isRecording()
}

val isPaused: () -> Boolean = fun(): Boolean {
  syncModuleStateFromService()
  // True if either the mirrored flag or the service's own flag says paused.
  return paused || AudioRecordService.isServicePaused
}

/**
 * 用于判断当前录音是否已暂停。
 * @uniDescription is paused
 */
fun isPausedByJs(): Boolean {
  return isPaused()
}

/**
 * The format comes from the file extension, not the file contents. `fileSize` is the whole file,
 * header included; for example, a `.wav` of 32044 bytes reports 44 header bytes and 32000 bytes of
 * audio.
 */
val getRecordFileInfo: (filePath: String) -> RecordFileInfo = fun(filePath: String): RecordFileInfo {
  val resolvedPath = resolveRecordFilePath(filePath)
  if (resolvedPath.length == 0) {
    return buildRecordFileInfo(false, "filePath is blank", "", "", 0, 0)
  }
  val file = File(resolvedPath)
  if (!file.exists()) {
    return buildRecordFileInfo(false, "file not found", resolvedPath, "", 0, 0)
  }
  val format = inferRecordFileFormat(resolvedPath)
  val headerBytes = resolveRecordHeaderBytes(format)
  val fileSize = UTSNumber.from(file.length())
  return buildRecordFileInfo(true, "ok", resolvedPath, format, headerBytes, fileSize)
}

/**
 * 用于读取录音文件元信息，失败时返回详细原因。
 * @param filePath 录音文件路径，为空时使用最近一次录音结果
 * @uniDescription get record file info
 */
fun getRecordFileInfoByJs(filePath: String): RecordFileInfo {
  return getRecordFileInfo(filePath)
}

/**
 * Returns raw bytes from a file range as NO_WRAP Base64. Offset and length are floored, and
 * negative values become 0. For example, with size 1044, offset 1000 and length 4096, it reads
 * 1044 - 1000 = 44 bytes, giving `nextOffset` 1044 and `eof` true. Callers can loop by feeding
 * `nextOffset` back in.
 */
val readRecordChunk: (filePath: String, offset: Number, length: Number) -> ReadRecordChunkResult = fun(filePath: String, offset: Number, length: Number): ReadRecordChunkResult {
  val resolvedPath = resolveRecordFilePath(filePath)
  if (resolvedPath.length == 0) {
    return buildReadRecordChunkResult(false, "filePath is blank", "", "", 0, 0, true, 0)
  }
  val file = File(resolvedPath)
  if (!file.exists()) {
    return buildReadRecordChunkResult(false, "file not found", resolvedPath, "", 0, 0, true, 0)
  }
  val fileSize = UTSNumber.from(file.length())

  val normalizedOffset = Math.max(0, Math.floor(offset))
  val normalizedLength = Math.max(0, Math.floor(length))
  if (normalizedLength.compareTo(0) <= 0) {
    // A non-positive length fails, but `eof` still reports whether the offset is already at or
    // past the end.
    return buildReadRecordChunkResult(false, "length must be positive", resolvedPath, "", 0, normalizedOffset, normalizedOffset.compareTo(fileSize) >= 0, fileSize)
  }
  // Reading at or past the end counts as success with an empty chunk, not as an error.
  if (normalizedOffset.compareTo(fileSize) >= 0) {
    return buildReadRecordChunkResult(true, "eof", resolvedPath, "", 0, normalizedOffset, true, fileSize)
  }
  var raf: RandomAccessFile? = null
  try {
    raf = RandomAccessFile(file, "r")
    // The size minus the offset is positive here, so the read is capped at the bytes remaining.
    val bytesToRead = Math.min(normalizedLength, Math.max(0, fileSize - normalizedOffset))
    raf.seek(normalizedOffset.toLong())
    val data = ByteArray(bytesToRead.toInt())
    val bytesRead = raf.read(data, 0, bytesToRead.toInt())
    if (bytesRead <= 0) {
      return buildReadRecordChunkResult(true, "eof", resolvedPath, "", 0, normalizedOffset, true, fileSize)
    }
    val bytesReadNumber = UTSNumber.from(bytesRead)

    val base64 = Base64.encodeToString(data, 0, bytesRead, Base64.NO_WRAP)
    val nextOffset = normalizedOffset + bytesReadNumber
    return buildReadRecordChunkResult(true, "ok", resolvedPath, base64, bytesReadNumber, nextOffset, nextOffset.compareTo(fileSize) >= 0, fileSize)
  } catch (error: Throwable) {
    // On an I/O error, `eof` is false and `nextOffset` stays at the requested offset.
    return buildReadRecordChunkResult(false, error.toString(), resolvedPath, "", 0, normalizedOffset, false, fileSize)
  } finally {
    try {
      // Close errors are swallowed so they do not replace the result returned above.
      raf?.close()
    } catch (ignored: Throwable) {
    }
  }
}

/**
 * 用于读取录音文件指定区间的原始字节块。
 * @param filePath 录音文件路径，为空时使用最近一次录音结果
 * @param offset 文件内偏移量(从0开始)，wav 文件会包含 44 字节 wav 头
 * @param length 读取长度，按文件原始字节计算
 * @uniDescription read record chunk
 */
fun readRecordChunkByJs(filePath: String, offset: Number, length: Number): ReadRecordChunkResult {
  return readRecordChunk(filePath, offset, length)
}

/**
 * A missing file counts as success with the message `file not found`. Deleting or missing the
 * current path clears `currentFilePath`, so later empty-path calls no longer resolve to it.
 */
val deleteRecordFile: (filePath: String) -> RecordResult = fun(filePath: String): RecordResult {
  val resolvedPath = resolveRecordFilePath(filePath)
  if (resolvedPath.length == 0) {
    return buildResult(false, "filePath is blank", "")
  }
  val file = File(resolvedPath)
  if (!file.exists()) {
    if (resolvedPath == currentFilePath) {
      currentFilePath = ""
    }
    return buildResult(true, "file not found", resolvedPath)
  }
  val deleted = file.delete()
  if (deleted && resolvedPath == currentFilePath) {
    currentFilePath = ""
  }
  return buildResult(deleted, if (deleted) "ok" else "delete failed", resolvedPath)
}

/**
 * 用于删除本地录音文件。
 * @param filePath 录音文件路径，为空时使用最近一次录音结果
 * @uniDescription delete record file
 */
fun deleteRecordFileByJs(filePath: String): RecordResult {
  return deleteRecordFile(filePath)
}

/**
 * Only one chunk callback exists at a time: assigning it on the service replaces any earlier
 * registration, including a meeting's. Chunks are forwarded only when the service's second value
 * is positive and the Base64 text is non-empty; the rest are counted as ignored. The second value
 * is passed on as `size`.
 */
fun setAudioChunkCallback(callback: (dataBase64: String, size: Number) -> Unit) {
  callbackRegistrationCount = (callbackRegistrationCount + 1)
  callbackChunkCount = 0
  callbackIgnoredChunkCount = 0
  logRecordInfo("set audio chunk callback", _uO(
    "registration" to callbackRegistrationCount,
    "hasCallback" to true,
    "serviceCallbackBefore" to (AudioRecordService.audioChunkCallback != null)
  ))
  logServiceSnapshot("setAudioChunkCallback-before")
  AudioRecordService.audioChunkCallback = { base64: String, seq: Number ->
    if (seq.compareTo(0) > 0 && base64.length != 0) {
      callbackChunkCount = callbackChunkCount + 1
      callback(base64, seq)
    } else {
      callbackIgnoredChunkCount = callbackIgnoredChunkCount + 1
    }
  }
  logRecordInfo("set audio chunk callback done", _uO(
    "registration" to callbackRegistrationCount,
    "serviceCallbackAfter" to (AudioRecordService.audioChunkCallback != null)
  ))
  logServiceSnapshot("setAudioChunkCallback-after")
}

/**
 * 用于注册 PCM 回调。
 * @param callback PCM 分片回调，base64 为 16kHz、16bit、单声道 PCM16LE 分片
 * @uniDescription set audio chunk callback
 */
fun setAudioChunkCallbackByJs(callback: UTSCallback) {
  return setAudioChunkCallback((if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(dataBase64: String, size: Number) {
      callback(dataBase64, size)
    }
    callback.fnJS
  }) as (dataBase64: String, size: Number) -> Unit)
}

/**
 * Clears the service callback and logs the delivered and ignored counts from the current
 * registration.
 */
val clearAudioChunkCallback: () -> Unit = fun() {
  logRecordInfo("clear audio chunk callback", _uO(
    "registration" to callbackRegistrationCount,
    "chunkCount" to callbackChunkCount,
    "ignoredChunkCount" to callbackIgnoredChunkCount,
    "serviceCallbackBefore" to (AudioRecordService.audioChunkCallback != null)
  ))
  logServiceSnapshot("clearAudioChunkCallback-before")
  AudioRecordService.audioChunkCallback = null
  logRecordInfo("clear audio chunk callback done", _uO(
    "serviceCallbackAfter" to (AudioRecordService.audioChunkCallback != null)
  ))
  logServiceSnapshot("clearAudioChunkCallback-after")
}

fun clearAudioChunkCallbackByJs() {
  return clearAudioChunkCallback()
}

/**
 * Informs the service of the session first, then sends `ACTION_START_EXTERNAL_RECORDING` as a
 * foreground start carrying the start time. No generation is used, and a failed dispatch is not
 * reported to the caller.
 */
val beginExternalRecordSession: (source: String, startedAtMs: Number) -> Unit = fun(source: String, startedAtMs: Number) {
  logRecordWarn("begin external record session", _uO(
    "source" to source,
    "startedAtMs" to startedAtMs,
    "serviceRecording" to AudioRecordService.isServiceRecording
  ))
  AudioRecordService.beginExternalRecordSession(source, startedAtMs)
  dispatchServiceAction("ACTION_START_EXTERNAL_RECORDING", "", 0, true, startedAtMs)
}

fun beginExternalRecordSessionByJs(source: String, startedAtMs: Number) {
  return beginExternalRecordSession(source, startedAtMs)
}

/**
 * Passes the paused flag and level straight to the service.
 */
val updateExternalRecordSession: (paused: Boolean, level: Number) -> Unit = fun(paused: Boolean, level: Number) {
  AudioRecordService.updateExternalRecordSession(paused, level)
}

fun updateExternalRecordSessionByJs(paused: Boolean, level: Number) {
  return updateExternalRecordSession(paused, level)
}

/**
 * A null callback clears both the module handler and the service hook. Otherwise the service
 * receives a lambda that forwards each action to whatever handler is stored at that moment.
 */
fun setExternalRecordSessionActionCallback(callback: ((action: String) -> Unit)?) {
  externalSessionActionHandler = callback
  if (callback == null) {
    AudioRecordService.externalSessionActionCallback = null
  } else {
    AudioRecordService.externalSessionActionCallback = { action: String ->
      externalSessionActionHandler?.invoke(action)
    }
  }
}

fun setExternalRecordSessionActionCallbackByJs(callback: UTSCallback?) {
  return setExternalRecordSessionActionCallback(if (callback == null) {
    null
  } else {
    (if (callback.fnJS != null) {
      callback.fnJS
    } else {
      callback.fnJS = fun(action: String) {
        callback(action)
      }
      callback.fnJS
    }) as (action: String) -> Unit
  })
}

/**
 * Ends the session on the service, then sends `ACTION_STOP_EXTERNAL_RECORDING` as a plain service
 * start with no extras.
 */
val endExternalRecordSession: () -> Unit = fun() {
  logRecordWarn("end external record session", _uO(
    "serviceRecording" to AudioRecordService.isServiceRecording
  ))
  AudioRecordService.endExternalRecordSession()
  dispatchServiceAction("ACTION_STOP_EXTERNAL_RECORDING")
}

fun endExternalRecordSessionByJs() {
  return endExternalRecordSession()
}

/**
 * Allows one meeting at a time; a non-empty `realtimeRequestId` throws `RECORDING_CONFLICT`. It
 * stores the session, registers chunk and stop callbacks that check both the request id and the
 * callback identity, then calls `startRecord`. The return value is built at once with a fixed
 * 16000 Hz, mono, `pcm16le` format, before the start outcome is known; failures arrive later as an
 * `ended` event.
 */
fun startNewMeetingRecord(options: NewMeetingRecordStartInput, callback: (event: NewMeetingRecordEvent) -> Unit): NewMeetingRecordStarted {
  if (realtimeRequestId.length > 0) {
    throw UTSError("RECORDING_CONFLICT")
  }
  val requestId = options.requestId
  realtimeRequestId = requestId
  realtimeCallback = callback
  realtimeSeq = 0
  val initialElapsedMs = options.initialElapsedMs ?: 0
  // For example, 12345.6 becomes 12345 and a negative value becomes 0; the start path consumes it
  // once.
  pendingMeetingInitialElapsedMs = if (initialElapsedMs.compareTo(0) > 0) Math.floor(initialElapsedMs) else 0
  setAudioChunkCallback({ base64: String, seq: Number ->
    if (realtimeRequestId == requestId && realtimeCallback == callback) {
      // The meeting `seq` is this module's own counter, starting at 1 for each session. The
      // service's second value is reported separately as `size`.
      realtimeSeq = (realtimeSeq + 1)
      callback(NewMeetingRecordEvent(
        type = "chunk",
        payload = _uO(
          "requestId" to requestId,
          "seq" to realtimeSeq,
          "timestamp" to Date.now(),
          "base64" to base64,
          "size" to seq
        )
      ))
    }
  })
  // A service-side stop ends the session with reason `stopped`, but only if this session is still
  // the active one.
  AudioRecordService.recordStoppedCallback = {
    if (realtimeRequestId == requestId && realtimeCallback == callback) {
      emitMeetingEnded("stopped")
    }
  }
  // Only a failed start emits anything (an `ended` event with reason `error`). A successful start
  // is signalled by the chunks that follow.
  startRecord({ result: RecordResult ->
    if (realtimeRequestId == requestId && realtimeCallback == callback) {
      if (!result.success) {
        emitMeetingEnded("error", result.message)
      }
    }
  })
  return NewMeetingRecordStarted(
    requestId = options.requestId,
    sampleRate = 16000,
    channelCount = 1,
    encoding = "pcm16le"
  )
}

/**
 * 用于统一开始会议实时录音，并通过回调持续返回事件。
 * @param options 会议实时录音开始参数
 * @param callback 实时音频与结束事件回调
 * @uniDescription start new meeting record
 */
fun startNewMeetingRecordByJs(options: NewMeetingRecordStartInputJSONObject, callback: UTSCallback): NewMeetingRecordStarted {
  // Converts the JSON options to the typed input. Reusing `fnJS` keeps the callback instance
  // stable, which the identity checks in `startNewMeetingRecord` rely on.
  return startNewMeetingRecord(NewMeetingRecordStartInput(
    requestId = options.requestId,
    showUi = options.showUi,
    initialElapsedMs = options.initialElapsedMs
  ), (if (callback.fnJS != null) {
    callback.fnJS
  } else {
    callback.fnJS = fun(event: NewMeetingRecordEvent) {
      callback(event)
    }
    callback.fnJS
  }) as (event: NewMeetingRecordEvent) -> Unit)
}

/**
 * An unknown or inactive request id returns success with `alreadyStopped` and leaves state
 * untouched. If nothing is active, the session is finished without stopping anything. Otherwise it
 * stops recording, and a failure is returned only while something is still active, leaving the
 * session in place.
 */
val stopNewMeetingRecord: (options: NewMeetingRecordStopOptions) -> Any = fun(options: NewMeetingRecordStopOptions): Any {
  if (realtimeRequestId != options.requestId || realtimeRequestId.length == 0) {
    return _uO(
      "requestId" to options.requestId,
      "success" to true,
      "alreadyStopped" to true
    )
  }
  syncModuleStateFromService()
  if (!recording && !paused && !AudioRecordService.isServiceRecording) {
    return finishMeetingAlreadyStopped(options)
  }
  val activeRequestId = realtimeRequestId
  val activeCallback = realtimeCallback
  val result = stopRecord()
  if (!result.success) {
    syncModuleStateFromService()
    if (recording || paused || AudioRecordService.isServiceRecording) {
      return _uO(
        "requestId" to options.requestId,
        "success" to false,
        "message" to result.message
      )
    }
  }
  // If the service's stop callback already ended the session during `stopRecord`,
  // `realtimeRequestId` is empty by now and no second `ended` event is sent.
  if (realtimeRequestId == activeRequestId && realtimeCallback == activeCallback) {
    if (activeRequestId.length > 0) {
      emitMeetingEnded("stopped")
    } else {
      resetMeetingRecordState()
    }
  }
  return _uO(
    "requestId" to options.requestId,
    "success" to true
  )
}

/**
 * 用于停止由 startNewMeetingRecord 启动的会议实时录音。
 * @param options 停止参数
 * @uniDescription stop new meeting record
 */
fun stopNewMeetingRecordByJs(options: NewMeetingRecordStopOptionsJSONObject): Any {
  return stopNewMeetingRecord(NewMeetingRecordStopOptions(requestId = options.requestId))
}

/**
 * Both log calls record the same fields. Only the `hostAppVisible` assignment on the service
 * changes state.
 */
val setAppVisibleForFloatingOverlay: (visible: Boolean) -> Unit = fun(visible: Boolean) {
  logRecordWarn("setAppVisibleForFloatingOverlay raw", _uO(
    "visible" to visible,
    "serviceRecording" to AudioRecordService.isServiceRecording,
    "servicePaused" to AudioRecordService.isServicePaused
  ))
  logRecordWarn("set app visible for floating overlay", _uO(
    "visible" to visible,
    "serviceRecording" to AudioRecordService.isServiceRecording,
    "servicePaused" to AudioRecordService.isServicePaused
  ))
  AudioRecordService.hostAppVisible = visible
}

fun setAppVisibleForFloatingOverlayByJs(visible: Boolean) {
  return setAppVisibleForFloatingOverlay(visible)
}

/**
 * Clears all meeting fields along with the service's chunk and stop callbacks. Any chunk callback
 * registered outside a meeting is removed too.
 */
internal fun resetMeetingRecordState() {
  realtimeRequestId = ""
  realtimeCallback = null
  realtimeSeq = 0
  pendingMeetingInitialElapsedMs = 0
  clearAudioChunkCallback()
  AudioRecordService.recordStoppedCallback = null
}

/**
 * Does nothing without an active session. State is reset before the callback runs, so a second
 * call emits nothing, and the callback can start a new meeting without hitting
 * `RECORDING_CONFLICT`.
 */
internal fun emitMeetingEnded(reason: String, message: String = "") {
  val requestId: String = realtimeRequestId
  val callback = realtimeCallback
  if ((requestId.length == 0) || (callback == null)) {
    return
  }
  resetMeetingRecordState()
  callback(NewMeetingRecordEvent(
    type = "ended",
    payload = _uO(
      "requestId" to requestId,
      "timestamp" to Date.now(),
      "reason" to reason,
      "message" to message
    )
  ))
}

/**
 * Emits `ended` only for the matching active request; otherwise it just resets. It always returns
 * `alreadyStopped` success.
 */
internal fun finishMeetingAlreadyStopped(options: NewMeetingRecordStopOptions): Any {
  if (realtimeRequestId.length > 0 && realtimeRequestId == options.requestId) {
    emitMeetingEnded("stopped")
  } else {
    resetMeetingRecordState()
  }
  return _uO(
    "requestId" to options.requestId,
    "success" to true,
    "alreadyStopped" to true
  )
}
