// Stand-in of the Facebook SDK (sign-in): plain replacement so the SDK's code runs without it.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
