package com.nortalio.sdk.callback;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/** The JSON answer of a request sent through GBInternetEngine.addPostJsonTask. */
public interface IGBNetJsonCallback {

    void onResponse(JSONObject response);

    void onError(VolleyError error);
}
