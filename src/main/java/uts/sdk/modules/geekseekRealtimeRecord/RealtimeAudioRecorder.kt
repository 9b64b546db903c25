/*
 * Captures 16 kHz mono PCM16 microphone audio on a background thread and passes each chunk to
 * callbacks as Base64 with its byte count, plus an RMS level per chunk. All state lives in the
 * companion object, so the process has one session at a time. Start sets sessionActive and
 * launches recordingLoop; stopRecording only clears the flag, and the loop then cleans up and
 * fires the ended callback. Focus loss, read exceptions and negative reads release the AudioRecord
 * and set audioFocusLost. The loop then rebuilds the recorder through recoverAudioRecord, and ends
 * with "error" once the attempts run out.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.util.Log
import io.dcloud.uts.UTSAndroid

import java.util.concurrent.atomic.AtomicBoolean

class RealtimeAudioRecorder {
	companion object {
		private const val TAG = "GeekseekRealtimeRecord"
		private const val SAMPLE_RATE = 16000
		private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
		private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
		/**
		 * 60 attempts, each followed by a 500 ms pause when it fails, give recovery roughly 30
		 * seconds before the session ends with "error".
		 */
		private const val RECOVERY_MAX_ATTEMPTS = 60
		private const val RECOVERY_RETRY_DELAY_MS = 500L

		/**
		 * True from a successful start until stopRecording, recovery exhaustion or cleanup;
		 * recordingLoop runs only while it is true.
		 */
		private val sessionActive = AtomicBoolean(false)
		/**
		 * Marks that the recorder must be rebuilt; recordingLoop checks it on every pass.
		 */
		private val audioFocusLost = AtomicBoolean(false)

		@Volatile
		private var audioRecord: AudioRecord? = null

		@Volatile
		private var recordingThread: Thread? = null

		@Volatile
		private var audioChunkCallback: ((String, Int) -> Unit)? = null

		@Volatile
		private var endedCallback: ((String, String) -> Unit)? = null

		@Volatile
		private var audioLevelCallback: ((Number) -> Unit)? = null

		@Volatile
		private var meteringOnly: Boolean = false

		@Volatile
		private var lastErrorMsg: String = ""

		@Volatile
		private var endReason: String = "stopped"

		@Volatile
		private var chunkCounter: Int = 0

		@Volatile
		private var audioContext: Context? = null

		@Volatile
		private var audioManager: AudioManager? = null

		@Volatile
		private var audioFocusRequest: AudioFocusRequest? = null

		/**
		 * Events are ignored once the session is inactive. On any loss the recorder is released
		 * from the listener's thread while the loop may be reading, and the loop recovers when it
		 * sees the flag or a null recorder.
		 */
		private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
			if (!sessionActive.get()) return@OnAudioFocusChangeListener

			when (focusChange) {
				AudioManager.AUDIOFOCUS_GAIN -> {
					// Clearing the flag does not recreate anything; if the recorder was released,
					// the loop still recovers because audioRecord is null.
					if (audioFocusLost.compareAndSet(true, false)) {
						Log.w(TAG, "[shell-host][geekseek-realtime-record] audio focus gained, recorder recovery will continue")
					}
				}
				AudioManager.AUDIOFOCUS_LOSS,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
					// The session stays active; the recording loop recreates the recorder
					audioFocusLost.set(true)
					releaseAudioRecordOnly()
					Log.w(TAG, "[shell-host][geekseek-realtime-record] audio focus lost, retaining stream: change=$focusChange")
				}
			}
		}

		@JvmStatic
		fun setAudioChunkCallback(callback: ((String, Int) -> Unit)?) {
			audioChunkCallback = callback
		}

		@JvmStatic
		fun setEndedCallback(callback: ((String, String) -> Unit)?) {
			endedCallback = callback
		}

		@JvmStatic
		fun setAudioLevelCallback(callback: ((Number) -> Unit)?) {
			audioLevelCallback = callback
		}

		/**
		 * Starts with the host's context, so audio focus is requested, and with a level event per
		 * chunk; meteringOnly leaves the chunks unencoded.
		 */
		@JvmStatic
		fun startRecordingWithMetering(meteringOnly: Boolean): Boolean {
			// Set before the active check, so calling this during a session switches the running
			// loop's mode and still returns true.
			this.meteringOnly = meteringOnly
			return startRecordingWithContext(UTSAndroid.getAppContext())
		}

		/** RMS of little-endian PCM16 samples, 0..1. */
		private fun pcm16Level(chunk: ByteArray, size: Int): Double {
			// An odd trailing byte is ignored: size 5 gives 2 samples.
			val samples = size / 2
			if (samples == 0) return 0.0
			var sum = 0.0
			for (i in 0 until samples) {
				// Low byte first, high byte signed: bytes 0x00, 0x80 give -32768, and a chunk made
				// only of that sample yields level 1.0.
				val sample = ((chunk[i * 2 + 1].toInt() shl 8) or (chunk[i * 2].toInt() and 0xff)).toShort().toDouble()
				sum += sample * sample
			}
			return minOf(1.0, Math.sqrt(sum / samples) / 32768.0)
		}

		@JvmStatic
		fun isRecording(): Boolean {
			return sessionActive.get()
		}

		@JvmStatic
		fun getLastErrorMsg(): String {
			return lastErrorMsg
		}

		@JvmStatic
		fun startRecording(): Boolean {
			// Without a context no audio focus is requested. The metering flag is reset only when
			// idle, so an active metering session is left alone.
			if (!sessionActive.get()) meteringOnly = false
			return startRecordingWithContext(null)
		}

		private fun startRecordingWithContext(context: Context?): Boolean {
			Log.d(TAG, "[shell-host][geekseek-realtime-record] startRecording requested")
			if (sessionActive.get()) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] startRecording ignored because session is already active")
				return true
			}

			try {
				// Falls back to the given context when it has no application context; null keeps
				// focus handling off.
				audioContext = context?.applicationContext ?: context
				val minBufferSize = AudioRecord.getMinBufferSize(
					SAMPLE_RATE,
					CHANNEL_CONFIG,
					AUDIO_FORMAT
				)
				// 3200 * 2 = 6400 bytes, which is 3200 samples or 200 ms at 16 kHz mono 16-bit; a
				// larger platform minimum wins. Each read fills at most this many bytes.
				val bufferSize = maxOf(minBufferSize, 3200 * 2)
				Log.d(
					TAG,
					"[shell-host][geekseek-realtime-record] AudioRecord config sampleRate=$SAMPLE_RATE channelConfig=$CHANNEL_CONFIG format=$AUDIO_FORMAT minBufferSize=$minBufferSize bufferSize=$bufferSize"
				)

				audioRecord = createAudioRecord(bufferSize)
				endReason = "stopped"
				lastErrorMsg = ""
				chunkCounter = 0
				audioFocusLost.set(false)
				// The focus result is ignored here, and the listener drops events until
				// sessionActive is set on the next line.
				requestAudioFocus()
				sessionActive.set(true)
				// The thread starts after sessionActive is true, otherwise the loop would exit at
				// once.
				recordingThread = Thread {
					recordingLoop(bufferSize)
				}.apply {
					name = "RealtimeAudioRecordThread"
					start()
				}
				Log.d(TAG, "[shell-host][geekseek-realtime-record] startRecording success")
				return true
			} catch (e: Throwable) {
				// On failure the ended callback fires with "error" before cleanup, on the caller's
				// thread.
				lastErrorMsg = e.message ?: "start recording failed"
				Log.e(TAG, "[shell-host][geekseek-realtime-record] startRecording failed: $lastErrorMsg", e)
				endReason = "error"
				emitEnded("error", lastErrorMsg)
				cleanupRecorder()
				return false
			}
		}

		@JvmStatic
		fun stopRecording(reason: String): Boolean {
			Log.d(TAG, "[shell-host][geekseek-realtime-record] stopRecording requested reason=$reason active=${sessionActive.get()}")
			if (!sessionActive.get()) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] stopRecording ignored because no active session")
				return false
			}

			// Only flags change here: the recording thread finishes its current read, then cleans
			// up and reports this reason asynchronously. True means the stop was requested, not
			// completed.
			endReason = reason
			audioFocusLost.set(false)
			sessionActive.set(false)
			return true
		}

		private fun createAudioRecord(bufferSize: Int): AudioRecord {
			val record = AudioRecord(
				MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE,
				CHANNEL_CONFIG,
				AUDIO_FORMAT,
				bufferSize
			)
			// Throwing lets both start and recovery handle an unusable recorder through their own
			// catch blocks.
			if (record.state != AudioRecord.STATE_INITIALIZED) {
				try {
					record.release()
				} catch (_: Throwable) {
					// ignore
				}
				throw IllegalStateException("AudioRecord initialization failed")
			}
			return record
		}

		private fun requestAudioFocus(): Boolean {
			// With no context this reports success without any request, so recovery goes straight
			// to recreating the recorder.
			val context = audioContext ?: return true
			// The manager is cached until abandonAudioFocus clears it.
			val manager = audioManager ?: (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager).also {
				audioManager = it
			} ?: return false

			return try {
				val focusResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Built once and reused across recovery attempts: transient gain with media
					// usage and speech content.
					val request = audioFocusRequest ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
						.setAudioAttributes(
							AudioAttributes.Builder()
								.setUsage(AudioAttributes.USAGE_MEDIA)
								.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
								.build()
						)
						.setOnAudioFocusChangeListener(audioFocusChangeListener)
						.build()
						.also {
							audioFocusRequest = it
						}
					manager.requestAudioFocus(request)
				} else {
					@Suppress("DEPRECATION")
					manager.requestAudioFocus(
						audioFocusChangeListener,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
					)
				}
				Log.d(TAG, "[shell-host][geekseek-realtime-record] requestAudioFocus result=$focusResult")
				focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
			} catch (e: Throwable) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] requestAudioFocus failed: ${e.message}")
				false
			}
		}

		private fun abandonAudioFocus() {
			val manager = audioManager ?: return
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					audioFocusRequest?.let { manager.abandonAudioFocusRequest(it) }
				} else {
					@Suppress("DEPRECATION")
					manager.abandonAudioFocus(audioFocusChangeListener)
				}
			} catch (e: Throwable) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] abandonAudioFocus failed: ${e.message}")
			} finally {
				// Clearing the context means later focus requests are skipped until a new start
				// supplies one.
				audioFocusRequest = null
				audioManager = null
				audioContext = null
			}
		}

		private fun releaseAudioRecordOnly() {
			// The field is cleared before stop and release so that the loop sees null and
			// recovers. Errors from either call are logged and swallowed.
			val record = audioRecord ?: return
			audioRecord = null
			try {
				if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
					record.stop()
				}
			} catch (e: Throwable) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] releaseAudioRecordOnly stop failed: ${e.message}")
			}
			try {
				record.release()
			} catch (e: Throwable) {
				Log.w(TAG, "[shell-host][geekseek-realtime-record] releaseAudioRecordOnly release failed: ${e.message}")
			}
		}

		private fun recoverAudioRecord(bufferSize: Int): Boolean {
			var attempt = 0
			// Focus refusals and failed creations both use up attempts; clearing sessionActive
			// ends the wait early.
			while (sessionActive.get() && attempt < RECOVERY_MAX_ATTEMPTS) {
				attempt += 1
				if (!requestAudioFocus()) {
					Log.w(TAG, "[shell-host][geekseek-realtime-record] recorder recovery waiting for audio focus: attempt=$attempt")
					try {
						Thread.sleep(RECOVERY_RETRY_DELAY_MS)
					} catch (_: InterruptedException) {
						// ignore
					}
					continue
				}

				// Any old recorder is released before a new one is created.
				releaseAudioRecordOnly()
				try {
					val record = createAudioRecord(bufferSize)
					record.startRecording()
					// Published only after startRecording succeeds, so the loop never reads from a
					// recorder that failed to start.
					audioRecord = record
					audioFocusLost.set(false)
					Log.w(TAG, "[shell-host][geekseek-realtime-record] recorder recovery succeeded: attempt=$attempt")
					return true
				} catch (e: Throwable) {
					Log.w(TAG, "[shell-host][geekseek-realtime-record] recorder recovery failed: attempt=$attempt message=${e.message}")
					audioFocusLost.set(true)
					try {
						Thread.sleep(RECOVERY_RETRY_DELAY_MS)
					} catch (_: InterruptedException) {
						// ignore
					}
				}
			}

			lastErrorMsg = "AudioRecord recovery timed out"
			endReason = "error"
			Log.e(TAG, "[shell-host][geekseek-realtime-record] recorder recovery exhausted")
			return false
		}

		private fun recordingLoop(bufferSize: Int) {
			val buffer = ByteArray(bufferSize)

			try {
				// Starts the recorder built by startRecordingWithContext. If the focus listener
				// already released it, this is skipped and the loop recovers on its first pass.
				if (audioRecord?.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
					audioRecord?.startRecording()
				}
				Log.d(TAG, "[shell-host][geekseek-realtime-record] AudioRecord started")
				while (sessionActive.get()) {
					if (audioFocusLost.get() || audioRecord == null) {
						// Exhausted recovery ends the session, and the finally block reports
						// "error".
						if (!recoverAudioRecord(bufferSize)) {
							sessionActive.set(false)
							break
						}
					}

					// The recorder can become null between the check above and here if the
					// listener releases it; the loop then simply goes round again.
					val record = audioRecord ?: continue
					val bytesRead = try {
						record.read(buffer, 0, buffer.size)
					} catch (e: Throwable) {
						lastErrorMsg = e.message ?: "AudioRecord read failed"
						Log.w(TAG, "[shell-host][geekseek-realtime-record] AudioRecord read threw, retaining stream: ${e.message}")
						audioFocusLost.set(true)
						releaseAudioRecordOnly()
						continue
					}

					if (bytesRead > 0) {
						chunkCounter += 1
						// Copied because buffer is reused by the next read and callbacks need an
						// exact-length array.
						val chunk = buffer.copyOfRange(0, bytesRead)
						if (!meteringOnly) {
							val base64Audio = Base64.encodeToString(chunk, Base64.NO_WRAP)
							audioChunkCallback?.invoke(base64Audio, bytesRead)
						}
						// The level is emitted even in metering-only mode, where it is the only
						// output.
						audioLevelCallback?.invoke(pcm16Level(chunk, bytesRead))
						// Logs the first three chunks and then every 20th.
						if (chunkCounter <= 3 || chunkCounter % 20 == 0) {
							Log.d(TAG, "[shell-host][geekseek-realtime-record] chunk emitted size=$bytesRead count=$chunkCounter")
						}
					} else if (bytesRead < 0) {
						lastErrorMsg = "AudioRecord read error: $bytesRead"
						Log.w(TAG, "[shell-host][geekseek-realtime-record] AudioRecord read interrupted, retaining stream: error=$bytesRead")
						audioFocusLost.set(true)
						releaseAudioRecordOnly()
					}
				}
			} catch (e: Throwable) {
				lastErrorMsg = e.message ?: "recording error"
				endReason = "error"
				Log.e(TAG, "[shell-host][geekseek-realtime-record] recordingLoop failed: $lastErrorMsg", e)
			} finally {
				// Cleanup runs before the callback, so isRecording is already false when the ended
				// callback fires; the message is non-empty only for "error".
				cleanupRecorder()
				emitEnded(endReason, if (endReason == "error") lastErrorMsg else "")
			}
		}

		/**
		 * Shared by start failure and loop exit: it releases the recorder, clears both flags,
		 * abandons focus and forgets the context.
		 */
		private fun cleanupRecorder() {
			Log.d(
				TAG,
				"[shell-host][geekseek-realtime-record] cleanupRecorder start active=${sessionActive.get()} count=$chunkCounter reason=$endReason"
			)
			releaseAudioRecordOnly()
			recordingThread = null
			sessionActive.set(false)
			audioFocusLost.set(false)
			abandonAudioFocus()
			Log.d(TAG, "[shell-host][geekseek-realtime-record] cleanupRecorder done")
		}

		private fun emitEnded(reason: String, message: String) {
			Log.d(TAG, "[shell-host][geekseek-realtime-record] emitEnded reason=$reason message=$message")
			// Runs on the recording thread when the loop ends, and on the caller's thread when
			// start fails.
			endedCallback?.invoke(reason, message)
		}
	}
}
