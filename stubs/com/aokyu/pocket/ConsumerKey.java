// Stand-in for the Pocket client library's ConsumerKey (com.aokyu.pocket, not served by any
// registry): the application's Pocket consumer key.
package com.aokyu.pocket;

import java.io.Serializable;

public class ConsumerKey implements Serializable {
    private final String key;

    public ConsumerKey(String key) {
        this.key = key;
    }

    public String get() {
        return key;
    }
}
