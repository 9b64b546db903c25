/*
 * Web page viewer driven by intent extras. initData looks up the views and configures WebSettings
 * along with a WebViewClient that logs page events, cancels loads on SSL errors and swallows
 * navigation to schemes other than http and https. initView then reads the url and title extras,
 * sets the title and loads the page. It uses webView and titleView as assigned by initData, so
 * initData must run first. The system back action and the header back button both finish the
 * activity, and onDestroy detaches and destroys the WebView before the base cleanup.
 */
package com.ralrolix.ui.activity;

import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrolix.R;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "WebViewActivity";

    public WebView webView;
    public ImageView backButton;
    public TextView titleView;

    @Override
    public final void onBackPressed() {
        // Back always closes the screen; it does not step back through the WebView history.
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        try {
            // The WebView is detached from its parent before destroy. Any failure, such as webView
            // being null, is only printed, so super.onDestroy still runs.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }

            webView.removeAllViews();
            webView.destroy();
            webView = null;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.activity_web;
    }

    @Override
    public final void initView() {
        String url = getIntent().getStringExtra("url");

        String title = getIntent().getStringExtra("title");

        Log.d(TAG, "url: " + url + " title: " + title);

        // A missing title extra gives null, which TextView shows as empty text.
        titleView.setText(title);

        // Only pages opened without a title, such as the links from the splash privacy dialog that
        // pass only url, get the extra user-agent suffix.
        if (TextUtils.isEmpty(title)) {

            String ua = webView.getSettings().getUserAgentString();
            String newUA = ua + "; lumen/Android";
            webView.getSettings().setUserAgentString(newUA);
        }

        // Any exception from loadUrl finishes the activity.
        try {
            webView.loadUrl(url);
        } catch (Throwable e) {
            e.printStackTrace();
            finish();
        }

    }

    @Override
    public final void initData() {
        webView = findViewById(R.id.web_view);
        backButton = findViewById(R.id.header_back);
        titleView = findViewById(R.id.title);

        backButton.setOnClickListener(this);

        try {

            //获得为此实例配置的长期存在的话
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true); //启用js

            webSettings.setSavePassword(false);

            webView.setWebViewClient(new WebViewClient());

            webSettings.setAllowFileAccess(false); // 禁止文件访问
            webSettings.setAllowContentAccess(true); // 允许内容访问

            webSettings.setDatabaseEnabled(true);                    //开启数据库
            webSettings.setDomStorageEnabled(true);                    //开启DOM
            webSettings.setUseWideViewPort(true);
            // LOAD_NO_CACHE combined with clearCache(true) makes each load fetch from the network
            // instead of reusing cached content.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setDatabaseEnabled(false);                    //关闭数据库
            webView.clearCache(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Page load finished
                    Log.d(TAG + "_TAG", "Page loaded: " + url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Handle error
                    Log.e(TAG + "_TAG", "Error: " + error.getDescription() + ", URL: " + request.getUrl());
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // cancel() aborts the load on any certificate error, so a page with an invalid
                    // certificate is not shown.
                    handler.cancel();

                    // SSL Error handling
                    Log.e(TAG + "_TAG", "SSL Error: " + error.toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                    String url = request.getUrl().toString();

                    // Returning true consumes navigation to any scheme other than http or https,
                    // so the WebView does not load it; http and https return false and the WebView
                    // loads them itself.
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {

                        Log.d(TAG + "_TAG", "shouldOverrideUrlLoading: " + url);
                        return true;
                    } else {
                        return false;
                    }
                }

                // This String overload is the older callback form that WebView calls on older API
                // levels, and it uses the same scheme filter.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // URL filtering
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        // Block non-HTTP/HTTPS URLs

                        Log.d(TAG, "shouldOverrideUrlLoading2: " + url);
                        return true;
                    } else {
                        view.loadUrl(url);
                        return false;
                    }
                }
            });

            // Removes these named JavaScript bridges so that pages running with JavaScript enabled
            // cannot reach them.
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");

        } catch (Throwable e) {
            // Any failure during setup finishes the activity.
            e.printStackTrace();
            finish();
        }


    }
}
