/*
 * JSON object form of the stop options, with requestId initialised late.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.UTSJSONObject

open class RealtimeRecordStopOptionsJSONObject : UTSJSONObject() {
	lateinit var requestId: String;
}
