/*
 * Covers GBHttpHelper's failure paths and the encoding of GET requests against the rule's
 * AccountServer. One test runs init with a wrong secret and then with the server stopped, and
 * reads the INIT codes and the helper's fields. The other sends two GET tasks straight through
 * GBInternetEngine and compares the bodies that came back.
 */
package com.nortalio.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.VolleyError;
import com.nortalio.sdk.callback.GBConstants.GBCallbackType;
import com.nortalio.sdk.callback.IGBNetCallback;
import com.nortalio.sdk.core.GBSdkAPI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import stubs.server.AccountServer;

/** GBHttpHelper's rules and error paths against the account-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GBHttpHelperTest {

    @Rule
    public final SdkTestSupport sdk = new SdkTestSupport();

    @Test
    public void initFailsOnWrongSecretOrNoServer() throws Exception {
        GBHttpHelper helper = GBHttpHelper.getInstance();
        // With the agreement marked as given, init goes straight to the server and never opens the
        // agreement screen.
        sdk.game.getSharedPreferences("GBDemo", Context.MODE_PRIVATE).edit()
                .putBoolean("user_agree", true).commit();
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID, "wrong", "KWU", "", 0, true);
        SdkTestSupport.waitUntil("INIT", () -> !sdk.results(GBCallbackType.INIT).isEmpty());
        // A refused secret gives INIT code 1002, leaves the helper uninitialised and stores no
        // access token.
        assertEquals(1002, sdk.results(GBCallbackType.INIT).get(0).getCode());
        assertFalse(helper.isInit);
        assertNull(helper.accessToken);
        assertFalse(GBSdkAPI.getInstance().isInit());
        // The game code is kept, so login() offers to retry init instead of "not initialised".
        assertEquals("KWU", helper.gameCode);

        sdk.server.stop();
        // Nulling the field keeps the rule's tearDown from stopping the server a second time.
        sdk.server = null;
        GBSdkAPI.getInstance().init(sdk.game, SdkTestSupport.CLIENT_ID,
                SdkTestSupport.CLIENT_SECRET, "KWU", "", 0, true);
        SdkTestSupport.waitUntil("INIT", () -> sdk.results(GBCallbackType.INIT).size() == 2);
        // With nothing listening on the port, init answers code 2, which is distinct from the 1002
        // of a refused secret.
        assertEquals(2, sdk.results(GBCallbackType.INIT).get(1).getCode());
        assertFalse(helper.isInit);
    }

    @Test
    public void getValuesAreEncodedAndAnEmptyQueryIsSent() throws Exception {
        final Map<String, String> answers = new HashMap<String, String>();
        String url = "http://127.0.0.1:" + AccountServer.DEFAULT_PORT + "/sdk/before_init";
        // The first code holds an ampersand and a space, which arrive intact only if they are
        // encoded; the null entry sends an empty query map.
        for (final String code : new String[]{"K&W 2", null}) {
            Map<String, String> query = new HashMap<String, String>();
            if (code != null) {
                query.put("game_code", code);
            }
            GBInternetEngine.getIntance(sdk.game).addGetTask(url, query, new IGBNetCallback() {
                @Override
                public void onResponse(String response) {
                    // String.valueOf turns the null code into the key "null", which the assertions
                    // read back.
                    answers.put(String.valueOf(code), response);
                }

                @Override
                public void onError(VolleyError error) {
                    answers.put(String.valueOf(code), error.toString());
                }
            });
        }
        SdkTestSupport.waitUntil("answers", () -> answers.size() == 2);
        assertTrue(answers.get("K&W 2"), answers.get("K&W 2").contains("《K&W 2 會員服務條款》"));
        // With no game_code sent, the title in the server's terms has an empty name, which shows
        // the request still got an answer.
        assertTrue(answers.get("null"), answers.get("null").contains("《 會員服務條款》"));
    }
}
