/*
 * Start-request data: a required request id, an optional UI flag and an optional initial elapsed
 * time.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NewMeetingRecordStartInput(@JsonNotNull open var requestId: String, open var showUi: Boolean? = null, open var initialElapsedMs: Number? = null) : UTSObject()
