/*
 * Holds the request id, sample rate, channel count and encoding reported when a realtime recording
 * starts; the constructor sets every field.
 */
package uts.sdk.modules.geekseekRealtimeRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RealtimeRecordStarted : UTSObject {
	@JsonNotNull
	public var requestId: String;
	@JsonNotNull
	public var sampleRate: Number;
	@JsonNotNull
	public var channelCount: Number;
	@JsonNotNull
	public var encoding: String;
	constructor(requestId: String, sampleRate: Number, channelCount: Number, encoding: String) : super() {
		this.requestId = requestId
		this.sampleRate = sampleRate
		this.channelCount = channelCount
		this.encoding = encoding
	}
}
