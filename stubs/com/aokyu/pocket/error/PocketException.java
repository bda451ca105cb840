// Stand-in for the Pocket client library's PocketException (com.aokyu.pocket, not served by any
// registry): the service refused a request.
package com.aokyu.pocket.error;

public class PocketException extends Exception {
    public PocketException(String message) {
        super(message);
    }
}
