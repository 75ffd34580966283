/*
 * Builds the expanded floating panel, which shows the stored user name and entries for logout,
 * hiding, customer service, account management, notices, a fan site and, outside Google mode,
 * third-party payment. The constructor reads saved login values through ShareFileUtil and inflates
 * one of two layouts chosen by GBSdkAPI's Google mode. It then copies the root view's declared
 * size into the static viewWidth and viewHeight, which FloatWindowManager reads right after
 * construction, and wires the entries in clickEvent. Most entries ignore rapid repeat taps through
 * BaseFragment.isFastDoubleClick. The customer-service and payment entries also treat a null
 * GBSdkAPI roleName as not yet in the game.
 */
package com.nortalio.sdk.usersystem.floatwindow;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.customerservice.CustomerActivity;
import com.nortalio.sdk.other.NortalioFansActivity;
import com.nortalio.sdk.other.NortalioThirdPayActivity;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.NortalioLoginActivity;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

import java.lang.reflect.Field;

/*	游戏开启界面的悬浮窗    */
public class FloatWindowOpen extends LinearLayout {

    /**
     * 记录大悬浮窗的宽度
     */
    public static int viewWidth;

    /**
     * 记录大悬浮窗的高度
     */
    public static int viewHeight;

    /**
     * 记录系统状态栏的高度
     */
    private static int statusBarHeight;

    /**
     * 大悬浮窗的根布局，用于读取其尺寸
     */
    View mView;

    /**
     * Hide entry; it asks for confirmation before hiding the floating view.
     */
    private TextView btnHideWindow;

    /**
     * 悬浮窗中的退出按钮
     */
    private TextView btnLogout;

    private TextView txtUserName;
    private TextView accBindText;
    private LinearLayout layCustomerServices;
    private LinearLayout layAccountManager;
    private LinearLayout layNoticeInfo;
    private LinearLayout layFansSite;
    //非Google模式下的三方支付入口
    private LinearLayout layThirdpay;
    private RelativeLayout layUpdatePassword;
    private RelativeLayout layPersonalInfo;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在屏幕上的横坐标的值
     */
    private float xDownInScreen;

    /**
     * 记录手指按下时在屏幕上的纵坐标的值
     */
    private float yDownInScreen;

    /**
     * 记录手指按下时在View上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在View上的纵坐标的值
     */
    private float yInView;
    private Activity activity;

    /**
     * Set once in the constructor when the stored pwd value equals is_tourist_login; it changes
     * the bind label and the routes taken by account management and customer service.
     */
    private boolean isLoginTourist = false;


    /**
     * 大悬浮窗的构造函数
     *
     * @param context 必须为Activity.
     */
    public FloatWindowOpen(Context context) {
        super(context);

        // The context must be an Activity. Any other context fails this cast.
        activity = (Activity) context;
        if (ShareFileUtil.getSingerSting(activity, "pwd").equals(
                "is_tourist_login")) {
            isLoginTourist = true;
        }
        // Only the non-Google layout is searched for the third-party payment entry, so layThirdpay
        // stays null in Google mode and clickEvent skips it.
        if (GBSdkAPI.getInstance().getGoogleMode()) {
            // Layouts are looked up by name at run time through getResId, not through R constants.
            LayoutInflater.from(context).inflate(getResId(context, "layout", "game_boss_float_open"), this);
        } else {
            LayoutInflater.from(context).inflate(getResId(context, "layout", "game_boss_float_open_pay"), this);
            layThirdpay = (LinearLayout)findViewById(getResId(context, "id", "lay_float_thirdpay_site"));
        }

        // Both layouts need to contain these ids; a missing one leaves its field null, and the
        // matching setOnClickListener in clickEvent would then throw.
        btnLogout = (TextView) findViewById(R.id.btn_float_logout);
        btnHideWindow = (TextView) findViewById(R.id.btn_hide_window);
        txtUserName = (TextView) findViewById(R.id.txt_float_user_name);
        layCustomerServices = (LinearLayout) findViewById(R.id.lay_float_customer_services);
        layAccountManager = (LinearLayout) findViewById(R.id.lay_float_account_manager);
        layNoticeInfo = (LinearLayout) findViewById(R.id.lay_float_notice_info);
        accBindText =  (TextView) findViewById(R.id.accBindText);
        layFansSite = (LinearLayout) findViewById(R.id.lay_float_fans_site);
        Log.d("CH_log", "user_name " + ShareFileUtil.getSingerSting(activity, "user_name"));
        txtUserName.setText(ShareFileUtil.getSingerSting(activity, "user_name"));
        if(isLoginTourist){
            accBindText.setText("綁定帳號");
        }
        mView = findViewById(R.id.gb_float_open_layout);
        // These are the sizes declared in the layout params, not measured sizes; because the
        // fields are static, FloatWindowManager uses the latest panel's values for the window
        // width and height.
        viewWidth = mView.getLayoutParams().width;
        viewHeight = mView.getLayoutParams().height;
        GBSdkAPI.getInstance().getGoogleMode();
        clickEvent(context);
    }

    /*
     * 获取资源ID
     */
    private int getResId(Context context, String resType, String resName) {
        int res = getResources().getIdentifier(resName, resType,
                context.getPackageName());
        return res;
    }

    /**
     * All listeners capture the Activity passed to the constructor and start activities from it.
     */
    private void clickEvent(final Context context) {
        btnLogout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!BaseFragment.isFastDoubleClick()) {
                    // Logging out also tears down both windows; removeSmallWindow stops the icon's
                    // docking task before dropping it.
                    GBSdkAPI.getInstance().logout();
                    FloatWindowManager.removeSmallWindow(context);
                    FloatWindowManager.removeBigWindow(context);
                }
            }
        });
        btnHideWindow.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel only dismisses the dialog; confirm asks GBSdkAPI to hide the floating
                // view using GBSdkAPI's own stored activity, not this panel's context.
                new AlertDialog.Builder(context)
                        .setTitle("確認隱藏")
                        .setMessage("隱藏之後再次登入就看得到我嘍")
                        .setNegativeButton("取消",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setPositiveButton("確認",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GBSdkAPI.getInstance().hideNewFloatView(GBSdkAPI.getInstance().mActivity);
                    }
                }).show();
            }
        });

        layCustomerServices.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three outcomes: without a role, a not-in-game toast; for a tourist, a
                // toast asking them to bind an account first; otherwise CustomerActivity opens.
                // This entry has no repeat-tap check.
                if(GBSdkAPI.getInstance().roleName != null) {
                    if(isLoginTourist){
                        CustomerToast.showToast(activity,
                                ResourceUtil.getStringId(activity, "gb_bind_account_first"));
                    }else{
                        Intent intent = new Intent();
                        intent.setClass(context, CustomerActivity.class);
                        context.startActivity(intent);
                    }
                }else{
                    CustomerToast.showToast(activity,"尚未進入遊戲");
                }
            }
        });


        layAccountManager.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!BaseFragment.isFastDoubleClick()) {
                    // Tourists are sent to the login activity with login_key set to
                    // account_manager, while other users go through GBSdkAPI's personal-info flow.
                    if (isLoginTourist) {
                        Intent intent = new Intent();
                        intent.setClass(context, NortalioLoginActivity.class);
                        intent.putExtra("login_key", "account_manager");
                        context.startActivity(intent);
                    } else {
                        GBSdkAPI.getInstance().getPersonalInfo();
                    }
                }
            }
        });

        layNoticeInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!BaseFragment.isFastDoubleClick()) {
                  GBSdkAPI.getInstance().readNotice();
                }
            }
        });
        layFansSite.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!BaseFragment.isFastDoubleClick()) {
                    Intent intent = new Intent(context, NortalioFansActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        // The listener is attached only when the payment layout supplied this entry.
        if(layThirdpay != null) {
            layThirdpay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The role check comes before the repeat-tap check, so a tap without a role
                    // always shows the toast.
                    if (GBSdkAPI.getInstance().roleName != null) {
                        if(!BaseFragment.isFastDoubleClick()) {
                            Intent intent = new Intent(context, NortalioThirdPayActivity.class);
                            context.startActivity(intent);
                        }
                    } else {
                        CustomerToast.showToast(activity, "尚未進入遊戲");
                    }
                }
            });
        }
    }




    /**
     * 用于获取状态栏的高度。
     *
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBarHeight;
    }

}
