/*
 * JSON-object form of the stop options; reading requestId before it is set throws.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.UTSJSONObject

open class NewMeetingRecordStopOptionsJSONObject : UTSJSONObject() {
    open lateinit var requestId: String
}
