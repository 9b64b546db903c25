package com.ralrolix.ui.activity;

/**
 * The in-app page for the X5 (TBS) engine's callers. The engine isn't available here, so the page
 * is WebViewActivity's system WebView, with the same extras: "url" and optional "title".
 */
public class X5WebViewActivity extends WebViewActivity {
}
