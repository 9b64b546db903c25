/*
 * JSON-object form of the start options; reading requestId before it is assigned throws.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.UTSJSONObject

open class NewMeetingRecordStartInputJSONObject : UTSJSONObject() {
    open lateinit var requestId: String

    open var showUi: Boolean? = null

    open var initialElapsedMs: Number? = null
}
