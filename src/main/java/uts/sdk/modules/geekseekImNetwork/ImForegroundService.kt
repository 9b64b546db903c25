/*
 * Runs as a sticky foreground service that shows an ongoing low-importance notification titled
 * with the app's label. The running flag is set in onCreate and cleared in onDestroy, so other
 * code can check whether an instance exists without binding; binding is refused with null.
 */
package uts.sdk.modules.geekseekImNetwork

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Foreground service that keeps the IM connection allowed while the app is in the background;
 * ImNetwork reports whether it runs as the app state's backgroundAllowed.
 */
class ImForegroundService : Service() {
	companion object {
		private const val CHANNEL_ID = "geekseek_im"
		/**
		 * Every start reuses this id, so a repeated start updates the one notification instead of
		 * adding another.
		 */
		private const val NOTIFICATION_ID = 0x494d
		/**
		 * Written on the main thread and read by isRunning from any thread.
		 */
		@Volatile
		private var running = false

		@JvmStatic
		fun isRunning(): Boolean = running
	}

	override fun onBind(intent: Intent?): IBinder? = null

	override fun onCreate() {
		super.onCreate()
		running = true
	}

	/**
	 * Runs on every start request. Creating a channel that already exists only updates its name,
	 * so repeating it here is harmless.
	 */
	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val label = applicationInfo.loadLabel(packageManager)
		val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_LOW))
			Notification.Builder(this, CHANNEL_ID)
		} else {
			@Suppress("DEPRECATION") Notification.Builder(this)
		}
		val notification = builder.setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(label).setOngoing(true).build()
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// From Android Q the type passed must be among the foreground service types declared
			// for this service.
			startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
		} else {
			startForeground(NOTIFICATION_ID, notification)
		}
		// After the system kills the service it recreates it and calls this again with a null
		// intent, which this method never reads.
		return START_STICKY
	}

	override fun onDestroy() {
		running = false
		// Removes the notification along with the foreground state.
		stopForeground(STOP_FOREGROUND_REMOVE)
		super.onDestroy()
	}
}
