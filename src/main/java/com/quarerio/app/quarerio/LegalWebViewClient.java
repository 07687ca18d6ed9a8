package com.quarerio.app.quarerio;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps navigation inside a legal page limited to http(s) URLs with a non-blank host.
 */
public final class LegalWebViewClient extends WebViewClient {
    LegalWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        LegalDocumentActivity.Companion companion = LegalDocumentActivity.Companion;
        Uri url = request.getUrl();
        // Returning true cancels the load. Disallowed schemes are simply dropped, not handed to
        // another app.
        return !LegalDocumentActivity.Companion.isAllowedUrl(companion, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LegalDocumentActivity.Companion companion = LegalDocumentActivity.Companion;
        Uri parse = Uri.parse(url);
        return !LegalDocumentActivity.Companion.isAllowedUrl(companion, parse);
    }
}
