// Stand-in for the Pocket client library's InvalidRequestException (com.aokyu.pocket, not served
// by any registry): a request with an unknown key or token.
package com.aokyu.pocket.error;

public class InvalidRequestException extends PocketException {
    public InvalidRequestException(String message) {
        super(message);
    }
}
