// Stand-in for the uni-app host runtime's io.dcloud.uts.UTSAndroid (host activity, context, permissions, activity hooks).
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object UTSAndroid {
    /** The host's current activity; the host sets it. */
    @JvmStatic
    var hostActivity: Activity? = null

    /** The host's application context; falls back to the activity's. */
    @JvmStatic
    var hostAppContext: Context? = null

    @JvmStatic
    fun getUniActivity(): Activity? = hostActivity

    @get:JvmName("uniActivity")
    val uniActivity: Activity?
        get() = hostActivity

    @JvmStatic
    fun getAppContext(): Context? = hostAppContext ?: hostActivity?.applicationContext

    @JvmStatic
    fun getAppCachePath(): String? = getAppContext()?.cacheDir?.absolutePath

    @JvmStatic
    fun `typeof`(value: Any?): String = when (value) {
        null -> "object"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*>, is UTSCallback -> "function"
        else -> "object"
    }

    @JvmStatic
    fun checkSystemPermissionGranted(context: Context, permissions: UTSArray<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private const val PERMISSION_REQUEST_CODE = 0x7554
    private class PendingPermissionRequest(
        val activity: Activity,
        val success: (Boolean, UTSArray<String>) -> Unit,
        val failure: (Boolean, UTSArray<String>) -> Unit
    )
    private var pendingPermissionRequest: PendingPermissionRequest? = null

    /**
     * With every permission granted: success(true, granted); else failure(doNotAskAgain, granted),
     * whose caller reads the granted list. The answer comes through dispatchRequestPermissionsResult.
     */
    @JvmStatic
    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (Boolean, UTSArray<String>) -> Unit,
        failure: (Boolean, UTSArray<String>) -> Unit
    ) {
        if (checkSystemPermissionGranted(activity, permissions)) {
            success(true, utsArrayOf(*permissions.toTypedArray()))
            return
        }
        pendingPermissionRequest = PendingPermissionRequest(activity, success, failure)
        activity.requestPermissions(permissions.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    /** The host activity's onRequestPermissionsResult forwards here. */
    @JvmStatic
    fun dispatchRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        val pending = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        val granted = UTSArray<String>()
        val denied = UTSArray<String>()
        permissions.forEachIndexed { index, permission ->
            if (grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED) granted.add(permission) else denied.add(permission)
        }
        if (denied.isEmpty()) {
            pending.success(true, granted)
        } else {
            val doNotAskAgain = denied.any { !pending.activity.shouldShowRequestPermissionRationale(it) }
            pending.failure(doNotAskAgain, granted)
        }
    }

    private val activityResultCallbacks = ArrayList<(Int, Int, Intent?) -> Unit>()
    private val activityPauseCallbacks = ArrayList<() -> Unit>()
    private val activityResumeCallbacks = ArrayList<() -> Unit>()

    @JvmStatic
    fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultCallbacks.add(callback)
    }

    @JvmStatic
    fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
        activityResultCallbacks.remove(callback)
    }

    @JvmStatic
    fun onAppActivityPause(callback: () -> Unit) {
        activityPauseCallbacks.add(callback)
    }

    @JvmStatic
    fun offAppActivityPause(callback: () -> Unit) {
        activityPauseCallbacks.remove(callback)
    }

    @JvmStatic
    fun onAppActivityResume(callback: () -> Unit) {
        activityResumeCallbacks.add(callback)
    }

    @JvmStatic
    fun offAppActivityResume(callback: () -> Unit) {
        activityResumeCallbacks.remove(callback)
    }

    /** The host activity's onActivityResult forwards here. */
    @JvmStatic
    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        for (callback in ArrayList(activityResultCallbacks)) callback(requestCode, resultCode, data)
    }

    /** The host activity's onPause forwards here. */
    @JvmStatic
    fun dispatchActivityPause() {
        for (callback in ArrayList(activityPauseCallbacks)) callback()
    }

    /** The host activity's onResume forwards here. */
    @JvmStatic
    fun dispatchActivityResume() {
        for (callback in ArrayList(activityResumeCallbacks)) callback()
    }
}
