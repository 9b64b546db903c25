/*
 * Event passed to the session callback: the name chunk, level or ended, plus its JSON data.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

open class RealtimeRecordEvent (
	@JsonNotNull
	var event: String,
	@JsonNotNull
	var data: UTSJSONObject,
) : UTSObject()
