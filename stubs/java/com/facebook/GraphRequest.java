// Stand-in of the Facebook SDK (Graph API): plain replacement so the SDK's code runs without it.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Graph "me": answers, on the main thread, the asked "fields" (id, name, email) of the user the
 * token belongs to, if that user is the one signed in to the stand-in; else an error and no object.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken,
                                            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        String[] user = LoginManager.getSignedInUser();
        if (accessToken == null || user == null || !user[0].equals(accessToken.getUserId())) {
            callback.onCompleted(null,
                    new GraphResponse(400, new FacebookException("Invalid OAuth access token")));
            return;
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject me = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String f = field.trim();
                if (f.equals("id")) {
                    me.put("id", user[0]);
                } else if (f.equals("email") && user[1] != null) {
                    me.put("email", user[1]);
                } else if (f.equals("name")) {
                    me.put("name", user[2]);
                }
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(me, new GraphResponse(200, null));
    }
}
