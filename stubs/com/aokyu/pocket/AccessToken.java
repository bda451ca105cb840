// Stand-in for the Pocket client library's AccessToken (com.aokyu.pocket, not served by any
// registry): the token the sign-in service gives for an authorized request token.
package com.aokyu.pocket;

import java.io.Serializable;

public class AccessToken implements Serializable {
    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String get() {
        return token;
    }
}
