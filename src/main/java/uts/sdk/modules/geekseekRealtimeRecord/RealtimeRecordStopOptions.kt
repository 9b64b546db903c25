/*
 * Carries the request id that selects which realtime recording to stop.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RealtimeRecordStopOptions : UTSObject {
	@JsonNotNull
	public var requestId: String;
	constructor(requestId: String) : super() {
		this.requestId = requestId
	}
}
