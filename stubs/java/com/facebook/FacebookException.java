// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
