/*
 * In-app browser screen. It sets up the toolbar with an up button that finishes the activity and a
 * WebView with JavaScript and DOM storage on. An RFWebViewClient drives the loading bar and the
 * pull-to-refresh view. The page history is saved into and restored from the instance state, so a
 * recreated activity returns to where it was and loads the link only when nothing was restored.
 * Back walks the page history before leaving the screen.
 */
package org.cylerix.dk.qrdog;

import android.annotation.SuppressLint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.RFWebViewClient;

/**
 * In-app browser: loads the "link" extra and, when given, runs the "jsData" extra as JavaScript
 * each time a page has finished loading. Pull down to reload.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_up);
        if (toolbar.getNavigationIcon() != null) {
            // Tints the up arrow with the theme's toolbar foreground colour so it stays visible on
            // the toolbar.
            toolbar.getNavigationIcon().setColorFilter(Defaults.resolveThemeColor(this, R.attr.themeToolbarColorForeground), PorterDuff.Mode.SRC_ATOP);
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final String link = getIntent().getStringExtra("link");
        final String jsData = getIntent().getStringExtra("jsData");
        setTitle(link);

        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_webview_srl);
        webView = (WebView) findViewById(R.id.activity_webview_wv);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new RFWebViewClient(findViewById(R.id.activity_webview_pb_loading), refreshLayout) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // This runs after every finished page, including reloads and links followed inside
                // the view, not only after the first load.
                if (jsData != null) {
                    view.evaluateJavascript(jsData, null);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });

        // restoreState returns null when the bundle holds no WebView state; in that case the link
        // is loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            if (link != null) {
                webView.loadUrl(link);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the back/forward list that onCreate restores.
        webView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the WebView's resources before the activity is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
