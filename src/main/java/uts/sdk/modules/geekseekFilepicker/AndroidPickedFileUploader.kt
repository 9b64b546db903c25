/*
 * Uploads a picked file as a multipart/form-data POST on a background thread and reports progress
 * and the final result back on the main thread. The public entry starts a plain thread that runs
 * executeUpload. That method parses the header and form-data JSON and opens an HttpURLConnection.
 * When the file size is known, it computes the exact body length so it can choose fixed-length or
 * chunked streaming. It then writes the text fields, the file part preamble, the file bytes and
 * the closing boundary. The same builder methods produce the part text both for writing and for
 * the length sum, so the two must stay in step, and both callbacks are posted through one
 * main-looper Handler.
 */
package uts.sdk.modules.geekseekFilepicker

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AndroidPickedFileUploader {
    companion object {
        /**
         * Bound to the main looper, so progress and completion callbacks run on the UI thread even
         * though the upload runs on a worker thread.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
        private const val RESPONSE_BUFFER_SIZE = 64 * 1024
        /**
         * Upper limit for the upload buffer and the chunk length, also used whole when the file
         * size is unknown.
         */
        private const val MAX_BUFFER_SIZE = 1024 * 1024
        /**
         * A request body longer than 256 MiB, or of unknown length, is sent in chunked mode
         * instead of fixed-length mode.
         */
        private const val MAX_FIXED_LENGTH_STREAMING_BYTES = 256 * 1024 * 1024L

        /**
         * Returns at once, and only the application context is handed to the worker thread. Any
         * Throwable escaping executeUpload, such as a JSON, URL, file or network error, becomes a
         * single completion with ok false, status 0 and code FILEPICKER_UPLOAD_FAILED. An HTTP
         * error status is not a throwable and is reported by executeUpload itself.
         */
        @JvmStatic
        fun uploadPickedFile(
            activity: Activity,
            fileHandle : String,
            uri : String,
            localPath : String,
            url : String,
            fileName : String,
            fieldName : String,
            mimeType : String,
            fileSize : Double,
            timeoutMs : Int,
            headerJson : String,
            formDataJson: String,
            progressCallback: ((Double, Double) -> Unit)?,
            completionCallback: (Boolean, Int, String, String, String, String) -> Unit,
        ) {
            val appContext = activity.applicationContext
            Thread {
                try {
                    executeUpload(
                        appContext,
                        fileHandle,
                        uri,
                        localPath,
                        url,
                        fileName,
                        fieldName,
                        mimeType,
                        fileSize,
                        timeoutMs,
                        headerJson,
                        formDataJson,
                        progressCallback,
                        completionCallback
                    )
                } catch (error: Throwable) {
                    postCompletion(
                        completionCallback,
                        false,
                        0,
                        "",
                        "",
                        "FILEPICKER_UPLOAD_FAILED",
                        error.message ?: "uploadPickedFile failed"
                    )
                }
            }.start()
        }

        /**
         * Runs on the worker thread. When it returns normally it has posted exactly one completion
         * with ok true. Otherwise it throws to uploadPickedFile, which posts the failure. The
         * finally block closes every stream either way.
         */
        private fun executeUpload(
            context: Context,
            fileHandle : String,
            uri : String,
            localPath : String,
            url : String,
            fileName : String,
            fieldName : String,
            mimeType : String,
            fileSize : Double,
            timeoutMs : Int,
            headerJson : String,
            formDataJson: String,
            progressCallback: ((Double, Double) -> Unit)?,
            completionCallback: (Boolean, Int, String, String, String, String) -> Unit,
        ) {
            // For example, 1234.9 becomes 1234, while 0 or -5 become 0, which means "unknown" from
            // here on.
            val contentLength = normalizeExpectedSize(fileSize)
            // A 10240-byte file gets a 10240-byte buffer, a 5 MiB file gets 1 MiB, and an unknown
            // size gets 1 MiB.
            val bufferSize = resolveBufferSize(contentLength)
            val boundary = buildBoundary(fileHandle)
            // A malformed JSON string throws here, before any connection is opened.
            val headers = parseJsonRecord(headerJson)
            val formData = parseJsonRecord(formDataJson)
            var connection: HttpURLConnection? = null
            var inputStream: InputStream? = null
            var outputStream: BufferedOutputStream? = null
            var fileInputStream: BufferedInputStream? = null
            var responseStream: InputStream? = null
            try {
                // A URL whose connection is not HTTP(S) is rejected here, and a malformed URL
                // makes the URL constructor throw.
                val uploadConnection = (URL(url).openConnection() as? HttpURLConnection)
                    ?: throw IllegalStateException("upload connection unavailable: $url")
                connection = uploadConnection
                uploadConnection.doInput = true
                uploadConnection.doOutput = true
                uploadConnection.useCaches = false
                uploadConnection.requestMethod = "POST"
                // A timeout of zero or less leaves the connection's default timeouts in place.
                if (timeoutMs > 0) {
                    uploadConnection.connectTimeout = timeoutMs
                    uploadConnection.readTimeout = timeoutMs
                }
                // Returns -1 when the file size is unknown, which forces chunked mode below.
                val requestContentLength = resolveMultipartContentLength(
                    boundary,
                    formData,
                    fieldName,
                    fileName,
                    mimeType,
                    contentLength
                )
                // The streaming mode must be chosen before the output stream is opened. In
                // fixed-length mode the bytes written must total exactly this length, or the
                // request fails.
                if (shouldUseFixedLengthStreamingMode(requestContentLength)) {
                    uploadConnection.setFixedLengthStreamingMode(requestContentLength)
                } else {
                    uploadConnection.setChunkedStreamingMode(bufferSize)
                }
                // Any caller-supplied Content-Type, in any letter case, is dropped, because the
                // multipart header with this request's boundary has to be the one sent.
                headers.forEach { entry ->
                    if (!entry.key.equals("content-type", true)) {
                        uploadConnection.setRequestProperty(entry.key, entry.value)
                    }
                }
                uploadConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

                inputStream = openSourceStream(context, uri, localPath)
                fileInputStream = BufferedInputStream(inputStream, bufferSize)
                outputStream = BufferedOutputStream(uploadConnection.outputStream, bufferSize)
                // Fields are written in map iteration order, the same order
                // resolveMultipartContentLength summed them in.
                formData.forEach { entry ->
                    writeTextField(outputStream, boundary, entry.key, entry.value)
                }
                writeFilePreamble(outputStream, boundary, fieldName, fileName, mimeType)
                val buffer = ByteArray(bufferSize)
                var totalUploaded = 0L
                // A read of -1 ends the loop. A zero-length read is retried without writing
                // anything.
                var bytesRead = fileInputStream.read(buffer)
                while (bytesRead >= 0) {
                    if (bytesRead == 0) {
                        bytesRead = fileInputStream.read(buffer)
                        continue
                    }
                    outputStream.write(buffer, 0, bytesRead)
                    totalUploaded += bytesRead.toLong()
                    // Progress counts only file bytes handed to the buffered stream, not multipart
                    // overhead or bytes confirmed on the network. The expected total is 0 when the
                    // size was unknown.
                    postProgress(progressCallback, totalUploaded.toDouble(), contentLength.toDouble())
                    bytesRead = fileInputStream.read(buffer)
                }
                // The CRLF ends the file part. The boundary with trailing "--" then closes the
                // whole body.
                writeText(outputStream, "\r\n")
                writeText(outputStream, "--$boundary--\r\n")
                outputStream.flush()
                // Reading responseCode completes the request and waits for the status line.
                val statusCode = uploadConnection.responseCode
                // Statuses of 400 and above are read from errorStream, which may be null.
                // readStreamText turns null into an empty string.
                responseStream = if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    uploadConnection.errorStream
                } else {
                    uploadConnection.inputStream
                }
                // ok is true here even for 4xx or 5xx responses, so the caller must check
                // statusCode. The whole response body is read into memory as UTF-8 text on this
                // thread.
                postCompletion(
                    completionCallback,
                    true,
                    statusCode,
                    readStreamText(responseStream),
                    encodeHeaders(uploadConnection.headerFields),
                    "",
                    ""
                )
            } finally {
                // Each close is attempted even if an earlier one fails, and the connection is
                // disconnected last.
                closeQuietly(outputStream)
                closeQuietly(fileInputStream)
                closeQuietly(inputStream)
                closeQuietly(responseStream)
                connection?.disconnect()
            }
        }

        private fun resolveBufferSize(fileSize: Long): Int {
            if (fileSize <= 0L) {
                return MAX_BUFFER_SIZE
            }
            // fileSize is already above zero here, so coerceAtLeast(1) never changes the result.
            return fileSize.coerceAtMost(MAX_BUFFER_SIZE.toLong()).toInt().coerceAtLeast(1)
        }

        private fun buildBoundary(fileHandle: String): String {
            return "----example-filepicker-${fileHandle}-${System.currentTimeMillis()}"
        }

        /**
         * Turns a flat JSON object into an ordered string map. Empty or whitespace-only input
         * gives an empty map. Blank keys and JSON null values are skipped. Every other value is
         * converted with toString(10), and invalid JSON throws.
         */
        private fun parseJsonRecord(rawJson: String): LinkedHashMap<String, String> {
            val normalizedRawJson = rawJson.trim()
            if (normalizedRawJson.isEmpty()) {
                return LinkedHashMap()
            }
            val result = LinkedHashMap<String, String>()
            val json = JSONObject(normalizedRawJson)
            json.keys().forEach { key ->
                if (key.isBlank()) {
                    return@forEach
                }
                val value = json.opt(key)
                if (value == null || numberEquals(value, JSONObject.NULL)) {
                    return@forEach
                }
                result[key] = value.toString(10)
            }
            return result
        }

        private fun openSourceStream(context: Context, uri: String, localPath: String): InputStream {
            if (uri.startsWith("content://")) {
                return context.contentResolver.openInputStream(Uri.parse(uri))
                    ?: throw IllegalStateException("cannot open content stream: $uri")
            }
            val normalizedPath = normalizePath(localPath, uri)
            if (normalizedPath.isBlank()) {
                throw IllegalStateException("cannot resolve local stream path")
            }
            return FileInputStream(File(normalizedPath))
        }

        private fun normalizePath(localPath: String, uri: String): String {
            val normalizedLocalPath = localPath.trim()
            if (normalizedLocalPath.isNotEmpty()) {
                return normalizedLocalPath.removePrefix("file://")
            }
            val normalizedUri = uri.trim()
            if (normalizedUri.startsWith("file://")) {
                return normalizedUri.removePrefix("file://")
            }
            if (normalizedUri.startsWith("/")) {
                return normalizedUri
            }
            return ""
        }

        private fun writeTextField(outputStream: BufferedOutputStream, boundary: String, key: String, value: String) {
            writeText(outputStream, buildTextFieldContent(boundary, key, value))
        }

        private fun writeFilePreamble(
            outputStream: BufferedOutputStream,
            boundary: String,
            fieldName: String,
            fileName: String,
            mimeType: String
        ) {
            writeText(outputStream, buildFilePreambleContent(boundary, fieldName, fileName, mimeType))
        }

        /**
         * All multipart text is encoded as UTF-8, which is the same encoding utf8Length measures.
         */
        private fun writeText(outputStream: BufferedOutputStream, value: String) {
            outputStream.write(value.toByteArray(Charsets.UTF_8))
        }

        /**
         * Key and value are inserted verbatim between the boundary line and the closing CRLF.
         */
        private fun buildTextFieldContent(boundary: String, key: String, value: String): String {
            return "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$key\"\r\n\r\n" +
                    "$value\r\n"
        }

        private fun buildFilePreambleContent(
            boundary: String,
            fieldName: String,
            fileName: String,
            mimeType: String
        ): String {
            // The preamble ends with a blank line, so the raw file bytes follow it directly.
            return "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: $mimeType\r\n\r\n"
        }

        /**
         * Sums the body in bytes, in the same order executeUpload writes it. For example, with no
         * form fields, a preamble of P bytes, a 1000-byte file and a boundary of B characters, the
         * total is P + 1000 + 2 + (B + 6). The result is only right if the file really has
         * fileSize bytes.
         */
        private fun resolveMultipartContentLength(
            boundary: String,
            formData: LinkedHashMap<String, String>,
            fieldName: String,
            fileName: String,
            mimeType: String,
            fileSize: Long
        ): Long {
            if (fileSize <= 0L) {
                return -1L
            }
            var textLength = 0L
            formData.forEach { entry ->
                textLength += utf8Length(buildTextFieldContent(boundary, entry.key, entry.value))
            }
            return textLength +
                utf8Length(buildFilePreambleContent(boundary, fieldName, fileName, mimeType)) +
                fileSize +
                utf8Length("\r\n") +
                utf8Length("--$boundary--\r\n")
        }

        private fun shouldUseFixedLengthStreamingMode(requestContentLength: Long): Boolean {
            // For example, -1 gives false and chunked mode, 1 MiB gives true, and 300 MiB gives
            // false.
            return requestContentLength in 1..MAX_FIXED_LENGTH_STREAMING_BYTES
        }

        /**
         * Counts bytes, not characters, so "é" counts as 2.
         */
        private fun utf8Length(value: String): Long {
            return value.toByteArray(Charsets.UTF_8).size.toLong()
        }

        /**
         * Reads to end of stream, skipping zero-length reads, and decodes the collected bytes as
         * UTF-8.
         */
        private fun readStreamText(inputStream: InputStream?): String {
            if (inputStream == null) {
                return ""
            }
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(RESPONSE_BUFFER_SIZE)
            var read = inputStream.read(chunk)
            while (read >= 0) {
                if (read > 0) {
                    buffer.write(chunk, 0, read)
                }
                read = inputStream.read(chunk)
            }
            return buffer.toString(Charsets.UTF_8.name())
        }

        /**
         * The null key that HttpURLConnection uses for the status line is skipped. Multiple values
         * are joined with ", ", and headers whose joined value is empty are left out.
         */
        private fun encodeHeaders(headerFields: Map<String?, List<String?>?>): String {
            val payload = JSONObject()
            headerFields.forEach { entry ->
                val key = entry.key ?: return@forEach
                if (key.isBlank()) {
                    return@forEach
                }
                val value = entry.value?.filterNotNull()?.joinToString(", ")?.trim().orEmpty()
                if (value.isNotEmpty()) {
                    payload.put(key, value)
                }
            }
            return payload.toString()
        }

        /**
         * Each chunk posts its own message, so progress calls reach the main thread in the order
         * they were posted.
         */
        private fun postProgress(
            progressCallback: ((Double, Double) -> Unit)?,
            totalBytesSent: Double,
            totalBytesExpectedToSend: Double
        ) {
            if (progressCallback == null) {
                return
            }
            mainHandler.post {
                progressCallback(totalBytesSent, totalBytesExpectedToSend)
            }
        }

        private fun postCompletion(
            completionCallback: (Boolean, Int, String, String, String, String) -> Unit,
            ok: Boolean,
            statusCode: Int,
            data: String,
            headerJson: String,
            errorCode: String,
            errorMessage: String
        ) {
            mainHandler.post {
                completionCallback(ok, statusCode, data, headerJson, errorCode, errorMessage)
            }
        }

        /**
         * A failing close is swallowed, so it can neither replace the upload's outcome nor stop
         * the later closes.
         */
        private fun closeQuietly(resource: AutoCloseable?) {
            try {
                resource?.close()
            } catch (ignored: Throwable) {
            }
        }

        /**
         * toLong truncates toward zero, and NaN becomes 0. Anything not above zero is reported as
         * 0, meaning unknown.
         */
        private fun normalizeExpectedSize(fileSize: Double): Long {
            val normalized = fileSize.toLong()
            if (normalized > 0L) {
                return normalized
            }
            return 0L
        }
    }
}
