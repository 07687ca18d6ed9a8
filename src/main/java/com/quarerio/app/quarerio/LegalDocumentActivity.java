/*
 * Shows an http(s) document in a WebView beneath a hand-built toolbar with a close button and a
 * centered title. onCreate reads the title and URL extras that Companion.createIntent sets. It
 * finishes at once if the title is blank or the URL fails the Companion check; otherwise it builds
 * the layout and loads the page. The WebView is kept in a field so that back presses can walk page
 * history first and onDestroy can release it. LegalWebViewClient applies the same URL check to
 * in-page navigation.
 */
package com.quarerio.app.quarerio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class LegalDocumentActivity extends Activity {
    public static final Companion Companion = new Companion();

    private WebView webView;

    /**
     * Scales dp by screen density and truncates toward zero, e.g. 56 dp at density 2.75 is 154.0,
     * giving 154 px.
     */
    private final int dpToPx(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a 56 dp row of three views: a 64 dp close button, a title of width 0 and weight 1
     * that takes all remaining width, and an empty 64 dp view.
     */
    private final View buildToolbar(String title) {
        LinearLayout toolbar = new LinearLayout(this);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dpToPx(8), 0, dpToPx(12), 0);

        TextView closeButton = new TextView(toolbar.getContext());
        closeButton.setText("关闭");
        closeButton.setTextSize(16.0f);
        closeButton.setTextColor(Color.rgb(38, 122, 216));
        closeButton.setGravity(Gravity.CENTER);
        // The clicked view is passed along but not used; clicking only finishes the activity.
        closeButton.setOnClickListener(clicked -> closeActivity(this, clicked));
        toolbar.addView(closeButton, new LinearLayout.LayoutParams(dpToPx(64), dpToPx(56)));

        TextView titleView = new TextView(toolbar.getContext());
        titleView.setText(title);
        titleView.setTextSize(17.0f);
        titleView.setTextColor(Color.rgb(33, 33, 33));
        titleView.setGravity(Gravity.CENTER);
        toolbar.addView(titleView, new LinearLayout.LayoutParams(0, dpToPx(56), 1.0f));

        // Spacer balancing the close button so the title stays centered
        toolbar.addView(new View(toolbar.getContext()), new LinearLayout.LayoutParams(dpToPx(64), dpToPx(56)));
        return toolbar;
    }

    private static final void closeActivity(LegalDocumentActivity activity, View view) {
        activity.finish();
    }

    @Override
    public void onBackPressed() {
        // The field stays null when onCreate finished early, so back then falls through to the
        // default behaviour.
        WebView webView = this.webView;
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Uri uri;
        super.onCreate(savedInstanceState);
        // These keys must match the ones written by Companion.createIntent.
        String title = getIntent().getStringExtra("legal_document_title");
        String url = getIntent().getStringExtra("legal_document_url");
        if (url != null) {
            uri = Uri.parse(url);
        } else {
            uri = null;
        }
        // A null or whitespace-only title ends the activity before any layout is built.
        if (title == null || StringsKt.isBlank(title)) {
            finish();
            return;
        } else if (uri == null || !Companion.isAllowedUrl(Companion, uri)) {
            finish();
            return;
        } else {
            setTitle(title);
            LinearLayout contentView = new LinearLayout(this);
            contentView.setOrientation(LinearLayout.VERTICAL);
            contentView.setBackgroundColor(Color.WHITE);
            contentView.addView(buildToolbar(title));

            WebView webView = new WebView(this);
            webView.setBackgroundColor(Color.WHITE);
            // JavaScript and DOM storage are on so that pages relying on scripts can render.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            // Links followed inside the page are checked by the same http(s) rule as the starting
            // URL.
            webView.setWebViewClient(new LegalWebViewClient());
            // Stored before loading so that onBackPressed and onDestroy can reach the view.
            this.webView = webView;
            // A height of 0 with weight 1 makes the WebView fill all space below the toolbar.
            contentView.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            setContentView(contentView);
            webView.loadUrl(uri.toString());
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // May be null if onCreate returned before creating the view.
        WebView webView = this.webView;
        if (webView != null) {
            // Loading is stopped before destroy so no page work continues on a released view.
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Static entry taking the companion instance explicitly; it delegates to the private
         * check.
         */
        public static final boolean isAllowedUrl(Companion companion, Uri uri) {
            return companion.isHttpUri(uri);
        }

        // Only http(s) addresses with a non-blank host are allowed
        private boolean isHttpUri(Uri uri) {
            if (Intrinsics.areEqual(uri.getScheme(), "https") || Intrinsics.areEqual(uri.getScheme(), "http")) {
                String host = uri.getHost();
                if (host != null) {
                    if (!StringsKt.isBlank(host)) {
                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Only packs the extras; all validation happens in onCreate of the started activity.
         */
        public Intent createIntent(Context context, String title, String url) {
            return new Intent(context, LegalDocumentActivity.class)
                    .putExtra("legal_document_title", title)
                    .putExtra("legal_document_url", url);
        }
    }
}
