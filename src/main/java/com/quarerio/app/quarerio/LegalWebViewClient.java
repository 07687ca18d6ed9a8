/*
 * Limits navigation inside the legal-document WebView to http(s) URLs with a host. Both callback
 * overloads return true, which cancels the load, when LegalDocumentActivity's check rejects the
 * URL.
 */
package com.quarerio.app.quarerio;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LegalWebViewClient extends WebViewClient {
    LegalWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return !LegalDocumentActivity.Companion.isAllowedUrl(LegalDocumentActivity.Companion, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !LegalDocumentActivity.Companion.isAllowedUrl(LegalDocumentActivity.Companion, Uri.parse(url));
    }
}
