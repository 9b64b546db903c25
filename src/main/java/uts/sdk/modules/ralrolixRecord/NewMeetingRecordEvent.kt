package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

/**
 * type is "chunk" or "ended"; payload always carries requestId and timestamp.
 */
open class NewMeetingRecordEvent(@JsonNotNull open var type: String, @JsonNotNull open var payload: UTSJSONObject) : UTSObject()
