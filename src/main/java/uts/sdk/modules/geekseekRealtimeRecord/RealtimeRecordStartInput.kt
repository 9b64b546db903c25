/*
 * Typed start arguments; a meteringOnly left null is treated as false when starting.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RealtimeRecordStartInput (
	@JsonNotNull
	var requestId: String,
	var meteringOnly: Boolean? = null,
) : UTSObject()
