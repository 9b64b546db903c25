// Stand-in for the uni-app host's entry activity io.dcloud.PandoraEntry: the host activity (a lifecycle owner), forwarding its hooks to UTSAndroid.
package io.dcloud

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import io.dcloud.uts.UTSAndroid

open class PandoraEntry : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.hostActivity = this
        UTSAndroid.hostAppContext = applicationContext
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        UTSAndroid.hostActivity = this
        UTSAndroid.dispatchActivityResume()
    }

    override fun onPause() {
        super.onPause()
        UTSAndroid.dispatchActivityPause()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        UTSAndroid.dispatchRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        if (UTSAndroid.hostActivity === this) UTSAndroid.hostActivity = null
        super.onDestroy()
    }
}
