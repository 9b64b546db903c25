/*
 * Defines the constants SystemWebviewPresenter uses: log tag, escaped label and message strings,
 * toolbar and padding sizes in dp, the main-thread wait limit and two colours. JvmName fixes the
 * Java facade class name.
 */
@file:JvmName("SystemWebviewPresenterKt")

package uts.sdk.modules.geekseekLocalWebProxy

import android.graphics.Color

internal const val SYSTEM_WEBVIEW_LOG_TAG = "SystemWebviewPresenter"

internal const val SYSTEM_WEBVIEW_BACK_LABEL = "\u8FD4\u56DE"

internal const val SYSTEM_WEBVIEW_CLOSE_LABEL = "\u5173\u95ED"

internal const val SYSTEM_WEBVIEW_BLOCKED_SCHEME_MESSAGE = "\u5DF2\u62E6\u622A\u4E0D\u652F\u6301\u7684\u94FE\u63A5\u7C7B\u578B"

internal const val SYSTEM_WEBVIEW_LOAD_FAILED_PREFIX = "\u9875\u9762\u52A0\u8F7D\u5931\u8D25"

internal const val SYSTEM_WEBVIEW_TOOLBAR_HEIGHT_DP = 48

internal const val SYSTEM_WEBVIEW_ACTION_PADDING_DP = 16

internal const val SYSTEM_WEBVIEW_TITLE_PADDING_DP = 8

/**
 * The longest runOnMainThread waits for the main thread before it throws.
 */
internal const val SYSTEM_WEBVIEW_MAIN_THREAD_TIMEOUT_MS = 5000L

internal val SYSTEM_WEBVIEW_TOOLBAR_COLOR = Color.rgb(0x1F, 0x24, 0x30)

/**
 * Alpha 0x33 is 51 of 255, which gives a white overlay of about 20 percent on pressed buttons.
 */
internal val SYSTEM_WEBVIEW_ACTION_PRESSED_COLOR = Color.argb(0x33, 0xFF, 0xFF, 0xFF)
