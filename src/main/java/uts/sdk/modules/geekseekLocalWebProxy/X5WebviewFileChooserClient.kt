package uts.sdk.modules.geekseekLocalWebProxy

/**
 * The chrome client X5FileChooserFactory builds for an X5 WebView around its original client.
 * The X5 SDK is not in this build, so this cannot extend X5's WebChromeClient: no X5 WebView's
 * setWebChromeClient takes it, and attach reports WEBVIEW_FILE_CHOOSER_ATTACH_FAILED for X5 views.
 */
class X5WebviewFileChooserClient(val owner: WebviewFileChooser.Registration, val original: Any)
