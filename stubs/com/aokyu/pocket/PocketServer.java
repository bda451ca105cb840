// Stand-in for Pocket's sign-in and save service (getpocket.com, not reachable from here), used by
// the PocketClient stand-in. It keeps its state in this process: request tokens it handed out,
// which of them the user authorized on the authorize page (authorize(), what pressing "Authorize"
// there does), access tokens, and the links saved for each user (getSavedUrls()).
package com.aokyu.pocket;

import com.aokyu.pocket.error.InvalidRequestException;
import com.aokyu.pocket.error.PocketException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PocketServer {
    private static final Map<String, String> requestConsumer = new HashMap<>();
    private static final Map<String, String> authorizedUser = new HashMap<>();
    private static final Map<String, String> accessUser = new HashMap<>();
    private static final Map<String, List<String>> saved = new HashMap<>();

    static synchronized RequestToken request(ConsumerKey consumerKey) throws InvalidRequestException {
        if (consumerKey == null || consumerKey.get() == null || consumerKey.get().isEmpty()) {
            throw new InvalidRequestException("Missing consumer key");
        }
        String code = UUID.randomUUID().toString();
        requestConsumer.put(code, consumerKey.get());
        return new RequestToken(code);
    }

    /** The user signed in as username and pressed "Authorize" on the page for this request token. */
    public static synchronized void authorize(String requestToken, String username) throws InvalidRequestException {
        if (!requestConsumer.containsKey(requestToken)) {
            throw new InvalidRequestException("Unknown request token");
        }
        authorizedUser.put(requestToken, username);
    }

    static synchronized AccessToken access(ConsumerKey consumerKey, RequestToken requestToken) throws PocketException {
        String consumer = requestConsumer.get(requestToken.get());
        if (consumer == null || !consumer.equals(consumerKey.get())) {
            throw new InvalidRequestException("Unknown request token");
        }
        String username = authorizedUser.get(requestToken.get());
        if (username == null) {
            throw new PocketException("User rejected code");
        }
        requestConsumer.remove(requestToken.get());
        authorizedUser.remove(requestToken.get());
        String token = UUID.randomUUID().toString();
        accessUser.put(consumerKey.get() + " " + token, username);
        return new AccessToken(token);
    }

    static synchronized void add(ConsumerKey consumerKey, AccessToken accessToken, String url) throws PocketException {
        String username = accessToken == null ? null : accessUser.get(consumerKey.get() + " " + accessToken.get());
        if (username == null) {
            throw new InvalidRequestException("Invalid access token");
        }
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            throw new InvalidRequestException("Invalid URL");
        }
        List<String> list = saved.get(username);
        if (list == null) {
            list = new ArrayList<>();
            saved.put(username, list);
        }
        list.add(url);
    }

    public static synchronized List<String> getSavedUrls(String username) {
        List<String> list = saved.get(username);
        return list == null ? new ArrayList<String>() : new ArrayList<>(list);
    }
}
