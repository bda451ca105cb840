// Stand-in for the Pocket client library's RequestToken (com.aokyu.pocket, not served by any
// registry): the code the sign-in service hands out before the user authorizes the app.
package com.aokyu.pocket;

import java.io.Serializable;

public class RequestToken implements Serializable {
    private final String code;

    public RequestToken(String code) {
        this.code = code;
    }

    public String get() {
        return code;
    }
}
