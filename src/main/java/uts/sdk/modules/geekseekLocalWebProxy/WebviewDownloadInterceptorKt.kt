/*
 * Holds file-private constants: a log tag, two fully qualified class names stored as strings, and
 * millisecond limits for a delivery acknowledgement wait and a main-thread wait.
 */
@file:JvmName("WebviewDownloadInterceptorKt")

package uts.sdk.modules.geekseekLocalWebProxy

private const val LOG_TAG = "WebviewDownloadInterceptor"

private const val X5_WEBVIEW_CLASS = "com.tencent.smtt.sdk.WebView"

private const val X5_DOWNLOAD_LISTENER_CLASS = "com.tencent.smtt.sdk.DownloadListener"

private const val DELIVERY_ACK_TIMEOUT_MS = 2500L

private const val MAIN_THREAD_TIMEOUT_MS = 5000L
