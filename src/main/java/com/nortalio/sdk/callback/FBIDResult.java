package com.nortalio.sdk.callback;

/**
 * FBID result: the player's Facebook user id.
 */
public class FBIDResult extends Result {

    private String facebookID;

    public String getFacebookID() {
        return facebookID;
    }

    public void setFacebookID(String facebookID) {
        this.facebookID = facebookID;
    }
}
