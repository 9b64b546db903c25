/*
 * Runs one realtime recording session at a time over a recorder object, and passes its audio
 * chunks, level readings and end notice to a callback as events. Session state lives in top-level
 * variables. Start fills them and registers three recorder callbacks, each holding a generation
 * number. resetState clears the state and raises the generation, so later callbacks from an
 * earlier session do nothing. The ended event fires at most once per session, and stop reports
 * alreadyStopped when the session is gone or the recorder is idle.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.rem

val DEFAULT_UTS_LOG_THRESHOLD = "debug"
/**
 * Empty means no session is active; start refuses while it is non-empty, and stop compares it with
 * the request's id.
 */
var currentRequestId: String = ""
var currentCallback: ((RealtimeRecordEvent) -> Unit)? = null
/**
 * Per-session chunk counter, raised before each chunk event, so the first chunk carries seq 1.
 */
var currentSeq: Number = 0
/**
 * Set once the ended event goes out, so later chunk, level and ended callbacks for this session
 * are dropped.
 */
var currentEnded = false
/**
 * Raised by each start and each reset; a recorder callback acts only while this still equals the
 * value it captured at start.
 */
var currentGeneration: Number = 0

/**
 * Null and the empty string count as no payload, so the log line is printed without a second
 * argument.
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
 * Unknown levels rank 4, above error, so they pass every threshold except silent.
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
	if (threshold == "silent") {
		return false
	}
	// Example: level info ranks 1 and threshold warn ranks 2, so 1 >= 2 fails and the line is
	// dropped; with the default debug threshold every level passes.
	return resolveLogOrder(level) >= resolveLogOrder(threshold)
}

fun resolveRuntimeThreshold(): String {
	return DEFAULT_UTS_LOG_THRESHOLD
}

fun normalizeModuleTag(moduleTag: String): String {
	val normalized = moduleTag.trim()
	if (normalized.length > 0) {
		return normalized
	}
	return "app"
}

fun normalizeMessage(message: String): String {
	val normalized = message.trim()
	if (normalized.length > 0) {
		return normalized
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
 * Example: a blank tag, level warn and an empty message give "[GSHELL][app][WARN] event"; any
 * level other than error, warn or info is tagged DEBUG.
 */
fun buildPrefix(moduleTag: String, level: String, message: String): String {
	return "[GSHELL][" + normalizeModuleTag(moduleTag) + "][" + normalizeLevelTag(level) + "] " + normalizeMessage(message)
}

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

fun logInfo(moduleTag: String, message: String, payload: Any? = null) {
	emitLogInfo(moduleTag, message, payload)
}

fun logWarn(moduleTag: String, message: String, payload: Any? = null) {
	emitLogWarn(moduleTag, message, payload)
}

/**
 * Clears the session and detaches all three recorder callbacks; raising the generation means any
 * old-session callback closure that runs afterwards fails its generation check.
 */
@Synchronized
fun resetState() {
	currentGeneration += 1
	currentRequestId = ""
	currentCallback = null
	currentSeq = 0
	currentEnded = false
	RealtimeAudioRecorder.setAudioChunkCallback(null)
	RealtimeAudioRecorder.setEndedCallback(null)
	RealtimeAudioRecorder.setAudioLevelCallback(null)
}

/**
 * Sends only while a session with a callback is live and not yet ended. currentEnded is set before
 * invoking, so a re-entrant call returns early. The finally block resets state even if the
 * callback throws.
 */
fun emitEnded(reason: String, message: String = "") {
	if (currentEnded || currentRequestId.length == 0 || currentCallback == null) {
		return
	}
	logInfo("realtime-record", "emit ended", _uO("requestId" to currentRequestId, "reason" to reason, "message" to message))
	currentEnded = true
	try {
		currentCallback?.invoke(RealtimeRecordEvent("ended", _uO("requestId" to currentRequestId, "timestamp" to Date.now(), "reason" to reason, "message" to message)))
	} finally {
		resetState()
	}
}

/**
 * Reports a stop on an idle recorder as success. An ended event with reason stopped goes out only
 * if the session still has a live callback; otherwise the state is just cleared.
 */
fun finishAlreadyStopped(options: RealtimeRecordStopOptions, requestMatches: Boolean): UTSJSONObject {
	logWarn("realtime-record", "stop confirmed recorder is already inactive", _uO("requestId" to options.requestId, "activeRequestId" to currentRequestId))
	if (requestMatches && currentCallback != null && !currentEnded) {
		emitEnded("stopped")
	} else {
		resetState()
	}
	return _uO("requestId" to options.requestId, "success" to true, "alreadyStopped" to true)
}

@Synchronized
fun startRealtimeRecord(options: RealtimeRecordStartInput, callback: (RealtimeRecordEvent) -> Unit): RealtimeRecordStarted {
	logInfo("realtime-record", "start request", _uO("requestId" to options.requestId))
	// A leftover requestId or a recorder still running both count as a conflict, and nothing is
	// changed before throwing.
	if (currentRequestId.length > 0 || RealtimeAudioRecorder.isRecording()) {
		logWarn("realtime-record", "start already running", _uO("requestId" to options.requestId, "activeRequestId" to currentRequestId))
		throw UTSError("RECORDING_CONFLICT")
	}

	currentRequestId = options.requestId
	currentCallback = callback
	currentSeq = 0
	currentEnded = false
	// This session's generation, captured by the three callbacks below.
	val generation = currentGeneration + 1
	currentGeneration = generation

	RealtimeAudioRecorder.setAudioChunkCallback({ base64: String, size: Number ->
		// 用 generation 拦截旧会话的回调，避免串到下一轮。
		if (!numberEquals(generation, currentGeneration) || currentEnded || options.meteringOnly == true) return@setAudioChunkCallback
		// With the check above, metering-only sessions never get chunk events, and empty or
		// zero-size chunks are skipped without raising seq.
		if (size <= 0 || base64.length == 0 || currentRequestId.length == 0 || currentCallback == null) return@setAudioChunkCallback

		currentSeq += 1
		// Logs chunks 1 to 3 and then every 20th (20, 40, ...).
		if (currentSeq <= 3 || numberEquals(currentSeq.rem(20), 0)) {
			logInfo("realtime-record", "chunk", _uO("requestId" to currentRequestId, "seq" to currentSeq, "size" to size))
		}
		currentCallback?.invoke(
			RealtimeRecordEvent(
				event = "chunk",
				data = _uO(
					"requestId" to currentRequestId,
					"seq" to currentSeq,
					"timestamp" to Date.now(),
					"base64" to base64,
					"size" to size,
				)
			)
		)
	})

	RealtimeAudioRecorder.setEndedCallback({ reason: String, message: String ->
		// native ended 也必须跟着同一代次走，不能让老录音的收尾覆盖新录音状态。
		if (!numberEquals(generation, currentGeneration) || currentEnded) return@setEndedCallback
		emitEnded(reason, message)
	})

	RealtimeAudioRecorder.setAudioLevelCallback({ level: Number ->
		// 电平通道同样按代次隔离，避免老录音残留电平串到当前会话。
		if (!numberEquals(generation, currentGeneration) || currentEnded) return@setAudioLevelCallback
		if (currentRequestId.length == 0 || currentCallback == null) return@setAudioLevelCallback

		currentCallback?.invoke(
			RealtimeRecordEvent(
				event = "level",
				data = _uO(
					"requestId" to currentRequestId,
					"timestamp" to Date.now(),
					"level" to level,
				)
			)
		)
	})

	// A null meteringOnly is passed as false.
	val started = RealtimeAudioRecorder.startRecordingWithMetering(options.meteringOnly == true)
	logInfo("realtime-record", "start native result", _uO("requestId" to options.requestId, "started" to started))

	// A failed start is reported through an ended event with reason error, which also resets the
	// state; the descriptor below is still returned.
	if (!started) {
		val errorMsg = RealtimeAudioRecorder.getLastErrorMsg()
		logWarn("realtime-record", "start native failed", _uO("requestId" to options.requestId, "lastError" to errorMsg))
		emitEnded("error", if (errorMsg.length > 0) errorMsg else "start recording failed")
	}

	return RealtimeRecordStarted(options.requestId, 16000, 1, "pcm16le")
}

/**
 * Stop is matched by requestId. A different or absent session gets success with alreadyStopped,
 * and current state is left untouched.
 */
val stopRealtimeRecord = fun(options: RealtimeRecordStopOptions): UTSJSONObject {
	logInfo("realtime-record", "stop request", _uO("requestId" to options.requestId))
	val sameSession = currentRequestId.length > 0 && currentRequestId == options.requestId
	if (!sameSession) {
		return _uO("requestId" to options.requestId, "success" to true, "alreadyStopped" to true)
	}

	if (!RealtimeAudioRecorder.isRecording()) {
		return finishAlreadyStopped(options, sameSession)
	}

	val stopped = RealtimeAudioRecorder.stopRecording("stopped")
	logInfo("realtime-record", "stop native result", _uO("requestId" to options.requestId, "stopped" to stopped))

	// A false result while the recorder still runs throws the recorder's last message; if it has
	// stopped anyway, it is handled as already stopped.
	if (!stopped) {
		if (RealtimeAudioRecorder.isRecording()) {
			val errorMsg = RealtimeAudioRecorder.getLastErrorMsg()
			throw UTSError(if (errorMsg.length > 0) errorMsg else "stop recording failed")
		}
		return finishAlreadyStopped(options, sameSession)
	}

	return _uO("requestId" to options.requestId, "success" to true)
}

fun supportsRealtimeLevelMeterByJs(): Boolean {
	return supportsRealtimeLevelMeter()
}

/**
 * Turns the JSON-object arguments into the typed start input and hands off to startRealtimeRecord.
 */
fun startRealtimeRecordByJs(options: RealtimeRecordStartInputJSONObject, callback: UTSCallback): RealtimeRecordStarted {
	val input = RealtimeRecordStartInput(options.requestId, options.meteringOnly)
	// 首次调用时为 JS 回调生成包装函数并缓存到 fnJS，之后复用
	if (callback.fnJS == null) {
		callback.fnJS = fun(event: RealtimeRecordEvent) {
			callback(event)
		}
	}
	return startRealtimeRecord(input, callback.fnJS as (payload: RealtimeRecordEvent) -> Unit)
}

fun stopRealtimeRecordByJs(options: RealtimeRecordStopOptionsJSONObject): UTSJSONObject {
	return stopRealtimeRecord(RealtimeRecordStopOptions(options.requestId))
}

/**
 * Always reports that level events are supported.
 */
fun supportsRealtimeLevelMeter(): Boolean {
	return true
}
