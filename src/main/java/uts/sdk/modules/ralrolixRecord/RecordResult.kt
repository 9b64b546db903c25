package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * 录音结果
 */
open class RecordResult(
  @JsonNotNull
  var success: Boolean = false,
  
  @JsonNotNull
  var message: String,
  
  @JsonNotNull
  var filePath: String
): UTSObject() {
}
