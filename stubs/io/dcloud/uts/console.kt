// Stand-in for the uni-app host runtime's io.dcloud.uts.console (the JS console, here to logcat).
package io.dcloud.uts

import android.util.Log

object console {
    @JvmStatic
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" ") { if (it is String) it else JSON.stringify(it) })
    }
}
