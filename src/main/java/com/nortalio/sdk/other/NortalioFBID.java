/*
 * Gets the user's Facebook id and reports it to the SDK core as an FBIDResult of type FBID, then
 * finishes itself. If the core already holds an id, it reports it at once with code 0. Otherwise
 * it starts a Facebook login that asks for the email permission. The login callback stores the
 * returned user id in the core and reports code 0, or reports code 1 on cancel and 2 on error. The
 * login result comes back through onActivityResult, which hands it to the callback manager.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.FBIDResult;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.log.GBLog;

import java.util.Arrays;

public class NortalioFBID extends Activity {

    /**
     * Created only on the login path. It routes the login's activity result to the callback
     * registered below.
     */
    private CallbackManager callbackManager;
    /**
     * Kept so the anonymous callbacks can finish this activity.
     */
    private NortalioFBID mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nortalio_fbid);
        mActivity=this;
        Log.d("CH_log", "getFbID");

        // A single result object serves every outcome. It is final so that the callbacks can fill
        // it in.
        final FBIDResult fbidResult = new FBIDResult();
        fbidResult.setType(GBConstants.GBCallbackType.FBID);

       if(GBSdkAPI.getInstance().facebookID!=null){
            Log.d("CH_log", "facebookID != null");

            fbidResult.setCode(0);
            fbidResult.setMessage("返回成功");
            fbidResult.setFacebookID(GBSdkAPI.getInstance().facebookID);
            GBSdkAPI.getInstance().notifyChanged(fbidResult);
            mActivity.finish();
        }
        else{
            Log.d("CH_log", "facebookID == null");
            callbackManager = CallbackManager.Factory.create();
            // The result arrives later through onActivityResult, so the callback registered just
            // after this call is already in place when it comes.
            LoginManager.getInstance().logInWithReadPermissions(this,
                    Arrays.asList("email")) ;

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    GBLog.i("facebook getUserID success" + loginResult.toString());

                    //獲取Facebook的userID
                    Log.d("CH_log", "loginResult fb UserId : " + loginResult.getAccessToken().getUserId());

                    // Caches the id in the core, so a later launch takes the early path and skips
                    // the login.
                    GBSdkAPI.getInstance().facebookID = loginResult.getAccessToken().getUserId();

                    fbidResult.setCode(0);
                    fbidResult.setMessage("返回成功");
                    fbidResult.setFacebookID(GBSdkAPI.getInstance().facebookID);
                    GBSdkAPI.getInstance().notifyChanged(fbidResult);
                    mActivity.finish();
                }

                @Override
                public void onCancel() {
                    Log.d("CH_log", "facebookID onCancel");
                    fbidResult.setCode(1);
                    fbidResult.setMessage("取消");
                    fbidResult.setStatus("cancel");
                    GBSdkAPI.getInstance().notifyChanged(fbidResult);
                    mActivity.finish();
                }

                @Override
                public void onError(FacebookException error) {
                    Log.d("CH_log", "facebookID onError "+error);
                    fbidResult.setCode(2);
                    fbidResult.setMessage("返回失败");
                    fbidResult.setStatus("Failure");
                    GBSdkAPI.getInstance().notifyChanged(fbidResult);
                    mActivity.finish();
                }
            });
        }
    }

    /**
     * Forwards the result to the callback manager, so the Facebook SDK can finish the login and
     * call one of the callbacks above.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
