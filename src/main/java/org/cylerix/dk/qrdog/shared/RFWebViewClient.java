package org.cylerix.dk.qrdog.shared;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.Queue;

public class RFWebViewClient extends WebViewClient {

    private final View loadingView;

    /**
     * Holds at most the two most recently started URLs, oldest first.
     */
    private final Queue<String> history = new LinkedList<>();

    private final SwipeRefreshLayout refreshLayout;

    public RFWebViewClient(View loadingView, SwipeRefreshLayout refreshLayout) {
        this.loadingView = loadingView;
        this.refreshLayout = refreshLayout;
    }

    /**
     * Appends url and drops the oldest entry once more than two are held: pushing a, b, c leaves
     * [b, c].
     */
    public void pushHistory(String url) {
        history.add(url);

        if (history.size() > 2) {
            history.poll();
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        if (url.startsWith("asset://")) {
            // reread file
            String assetName = url.substring(8);
            Defaults.getInstance().readAssetText(assetName);
        }
        super.onLoadResource(view, url);
    }

    /**
     * Hides the loading view and ends the pull-to-refresh animation; a null view is skipped.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Every started page goes into the history, whether or not it finishes.
        pushHistory(url);
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A failed load hides the same indicators as a finished one, so the spinner does not stay on
     * after an error.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @TargetApi(21)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();

            // Only asset URLs are intercepted. Everything else goes to the default handling, which
            // returns null so the WebView loads it normally.
            if (url.startsWith("asset://")) {
                String assetName = url.substring(8);
                String content = Defaults.getInstance().readAssetText(assetName);

                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                // JavaScript gets an explicit MIME type. Other extensions are looked up in
                // MimeTypeMap, which gives null for unknown ones.
                if (extension != null && extension.equals("js")) {
                    return new WebResourceResponse("application/javascript", "UTF-8", new ByteArrayInputStream(
                            content.getBytes(StandardCharsets.UTF_8)));
                } else {
                    return new WebResourceResponse(singleton.getMimeTypeFromExtension(extension), "UTF-8",
                            new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
                }
            }

            return super.shouldInterceptRequest(view, request);
        }

        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // only used below api level 21, newer versions use the request overload
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Same asset handling as the request overload, for releases below API 21.
            if (url.startsWith("asset://")) {
                String assetName = url.substring(8);
                String content = Defaults.getInstance().readAssetText(assetName);

                WebResourceResponse response;
                MimeTypeMap singleton = MimeTypeMap.getSingleton();
                String extension = MimeTypeMap.getFileExtensionFromUrl(url);

                // getBytes(String) declares UnsupportedEncodingException, so the response is built
                // inside try; on that exception an empty body is served.
                try {
                    if (extension != null && extension.equals("js")) {
                        response = new WebResourceResponse("application/javascript", "UTF-8", new ByteArrayInputStream(
                                content.getBytes("UTF-8")));
                    } else {
                        response = new WebResourceResponse(singleton.getMimeTypeFromExtension(extension), "UTF-8",
                                new ByteArrayInputStream(content.getBytes("UTF-8")));
                    }
                } catch (UnsupportedEncodingException e) {
                    if (extension != null && extension.equals("js")) {
                        response = new WebResourceResponse(singleton.getMimeTypeFromExtension(extension), "UTF-8",
                                new ByteArrayInputStream(new byte[]{}));
                    } else {
                        response = new WebResourceResponse(singleton.getMimeTypeFromExtension(extension), "UTF-8",
                                new ByteArrayInputStream(new byte[]{}));
                    }
                }

                return response;
            }

            return super.shouldInterceptRequest(view, url);
        }

        return super.shouldInterceptRequest(view, url);
    }
}
