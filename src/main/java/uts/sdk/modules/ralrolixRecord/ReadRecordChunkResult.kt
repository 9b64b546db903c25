/*
 * Result of one chunked file read: status and message, path, base64 data, bytes read, the offset
 * for the next read, an end-of-file flag and the file size.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class ReadRecordChunkResult(@JsonNotNull open var success: Boolean = false, @JsonNotNull open var message: String, @JsonNotNull open var filePath: String, @JsonNotNull open var base64: String, @JsonNotNull open var bytesRead: Number, @JsonNotNull open var nextOffset: Number, @JsonNotNull open var eof: Boolean = false, @JsonNotNull open var fileSize: Number) : UTSObject()
