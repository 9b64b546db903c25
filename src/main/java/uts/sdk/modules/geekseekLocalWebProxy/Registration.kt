/*
 * Immutable value record tying an Android View to a listener and a fallback listener.
 */
package uts.sdk.modules.geekseekLocalWebProxy

import android.view.View

internal data class Registration(
	val view: View,
	val listener: Any,
	val fallbackListener: Any
)
