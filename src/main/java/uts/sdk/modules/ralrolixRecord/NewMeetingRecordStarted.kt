/*
 * Reports a started recording's request id with its audio format: sample rate, channel count and
 * encoding name.
 */
package uts.sdk.modules.ralrolixRecord

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class NewMeetingRecordStarted(@JsonNotNull open var requestId: String, @JsonNotNull open var sampleRate: Number, @JsonNotNull open var channelCount: Number, @JsonNotNull open var encoding: String) : UTSObject()
