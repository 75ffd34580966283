// Stand-in of the Facebook SDK (Graph API): plain replacement so the SDK's code runs without it.
package com.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** A Graph answer: its error (null when it worked) and the HTTP status it came with. */
public class GraphResponse {

    private final FacebookException error;
    private final HttpURLConnection connection;

    GraphResponse(final int status, FacebookException error) {
        this.error = error;
        HttpURLConnection c = null;
        try {
            c = new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
                @Override
                public int getResponseCode() {
                    return status;
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }

                @Override
                public void connect() throws IOException {
                }
            };
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.connection = c;
    }

    public FacebookException getError() {
        return error;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }
}
