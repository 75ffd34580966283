package com.nortalio.sdk.callback;

/**
 * Base of every result handed to the game through IGBCallback: what happened (type), whether it
 * worked (code 0 = success) and the server's or SDK's message.
 */
public class Result {

    private int code;
    private String status;
    private String message;
    private GBConstants.GBCallbackType type;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public GBConstants.GBCallbackType getType() {
        return type;
    }

    public void setType(GBConstants.GBCallbackType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + type + ", code=" + code + ", status=" + status
                + ", message=" + message + "}";
    }
}
