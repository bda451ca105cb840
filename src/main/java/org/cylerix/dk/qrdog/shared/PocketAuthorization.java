package org.cylerix.dk.qrdog.shared;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.aokyu.pocket.ConsumerKey;
import com.aokyu.pocket.PocketClient;
import com.aokyu.pocket.RequestToken;

/**
 * Pocket sign-in for PocketActivity: when the client has a request token, the Pocket authorize
 * page is shown in the given container; once Pocket sends the browser to the app's redirect URI
 * (the user authorized the app), the page is removed and onComplete gets the request token.
 */
public class PocketAuthorization implements PocketClient.AuthorizationCallback {
    private final Activity activity;
    private final String redirectUri;
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final IGenericOnComplete onComplete;

    public PocketAuthorization(Activity activity, String consumerKey, FragmentManager fragmentManager, int containerId, IGenericOnComplete onComplete) {
        this.activity = activity;
        // Pocket's redirect URI for mobile apps: "pocketapp" + the number before the key's dash.
        this.redirectUri = "pocketapp" + consumerKey.split("-")[0] + ":authorizationFinished";
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        this.onComplete = onComplete;
    }

    @Override
    public void onRequested(ConsumerKey consumerKey, final RequestToken requestToken) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AuthorizeFragment fragment = new AuthorizeFragment();
                Bundle args = new Bundle();
                args.putString("url", PocketClient.getAuthorizationUrl(requestToken, redirectUri));
                fragment.setArguments(args);
                fragment.owner = PocketAuthorization.this;
                fragment.requestToken = requestToken;
                fragmentManager.beginTransaction().replace(containerId, fragment, "PocketAuthorization").commitAllowingStateLoss();
            }
        });
    }

    private void finish(AuthorizeFragment fragment, RequestToken requestToken) {
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        onComplete.onComplete(requestToken);
    }

    /**
     * Shows the authorize page and watches for the redirect to the app.
     */
    public static class AuthorizeFragment extends Fragment {
        PocketAuthorization owner;
        RequestToken requestToken;
        private boolean done = false;

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            WebView webView = new WebView(inflater.getContext());
            webView.setBackgroundColor(Color.WHITE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return redirected(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (!redirected(url)) {
                        super.onPageStarted(view, url, favicon);
                    }
                }
            });
            webView.loadUrl(getArguments().getString("url"));
            return webView;
        }

        private boolean redirected(String url) {
            if (owner == null || url == null || !url.startsWith(owner.redirectUri)) {
                return false;
            }
            if (!done) {
                done = true;
                owner.finish(this, requestToken);
            }
            return true;
        }
    }
}
