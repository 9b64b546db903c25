/*
 * Exposes Android framework constructors and service calls as static functions: creating a
 * NotificationChannel, a Notification.Builder tied to a channel id and an
 * AudioFocusRequest.Builder, and calling stopForeground or startForeground on the service instance
 * passed in. Each one forwards its arguments unchanged and returns whatever the framework returns.
 * @JvmStatic lets Java callers reach them without the object instance.
 */
package uts.sdk.modules.ralrolixRecord

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.media.AudioFocusRequest
import uts.sdk.modules.geekseekImNetwork.ImForegroundService

object ExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun createNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        return Notification.Builder(context, channelId)
    }

    @JvmStatic
    fun stopImForegroundService(instance: ImForegroundService, flags: Int) {
        instance.stopForeground(flags)
    }

    @JvmStatic
    fun startImForegroundService(instance: ImForegroundService, id: Int, notification: Notification, foregroundServiceType: Int) {
        instance.startForeground(id, notification, foregroundServiceType)
    }

    @JvmStatic
    fun createAudioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder {
        return AudioFocusRequest.Builder(focusGain)
    }

    @JvmStatic
    fun stopAudioRecordForeground(instance: AudioRecordService, flags: Int) {
        instance.stopForeground(flags)
    }

    @JvmStatic
    fun noOp() {

    }

    @JvmStatic
    fun noOpOne() {

    }

    @JvmStatic
    fun noOpTwo() {

    }
}
