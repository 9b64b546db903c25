/*
 * Describes a recording file: success flag and message, path, format name, header size in bytes
 * and total file size; success defaults to false.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordFileInfo(@JsonNotNull open var success: Boolean = false, @JsonNotNull open var message: String, @JsonNotNull open var filePath: String, @JsonNotNull open var format: String, @JsonNotNull open var headerBytes: Number, @JsonNotNull open var fileSize: Number) : UTSObject()
