/*
 * Activity that drives the SDK by hand through six buttons and shows results in one text view.
 * onCreate binds every button to this class's single onClick, takes the shared GBSdkAPI instance
 * and registers mGbCallback with it. onClick picks an action by view id; every action except init
 * is refused with a toast while GBHttpHelper's gameCode is null. Results come back through
 * mGbCallback, which writes to txtContent. Resume and pause are forwarded to the SDK, and
 * onDestroy unregisters the same callback field that onCreate registered.
 */
package com.nortalio.sdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.nortalio.sdk.callback.IGBCallback;
import com.nortalio.sdk.callback.InitResult;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.callback.Result;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.data.GBStatisticsParames;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.CustomerToast;

public class MainAc extends BaseActivity implements View.OnClickListener{

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
    GBSdkAPI gbSdkAPI;
    Button btn_init;
    Button btn_login;
    Button btn_google_pay;
    Button btn_in_game;
    Button btn_create_role;
    Button btn_role_level;
    TextView txtContent;

    EditText edit_acct;
    EditText edit_pwd;

    AppEventsLogger logger;

    /**
     * Starts empty and is replaced only by a successful INIT result in mGbCallback.
     */
    String accessToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_main);
        btn_init = (Button)findViewById(R.id.btn_init);
        btn_login = (Button)findViewById(R.id.btn_login);
        btn_google_pay = (Button)findViewById(R.id.btn_google_pay);
        btn_in_game = (Button)findViewById(R.id.btn_in_game);
        btn_create_role = (Button)findViewById(R.id.btn_create_role);
        btn_role_level = (Button)findViewById(R.id.btn_role_level);

        btn_init.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_google_pay.setOnClickListener(this);
        btn_in_game.setOnClickListener(this);
        btn_create_role.setOnClickListener(this);
        btn_role_level.setOnClickListener(this);

        txtContent = (TextView)findViewById(R.id.txtContent);
        edit_acct = (EditText)findViewById(R.id.edit_acct);
        edit_pwd = (EditText)findViewById(R.id.edit_pwd);

        // The callback registered here is the same field instance that onDestroy later passes to
        // unregisteredCallback.
        gbSdkAPI = GBSdkAPI.getInstance();
        gbSdkAPI.registeredCallback(mGbCallback);

        logger= AppEventsLogger.newLogger(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_init) {
            // Init is the only action with no guard, so it can be pressed at any time and more
            // than once.
            gbSdkAPI.init(this, "YOUR_APP_CLIENT_ID", "YOUR_APP_CLIENT_SECRET", "KWU", "", 0, true);
        } else if (id == R.id.btn_login) {
            // isLogin is checked before gameCode, so a logged-in user gets the already-logged-in
            // toast even when gameCode is null.
            if(GBHttpHelper.getInstance().isLogin){
                CustomerToast.showToast(this, "會員已登入");
                return;
            }
            if(GBHttpHelper.getInstance().gameCode == null){
                CustomerToast.showToast(this, "尚未初始化");
                return;
            }
            test_common_login();
        } else if (id == R.id.btn_google_pay) {
            // Like the later buttons, a null gameCode is treated as not yet initialised and only a
            // toast is shown.
            if(GBHttpHelper.getInstance().gameCode == null){
                CustomerToast.showToast(this, "尚未初始化");
                return;
            }
            test_google_getorderID();
        } else if (id == R.id.btn_in_game) {
            if(GBHttpHelper.getInstance().gameCode == null){
                CustomerToast.showToast(this, "尚未初始化");
                return;
            }
            test_TjEnterGame();
        } else if (id == R.id.btn_create_role) {
            if(GBHttpHelper.getInstance().gameCode == null){
                CustomerToast.showToast(this, "尚未初始化");
                return;
            }
            gbSdkAPI.logCreateRoleEvent();
        } else if (id == R.id.btn_role_level) {
            if(GBHttpHelper.getInstance().gameCode == null){
                CustomerToast.showToast(this, "尚未初始化");
                return;
            }
            // The level goes to the SDK as the string "3", not as a number.
            gbSdkAPI.logAchievedLevelEvent("3");
        }
    }

    //登录
    private void test_common_login() {
        gbSdkAPI.login();
    }

    //预下单谷歌渠道
    private void test_google_getorderID() {
        // Every field except debug_mode is a string, including amount "30"; the keys go to pay
        // unchanged, so renaming one changes what the SDK receives.
        Bundle bundle = new Bundle();
        bundle.putString("amount", "30");
        bundle.putBoolean("debug_mode", false);
        bundle.putString("sku", "bwu_60_gold");
        bundle.putString("productName", "商品名称");
        bundle.putString("orderNumber", "订单号0000001");
        bundle.putString("payextinfo", "扩展透传信息");
        gbSdkAPI.pay(bundle);
    }

    //進入
    private void test_TjEnterGame() {
        // Role name, role id, server id and level are all set as strings before doEnterGame.
        GBStatisticsParames statisticsParames = new GBStatisticsParames();
        statisticsParames.setRoleName("test1");
        statisticsParames.setRoleId("1");
        statisticsParames.setServerId("1001");
        statisticsParames.setRoleLevel("1");

        gbSdkAPI.doEnterGame(statisticsParames);
    }


    IGBCallback mGbCallback = new IGBCallback() {
        @Override
        @SuppressLint("SetTextI18n")
        public void onResponse(Result result) {
            // Only INIT and LOGIN results are handled; any other type falls to default and is
            // ignored.
            switch (result.getType()) {
                case INIT :
                    InitResult initResult = (InitResult) result;
                    // A nonzero INIT code leaves accessToken and the text view unchanged and shows
                    // nothing.
                    if(initResult.getCode() == 0){
                        accessToken = initResult.getAccessAoken();
                        txtContent.setText(accessToken);
                        Log.e("accessToken",accessToken );
                    }
                    break;

                case LOGIN:
                    LoginResult loginResult = (LoginResult) result;
                    // Success shows message, user id and user name on three lines; failure shows
                    // only the message; both log the whole result.
                    if(loginResult.getCode() == 0){
                        txtContent.setText(loginResult.getMessage()+"\n" + loginResult.getUserId() +"\n"+ loginResult.getUserName());
                        Log.e("loginResult",loginResult.toString());
                    }else{
                        txtContent.setText(loginResult.getMessage());
                        Log.e("loginResult",loginResult.toString());
                    }
                    break;

                default:
                    break;
            }
        }
        @Override
        public void onError(Exception e) {
            e.printStackTrace();
            txtContent.setText("返回异常");
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume and pause is passed on to the SDK with this activity after the framework
        // call.
        gbSdkAPI.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        gbSdkAPI.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here is what pairs with the registration in onCreate.
        gbSdkAPI.unregisteredCallback(mGbCallback);
    }
}
