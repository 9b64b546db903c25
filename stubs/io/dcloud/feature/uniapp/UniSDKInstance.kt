// Stand-in for the uni-app host runtime's io.dcloud.feature.uniapp.UniSDKInstance (a page instance).
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(open val context: Context?)
