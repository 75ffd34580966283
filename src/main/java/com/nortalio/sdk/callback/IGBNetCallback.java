package com.nortalio.sdk.callback;

import com.android.volley.VolleyError;

/** The raw text answer of a request sent through GBInternetEngine. */
public interface IGBNetCallback {

    void onResponse(String response);

    void onError(VolleyError error);
}
