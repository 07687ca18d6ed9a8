/*
 * Loads a WeChat H5 payment page in a full-screen WebView, optionally with a Referer header.
 * onCreate reads the URL and referer extras set by Companion.createIntent and finishes at once if
 * the URL is blank. Each link followed in the page goes through handleWeixinUri: weixin: links are
 * given to the system to open another app and cancelled in the page, and other URLs load normally.
 * Back presses walk page history before closing, and onDestroy stops and destroys the WebView.
 */
package com.quarerio.app.quarerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class PaymentWebViewActivity extends Activity {
    public static final Companion Companion = new Companion();

    private WebView webView;

    /**
     * Static wrapper that lets the anonymous WebViewClient below reach the private handler.
     */
    public static final boolean shouldOpenExternally(PaymentWebViewActivity activity, Uri uri) {
        return activity.handleWeixinUri(uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("payment_url");
        String referer = getIntent().getStringExtra("referer");
        if (url == null || StringsKt.isBlank(url)) {
            finish();
            return;
        }

        setTitle("微信支付");
        WebView newWebView = new WebView(this);
        newWebView.setBackgroundColor(Color.WHITE);
        newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        newWebView.getSettings().setJavaScriptEnabled(true);
        newWebView.getSettings().setDomStorageEnabled(true);
        // Scripts may open windows and multiple windows are supported, for pages that open popups.
        newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        newWebView.getSettings().setSupportMultipleWindows(true);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return PaymentWebViewActivity.shouldOpenExternally(PaymentWebViewActivity.this, request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return PaymentWebViewActivity.shouldOpenExternally(PaymentWebViewActivity.this, Uri.parse(url));
            }
        });
        this.webView = newWebView;
        setContentView(newWebView);
        // A null or whitespace-only referer loads the URL with no extra headers.
        boolean isBlank = referer == null || StringsKt.isBlank(referer);
        if (isBlank) {
            this.webView.loadUrl(url);
            return;
        }
        // The Referer is passed as an extra header for this initial load.
        this.webView.loadUrl(url, MapsKt.mapOf(TuplesKt.to("Referer", referer)));
    }

    @Override
    public void onBackPressed() {
        WebView webView = this.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        WebView webView = this.webView;
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    // weixin: links are handed to the WeChat app instead of being loaded in the page
    private boolean handleWeixinUri(Uri uri) {
        if (StringsKt.equals(uri.getScheme(), "weixin", true)) {
            try {
                startActivity(new Intent("android.intent.action.VIEW", uri));
                return true;
            } catch (Exception e) {
                // Returns true even when no app can open the link, so the WebView never tries to
                // load a weixin: URL itself.
                return true;
            }
        }
        return false;
    }

    public static final class Companion {
        private Companion() {}

        public Intent createIntent(Context context, String url, String referer) {
            return new Intent(context, PaymentWebViewActivity.class)
                    .putExtra("payment_url", url)
                    .putExtra("referer", referer);
        }
    }
}
