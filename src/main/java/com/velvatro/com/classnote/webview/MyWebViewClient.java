package com.velvatro.com.classnote.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView client for the post detail pages. It turns on JavaScript for the view, and when a page
 * has finished loading it gives every picture on it a click handler that passes the picture's
 * address to the "imagelistner" bridge (JavascriptInterface / SocialJavascriptInterface), which
 * shows it full screen.
 */
public class MyWebViewClient extends WebViewClient {

    /**
     * A javascript: URL passed to loadUrl runs in the current page instead of navigating away.
     */
    private static final String IMAGE_CLICK_SCRIPT = "javascript:(function(){"
            + "var objs = document.getElementsByTagName(\"img\");"
            + "for (var i = 0; i < objs.length; i++) {"
            + "objs[i].onclick = function() { window.imagelistner.openImage(this.src); };"
            + "}"
            + "})()";

    @SuppressLint("SetJavaScriptEnabled")
    public MyWebViewClient(Context context, WebView webView) {
        // The click script below needs JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // This runs after every finished page. Pictures added to the page later get no click
        // handler.
        view.loadUrl(IMAGE_CLICK_SCRIPT);
    }
}
