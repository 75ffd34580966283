package com.nortalio.sdk.callback;

/**
 * INIT result: code 0 with the access token the server gave for the game's client id.
 */
public class InitResult extends Result {

    private String accessToken;

    public String getAccessAoken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
