// Stand-in for the Pocket client library's AccessToken (com.aokyu.pocket, not served by any
// registry): the token and user name the sign-in service gives for an authorized request token.
package com.aokyu.pocket;

import java.io.Serializable;

public class AccessToken implements Serializable {
    private final String token;
    private final String username;

    public AccessToken(String token, String username) {
        this.token = token;
        this.username = username;
    }

    public String get() {
        return token;
    }

    public String getUsername() {
        return username;
    }
}
