/*
 * Groups an activity, a dialog and a WebView with a release flag and lifecycle callbacks that
 * dismiss the dialog once that activity is destroyed. This class never registers the callbacks
 * with an Application or sets the flag itself.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import java.util.concurrent.atomic.AtomicBoolean

internal class Session(
	val activity: Activity,
	val dialog: Dialog,
	val webView: WebView,
) {
	/**
	 * Atomic so that concurrent callers can test and set it together, for example
	 * compareAndSet(false, true) succeeds only for the first caller.
	 */
	val released = AtomicBoolean(false)

	// Dismisses the dialog once its host activity is destroyed.
	val lifecycleCallbacks =
		object : Application.ActivityLifecycleCallbacks {
			override fun onActivityDestroyed(destroyedActivity: Activity) {
				// Callbacks fire for every activity in the application, so the identity check
				// ignores the destruction of any other activity.
				if (destroyedActivity !== activity) return
				// Anything thrown by dismiss is logged as a warning instead of propagating into
				// the lifecycle dispatch.
				try {
					dialog.dismiss()
				} catch (error: Throwable) {
					Log.w("SystemWebviewPresenter", "system WebView dialog dismiss failed", error)
				}
			}

			// The interface requires the remaining events, but they do nothing here.
			override fun onActivityCreated(createdActivity: Activity, savedInstanceState: Bundle?) = Unit
			override fun onActivityStarted(startedActivity: Activity) = Unit
			override fun onActivityResumed(resumedActivity: Activity) = Unit
			override fun onActivityPaused(pausedActivity: Activity) = Unit
			override fun onActivityStopped(stoppedActivity: Activity) = Unit
			override fun onActivitySaveInstanceState(
				savedActivity: Activity,
				outState: Bundle
			) = Unit
		}
}
