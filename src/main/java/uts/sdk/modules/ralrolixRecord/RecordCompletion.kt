/*
 * Describes a finished recording: the output file path, the duration in milliseconds and an end
 * reason.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordCompletion(@JsonNotNull open var filePath: String, @JsonNotNull open var durationMs: Number, @JsonNotNull open var reason: String) : UTSObject()
