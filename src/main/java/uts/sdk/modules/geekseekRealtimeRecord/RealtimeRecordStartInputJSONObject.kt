/*
 * JSON-object form of the start arguments, copied into RealtimeRecordStartInput by the JS entry
 * point.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.UTSJSONObject

open class RealtimeRecordStartInputJSONObject : UTSJSONObject {
	lateinit var requestId: String;
	var meteringOnly: Boolean? = null;
	constructor() : super()
}
