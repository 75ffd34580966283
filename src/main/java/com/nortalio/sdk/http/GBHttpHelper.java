/*
 * Singleton that sends the account server's requests and keeps the state their answers set: the
 * init flag and access token, the page addresses from the pre-init fetch, and the logged-in user's
 * session. Each public request builds form parameters with params and sends them through one
 * engine cached per activity. parse turns the raw answer into a call to onAnswer or onFailure and
 * rebuilds the login form after any refusal or failure. The order is getSomethingBeforeInit, then
 * initRequest once the agreement is accepted, then a login, whose token and sign feed the session
 * and pay requests.
 */
package com.nortalio.sdk.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.IGBNetCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBAppsFlyer;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.common.AutoLoginFragment;
import com.nortalio.sdk.usersystem.common.CommonLoginFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.DevicesInfo;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account server's requests and the SDK state they set. Each request is a form POST (the
 * agreement texts a GET) through GBInternetEngine; each answer is JSON with "code" (0 = done) and
 * "message". Server base: the manifest meta-data NORTALIO_SERVER, else "https://www." +
 * GBSdkAPI.getMainUrl().
 */
public class GBHttpHelper {

    /**
     * The toast text and result message used when a request got no usable answer.
     */
    private static final String NET_ERROR = "網路異常，請檢查網路狀態";

    private static GBHttpHelper instance;

    /**
     * isInit is set by each init answer; isLogin is set true by a successful login and is never
     * cleared in this class.
     */
    public boolean isInit;
    public boolean isLogin;
    /**
     * Comes from the pre-init answer's "review" field, false when that field is missing.
     */
    public boolean isReviewVersion;
    /** Kept by initRequest; null means "not initialised". */
    public String gameCode;
    /** The game's access token, from initRequest. */
    public String accessToken;

    /** Agreement texts and page addresses, from getSomethingBeforeInit. */
    public String agreeBook1;
    public String agreeBook2;
    public String noticeUrl;
    public String fansUlr;
    public String memRuleUrl;
    /**
     * A key missing from the answer leaves its field null, because these fields are read with a
     * null fallback.
     */
    public String customerServiceUrl;
    /** The third-party pay page; the pay screen adds the player's role to it. */
    public String thirdPayUrl;

    /** The logged-in user and session. */
    public String userId;
    public String userName;
    public String token;
    public String sign;
    public String timeStamp;
    /**
     * 1 to 4 by the login request that succeeded, as in LoginResult.
     */
    public int loginType;

    /**
     * The engine and the activity it was made for are always replaced together in
     * engine(activity).
     */
    private GBInternetEngine engine;
    private Activity engineActivity;

    private GBHttpHelper() {
    }

    /**
     * Made lazily under the class lock, so every caller shares one helper and all of its fields.
     */
    public static synchronized GBHttpHelper getInstance() {
        if (instance == null) {
            instance = new GBHttpHelper();
        }
        return instance;
    }

    /** An answer: the server's code, message and whole JSON, or a failure to get one. */
    private abstract static class Answer {
        /**
         * code is the server's "code" (-1 when missing or not a number), and message its "message"
         * ("" when missing).
         */
        abstract void onAnswer(int code, String message, JSONObject json);

        /**
         * Given a Volley error, or the parse error of a body that is not JSON.
         */
        abstract void onFailure(Exception e);
    }

    private synchronized GBInternetEngine engine(Activity activity) {
        // getIntance builds a new Volley queue each call, so it is called only for a new activity.
        if (engine == null || activity != engineActivity) {
            // The activities are compared by identity, so a recreated activity gets a new engine.
            engine = GBInternetEngine.getIntance(activity);
            engineActivity = activity;
        }
        return engine;
    }

    /**
     * The manifest is read on each call. A non-empty NORTALIO_SERVER meta-data value wins, and a
     * failed lookup or missing meta-data falls back to the main url. Path is appended with no
     * slash added, so every path here starts with "/".
     */
    private static String serverUrl(Context context, String path) {
        String base = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                base = ai.metaData.getString("NORTALIO_SERVER");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(base)) {
            base = "https://www." + GBSdkAPI.getInstance().getMainUrl();
        }
        return base + path;
    }

    /** Form parameters from key, value pairs; a null value is sent empty. */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> map = new HashMap<String, String>();
        // Values are read two at a time, so an odd last key with no value is dropped; e.g.
        // ("a","1","b",null) gives {a=1, b=""}, and a repeated key keeps its last value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
        }
        return map;
    }

    private static IGBNetCallback parse(final Activity activity, final Answer answer) {
        return new IGBNetCallback() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    // A body that is not JSON goes to onFailure, the same as a network error.
                    answer.onFailure(e);
                    reshowForm(activity);
                    return;
                }
                // A missing or non-numeric code becomes -1, so that answer counts as refused.
                int code = json.optInt("code", -1);
                answer.onAnswer(code, json.optString("message", ""), json);
                // onAnswer has already run at this point, so the handler's toast or screen change
                // comes before the form is rebuilt; a success rebuilds nothing.
                if (code != 0) {
                    reshowForm(activity);
                }
            }

            @Override
            public void onError(VolleyError error) {
                answer.onFailure(error);
                reshowForm(activity);
            }
        };
    }

    /**
     * A refused or failed answer leaves the login screen's form as it is, but the form's view is made
     * anew: its "Loading..." dialog, which it ends only with its view, goes away.
     */
    private static void reshowForm(Activity activity) {
        // Only the SDK's login screen holds the form container.
        if (!(activity instanceof NortalioLoginActivity)) {
            return;
        }
        // The cast needs NortalioLoginActivity to be a FragmentActivity.
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        Fragment form = fm.findFragmentById(ResourceUtil.getId(activity, "nortalio_details"));
        // the auto login would start again with a new view
        if (form != null && !(form instanceof AutoLoginFragment)) {
            // Detaching and attaching in one transaction destroys and recreates the fragment's
            // view while the same instance stays. commitAllowingStateLoss lets it run after the
            // activity has saved its state.
            fm.beginTransaction().detach(form).attach(form).commitAllowingStateLoss();
        }
    }

    /**
     * A null activity drops the request with only a log line, so neither onAnswer nor onFailure
     * runs and callers never hear back.
     */
    private void post(Activity activity, String path, Map<String, String> params, Answer answer) {
        if (activity == null) {
            GBLog.i("no activity for " + path);
            return;
        }
        engine(activity).addPostTask(serverUrl(activity, path), params, parse(activity, answer));
    }

    // ------------------------------------------------------------------ before init and init

    /**
     * Fetches the agreement texts and page addresses, tells an open AgreeActivity ("GetAgreebook"),
     * then shows the agreement until it has been agreed (GBDemo/user_agree), else sends init.
     */
    public void getSomethingBeforeInit() {
        // Without GBSdkAPI's activity nothing is fetched, and init is never reached from this
        // method.
        final Activity activity = GBSdkAPI.getInstance().mActivity;
        if (activity == null) {
            return;
        }
        String code = GBSdkAPI.getInstance().gameCode;
        Map<String, String> query = new HashMap<String, String>();
        // A null game code is sent as an empty string.
        query.put("game_code", code == null ? "" : code);
        // The only GET request: the game code goes in the query map instead of a form.
        engine(activity).addGetTask(serverUrl(activity, "/sdk/before_init"), query,
                parse(activity, new Answer() {
                    @Override
                    void onAnswer(int code, String message, JSONObject json) {
                        if (code == 0) {
                            agreeBook1 = json.optString("agree_book_1", null);
                            agreeBook2 = json.optString("agree_book_2", null);
                            noticeUrl = json.optString("notice_url", null);
                            fansUlr = json.optString("fans_url", null);
                            memRuleUrl = json.optString("mem_rule_url", null);
                            customerServiceUrl = json.optString("customer_service_url", null);
                            thirdPayUrl = json.optString("third_pay_url", null);
                            isReviewVersion = json.optBoolean("review", false);
                            Intent intent = new Intent("GetAgreebook");
                            // setPackage limits the broadcast to receivers in this app.
                            intent.setPackage(activity.getPackageName());
                            activity.sendBroadcast(intent);
                        } else {
                            GBLog.i("before init refused: " + message);
                        }
                        // Runs on success and on refusal alike, so a refused fetch still goes on
                        // to init, with the page fields left as they were.
                        agreeOrInit(activity);
                    }

                    @Override
                    void onFailure(Exception e) {
                        GBLog.i("before init failed: " + e);
                        // A failed fetch also goes on to the agreement or to init, so init never
                        // depends on this answer.
                        agreeOrInit(activity);
                    }
                }));
    }

    private void agreeOrInit(Activity activity) {
        GBSdkAPI api = GBSdkAPI.getInstance();
        // The flag is read from the "GBDemo" preferences under "user_agree" and is not written
        // here.
        boolean agreed = activity.getSharedPreferences("GBDemo", Context.MODE_PRIVATE)
                .getBoolean("user_agree", false);
        if (agreed) {
            // Init reuses the credentials GBSdkAPI holds.
            initRequest(activity, api.mClientId, api.mClientSecret, api.gameCode, api.payKey);
        } else {
            // Until the user agrees, init is not sent from here; agreeShow takes over.
            api.agreeShow();
        }
    }

    /** The game's credentials give the access token; answers INIT. */
    public void initRequest(Activity activity, String clientId, String clientSecret,
                            String gameCode, String payKey) {
        // gameCode is stored before the request is sent, so it stays set even if init fails or the
        // request is dropped.
        this.gameCode = gameCode;
        post(activity, "/sdk/init", params("client_id", clientId, "client_secret", clientSecret,
                "game_code", gameCode, "pay_key", payKey), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                InitResult result = new InitResult();
                result.setType(GBConstants.GBCallbackType.INIT);
                result.setCode(code);
                result.setMessage(message);
                if (code == 0) {
                    // optString with no fallback gives "" for a missing key, and init is still
                    // marked done.
                    accessToken = json.optString("access_token");
                    isInit = true;
                    result.setStatus("success");
                    result.setAccessToken(accessToken);
                } else {
                    isInit = false;
                    result.setStatus("fail");
                }
                // Success and refusal both reach the game through notifyChanged as an INIT result
                // with the server's code.
                GBSdkAPI.notifyChanged(result);
            }

            @Override
            void onFailure(Exception e) {
                isInit = false;
                InitResult result = new InitResult();
                result.setType(GBConstants.GBCallbackType.INIT);
                // Code 2 marks a request that got no answer, here and in the login handlers.
                result.setCode(2);
                result.setStatus("fail");
                result.setMessage(NET_ERROR);
                GBSdkAPI.notifyChanged(result);
            }
        });
    }

    // ------------------------------------------------------------------ logins

    public void commonLoginRequest(Activity activity, String user, String pwd) {
        // E-mail login, type 1; the typed password is saved on success.
        loginRequest(activity, "/sdk/login",
                params("access_token", accessToken, "email", user, "password", pwd), 1, pwd);
    }

    public void facebookLoginRequest(Activity activity, String fbId, String fbName) {
        // Type 2 saves an empty password, and loginRequest skips the facebook_login "0" write for
        // it.
        loginRequest(activity, "/sdk/facebook",
                params("access_token", accessToken, "fb_id", fbId, "fb_name", fbName), 2, "");
    }

    /** Register: the new member is logged in at once. */
    public void signInRequest(Activity activity, String mail, String pwd) {
        loginRequest(activity, "/sdk/register",
                params("access_token", accessToken, "email", mail, "password", pwd), 3, pwd);
    }

    /** Guest: one account for this device. */
    public void touristInRequest(Activity activity) {
        // A guest is keyed by the device id. The marker "is_tourist_login" is saved as its
        // password, and updatePasswordRequest checks for it.
        loginRequest(activity, "/sdk/guest", params("access_token", accessToken,
                "device_id", DevicesInfo.getDeviceId(activity)), 4, "is_tourist_login");
    }

    /**
     * Success: logged in, the user saved, LOGIN result, the welcome screen, the first-user-type and
     * after-login events, the token refresh timer; a login screen closes. Failure: the server's
     * message is shown, a failed LOGIN result sent, and the screen stays.
     */
    private void loginRequest(final Activity activity, String path, Map<String, String> params,
                              final int type, final String savedPwd) {
        post(activity, path, params, new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                // After a refusal returns from here, parse also rebuilds the form.
                if (code != 0) {
                    CustomerToast.showToast(activity, message);
                    notifyLoginFailure(type, code, message);
                    return;
                }
                // The state is set before the result is sent, so the game's handler already sees
                // isLogin and the new session.
                isLogin = true;
                loginType = type;
                userId = json.optString("user_id");
                userName = json.optString("user_name");
                token = json.optString("token");
                sign = json.optString("sign");
                // optString with no fallback makes any missing field "".
                timeStamp = json.optString("time");

                Map<String, String> user = new HashMap<String, String>();
                user.put("user_name", userName);
                user.put("pwd", savedPwd);
                // Every login except type 2 writes facebook_login "0"; type 2 leaves whatever
                // value was saved before.
                if (type != 2) {
                    user.put("facebook_login", "0");
                }
                ShareFileUtil.setSharePerence(activity, user);

                LoginResult result = new LoginResult();
                result.setType(GBConstants.GBCallbackType.LOGIN);
                result.setLoginType(type);
                result.setCode(0);
                result.setStatus("success");
                result.setMessage(message);
                result.setUserId(userId);
                result.setUserName(userName);
                result.setToken(token);
                result.setSign(sign);
                result.setTimeStamp(timeStamp);
                GBSdkAPI.notifyChanged(result);

                Intent welcome = new Intent(activity, NortalioLoginActivity.class);
                welcome.putExtra("login_key", "welcome");
                welcome.putExtra("user_name", userName);
                // The welcome screen opens on every successful login, whichever activity started
                // it.
                activity.startActivity(welcome);

                GBSdkAPI api = GBSdkAPI.getInstance();
                GBAppsFlyer.getIntance(activity).event4AfterLogin();
                // setRefreshTime runs first, so refreshTime holds this answer's value when
                // doRefreshToken is called.
                setRefreshTime(json);
                api.doRefreshToken();
                // Only the SDK's login screen closes; any other calling activity stays open.
                if (activity instanceof NortalioLoginActivity) {
                    activity.finish();
                }
            }

            @Override
            void onFailure(Exception e) {
                // A failure sends code 2 with the network message, and parse then rebuilds the
                // form.
                CustomerToast.showToast(activity, NET_ERROR);
                notifyLoginFailure(type, 2, NET_ERROR);
            }
        });
    }

    /**
     * The user and session fields are left null; only the type, loginType, code, status and
     * message are set.
     */
    private static void notifyLoginFailure(int type, int code, String message) {
        LoginResult result = new LoginResult();
        result.setType(GBConstants.GBCallbackType.LOGIN);
        result.setLoginType(type);
        result.setCode(code);
        result.setStatus("fail");
        result.setMessage(message);
        GBSdkAPI.notifyChanged(result);
    }

    /** The token is refreshed at 5/6 of its lifetime ("expires_in" seconds). */
    private static void setRefreshTime(JSONObject json) {
        // E.g. expires_in 3600 gives 3000 seconds, and 1 gives max(1, 0) = 1. A value of 0, a
        // negative value or a missing key leaves refreshTime unchanged.
        int expires = json.optInt("expires_in", 0);
        if (expires > 0) {
            GBSdkAPI.getInstance().refreshTime = Math.max(1, expires * 5 / 6);
        }
    }

    // ------------------------------------------------------------------ account forms

    /** The server mails a new password; on success the login form shows again. */
    public void findPasswordRequest(final Activity activity, String mail) {
        post(activity, "/sdk/find_password", params("access_token", accessToken, "email", mail),
                new Answer() {
                    @Override
                    void onAnswer(int code, String message, JSONObject json) {
                        // The server's message is shown on success and on refusal alike.
                        CustomerToast.showToast(activity, message);
                        // On success the form area is replaced with the login form's shared
                        // instance; other kinds of activity only show the toast.
                        if (code == 0 && activity instanceof FragmentActivity) {
                            ((FragmentActivity) activity).getSupportFragmentManager()
                                    .beginTransaction()
                                    .replace(ResourceUtil.getId(activity, "nortalio_details"),
                                            CommonLoginFragment.getInstance())
                                    .commitAllowingStateLoss();
                        }
                    }

                    @Override
                    void onFailure(Exception e) {
                        CustomerToast.showToast(activity, NET_ERROR);
                    }
                });
    }

    public void updatePasswordRequest(final Activity activity, String oldPwd, final String newPwd) {
        // Sends the session token, so a login has to have happened first; before one, token is
        // null and goes out empty.
        post(activity, "/sdk/update_password", params("access_token", accessToken, "token", token,
                "old_password", oldPwd, "new_password", newPwd), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                CustomerToast.showToast(activity, message);
                if (code != 0) {
                    return;
                }
                String saved = ShareFileUtil.getSingerSting(activity, "pwd");
                // Only a saved real password is replaced; an empty saved value or the guest marker
                // means there is none to update.
                if (!saved.equals("") && !saved.equals("is_tourist_login")) {
                    Map<String, String> user = new HashMap<String, String>();
                    user.put("pwd", newPwd);
                    ShareFileUtil.setSharePerence(activity, user);
                }
                if (activity instanceof NortalioLoginActivity) {
                    activity.finish();
                }
            }

            @Override
            void onFailure(Exception e) {
                CustomerToast.showToast(activity, NET_ERROR);
            }
        });
    }

    /** A guest becomes an e-mail member; the saved user becomes that member. */
    public void bindAccountRequest(final Activity activity, final String mail, final String pwd) {
        post(activity, "/sdk/bind", params("access_token", accessToken, "token", token,
                "email", mail, "password", pwd), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                CustomerToast.showToast(activity, message);
                if (code != 0) {
                    return;
                }
                // The server's user_name is used if present, otherwise the mail that was bound.
                userName = json.optString("user_name", mail);
                Map<String, String> user = new HashMap<String, String>();
                user.put("user_name", userName);
                user.put("pwd", pwd);
                // Only the saved name, password and flag change; token, userId and loginType in
                // memory stay as they were.
                user.put("facebook_login", "0");
                ShareFileUtil.setSharePerence(activity, user);
                if (activity instanceof NortalioLoginActivity) {
                    activity.finish();
                }
            }

            @Override
            void onFailure(Exception e) {
                CustomerToast.showToast(activity, NET_ERROR);
            }
        });
    }

    /** Opens the member's data (login_key personal_info), or the failure page. */
    public void PersonalInfoRequest(final Activity activity) {
        post(activity, "/sdk/personal_info", params("access_token", accessToken, "token", token),
                new Answer() {
                    @Override
                    void onAnswer(int code, String message, JSONObject json) {
                        // Both outcomes open the login screen, and login_key picks which page it
                        // shows.
                        Intent intent = new Intent(activity, NortalioLoginActivity.class);
                        if (code == 0) {
                            intent.putExtra("login_key", "personal_info");
                            intent.putExtra("Uid", json.optString("uid"));
                            intent.putExtra("AccID", json.optString("acc_id"));
                            intent.putExtra("AccName", json.optString("acc_name"));
                            intent.putExtra("AccBirthday", json.optString("acc_birthday"));
                            intent.putExtra("AccEmail", json.optString("acc_email"));
                            intent.putExtra("AccIDNo", json.optString("acc_id_no"));
                            intent.putExtra("AccPhone", json.optString("acc_phone"));
                            intent.putExtra("AccMobile", json.optString("acc_mobile"));
                            // Each field is passed as text, and a missing key gives "".
                            intent.putExtra("StoredFlag", json.optString("stored_flag"));
                        } else {
                            GBLog.i("personal info refused: " + message);
                            intent.putExtra("login_key", "personal_info_fail");
                        }
                        activity.startActivity(intent);
                    }

                    @Override
                    void onFailure(Exception e) {
                        Intent intent = new Intent(activity, NortalioLoginActivity.class);
                        intent.putExtra("login_key", "personal_info_fail");
                        activity.startActivity(intent);
                    }
                });
    }

    /** Sends a code to the phone; the callback hears onResponse only when it was sent. */
    public void sentPhoneRequest(final IGBCallback callback, String countryCode, String phone,
                                 String uid, String accId) {
        // The game's callback gets a Result only on success; refusals and failures both go to
        // onError.
        phoneRequest("/sdk/send_phone", callback, params("access_token", accessToken,
                "token", token, "country_code", countryCode, "phone", phone, "uid", uid,
                "acc_id", accId));
    }

    /** Binds the phone when the code is the one sent; onResponse only then. */
    public void vertifyPhoneRequest(final IGBCallback callback, String countryCode, String phone,
                                    String uid, String accId, String code) {
        phoneRequest("/sdk/verify_phone", callback, params("access_token", accessToken,
                "token", token, "country_code", countryCode, "phone", phone, "uid", uid,
                "acc_id", accId, "code", code));
    }

    private void phoneRequest(String path, final IGBCallback callback, Map<String, String> params) {
        // Phone requests use GBSdkAPI's current activity. If it is null, post drops the request
        // and the callback never hears back.
        final Activity activity = GBSdkAPI.getInstance().mActivity;
        post(activity, path, params, new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                CustomerToast.showToast(activity, message);
                if (code == 0) {
                    Result result = new Result();
                    result.setCode(0);
                    result.setStatus("success");
                    result.setMessage(message);
                    callback.onResponse(result);
                } else {
                    // A refusal reaches onError as an Exception carrying the server's message.
                    callback.onError(new Exception(message));
                }
            }

            @Override
            void onFailure(Exception e) {
                CustomerToast.showToast(activity, NET_ERROR);
                callback.onError(e);
            }
        });
    }

    // ------------------------------------------------------------------ session, game, pay

    /**
     * A new session token for the logged-in user (the old one stops working). The callback, if
     * any, gets a Result with the server's code.
     */
    public void refreshTokenRequest(final IGBCallback callback) {
        Activity activity = GBSdkAPI.getInstance().mActivity;
        // With no login or no activity, the callback gets a code 1 Result through onResponse, not
        // onError.
        if (!isLogin || activity == null) {
            GBLog.i("refreshToken: not logged in");
            if (callback != null) {
                Result result = new Result();
                result.setCode(1);
                result.setStatus("fail");
                result.setMessage("not logged in");
                callback.onResponse(result);
            }
            return;
        }
        post(activity, "/sdk/refresh_token", params("access_token", accessToken, "token", token),
                new Answer() {
                    @Override
                    void onAnswer(int code, String message, JSONObject json) {
                        if (code == 0) {
                            // Only a successful answer replaces the token, sign, time and refresh
                            // time; a refusal keeps the old session.
                            token = json.optString("token");
                            sign = json.optString("sign");
                            timeStamp = json.optString("time");
                            setRefreshTime(json);
                        }
                        Log.d("CH_log", "refreshToken: " + code + " " + message);
                        if (callback != null) {
                            Result result = new Result();
                            result.setCode(code);
                            result.setStatus(code == 0 ? "success" : "fail");
                            result.setMessage(message);
                            callback.onResponse(result);
                        }
                    }

                    @Override
                    void onFailure(Exception e) {
                        GBLog.i("refreshToken failed: " + e);
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });
    }

    /** Tells the server which game server the player entered; then the after-enter-game event. */
    public void pushServerIdRequest(String serverId) {
        final GBSdkAPI api = GBSdkAPI.getInstance();
        // The role fields are read from GBSdkAPI when the request is built, and only serverId
        // comes from the argument, so the role must be set before this call for it to be sent.
        post(api.mActivity, "/sdk/push_server", params("access_token", accessToken, "token", token,
                "server_id", serverId, "role_id", api.roleID, "role_name", api.roleName,
                "role_level", api.roleLevel), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                if (code == 0) {
                    // The after-enter-game event fires only when the server accepts; a refusal or
                    // failure is only logged.
                    GBAppsFlyer.getIntance(api.mActivity).event5AfterEnterGame();
                } else {
                    GBLog.i("push server id refused: " + message);
                }
            }

            @Override
            void onFailure(Exception e) {
                GBLog.i("push server id failed: " + e);
            }
        });
    }

    /**
     * Asks the server for an order id for the pay Bundle. The answer goes into
     * PayResult.getInStance() (code, message, order id), then to the callback.
     */
    public void getGooglePlayOrderIdRequest(Bundle bundle, final IGBCallback callback) {
        // MainAc puts debug_mode as a boolean, HMSDKInstance as a String.
        Object debug = bundle.get("debug_mode");
        // Worked: Boolean.TRUE stays true and the text "true" parses to true. A missing key gives
        // String.valueOf(null), which is "null" and parses to false.
        boolean debugMode = debug instanceof Boolean ? (Boolean) debug
                : Boolean.parseBoolean(String.valueOf(debug));
        // The bundle keys are camelCase and the form keys snake_case; a missing bundle string is
        // sent empty.
        post(GBSdkAPI.getInstance().mActivity, "/sdk/order_id", params(
                "access_token", accessToken, "token", token,
                "sku", bundle.getString("sku"), "amount", bundle.getString("amount"),
                "product_name", bundle.getString("productName"),
                "order_number", bundle.getString("orderNumber"),
                "payextinfo", bundle.getString("payextinfo"),
                "server_id", bundle.getString("serverId"), "role_id", bundle.getString("roleId"),
                "role_name", bundle.getString("roleName"),
                "role_level", bundle.getString("roleLevel"),
                "debug_mode", String.valueOf(debugMode)), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                // The shared instance is updated in place, so its store order id, purchase token
                // and sku stay from any earlier purchase until the pay screen sets them again.
                PayResult result = PayResult.getInStance();
                result.setType(GBConstants.GBCallbackType.PAY);
                result.setCode(code);
                result.setMessage(message);
                result.setStatus(code == 0 ? "success" : "fail");
                // A refused answer clears the order id, so verifyOrderRequest would then send it
                // empty.
                result.setNortalioOrderId(code == 0 ? json.optString("nortalio_order_id") : null);
                callback.onResponse(result);
            }

            @Override
            void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * Sends the purchase kept in PayResult.getInStance() (order id, store order id, purchase
     * token, sku) for the server to check; the answer's code goes into that PayResult.
     */
    public void verifyOrderRequest(final IGBCallback callback) {
        // Reads the shared PayResult as the request is built, so its four fields have to be set
        // before this call; any null field is sent empty.
        final PayResult pay = PayResult.getInStance();
        post(GBSdkAPI.getInstance().mActivity, "/sdk/verify_order", params(
                "access_token", accessToken, "token", token,
                "nortalio_order_id", pay.getNortalioOrderId(),
                "google_order_id", pay.getGoogleOrderId(),
                "purchase_token", pay.getPurchaseToken(), "sku", pay.getSku()), new Answer() {
            @Override
            void onAnswer(int code, String message, JSONObject json) {
                pay.setType(GBConstants.GBCallbackType.PAY);
                pay.setCode(code);
                pay.setMessage(message);
                pay.setStatus(code == 0 ? "success" : "fail");
                // The same shared instance goes back to the callback with the verify answer's code
                // and message.
                callback.onResponse(pay);
            }

            @Override
            void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /** A copy of the one-time analytics event on the server (events 1 to 5). */
    public void af_event_backup(int event) {
        // Without an activity the copy of the event is skipped.
        Activity activity = GBSdkAPI.getInstance().mActivity;
        if (activity == null) {
            return;
        }
        // Sends the game code and device id but neither the access token nor the session token,
        // unlike most requests here.
        post(activity, "/sdk/af_event", params("game_code", GBSdkAPI.getInstance().gameCode,
                "device_id", DevicesInfo.getDeviceId(activity), "event", String.valueOf(event)),
                new Answer() {
                    @Override
                    void onAnswer(int code, String message, JSONObject json) {
                        // The outcome is only logged; no result reaches the game and nothing is
                        // retried.
                        GBLog.i("af_event_backup " + code + " " + message);
                    }

                    @Override
                    void onFailure(Exception e) {
                        GBLog.i("af_event_backup failed: " + e);
                    }
                });
    }
}
