/*
 * Accepts VIEW or SEND intents that carry an external file URI and forwards that URI to the host
 * entry activity. The URI is taken from the intent data first, then from the first clip item, then
 * from EXTRA_STREAM. Only content and file schemes are forwarded. File URIs that resolve inside
 * this app's own data directories are dropped. The activity shows nothing itself and finishes in
 * every case.
 */
package uts.sdk.modules.geekseekFilepicker

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.io.File
import java.io.IOException

/**
 * 外部文件入口代理 Activity。
 * 把收到的外部 content/file URI 转发给宿主入口 Activity（io.dcloud.PandoraEntry）。
 */
class GeekseekExternalFileProxyActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The finally block calls finish() on every early return as well as after forwarding.
        try {
            val incomingIntent = intent ?: return
            if (incomingIntent.action != Intent.ACTION_VIEW && incomingIntent.action != Intent.ACTION_SEND) {
                return
            }

            var sourceUri = incomingIntent.data
            if (sourceUri == null) {
                val clipData = incomingIntent.clipData
                if (clipData != null && clipData.itemCount > 0) {
                    sourceUri = clipData.getItemAt(0).uri
                }
            }
            if (sourceUri == null) {
                sourceUri = incomingIntent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            }
            if (sourceUri == null || (sourceUri.scheme != ContentResolver.SCHEME_CONTENT && sourceUri.scheme != "file")) {
                return
            }
            if (sourceUri.scheme == "file" && isInsideAppDataDir(sourceUri)) {
                return
            }

            val forwardIntent = Intent().apply {
                setClassName(packageName, "io.dcloud.PandoraEntry")
                action = ACTION_OPEN_FILE
                putExtra(EXTRA_FILE_URI, sourceUri.toString())
                // For content URIs the clip data carries the URI. Only the read-grant flag from
                // the incoming intent is copied, so access is passed on only if the sender granted
                // it.
                if (sourceUri.scheme == ContentResolver.SCHEME_CONTENT) {
                    clipData = ClipData.newRawUri("external file", sourceUri)
                    addFlags(incomingIntent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                // CLEAR_TOP with SINGLE_TOP lets an existing entry activity at the top receive
                // this intent instead of a new instance being stacked.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            startActivity(forwardIntent)
        } finally {
            finish()
        }
    }

    /**
     * Returns true, and so blocks forwarding, when the path is missing or cannot be canonicalized.
     * Canonical paths resolve ".." and symlinks. The separator check stops "/data/data/pkg2" from
     * matching the base "/data/data/pkg".
     */
    private fun isInsideAppDataDir(uri: Uri): Boolean {
        val path = uri.path ?: return true
        val target = try {
            File(path).canonicalPath
        } catch (e: IOException) {
            return true
        }
        val dataDirs = mutableListOf<String?>(applicationInfo.dataDir)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataDirs.add(applicationInfo.deviceProtectedDataDir)
        }
        return dataDirs.filterNotNull().any { dir ->
            val base = try {
                File(dir).canonicalPath
            } catch (e: IOException) {
                dir
            }
            target == base || target.startsWith(base + File.separator)
        }
    }

    /**
     * Action and extra key that the forwarded intent carries to the entry activity.
     */
    companion object {
        const val ACTION_OPEN_FILE = "com.ralrolix.action.OPEN_EXTERNAL_FILE"
        const val EXTRA_FILE_URI = "com.ralrolix.extra.EXTERNAL_FILE_URI"
    }
}
