// Stand-in for the Pocket client library's PocketClient (com.aokyu.pocket, not served by any
// registry), talking to the PocketServer stand-in: authorize(callback) starts the sign-in (gets a
// request token and hands it to the callback, which shows the authorize page),
// authenticate(requestToken) exchanges an authorized request token for an access token,
// add(accessToken, url) saves a link.
package com.aokyu.pocket;

import android.net.Uri;

import com.aokyu.pocket.error.InvalidRequestException;
import com.aokyu.pocket.error.PocketException;

import java.io.IOException;

public class PocketClient {
    private static final String AUTHORIZE_URL = "https://getpocket.com/auth/authorize";

    public interface AuthorizationCallback {
        void onRequested(ConsumerKey consumerKey, RequestToken requestToken);
    }

    private final ConsumerKey consumerKey;

    public PocketClient(ConsumerKey consumerKey) {
        this.consumerKey = consumerKey;
    }

    public static String getAuthorizationUrl(RequestToken requestToken, String redirectUri) {
        return AUTHORIZE_URL + "?request_token=" + Uri.encode(requestToken.get()) + "&redirect_uri=" + Uri.encode(redirectUri);
    }

    public void authorize(AuthorizationCallback callback) throws IOException, InvalidRequestException, PocketException {
        callback.onRequested(consumerKey, PocketServer.request(consumerKey));
    }

    public AccessToken authenticate(RequestToken requestToken) throws IOException, InvalidRequestException, PocketException {
        return PocketServer.access(consumerKey, requestToken);
    }

    public void add(AccessToken accessToken, String url) throws IOException, InvalidRequestException, PocketException {
        PocketServer.add(consumerKey, accessToken, url);
    }
}
