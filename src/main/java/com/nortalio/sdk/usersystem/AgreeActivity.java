/*
 * Shows a license-agreement screen whose two text views are filled first from GBSdkAPI and then,
 * where non-null, from the agreeBook fields on GBHttpHelper. While the activity is resumed, a
 * GBBroadcastReceiver is registered for the "GetAgreebook" action and is handed this activity, and
 * doBroadcast re-applies the helper texts. Declining shows a toast and closes the screen. Agreeing
 * stores "user_agree" as true in the "GBDemo" preferences, starts GBHttpHelper.initRequest with
 * the client credentials held on GBSdkAPI, and then closes.
 */
package com.nortalio.sdk.usersystem;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.other.GBBroadcastReceiver;
import com.nortalio.sdk.util.CustomerToast;

public class AgreeActivity extends BaseActivity implements
        android.view.View.OnClickListener {
    Button btn_no_agree, btn_agree;
    TextView agreebook1, agreebook2;
    GBSdkAPI gbSdkAPI;
    private IntentFilter intentFilter;
    private GBBroadcastReceiver myBroadcastReceiver;
    GBHttpHelper httpHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_agree_license);
        Log.d("CH_log","進入AgreeActivity");
        btn_no_agree = (Button) findViewById(R.id.btn_no_agree);
        btn_agree = (Button) findViewById(R.id.btn_agree);
        btn_no_agree.setOnClickListener(this);
        btn_agree.setOnClickListener(this);

        agreebook1 = (TextView) findViewById(R.id.textView_agree_book_1);
        agreebook2 = (TextView) findViewById(R.id.textView_agree_book_2);
        Log.d("CH_log","GBSdkAPI.getInstance().target : " + GBSdkAPI.getInstance().target);
        // agreebook1 starts with the SDK's text, and a non-null helper text overrides it;
        // agreebook2 keeps its layout text unless the helper has one.
        agreebook1.setText(GBSdkAPI.getInstance().getAgreebook1());
        if(GBHttpHelper.getInstance().agreeBook1 != null) {
            Log.d("CH_log","agreebook1.setText");
            agreebook1.setText(GBHttpHelper.getInstance().agreeBook1);
        }
        if(GBHttpHelper.getInstance().agreeBook2 != null) {
            Log.d("CH_log","agreebook2.setText");
            agreebook2.setText(GBHttpHelper.getInstance().agreeBook2);
        }


    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_no_agree) {
            CustomerToast.showToast(this, "玩家須同意後才可進行遊戲");
            finish();
        } else if (id == R.id.btn_agree) {

            //儲存同意-不再顯示
            SharedPreferences preferences = getSharedPreferences("GBDemo", MODE_PRIVATE);
            // commit() writes synchronously, so the flag is stored before initRequest runs and the
            // activity finishes.
            preferences.edit().putBoolean("user_agree", true).commit();
            GBHttpHelper.getInstance().initRequest(GBSdkAPI.getInstance().mActivity, GBSdkAPI.getInstance().mClientId,
                    GBSdkAPI.getInstance().mClientSecret, GBSdkAPI.getInstance().gameCode, GBSdkAPI.getInstance().payKey);
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("CH_log","AgreeActivity onResume");
        // A new filter and receiver are built on each resume, and onPause unregisters them, so the
        // registration lasts only while the activity is in the foreground.
        intentFilter =  new IntentFilter();
        intentFilter.addAction("GetAgreebook");
        myBroadcastReceiver = new GBBroadcastReceiver();
        registerReceiver(myBroadcastReceiver, intentFilter);
        myBroadcastReceiver.put(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        Log.d("CH_log","AgreeActivity onPause");
        unregisterReceiver(myBroadcastReceiver);
    }

    /**
     * Repeats the null-guarded copy from onCreate; a field that is still null leaves the current
     * text unchanged.
     */
    public void doBroadcast() {
        if(GBHttpHelper.getInstance().agreeBook1 != null) {
            Log.d("CH_log","agreebook1.setText2");
            agreebook1.setText(GBHttpHelper.getInstance().agreeBook1);
        }
        if(GBHttpHelper.getInstance().agreeBook2 != null) {
            Log.d("CH_log","agreebook2.setText2");
            agreebook2.setText(GBHttpHelper.getInstance().agreeBook2);
        }
    }

}
