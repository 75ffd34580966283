/*
 * Gets a Result for an answer, or an exception on failure.
 */
package com.nortalio.sdk.callback;

public interface IGBCallback {

    void onResponse(Result result);

    void onError(Exception e);
}
