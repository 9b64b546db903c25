/*
 * Connects JS calls to Android's system content chooser, to an upload helper, and to launch
 * intents that hand the app an external file, and returns plain result objects that carry an "ok"
 * flag. A pick stores its callback and its result, pause and resume listeners in module-level
 * variables, then starts a chooser with a request code for each action. Each pick ends through
 * completeActivePicker, which delivers only the first outcome and removes every listener. If the
 * activity resumes after a pause but no result arrives, a timer reports a cancellation. Uploads
 * validate their options, delegate to AndroidPickedFileUploader, and turn its progress and
 * completion calls into result objects.
 */
package uts.sdk.modules.geekseekFilepicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File

import io.dcloud.uts.JSON
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.div
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.times
import io.dcloud.uts.toString

val PICKER_USER_CANCELLED = "PICKER_USER_CANCELLED"
val UPLOAD_FAILED_CODE = "FILEPICKER_UPLOAD_FAILED"

/**
 * Each action gets its own request code, and the result listener ignores any activity result whose
 * code differs from the one its pick launched with.
 */
val REQUEST_CODE_FILE = 4201
val REQUEST_CODE_IMAGE = 4202
val REQUEST_CODE_VIDEO = 4203
/**
 * Matches Activity.RESULT_OK, so every other result code, including a plain back press, is
 * reported as a user cancellation.
 */
val RESULT_OK = -1
val CANCEL_MESSAGE = "user cancelled"
val NO_SELECTION_MESSAGE = "no file selected"
val BRIDGE_ERROR_CODE = "PLUGIN_NATIVE_CALL_FAILED"
/**
 * Milliseconds to wait after a post-pause resume before a missing activity result is treated as a
 * cancellation.
 */
val PICKER_RESUME_FALLBACK_DELAY_MS: Number = 500
val EXTERNAL_FILE_OPEN_VIEW_ACTION = "android.intent.action.VIEW"
val EXTERNAL_FILE_OPEN_SEND_ACTION = "android.intent.action.SEND"

/**
 * Only one pick is tracked at a time: a new pick clears these slots and overwrites the stored
 * callback without calling the old one.
 */
var activePickerCallback: ((Any) -> Unit)? = null
var activeResultCallback: ((Int, Int, Intent?) -> Unit)? = null
var activePauseCallback: (() -> Unit)? = null
var activeResumeCallback: (() -> Unit)? = null
/**
 * Handle of the pending resume fallback timer; it is set only by the resume listener and cleared
 * before any re-arm or teardown.
 */
var activeResumeFallbackTimer: Number? = null

val DEFAULT_UTS_LOG_THRESHOLD = "debug"

/**
 * An empty string counts as no payload, so the log line is printed without a second console
 * argument.
 */
fun hasPayloadValue(payload: Any?): Boolean {
  if (payload == null) {
    return false
  }
  if (UTSAndroid.`typeof`(payload) == "string") {
    return (payload as String).isNotEmpty()
  }
  return true
}

/**
 * Known levels rank 0 to 3, and anything else ranks 4, above "error". For example, level "warn"
 * (2) against threshold "debug" (0) passes, while against an unknown threshold (4) only unknown
 * levels pass.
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
 * "silent" suppresses everything before any ranking is done.
 */
fun passesLogThreshold(level: String, threshold: String): Boolean {
  if (threshold == "silent") {
    return false
  }
  return resolveLogOrder(level) >= resolveLogOrder(threshold)
}

/**
 * Always "debug", so every level, known or not, currently reaches the console.
 */
fun resolveRuntimeThreshold(): String {
  return DEFAULT_UTS_LOG_THRESHOLD
}

fun normalizeModuleTag(moduleTag: String): String {
  val nextValue = moduleTag.trim()
  if (nextValue.isNotEmpty()) {
    return nextValue
  }
  return "app"
}

fun normalizeMessage(message: String): String {
  val nextValue = message.trim()
  if (nextValue.isNotEmpty()) {
    return nextValue
  }
  return "event"
}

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
 * Blank parts are replaced, so buildPrefix(" ", "warn", "") yields "[GSHELL][app][WARN] event".
 */
fun buildPrefix(moduleTag: String, level: String, message: String): String {
  return "[GSHELL][" + normalizeModuleTag(moduleTag) + "][" + normalizeLevelTag(level) + "] " + normalizeMessage(message)
}

fun logWithConsole(level: String, moduleTag: String, message: String, payload: Any? = null): Unit {
  if (!passesLogThreshold(level, resolveRuntimeThreshold())) {
    return
  }
  val text = buildPrefix(moduleTag, level, message)
  if (!hasPayloadValue(payload)) {
    console.log(text)
    return
  }
  console.log(text, payload)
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

fun logFilePickerInfo(stage: String, payload: Any?): Unit {
    logInfo("filepicker", stage, payload)
}

fun logFilePickerError(stage: String, payload: Any?): Unit {
    logError("filepicker", stage, payload)
}

/**
 * Success envelope; failures use the same "ok" key with errorCode and errorMessage instead of
 * data.
 */
fun success(data: Any): Any {
  return _uO("ok" to true, "data" to data)
}

/**
 * Every failure is logged with its message before the envelope is returned, so cancellations also
 * appear in the error log.
 */
fun failure(errorMessage: String, errorCode: String = BRIDGE_ERROR_CODE): Any {
  logFilePickerError("failure", errorMessage)
  return _uO(
    "ok" to false,
    "errorCode" to errorCode,
    "errorMessage" to errorMessage
  )
}

fun uploadFailure(errorCode: String, errorMessage: String): Any {
  logFilePickerError("upload failure", _uO(
    "errorCode" to errorCode,
    "errorMessage" to errorMessage
  ))
  return _uO(
    "ok" to false,
    "errorCode" to errorCode,
    "errorMessage" to errorMessage
  )
}

/**
 * Progress envelopes carry event "progress" and ok true, which lets a caller tell them apart from
 * the final upload result, which has no event key.
 */
fun uploadProgress(progress: Number, totalBytesSent: Number, totalBytesExpectedToSend: Number): Any {
  return _uO(
    "ok" to true,
    "event" to "progress",
    "data" to _uO(
      "progress" to progress,
      "totalBytesSent" to totalBytesSent,
      "totalBytesExpectedToSend" to totalBytesExpectedToSend
    )
  )
}

/**
 * header is null when the uploader's header string is blank or does not parse as a JSON object.
 */
fun uploadSuccess(statusCode: Number, data: String, header: UTSJSONObject?): Any {
  return _uO(
    "ok" to true,
    "data" to _uO(
      "result" to _uO(
        "statusCode" to statusCode,
        "data" to data,
        "header" to header
      )
    )
  )
}

/**
 * Each slot is copied to a local and then nulled, so calling this twice is harmless. The picker
 * callback slot itself is left for completeActivePicker to manage.
 */
fun clearActivePickerCallbacks(): Unit {
  val resumeFallbackTimer = activeResumeFallbackTimer
  activeResumeFallbackTimer = null
  if (resumeFallbackTimer != null) {
    clearTimeout(resumeFallbackTimer!!)
  }
  val currentResultCallback = activeResultCallback
  if (currentResultCallback != null) {
    UTSAndroid.offAppActivityResult(currentResultCallback!!)
    activeResultCallback = null
  }
  val currentPauseCallback = activePauseCallback
  if (currentPauseCallback != null) {
    UTSAndroid.offAppActivityPause(currentPauseCallback!!)
    activePauseCallback = null
  }
  val currentResumeCallback = activeResumeCallback
  if (currentResumeCallback != null) {
    UTSAndroid.offAppActivityResume(currentResumeCallback!!)
    activeResumeCallback = null
  }
}

/**
 * The callback slot is nulled before teardown and before the call. A late second outcome, such as
 * a real result after the fallback fired, therefore finds null and is dropped. A new pick started
 * from inside the callback also keeps its freshly registered listeners.
 */
fun completeActivePicker(result: Any): Unit {
  val currentCallback = activePickerCallback
  if (currentCallback == null) {
    return
  }
  activePickerCallback = null
  clearActivePickerCallbacks()
  currentCallback!!(result)
}

/**
 * A missing or non-numeric count means 1, and fractions are truncated by toInt, so 2.7 becomes 2.
 */
fun readCount(options: UTSJSONObject): Int {
  val countValue = options["count"]
  if (countValue == null) {
    return 1
  }
  if (UTSAndroid.`typeof`(countValue) == "number") {
    return (countValue as Number).toInt()
  }
  return 1
}

/**
 * Only the first entry of mimeTypes is used; an empty array gives null, which falls back to the
 * default for the action.
 */
fun readMimeType(options: UTSJSONObject): String? {
  val mimeTypes = options["mimeTypes"]
  if (mimeTypes == null) {
    return null
  }
  val list = mimeTypes as UTSArray<String>
  if (numberEquals(list.length, 0)) {
    return null
  }
  return list[0]
}

fun defaultMimeType(action: String): String {
  if (action === "chooseImage") {
    return "image/*"
  }
  if (action === "chooseVideo") {
    return "video/*"
  }
  return "*/*"
}

fun resolveMimeType(action: String, options: UTSJSONObject): String {
  val explicitMime = readMimeType(options)
  if (explicitMime != null && explicitMime.isNotEmpty()) {
    return explicitMime
  }
  return defaultMimeType(action)
}

/**
 * Video picks are always single. Other picks allow multiple selection only when count is above 1,
 * so a count of 1 or 0 gives a single pick.
 */
fun useMultipleSelection(action: String, options: UTSJSONObject): Boolean {
  if (action === "chooseVideo") {
    return false
  }
  if (readCount(options) > 1) {
    return true
  }
  return false
}

/**
 * Strings are returned as they are, and other values are converted with toString(10), so a numeric
 * option 5 becomes "5".
 */
fun readStringOption(options: UTSJSONObject, key: String, fallback: String = ""): String {
  val value = options[key]
  if (value == null) {
    return fallback
  }
  if (UTSAndroid.`typeof`(value) == "string") {
    return value as String
  }
  return "" + value.toString(10)
}

fun readNumberOption(options: UTSJSONObject, key: String, fallback: Number = 0): Number {
  val value = options[key]
  if (value == null || UTSAndroid.`typeof`(value) != "number") {
    return fallback
  }
  return value as Number
}

/**
 * The string key wins when it is non-blank after trimming. Otherwise the object key is used: a
 * string is returned untrimmed, and anything else is serialized, with "" on failure. For example,
 * an empty headerJson with header {a:1} gives "{\"a\":1}".
 */
fun readJSONStringOption(options: UTSJSONObject, stringKey: String, objectKey: String = ""): String {
  val directValue = readStringOption(options, stringKey).trim()
  if (directValue.isNotEmpty()) {
    return directValue
  }
  if (objectKey.isEmpty()) {
    return ""
  }
  val objectValue = options[objectKey]
  if (objectValue == null) {
    return ""
  }
  if (UTSAndroid.`typeof`(objectValue) == "string") {
    return objectValue as String
  }
  try {
    return JSON.stringify(objectValue)
  } catch (error: Throwable) {
    return ""
  }
}

/**
 * Returns null for blank text, for invalid JSON, and for JSON that is not an object, since the
 * failed cast is caught as well.
 */
fun parseJSONObject(rawValue: String): UTSJSONObject? {
  val normalizedValue = rawValue.trim()
  if (normalizedValue.isEmpty()) {
    return null
  }
  try {
    return JSON.parse(normalizedValue) as UTSJSONObject
  } catch (error: Throwable) {
    return null
  }
}

/**
 * Percentage, floored and capped at 100: 512 of 2048 bytes gives 25. A total of zero or less
 * reports 0 to avoid dividing by it.
 */
fun normalizeUploadProgress(totalBytesSent: Number, totalBytesExpectedToSend: Number): Number {
  if (totalBytesExpectedToSend <= 0) {
    return 0
  }
  return Math.min(100, Math.floor(totalBytesSent / totalBytesExpectedToSend * 100))
}

fun resolveLocalPath(rawUri: String, uri: Uri): String {
  if (rawUri.startsWith("content://")) {
    return ""
  }
  if (rawUri.startsWith("file://") || rawUri.startsWith("/")) {
    return rawUri
  }
  val path = uri.path
  if (path == null) {
    return ""
  }
  return path!!
}

/**
 * Starts from size 0, the action's default MIME type and an empty name. The type lookup and the
 * cursor query each sit in their own try, so a failure in one keeps whatever the other found. The
 * _display_name and _size columns are the standard openable-column names. If no display name is
 * found, the URI's last path segment is used.
 */
fun buildPickedFile(uri: Uri, action: String): NativePickedFile {
  val rawUri = uri.toString()
  var size: Number = 0
  var mimeType = defaultMimeType(action)
  var name = ""
  val activity = UTSAndroid.uniActivity
  if (activity != null) {
    val contentResolver = (activity!! as Activity).getContentResolver()
    if (contentResolver != null) {
      try {
        val sourceMimeType = contentResolver!!.getType(uri)
        if (sourceMimeType != null && sourceMimeType!!.isNotEmpty()) {
          mimeType = sourceMimeType!!
        }
      } catch (error: Throwable) {
      }
      try {
        val cursor = contentResolver!!.query(uri, null, null, null, null)
        if (cursor != null) {
          val sourceCursor = cursor!!
          if (sourceCursor.moveToFirst()) {
            val nameIndex = sourceCursor.getColumnIndex("_display_name")
            if (nameIndex >= 0) {
              val displayName = sourceCursor.getString(nameIndex)
              if (displayName != null && displayName!!.isNotEmpty()) {
                name = displayName!!
              }
            }
            val sizeIndex = sourceCursor.getColumnIndex("_size")
            if (sizeIndex >= 0 && !sourceCursor.isNull(sizeIndex)) {
              // Size is stored as a Double to fit the Number field; a null column leaves it at 0.
              size = sourceCursor.getLong(sizeIndex).toDouble()
            }
          }
          try {
            sourceCursor.close()
          } catch (error: Throwable) {
          }
        }
      } catch (error: Throwable) {
      }
    }
  }
  val localPath = resolveLocalPath(rawUri, uri)
  if (name.isEmpty()) {
    val lastSegment = uri.getLastPathSegment()
    if (lastSegment != null) {
      name = lastSegment!!
    }
  }
  return NativePickedFile(
    name = name,
    uri = rawUri,
    size = size,
    type = mimeType,
    localPath = if (localPath.isNotEmpty()) localPath else ""
  )
}

/**
 * A multi-select result arrives in clipData, which takes precedence over the single data URI.
 * Items without a URI are skipped, and a null intent gives an empty list.
 */
fun collectSelectedFiles(action: String, data: Intent?): UTSArray<Any> {
  val files = UTSArray<Any>()
  if (data == null) {
    return files
  }
  val clipData = data!!.clipData
  if (clipData != null) {
    var index = 0
    val count = clipData!!.itemCount
    while (index < count) {
      val item = clipData!!.getItemAt(index)
      if (item != null) {
        val uri = item!!.uri
        if (uri != null) {
          files.push(buildPickedFile(uri!!, action))
        }
      }
      index += 1
    }
    return files
  }
  val uri = data!!.data
  if (uri != null) {
    files.push(buildPickedFile(uri!!, action))
  }
  return files
}

fun externalFileOpenIdleResult(): Any {
  return success(_uO("consumed" to false))
}

/**
 * A missing path or a failed canonicalization counts as private, so doubtful file URIs are skipped
 * rather than opened. Canonical paths stop "../" segments from escaping the data-directory check.
 */
private fun isAppPrivateFileUri(activity: Activity, uri: Uri): Boolean {
  val path = uri.path ?: return true
  try {
    val targetPath = File(path).canonicalPath
    val dataDirPath = File(activity.applicationInfo.dataDir).canonicalPath
    return targetPath == dataDirPath || targetPath.startsWith(dataDirPath + File.separator)
  } catch (error: Throwable) {
    return true
  }
}

/**
 * Steps through the activity, the intent, the action, URI resolution, the scheme and the privacy
 * checks in turn. Each skip logs its reason and returns a success with consumed false, so callers
 * can poll this without treating "nothing to open" as an error.
 */
fun consumeOpenedFile(): Any {
  val activity = UTSAndroid.uniActivity
  if (activity == null) {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "activity unavailable"
    ))
    return externalFileOpenIdleResult()
  }
  val intent = (activity as Activity).getIntent()
  if (intent == null) {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "intent unavailable"
    ))
    return externalFileOpenIdleResult()
  }
  val action = intent!!.action
  if (
    action != "com.ralrolix.action.OPEN_EXTERNAL_FILE" &&
    action != EXTERNAL_FILE_OPEN_VIEW_ACTION &&
    action != EXTERNAL_FILE_OPEN_SEND_ACTION
  ) {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "unsupported action",
      "action" to (action ?: "")
    ))
    return externalFileOpenIdleResult()
  }
  var uri = intent!!.data
  // For the custom action, the URI comes only from its string extra and replaces any intent data;
  // it is null when the extra is absent.
  if (action == "com.ralrolix.action.OPEN_EXTERNAL_FILE") {
    val externalUri = intent!!.getStringExtra("com.ralrolix.extra.EXTERNAL_FILE_URI")
    uri = if (externalUri != null) Uri.parse(externalUri!!) else null
  }
  // These flags record what the intent carried before the fallbacks ran, and they are used only in
  // the log payloads.
  val hasData = uri != null
  val clipData = intent!!.clipData
  val hasClipData = clipData != null && clipData!!.itemCount > 0
  // When there is no direct URI, the first clip item is used.
  if (uri == null && clipData != null && clipData!!.itemCount > 0) {
    val item = clipData!!.getItemAt(0)
    if (item != null) {
      uri = item!!.uri
    }
  }
  // SEND intents usually carry the file as the EXTRA_STREAM extra rather than as data.
  if (uri == null && action == EXTERNAL_FILE_OPEN_SEND_ACTION) {
    val extras = intent!!.getExtras()
    if (extras != null) {
      val streamValue = extras!!.get(Intent.EXTRA_STREAM)
      if (streamValue != null) {
        uri = streamValue as Uri
      }
    }
  }
  if (uri == null) {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "uri unavailable",
      "action" to action.toString(),
      "hasData" to hasData,
      "hasClipData" to hasClipData
    ))
    return externalFileOpenIdleResult()
  }
  val selectedUri = uri!!
  val scheme = selectedUri.getScheme()?.toString() ?: ""
  // Only content and file URIs are accepted; any other scheme is skipped.
  if (scheme != "content" && scheme != "file") {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "unsupported uri scheme",
      "action" to action.toString(),
      "scheme" to scheme,
      "hasData" to hasData,
      "hasClipData" to hasClipData
    ))
    return externalFileOpenIdleResult()
  }
  // A file URI that points inside the app's own data directory is refused.
  if (scheme == "file" && isAppPrivateFileUri(activity as Activity, selectedUri)) {
    logFilePickerInfo("external file open skipped", _uO(
      "reason" to "file inside app data directory",
      "action" to action.toString(),
      "scheme" to scheme,
      "hasData" to hasData,
      "hasClipData" to hasClipData
    ))
    return externalFileOpenIdleResult()
  }
  try {
    // The file is built before the intent is cleared, so an exception here leaves the intent as it
    // was for a later attempt.
    val file = buildPickedFile(selectedUri, "chooseFile")
    // Clear the launch intent so the same file is not delivered twice.
    intent!!.setAction("")
    intent!!.setData(null)
    intent!!.setClipData(null)
    intent!!.removeExtra("com.ralrolix.extra.EXTERNAL_FILE_URI")
    logFilePickerInfo("external file open consumed", _uO(
      "action" to action.toString(),
      "scheme" to scheme,
      "hasData" to hasData,
      "hasClipData" to hasClipData,
      "name" to file.name,
      "size" to file.size,
      "type" to file.type
    ))
    return success(_uO(
      "consumed" to true,
      "file" to file
    ))
  } catch (error: Throwable) {
    logFilePickerError("external file open failed", _uO(
      "scheme" to scheme,
      "message" to error.toString()
    ))
    return failure(error.toString())
  }
}

/**
 * Registers the listeners, then launches the chooser. Every outcome — result, cancellation, the
 * resume fallback or a launch error — goes through completeActivePicker, while a missing activity
 * calls the callback directly because nothing has been registered yet.
 */
fun invokeNativePicker(action: String, options: UTSJSONObject, callback: (Any) -> Unit): Unit {
  logFilePickerInfo("invoke start", _uO(
    "action" to action,
    "count" to readCount(options),
    "mimeType" to resolveMimeType(action, options),
    "multiple" to useMultipleSelection(action, options)
  ))
  val activity = UTSAndroid.uniActivity
  if (activity == null) {
    callback(failure("activity unavailable"))
    return
  }
  logFilePickerInfo("activity ready", _uO(
    "action" to action
  ))
  // Any action other than image or video uses the file request code.
  var requestCode = REQUEST_CODE_FILE
  if (action === "chooseImage") {
    requestCode = REQUEST_CODE_IMAGE
  } else if (action === "chooseVideo") {
    requestCode = REQUEST_CODE_VIDEO
  }
  // Removes a previous pick's listeners and timer before new ones are stored, so stale listeners
  // cannot complete this pick.
  clearActivePickerCallbacks()
  // Captured by both listeners. A resume is acted on only after a pause seen during this pick, so
  // resumes that happen before the chooser covers the activity are ignored.
  var isPauseObserved = false
  activePickerCallback = callback
  // The app-wide result listener sees every activity result, hence the request-code filter.
  val resultCallback = fun(incomingRequestCode: Int, resultCode: Int, data: Intent?): Unit {
    if (incomingRequestCode != requestCode) {
      return
    }
    logFilePickerInfo("activity result received", _uO(
      "action" to action,
      "requestCode" to incomingRequestCode,
      "resultCode" to resultCode,
      "hasData" to (data != null)
    ))
    if (resultCode != RESULT_OK) {
      completeActivePicker(failure(CANCEL_MESSAGE, PICKER_USER_CANCELLED))
      return
    }
    try {
      val files = collectSelectedFiles(action, data)
      // A success code with no URIs is reported as a failure with the default bridge error code.
      if (numberEquals(files.length, 0)) {
        completeActivePicker(failure(NO_SELECTION_MESSAGE))
        return
      }
      // Video returns a single "file" object, while the other actions return a "files" array even
      // when only one file was chosen.
      if (action === "chooseVideo") {
        logFilePickerInfo("activity result success", _uO(
          "action" to action,
          "fileCount" to 1
        ))
        completeActivePicker(success(_uO("file" to files[0])))
        return
      }
      logFilePickerInfo("activity result success", _uO(
        "action" to action,
        "fileCount" to files.length
      ))
      completeActivePicker(success(_uO("files" to files)))
    } catch (error: Throwable) {
      completeActivePicker(failure(error.toString()))
    }
  }
  // Pauses that arrive after the pick has completed are ignored.
  val pauseCallback = fun(): Unit {
    if (activePickerCallback == null) {
      return
    }
    isPauseObserved = true
    logFilePickerInfo("activity paused for picker", _uO(
      "action" to action,
      "requestCode" to requestCode
    ))
  }
  // If the activity resumes without delivering a result, treat the pick as cancelled after a short delay.
  val resumeCallback = fun(): Unit {
    if (activePickerCallback == null || !isPauseObserved) {
      return
    }
    // Repeated resumes restart the timer instead of arming several.
    val resumeFallbackTimer = activeResumeFallbackTimer
    activeResumeFallbackTimer = null
    if (resumeFallbackTimer != null) {
      clearTimeout(resumeFallbackTimer!!)
    }
    logFilePickerInfo("activity resumed; awaiting picker result", _uO(
      "action" to action,
      "requestCode" to requestCode,
      "fallbackDelayMs" to PICKER_RESUME_FALLBACK_DELAY_MS
    ))
    // If the real result arrives within the delay, completeActivePicker clears this timer. If the
    // timer fires first, the later result finds no callback and is dropped.
    activeResumeFallbackTimer = setTimeout(fun(): Unit {
      activeResumeFallbackTimer = null
      if (activePickerCallback == null) {
        return
      }
      logFilePickerInfo("activity result missing after resume; treating as cancelled", _uO(
        "action" to action,
        "requestCode" to requestCode
      ))
      completeActivePicker(failure(CANCEL_MESSAGE, PICKER_USER_CANCELLED))
    }, PICKER_RESUME_FALLBACK_DELAY_MS)
  }
  // The slots are filled before registration, so if registration or launch throws,
  // completeActivePicker can still unregister whatever was added.
  activeResultCallback = resultCallback
  activePauseCallback = pauseCallback
  activeResumeCallback = resumeCallback
  try {
    UTSAndroid.onAppActivityResult(resultCallback)
    UTSAndroid.onAppActivityPause(pauseCallback)
    UTSAndroid.onAppActivityResume(resumeCallback)
    logFilePickerInfo("picker lifecycle listeners registered", _uO(
      "action" to action,
      "requestCode" to requestCode
    ))
    // GET_CONTENT with CATEGORY_OPENABLE limits the choice to content that can be opened as a
    // stream; the MIME type and multi-select flag come from the options.
    val intent = Intent(Intent.ACTION_GET_CONTENT)
    intent!!.addCategory(Intent.CATEGORY_OPENABLE)
    intent!!.setType(resolveMimeType(action, options))
    intent!!.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, useMultipleSelection(action, options))
    val chooser = Intent.createChooser(intent, "Select File")
    logFilePickerInfo("startActivityForResult", _uO(
      "action" to action,
      "requestCode" to requestCode
    ))
    activity.startActivityForResult(chooser, requestCode)
  } catch (error: Throwable) {
    completeActivePicker(failure(error.toString()))
  }
}

/**
 * params must be a UTSJSONObject; any other value throws here, before any listener is registered.
 */
fun chooseFile(params: Any, callback: (Any) -> Unit): Unit {
  val options = params as UTSJSONObject
  invokeNativePicker("chooseFile", options, callback)
}

fun chooseImage(params: Any, callback: (Any) -> Unit): Unit {
  val options = params as UTSJSONObject
  invokeNativePicker("chooseImage", options, callback)
}

fun chooseVideo(params: Any, callback: (Any) -> Unit): Unit {
  val options = params as UTSJSONObject
  invokeNativePicker("chooseVideo", options, callback)
}

/**
 * Checks happen in order: activity, then a non-blank url, then a uri or localPath; the first one
 * missing ends the call with a single failure.
 */
fun uploadPickedFile(params: Any, callback: (Any) -> Unit): Unit {
  val options = params as UTSJSONObject
  val activity = UTSAndroid.uniActivity
  if (activity == null) {
    callback(uploadFailure(UPLOAD_FAILED_CODE, "activity unavailable"))
    return
  }
  val fileHandle = readStringOption(options, "fileHandle")
  val fileName = readStringOption(options, "fileName", "picked-file")
  val uri = readStringOption(options, "uri")
  val localPath = readStringOption(options, "localPath")
  val url = readStringOption(options, "url").trim()
  val name = readStringOption(options, "name", "file")
  val type = readStringOption(options, "type", "application/octet-stream")
  val total = readNumberOption(options, "size", 0)
  // The timeout is floored before it is passed on as an Int, so 1500.7 becomes 1500; a missing
  // value gives 0.
  val timeout = Math.floor(readNumberOption(options, "timeout", 0))
  val headerJson = readJSONStringOption(options, "headerJson", "header")
  val formDataJson = readJSONStringOption(options, "formDataJson", "formData")
  if (url.isEmpty()) {
    callback(uploadFailure(UPLOAD_FAILED_CODE, "upload url required"))
    return
  }
  if (uri.isEmpty() && localPath.isEmpty()) {
    callback(uploadFailure(UPLOAD_FAILED_CODE, "upload source required"))
    return
  }
  logFilePickerInfo("upload start", _uO(
    "fileHandle" to fileHandle,
    "fileName" to fileName,
    "uri" to uri,
    "localPath" to localPath,
    "url" to url,
    "size" to total,
    "timeout" to timeout,
    "hasHeader" to headerJson.isNotEmpty(),
    "hasFormData" to formDataJson.isNotEmpty()
  ))
  AndroidPickedFileUploader.uploadPickedFile(
    activity as Activity,
    fileHandle,
    uri,
    localPath,
    url,
    fileName,
    name,
    type,
    total.toDouble(),
    timeout.toInt(),
    headerJson,
    formDataJson,
    fun(totalBytesSent: Number, totalBytesExpectedToSend: Number): Unit {
      // The callback fires once for each progress report, and again for the final result, so
      // callers must handle repeated calls.
      callback(uploadProgress(
        normalizeUploadProgress(totalBytesSent, totalBytesExpectedToSend),
        totalBytesSent,
        totalBytesExpectedToSend
      ))
    },
    fun(
      ok: Boolean,
      statusCode: Number,
      responseData: String,
      responseHeader: String,
      errorCode: String,
      errorMessage: String,
    ): Unit {
      if (!ok) {
        // An empty error code from the uploader is replaced with the module's upload failure code.
        callback(uploadFailure(
          if (errorCode.length > 0) errorCode else UPLOAD_FAILED_CODE,
          errorMessage
        ))
        return
      }
      logFilePickerInfo("upload success", _uO(
        "fileHandle" to fileHandle,
        "fileName" to fileName,
        "url" to url,
        "statusCode" to statusCode
      ))
      // The raw header string is parsed here, and the result is null if it is not a JSON object.
      callback(uploadSuccess(statusCode, responseData, parseJSONObject(responseHeader)))
    }
  )
}

fun consumeOpenedFileByJs(): Any {
  return consumeOpenedFile()
}

/**
 * The Kotlin wrapper is stored on fnJS the first time and reused on later calls; every result,
 * including each upload progress event, goes through callback.invoke.
 */
fun chooseFileByJs(params: Any, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: Any): Unit {
      callback.invoke(result)
    }
  }
  chooseFile(params, callback.fnJS as (Any) -> Unit)
}

fun chooseImageByJs(params: Any, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: Any): Unit {
      callback.invoke(result)
    }
  }
  chooseImage(params, callback.fnJS as (Any) -> Unit)
}

fun chooseVideoByJs(params: Any, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: Any): Unit {
      callback.invoke(result)
    }
  }
  chooseVideo(params, callback.fnJS as (Any) -> Unit)
}

fun uploadPickedFileByJs(params: Any, callback: UTSCallback): Unit {
  if (callback.fnJS == null) {
    callback.fnJS = fun(result: Any): Unit {
      callback.invoke(result)
    }
  }
  uploadPickedFile(params, callback.fnJS as (Any) -> Unit)
}
