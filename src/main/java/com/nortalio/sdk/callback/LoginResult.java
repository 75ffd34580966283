/*
 * LOGIN result with the user and session fields that GBHttpHelper copies from a successful login
 * answer. A failed login fills in only type, loginType, code, status and message, so the user
 * fields stay null.
 */
package com.nortalio.sdk.callback;

/**
 * LOGIN result: the logged-in user and the session the game passes on to its own server.
 * loginType: 1 e-mail, 2 Facebook, 3 registered, 4 guest.
 */
public class LoginResult extends Result {

    /**
     * Set from the kind of request that was made, not from the server's answer.
     */
    private int loginType;
    private String userId;
    private String userName;
    private String token;
    private String sign;
    /**
     * The server's "time" field, kept as text and not parsed.
     */
    private String timeStamp;

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // Prints no token, sign or status, only the type, code, message and user fields.
        return "LoginResult{type=" + getType() + ", code=" + getCode() + ", message=" + getMessage()
                + ", loginType=" + loginType + ", userId=" + userId + ", userName=" + userName
                + ", timeStamp=" + timeStamp + "}";
    }
}
