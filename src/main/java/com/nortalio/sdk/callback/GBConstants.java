package com.nortalio.sdk.callback;

public class GBConstants {

    /**
     * What a Result answers; listeners switch on it and cast to the matching result class
     * (INIT: InitResult, LOGIN: LoginResult, PAY: PayResult, FBID: FBIDResult).
     */
    public enum GBCallbackType {
        INIT, LOGIN, LOGOUT, PAY, PERMISSION, FBID
    }
}
