/*
 * Single entry point that a game calls for login, payment, runtime permissions, the floating menu
 * and analytics events, kept as one lazily created instance. The game must call init first; it
 * stores the host Activity, client credentials and target, and sets up GBHttpHelper, the Facebook
 * event logger and GBAppsFlyer. Almost every other method depends on that state. Results come back
 * asynchronously through IGBCallback objects in a shared static listener list, which notifyChanged
 * and notifyChangeError fan out to. Role fields set by doEnterGame are later copied into the
 * payment Bundle, and the token-refresh and click-debounce timers run as daemon threads.
 */
package com.nortalio.sdk.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.PayResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.data.GBAppsFlyer;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.newFloatView.FloatingView;
import com.nortalio.sdk.newFloatView.GBFloatListener;
import com.nortalio.sdk.other.NortalioDialog;
import com.nortalio.sdk.other.NortalioFBID;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.payment.NortalioPayActivity;
import com.nortalio.sdk.usersystem.AgreeActivity;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.usersystem.floatwindow.FloatWindowManager;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.PermissionFloatWindowUtils;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;
import com.nortalio.sdk.util.UIUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * GBSdkAPI
 */

public class GBSdkAPI implements IGBSdkAPICore {

    /**
     * Sole instance, created on the first getInstance call and never replaced afterwards.
     */
    private static GBSdkAPI instance;

    private GBSdkAPI() {
    }


    /**
     * The method is synchronized, so two threads calling it for the first time still get the same
     * object.
     */
    public static synchronized GBSdkAPI getInstance() {

        if (instance == null) {
            instance = new GBSdkAPI();
        }
        Log.d("CH_log", "获得GBSdkAPI");
        return instance;
    }


    /**
     * Static and shared by every caller; notifyChanged and notifyChangeError deliver each result
     * to every entry in insertion order.
     */
    private static ArrayList<IGBCallback> mListeners = new ArrayList<>();
    /**
     * Rebuilt on each Google-mode pay call and handed to getGooglePlayOrderIdRequest once the
     * token refresh succeeds.
     */
    private IGBCallback payCallback;
    public Boolean isHaveShowNewsFirst = false;

    /**
     * Holds the title plus message of the last payment error dialog, which the dialog's copy
     * button puts on the clipboard.
     */
    public String payErrorCopyMsg;
    AlertDialog dialog;


    /**
     * Host Activity, replaced by init, commonLogin, onPause, onResume and appleSelfPermission;
     * dialogs, toasts and launched activities use whichever Activity was stored last.
     */
    public Activity mActivity;
    private GBHttpHelper httpHelper;

    public String testIsShowNewsFirst;
    public AppEventsLogger logger;
    public GBAppsFlyer gbAppsFlyer;
    public Boolean testFloatview = false;
    public String mClientId;
    public String mClientSecret;
    /**
     * Role data set by doEnterGame; pay copies these four values into the order Bundle, and the
     * non-Google pay path needs roleName to be non-null.
     */
    public String roleID;
    public String roleName;
    public String serverId;
    public String roleLevel;
    public String facebookID;
    public String gameCode;
    /**
     * Chosen in init; getMainUrl, getPicName and getAgreebook1 switch on it, and values they don't
     * list fall back to the target 0 resources.
     */
    public int target;

    //是否為Google模式
    public Boolean isGoogleMode = true;

    //Google 用變數
    public int countOfVerifyOrder;
    public int sendEventCode = 5;
    public int verfityEventCode = 0;
    /**
     * Daemon timer that only clears the pay debounce flag, so it never keeps the process alive.
     */
    Timer timer = new Timer(true);
    /**
     * Debounce flag for Google-mode pay: pay sets it false and MyTimerTask sets it true again 3000
     * ms later, so a second tap inside that window gets the 請勿連續點擊 toast.
     */
    Boolean isCnPay = true;

    public String payKey;
    /**
     * A cancelled Timer can't schedule new tasks, so doRefreshToken replaces this field each time
     * it restarts the periodic refresh.
     */
    Timer refrestTokenTimer = new Timer(true);
    /**
     * Token refresh period in seconds; 0 means unset, and doRefreshToken then substitutes 3000
     * seconds.
     */
    public int refreshTime;
    /**
     * Permission names stored by appleSelfPermission and read later by doPermission, which may run
     * from a dialog click after the call returns.
     */
    public String[] permissions;
    public String imgName;


    /**
     * Private, so only init changes the mode; it picks which branch pay takes.
     */
    private void setGoogleMode(Boolean isGoogleMode) {

        Log.d("CH_log", "setGoogleMode : " + isGoogleMode);
        this.isGoogleMode = isGoogleMode;
    }

    public Boolean getGoogleMode() {
        return isGoogleMode;
    }


    /**
     * 申册注册的回调
     */
    public void registeredCallback(IGBCallback listener) {

        Log.d("CH_log", "GBSdkAPI_registeredCallback");
        // The list is not checked for duplicates, so the same listener registered twice receives
        // each result twice.
        mListeners.add(listener);
    }

    /**
     * 申册解绑的回调
     */
    public void unregisteredCallback(IGBCallback listener) {

        // Compares by reference and stops after the first match, so a listener added twice needs
        // two calls to be fully removed.
        synchronized (mListeners) {
            Iterator<IGBCallback> i = mListeners.iterator();
            while (i.hasNext()) {
                IGBCallback o = i.next();
                if (o == listener) {
                    i.remove();
                    break;
                }
            }
        }
    }

    /**
     * 用户注销方法
     */
    public void logout() {
        GBLog.i("invoke:logout");

        Log.d("CH_log", "GBSdkAPI_logout");
        // Without a stored Activity nothing happens: no state is cleared and no LOGOUT result
        // reaches the listeners.
        if (mActivity == null)
            return;

        if (httpHelper != null)
            httpHelper.isLogin = false;

        hideNewFloatView(mActivity);
        //清空使用者資訊
        ShareFileUtil.cleanValue(mActivity);
        Result result = new Result();
        result.setMessage("logout success");
        result.setStatus("success");
        result.setType(GBConstants.GBCallbackType.LOGOUT);
        result.setCode(0);
        notifyChanged(result);

    }

    /**
     * 用通知的方式还给游戏
     */
    public static void notifyChanged(Result result) {

        // Holds the list lock while the listeners run, so a listener that blocks delays every
        // other notification.
        synchronized (mListeners) {
            for (IGBCallback mListener : mListeners) {
                mListener.onResponse(result);
                Log.d("CH_log", "GBSdkAPI_result:" + result);
            }
        }

    }

    /**
     * 用通知的方式动作错误的时候还给游戏
     */
    public static void notifyChangeError(Exception e) {

        synchronized (mListeners) {
            for (IGBCallback mListener : mListeners) {
                mListener.onError(e);
                Log.d("CH_log", "GBSdkAPI_error:" + e);
            }
        }

    }


    /**
     * pay接口。
     */
    public void pay(final Bundle bundle) {

        // Google mode fetches a server order id and then opens NortalioPayActivity; the other mode
        // only opens NortalioThirdPayActivity.
        if (getInstance().getGoogleMode()) {
            if (GBHttpHelper.getInstance().gameCode == null) {

                CustomerToast.showToast(mActivity, "尚未初始化");
                return;
            }
            // When a tap is rejected here the flag is not changed, so the window still ends 3000
            // ms after the first accepted tap.
            if (!isCnPay) {
                CustomerToast.showToast(mActivity, "請勿連續點擊");
                return;
            }

            // The flag is cleared and the re-enable task is scheduled before the Activity and
            // login checks, so even a call that returns early starts the 3000 ms lockout.
            isCnPay = false;
            Log.d("CH_log", "GBSdkAPI_pay");
            timer.schedule(new MyTimerTask(), 3000);
            if (mActivity == null)
                return;

            // httpHelper is only assigned in init, but the gameCode check above normally stops
            // calls that come before init.
            if (!httpHelper.isLogin) {
                Log.d("CH_log", "httpHelper is not login");
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                        "nortalio_login_first"));
                return;
            }


            // onResponse ignores its argument and reads the shared PayResult instance, which the
            // order-id request is expected to fill in; code 0 means an order id is available.
            payCallback = new IGBCallback() {
                @Override
                public void onResponse(Result result) {
                    Log.d("CH_log", "getGooglePlayOrderIdRequest onResponse");
                    PayResult Result = com.nortalio.sdk.callback.PayResult.getInStance();
                    // A nonzero code is passed on to the listeners as a PAY result after its type
                    // is set, so the game learns that the order could not be created.
                    if (Result.getCode() == 0) {

                        Intent intentPay = new Intent();
                        // Writes into the caller's Bundle. The same object then carries the role
                        // fields and order id to NortalioPayActivity.
                        bundle.putString("nortalio_orderId", Result.getNortalioOrderId());
                        intentPay.putExtras(bundle);
                        intentPay.setClass(mActivity, NortalioPayActivity.class);
                        mActivity.startActivity(intentPay);
                    } else {
                        CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                                "nortalio_get_heima_oriderid_fail"));
                        Result.setType(GBConstants.GBCallbackType.PAY);
                        notifyChanged(Result);
                    }

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Log.d("CH_log", "getGooglePlayOrderIdRequest onError");
                    CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                            "nortalio_get_heima_oriderid_fail"));
                    PayResult Result = com.nortalio.sdk.callback.PayResult.getInStance();
                    Result.setCode(2);
                    Result.setMessage("返回失败");
                    Result.setStatus("Failure");
                    Result.setType(GBConstants.GBCallbackType.PAY);
                    notifyChanged(Result);
                }
            };

            // The role fields go into the caller's Bundle before the request, so both the order-id
            // request and NortalioPayActivity see them.
            bundle.putString("roleId", roleID);
            bundle.putString("roleName", roleName);
            bundle.putString("serverId", serverId);
            bundle.putString("roleLevel", roleLevel);
            // The order is only requested after a successful token refresh; on failure the user
            // just sees a toast and no PAY result is sent to the listeners.
            GBHttpHelper.getInstance().refreshTokenRequest(new IGBCallback() {
                @Override
                public void onResponse(Result result) {

                    if (result.getCode() != 0) {
                        CustomerToast.showToast(mActivity, "獲取token有誤");
                    } else {

                        Log.d("CH_log", "getGooglePlayOrderIdRequest");

                        httpHelper.getGooglePlayOrderIdRequest(bundle, payCallback);
                        // Every successful pay restarts the periodic refresh, so the next
                        // automatic refresh comes a full refreshTime after this purchase.
                        doRefreshToken();
                    }
                }

                @Override
                public void onError(Exception e) {
                    CustomerToast.showToast(mActivity, "獲取token有誤");
                }
            });
        } else {

            // roleName is only set by doEnterGame, so this path needs the game to have entered a
            // role first; isFastDoubleClick filters repeated taps instead of the timer.
            if (getInstance().roleName != null) {
                if (!BaseFragment.isFastDoubleClick()) {
                    Intent intent = new Intent(mActivity, NortalioThirdPayActivity.class);
                    mActivity.startActivity(intent);
                }
            } else {
                CustomerToast.showToast(mActivity, "尚未進入遊戲");
            }
        }

    }


    /**
     * 【Google】验证订单
     */

    public void verifyOrder(IGBCallback mIGBCallback) {


        Log.d("CH_log", "verifyOrder");
        // The counter is reset to 0 before each verification request.
        this.countOfVerifyOrder = 0;
        httpHelper.verifyOrderRequest(mIGBCallback);

    }


    @Override
    public boolean isInit() {

        // Returns false before init because httpHelper is still null then.
        return httpHelper != null && httpHelper.isInit;
    }

    @Override
    public void commonLogin(Activity mActivity, String username, String pwd) {

        Log.d("CH_log", "GBSdkAPI_Login");
        this.mActivity = mActivity;
        if (this.mActivity == null)
            return;

        try {
            // A null accessToken only writes a log line and sends nothing to the listeners.
            if (httpHelper.accessToken != null) {
                httpHelper.commonLoginRequest(this.mActivity, username.trim(), pwd.trim());
            } else {
                Log.d("CH_log", "GBSdkAPI_error:尚未INIT");
            }

        } catch (Exception e) {
            // Any exception, such as a null username or password hitting trim or httpHelper still
            // being null before init, becomes a LOGIN failure with code 2 sent to every listener.
            LoginResult Result = new LoginResult();
            Result.setType(GBConstants.GBCallbackType.LOGIN);
            Result.setLoginType(1);
            Result.setStatus("fail");
            Result.setCode(2);
            Result.setMessage("尚未認證");
            notifyChanged(Result);
            Log.d("CH_log", "GBSdkAPI_error:" + e);
        }


    }

    /**
     * 用户登入。
     */
    public void login() {
        GBLog.i("invoke:login");
        Log.d("CH_log", "GBSdkAPI_login");
        if (mActivity == null)
            return;

        // Calling login while a session is active acts as a logout: the user is signed out and the
        // login screen is not opened.
        if (GBHttpHelper.getInstance().isLogin) {
            Log.d("CH_log", "會員已登入 GBHttpHelper.getInstance().isLogin : " + GBHttpHelper
                    .getInstance().isLogin);
            GBSdkAPI.getInstance().logout();
            return;
        }

        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "尚未初始化");
            return;
        }

        // If initialization has not completed, the dialog's retry button repeats initRequest with
        // the credentials saved by init, and the user must call login again afterwards.
        if (!httpHelper.isInit) {

            new NortalioDialog(mActivity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    GBHttpHelper.getInstance().initRequest(mActivity, GBSdkAPI.getInstance()
                            .mClientId, GBSdkAPI.getInstance().mClientSecret, GBSdkAPI
                            .getInstance().gameCode, GBSdkAPI.getInstance().payKey);
                }
            }, "提醒", "網路異常，請檢查網路狀態", "重試", "", NortalioDialog.GBDialogType.DEFULT2).show();
            return;
        }
        // The login_key extra tells NortalioLoginActivity which screen to show; readNotice and
        // updatePassword use the same activity with other keys.
        Intent intent = new Intent();
        intent.setClass(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "login");
        mActivity.startActivity(intent);

    }


    /**
     * 同意书
     */
    public void agreeShow() {

        GBLog.i("invoke:agree");
        Log.d("CH_log", "GBSdkAPI_agree");

        if (mActivity == null)
            return;

        Intent intent = new Intent();
        intent.setClass(mActivity, AgreeActivity.class);
        mActivity.startActivity(intent);

    }


    /**
     * 开启更新公告
     */
    public void readNotice() {
        // No null check on mActivity here, so init must have stored an Activity before this is
        // called.
        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "notice");
        mActivity.startActivity(intent);
    }

    /**
     * 获取用户信息。
     */
    public void getPersonalInfo() {

        httpHelper.PersonalInfoRequest(mActivity);
    }


    /**
     * 用户密码变更。
     */
    public void updatePassword() {

        Intent intent = new Intent(mActivity, NortalioLoginActivity.class);
        intent.putExtra("login_key", "update_password");
        mActivity.startActivity(intent);
    }

    public void doRefreshToken() {

        Log.d("CH_log", "doRefreshToken");
        // Cancelling first ensures that only one periodic refresh runs, however many times this is
        // called.
        refrestTokenTimer.cancel();
        refrestTokenTimer = new Timer(true);
        if (refreshTime == 0) {
            refreshTime = 60 * 50;
            Log.d("CH_log", "refreshTime = 60 *50");
        }

        // The delay and period are both refreshTime × 1000 ms; with the default 3000 s that is
        // 3,000,000 ms, or 50 minutes. The int product overflows when refreshTime is above
        // 2,147,483.
        refrestTokenTimer.schedule(new refreshTokenTimerTask(), (refreshTime) * 1000,
                (refreshTime) * 1000);
    }

    @Override
    public void init(Activity instance, String mClientId, String mClientSecret, String gameCode,
                     String payKey, int target, Boolean isGoogleMode) {

        Log.d("CH_log", "GBSdkAPI_init");
        // The mode is stored before the null check, so it is set even when the Activity is null
        // and the rest of init is skipped.
        this.setGoogleMode(isGoogleMode);
        this.mActivity = instance;
        if (this.mActivity == null)
            return;

        this.gameCode = gameCode;
        this.mClientId = mClientId;
        this.mClientSecret = mClientSecret;
        this.payKey = payKey;
        this.target = target;
        // httpHelper must be assigned before the analytics setup and the pre-init request, since
        // most other methods read it.
        httpHelper = GBHttpHelper.getInstance();
        getInstance().logger = AppEventsLogger.newLogger(getInstance().mActivity);
        getInstance().gbAppsFlyer = GBAppsFlyer.getIntance(getInstance().mActivity);
        getInstance().gbAppsFlyer.init();

        //启动游戏的时候呼叫
        GBAppsFlyer.getIntance(instance).event1StartApp();
        GBHttpHelper.getInstance().getSomethingBeforeInit();
    }


    public boolean isLogin() {

        // Null before init, which reports as not logged in.
        if (httpHelper != null)
            return httpHelper.isLogin;

        return false;
    }


    public void onPause(Activity instance) {
        Log.d("CH_log", "GBSdkAPI_onPause");

        // Also refreshes the stored Activity, so later dialogs attach to the Activity passed here.
        this.mActivity = instance;
        hideNewFloatView(instance);
    }

    public void onResume(Activity instance) {
        Log.d("CH_log", "GBSdkAPI_onResume");
        Log.d("CH_log", "SDK Version : " + instance.getResources().getString(R.string
                .nortalio_sdk_version));
        this.mActivity = instance;
        // checkResult is recomputed on every resume even though the float view shown below doesn't
        // read it.
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        if (isLogin()) {
            Log.d("CH_log", "this.checkResult : " + checkResult);
            showNewFloatView(instance);
        }
    }


    public void doEnterGame(GBStatisticsParames mGBStatisticsParames) {

        GBLog.i("invoke:doEnterGame");
        Log.d("CH_log", "GBSdkAPI_doEnterGame");
        // The four role fields are stored before any validation, so pay sees them even if the
        // checks below reject the call.
        roleID = mGBStatisticsParames.getRoleId();
        roleName = mGBStatisticsParames.getRoleName();
        serverId = mGBStatisticsParames.getServerId();
        roleLevel = mGBStatisticsParames.getRoleLevel();
        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "尚未初始化");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                    "nortalio_login_first"));
            return;
        }
        if (roleName == null || roleName.equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                    "nortalio_role_name_error"));
            return;
        }
        if ((serverId == null || serverId.equals(""))) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                    "nortalio_server_id_error"));
            return;
        }


        // Reached only when the SDK is initialized, a user is logged in, and both roleName and
        // serverId are non-empty.
        httpHelper.pushServerIdRequest(serverId);


    }


    /**
     * 记录达到等级成就
     */
    public void logAchievedLevelEvent(String level) {

        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "尚未初始化");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                    "nortalio_login_first"));
            return;
        }
        // A new logger is created on each call, tied to the currently stored Activity.
        logger = AppEventsLogger.newLogger(mActivity);
        logger.logEvent("FBSDKAppEventNameAchievedLevel_" + level);
        gbAppsFlyer.doGBAchievedLevel(level);
    }


    /**
     * 记录达到任意成就
     */
    public void logAchievedAppEvent() {

    }


    /**
     * 记录创角成功
     */
    public void logCreateRoleEvent() {

        if (GBHttpHelper.getInstance().gameCode == null) {
            CustomerToast.showToast(mActivity, "尚未初始化");
            return;
        }

        if (!httpHelper.isLogin) {
            Log.d("CH_log", "httpHelper is not login");
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity,
                    "nortalio_login_first"));
            return;
        }

        logger = AppEventsLogger.newLogger(mActivity);
        logger.logEvent("FBSDKAppEventNameCreateRole");
        gbAppsFlyer.doGBCreateRole();

    }

    /**
     * 记录首次交易
     */
    public void logFirstPurchase() {

        // These purchase loggers skip the init and login checks, so logger and gbAppsFlyer must
        // already have been set by init.
        logger.logEvent("FBSDKAppEventNameFirstPurchase");
        gbAppsFlyer.doGBFirstPurchase();
    }


    /**
     * 记录首次交易大于5000
     */
    public void logFirstPurchase5000() {

        logger.logEvent("FBSDKAppEventNamePurchase5000");
        gbAppsFlyer.doGBFirstPurchase5000();
    }

    /**
     * 记录交易大于10000
     */
    public void logFirstPurchase10000() {

        logger.logEvent("FBSDKAppEventNamePurchase10000");
        gbAppsFlyer.doGBFirstPurchase10000();
    }


    /**
     * 记录首位会员类型
     */
    public void logFirstUserTypeEvent(int userType) {

        Log.d("CH_log", "logFirstUserTypeEvent :" + userType);
        // Types 1 and 3 log the same normal event, 2 logs facebook and 4 logs guest; any other
        // value logs nothing.
        switch (userType) {

            case 1:

                logger.logEvent("FBSDKAppEventNameFirstUserType_Normal");
                gbAppsFlyer.doGBFirstUserType("normal");
                break;


            case 2:

                logger.logEvent("FBSDKAppEventNameFirstUserType_Facebook");
                gbAppsFlyer.doGBFirstUserType("facebook");
                break;


            case 3:

                logger.logEvent("FBSDKAppEventNameFirstUserType_Normal");
                gbAppsFlyer.doGBFirstUserType("normal");
                break;

            case 4:

                logger.logEvent("FBSDKAppEventNameFirstUserType_Guest");
                gbAppsFlyer.doGBFirstUserType("guest");
                break;

            default:

                break;

        }


    }

    /**
     * 【支付】
     */
    public void logPurchase(String currency, int GBCoin) {

        // Only AppsFlyer records this purchase; no Facebook event is logged.
        gbAppsFlyer.doGBPurchase(currency, GBCoin);
    }


    public void doSubmitPayInfo2(GBStatisticsParames mGBStatisticsParames) {
        // Only logs the parameters; nothing is sent and no callback is fired.
        Log.d("CH_log", "GBSdkAPI_doSubmitPayInfo: " + mGBStatisticsParames.toString());

    }

    /**
     * Result of the float-window permission check, written by onResume, hideFloatView and
     * showFloatView2.
     */
    public boolean checkResult;

    public void hideFloatView(Activity instance) {
        Log.d("CH_log", "hideFloatView");
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        // From API 24 the old float windows are only touched when the overlay check passes; on
        // older versions they are removed without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (checkResult) {
                FloatWindowManager.removeSmallWindow(instance);
                FloatWindowManager.removeBigWindow(instance);
            }
        } else {
            FloatWindowManager.removeSmallWindow(instance);
            FloatWindowManager.removeBigWindow(instance);
        }
    }

    public void hideNewFloatView(Activity instance) {
        Log.d("CH_log", "hideNewFloatView");
        // A GBHttpHelper flag turns the floating menu off entirely, and showNewFloatView checks
        // the same flag so the two stay consistent.
        if (!GBHttpHelper.getInstance().isReviewVersion) {
            FloatingView.get().remove();
        }
    }

    public void showNewFloatView(Activity instance) {
        Log.d("CH_log", "showNewFloatView");
        if (!GBHttpHelper.getInstance().isReviewVersion) {
            // The FloatingView is added, given the shared GBFloatListener, then attached to the
            // passed Activity.
            FloatingView.get().add();
            FloatingView.get().listener(GBFloatListener.getInstance());
            FloatingView.get().attach(instance);
        }
    }

    public void showFloatView2(Activity instance) {
        Log.d("CH_log", "showFloatView2");
        checkResult = PermissionFloatWindowUtils.getInstance().checkCanShowFloatWindow(mActivity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (checkResult) {
                FloatWindowManager.createSmallWindow(instance);
            }
        } else {
            FloatWindowManager.createSmallWindow(instance);
        }
    }


    public void showExitDialog(final Activity instance) {

        new NortalioDialog(instance, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("CH_log", "showExitDialog 確定");
                // The confirm button finishes the stored mActivity, not the instance that opened
                // the dialog, then ends the whole process.
                hideNewFloatView(mActivity);
                mActivity.finish();
                System.exit(0);

            }
        }, "離開", "是否退出遊戲？", "確定", "取消", NortalioDialog.GBDialogType.DEFULT2).show();

    }

    /**
     * Passes a null callback, so the periodic refresh reports its result to no one.
     */
    private class refreshTokenTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d("CH_log", "refreshTokenTimerTask");
            GBHttpHelper.getInstance().refreshTokenRequest(null);
        }
    }

    private class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d("CH_log", "Time's up");
            // Runs on the pay timer's thread 3000 ms after pay and re-enables payment taps.
            isCnPay = true;
        }
    }

    /**
     * 【Google】低权限询问
     */

    public void appleSelfPermission(Activity mActivity, String[] needPermissions, String msg) {

        Log.d("CH_log", "Build.VERSION.SDK_INT :" + android.os.Build.VERSION.SDK_INT);
        // Runtime permissions only exist from API 23; on older versions success is reported at
        // once without asking.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


            this.mActivity = mActivity;
            this.permissions = needPermissions;
            // The flag is stored in shared preferences, so the explanation dialog appears once per
            // installation and later calls go straight to doPermission.
            boolean isShow = this.mActivity.getSharedPreferences("showPermissionMsg",
                    Context.MODE_PRIVATE).getBoolean("isShow", false);
            //判断是否需要显示权限
            Log.d("CH_log", "isShow :" + isShow);
            if (isShow) {

                doPermission();

            } else {

                // commit writes synchronously and the flag is set before the dialog shows, so
                // cancelling the dialog still suppresses it next time.
                this.mActivity.getSharedPreferences("showPermissionMsg", Context.MODE_PRIVATE)
                        .edit().putBoolean("isShow", true).commit();
                new NortalioDialog(this.mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doPermission();
                    }

                }, "權限說明", msg, "確定", "取消", NortalioDialog.GBDialogType
                        .DEFULT2).show();

            }

        } else {

            // The PERMISSION result with code 0 is delivered to every registered listener.
            Result mResult = new Result();
            mResult.setCode(0);
            mResult.setType(GBConstants.GBCallbackType.PERMISSION);
            GBSdkAPI.notifyChanged(mResult);
        }


    }

    private void doPermission() {

        Log.d("CH_log", "doPermission");
        List<String> needRequestPermissionList = getDeniedPermissions(permissions);
        // Request code 0 is used, and the grant result is delivered to the Activity's
        // onRequestPermissionsResult; this class sends no PERMISSION result for that path.
        if (needRequestPermissionList.size() > 0) {
            Log.d("CH_log", "needPermissions.size() > 0 " + needRequestPermissionList.size());
            //检测是否有权限未开启
            ActivityCompat.requestPermissions(mActivity, needRequestPermissionList.toArray(new
                    String[needRequestPermissionList.size()]), 0);
        } else {
            Result mResult = new Result();
            mResult.setCode(0);
            mResult.setType(GBConstants.GBCallbackType.PERMISSION);
            GBSdkAPI.notifyChanged(mResult);
        }


    }

    //取得需要请求的权限
    private List<String> getDeniedPermissions(String[] permissions) {
        // A permission is listed when it is not granted or when the system asks for a rationale.
        // For example, a permission that was denied once and is still denied counts, while one
        // that was granted and needs no rationale does not.
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(mActivity, perm) != PackageManager
                    .PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale
                    (mActivity, perm)) {
                needRequestPermissionList.add(perm);
            }

        }
        Log.d("CH_log", "needRequestPermissionList : " + needRequestPermissionList);
        return needRequestPermissionList;

    }


    public String getCurrentTime() {
        Calendar mCalendar = Calendar.getInstance();
        // Colons separate the date fields as well as the time fields; this string only appears in
        // the payment error message.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        String strDate = mSimpleDateFormat.format(mCalendar.getTime());
        return strDate;
    }

    /**
     * 【Google】显示支付错误讯息
     */
    public void showPayErrorMsg(Activity mActivity, String title, String nortalioOrderId,
                                String orderId) {

        // Shows the SDK order id, the store order id and the local time, so support staff can
        // match a failed purchase from a screenshot.
        String message = "訂單號:" + nortalioOrderId + "\n" + "Google:" + orderId + "\n" +
                "購買時間:" + getCurrentTime() + "\n" + "請將此截圖提供客服。" + "\n" +
                "客服將會協助您確認訂單情況!";
        // Stored in a field so the copy button's listener, which runs later, can read the same
        // text.
        payErrorCopyMsg = title + "\n" + message;

        dialog = new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("複製", null) //把第一个按钮设为null
                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();

        //重點是在show之前獲得按鈕並且再設置onClickListener（否则会点击后自动消失）
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton only returns the button once the dialog has been shown, which is why
                // the listener is attached in onShow.
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the stored mActivity field, not the method parameter, for the
                        // clipboard service and the toasts.
                        ClipboardManager clipboard = (ClipboardManager) GBSdkAPI.this.mActivity
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        clipboard.setPrimaryClip(ClipData.newPlainText("text", payErrorCopyMsg));
                        CustomerToast.showToast(GBSdkAPI.this.mActivity, "複製成功!");
                        CustomerToast.showToast(GBSdkAPI.this.mActivity, "複製成功!");
                        CustomerToast.showToast(GBSdkAPI.this.mActivity, "複製成功!");
                    }
                });
            }
        });


        if (mActivity != null) {
            // Posting to the UI thread lets this be called from a network callback thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
    }

    /**
     * 【SDK】取得SDK版本
     */
    public void getSDKVersion(Activity mActivity) {

        CustomerToast.showToast(this.mActivity, mActivity.getResources().getString(R.string
                .nortalio_sdk_version));
    }


    /**
     * 【SDK】取得主網域
     */
    public String getMainUrl() {

        Log.d("CH_log", "getMainUrl : " + target);
        String url = "";
        // Values other than 0, 1, 2 and 10 fall back to the same host as 0.
        switch (target) {
            case 0:
                url = "nortalio.com.tw";
                break;

            case 1:
                url = "gamedd.com.tw";
                break;


            case 2:
                url = "game101.com.tw";
                break;

            // Target 10 has its own host here, but getPicName and getAgreebook1 treat it as the
            // default.
            case 10:
                url = "nortalio.tw";
                break;
            default:
                url = "nortalio.com.tw";
                break;
        }

        return url;

    }

    /**
     * 【SDK】取得照片名
     */
    public int getPicName(int key) {
        Log.d("CH_log", "getPicName : " + key);
        int[] urlData = new int[5];
        // Slots hold, in order, the float logo, its left and right variants, the main logo and the
        // dialog logo. Targets 1 and 2 share the suffixed set and every other value uses the plain
        // set.
        switch (target) {
            case 0:
                urlData[0] = R.mipmap.gb_float_logo;
                urlData[1] = R.mipmap.gb_float_logo_left;
                urlData[2] = R.mipmap.gb_float_logo_right;
                urlData[3] = R.mipmap.gb_logo;
                urlData[4] = R.mipmap.nortalio_dialog_logo;

                break;

            case 1:

                urlData[0] = R.mipmap.gb_float_logo1;
                urlData[1] = R.mipmap.gb_float_logo_left1;
                urlData[2] = R.mipmap.gb_float_logo_right1;
                urlData[3] = R.mipmap.gb_logo1;
                urlData[4] = R.mipmap.nortalio_dialog_logo1;
                break;


            case 2:

                urlData[0] = R.mipmap.gb_float_logo1;
                urlData[1] = R.mipmap.gb_float_logo_left1;
                urlData[2] = R.mipmap.gb_float_logo_right1;
                urlData[3] = R.mipmap.gb_logo1;
                urlData[4] = R.mipmap.nortalio_dialog_logo1;

                break;

            default:
                urlData[0] = R.mipmap.gb_float_logo;
                urlData[1] = R.mipmap.gb_float_logo_left;
                urlData[2] = R.mipmap.gb_float_logo_right;
                urlData[3] = R.mipmap.gb_logo;
                urlData[4] = R.mipmap.nortalio_dialog_logo;
                break;
        }

        // The array has five entries, so key must be 0 to 4; any other value throws
        // ArrayIndexOutOfBoundsException.
        return urlData[key];
    }


    /**
     * 【SDK】取得服规1
     */
    public int getAgreebook1() {

        Log.d("CH_log", "getAgreebook1 : ");
        int urlData = R.string.agree_book_1_target0;
        // Each of targets 0 to 2 has its own agreement text, and any other target gets the target
        // 0 text.
        switch (target) {
            case 0:

                urlData = R.string.agree_book_1_target0;
                break;

            case 1:

                urlData = R.string.agree_book_1_target1;
                break;


            case 2:

                urlData = R.string.agree_book_1_target2;
                break;

            default:
                urlData = R.string.agree_book_1_target0;
                break;
        }

        return urlData;
    }

    /**
     * 【SDK】取得FBID
     */
    public void getFbID(Activity mActivity) {

        Log.d("CH_log", "getFbID");
        Intent intent = new Intent(mActivity, NortalioFBID.class);
        mActivity.startActivity(intent);
    }

    /**
     * 【SDK】取得X尺寸（短边的15/16）
     */
    public int getActX(Activity instance) {


        // Uses 15/16 of the shorter screen side. For 1080 × 1920, 1080 × 15 = 16200, and integer
        // division by 16 gives 1012.
        return (Math.min(UIUtil.getXY(instance)[0], UIUtil.getXY(instance)[1]) * 15 / 16);

    }

    /**
     * 【SDK】取得Y尺寸（短边的15/16）
     */
    public int getActY(Activity instance) {


        // Identical to getActX, so the returned area is square.
        return (Math.min(UIUtil.getXY(instance)[0], UIUtil.getXY(instance)[1]) * 15 / 16);

    }

    /**
     * 【SDK】取得新版X_Y尺寸
     */
    public int getNewActXY(Activity instance) {


        // 195/225 of the short side: 1080 gives 936.
        return (Math.min(UIUtil.getXY(instance)[0], UIUtil.getXY(instance)[1]) * 195 / 225);

    }

    /**
     * 【SDK】Appsflyer記錄
     */


    public void event2BeforeLoading() {

        // These event methods use the stored Activity, so init must have run first.
        GBAppsFlyer.getIntance(mActivity).event2BeforeLoading();

    }

    public void event3AfterLoading() {

        GBAppsFlyer.getIntance(mActivity).event3AfterLoading();

    }

    public void eventStartAppEveryTime() {

        GBAppsFlyer.getIntance(mActivity).eventStartAppEveryTime();

    }

    /**
     * 【SDK】手机验证的点击按钮事件
     */


    public void clickOkSentPhone(final String CountryCode, final String Phone, final String Uid,
                                 final String AccId, final Activity activity) {

        // The toast appears before the request is sent, so it shows even if sending fails.
        Toast.makeText(mActivity, "請耐心等候驗證簡訊", Toast.LENGTH_SHORT).show();
        GBHttpHelper.getInstance().sentPhoneRequest(new IGBCallback() {
            @Override
            public void onResponse(Result result) {

                Log.d("CH_log", "clickOkSentPhone onResponse");

                // The verification dialog opens on any response, whatever its code; onError does
                // nothing, so a failed send shows no dialog.
                NortalioDialog dialog = new NortalioDialog(activity, new DialogInterface
                        .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {


                    }
                }, "請輸入驗證碼", "", "OK", "Cancel", NortalioDialog.GBDialogType
                        .VERTIFY_PHONE);
                // The dialog gets the same identifiers used for the send, presumably for the
                // verification step.
                dialog.AccId = AccId;
                dialog.Uid = Uid;
                dialog.countryCode = CountryCode;
                dialog.phone = Phone;
                dialog.show();

            }

            @Override
            public void onError(Exception e) {

            }
        }, CountryCode, Phone, Uid, AccId);

    }

    public void clickOkvVertifyPhone(String CountryCode, String Phone, String Uid, String AccId,
                                     String VertifyCode, final Activity activity) {

        GBHttpHelper.getInstance().vertifyPhoneRequest(new IGBCallback() {
            @Override
            public void onResponse(Result result) {

                // Any response, success or not, closes the calling Activity; errors are ignored
                // and leave it open.
                activity.finish();


            }

            @Override
            public void onError(Exception e) {

            }
        }, CountryCode, Phone, Uid, AccId, VertifyCode);
    }

    public String md5(String string) {
        // Null or empty input returns an empty string without hashing.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                // Masking with 0xff turns negative bytes into 0 to 255, so -1 gives "ff", and
                // one-digit values get a leading zero, so 0x0f gives "0f". The result is always 32
                // lowercase hex characters.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
