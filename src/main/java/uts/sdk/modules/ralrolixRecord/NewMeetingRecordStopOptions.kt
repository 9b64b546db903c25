/*
 * Stop-request data that holds only the request id of the recording to stop.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NewMeetingRecordStopOptions(@JsonNotNull open var requestId: String) : UTSObject()
