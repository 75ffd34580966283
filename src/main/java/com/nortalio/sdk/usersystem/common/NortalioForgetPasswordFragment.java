/*
 * Forgot-password screen. It checks a typed email address and passes it to
 * GBHttpHelper.findPasswordRequest, or, when closed, reports a cancelled login through
 * GBSdkAPI.notifyChanged and finishes the host activity. onCreateView binds the views and creates
 * the progress dialog that onClickRaw shows before the request. checkParams decides whether the
 * request goes out and shows its own toasts.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.StringUtil;

public class NortalioForgetPasswordFragment extends BaseFragment {
    
    private FragmentManager mFragmentManager;
    private Activity mActivity;
    /**
     * Overwritten by each getInstance call, which always returns a fresh fragment.
     */
    public static NortalioForgetPasswordFragment mFragment;
    private ImageButton nortalio_close;
    private TextView nortalio_find_password;
    private EditText nortalio_mail;
    private LoginResult loginResult;

    private ProgressDialog progressDialog;
    private GBHttpHelper httpHelper;

    public static NortalioForgetPasswordFragment getInstance() {
        return mFragment = new NortalioForgetPasswordFragment();
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        mFragmentManager = getActivity().getSupportFragmentManager();
        httpHelper = GBHttpHelper.getInstance();
        View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_forget_password"), null);
        // Views are looked up by resource name through ResourceUtil, so these names must exist in
        // the inflated layout for the listener calls below to have views to attach to.
        nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
        nortalio_mail = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_mail"));
        nortalio_find_password = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_find_password"));
        nortalio_close.setOnClickListener(this);
        nortalio_find_password.setOnClickListener(this);


        //取得裝置螢幕長寬
        v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(getActivity()), GBSdkAPI.getInstance().getNewActXY(getActivity())));
        return v;
    }

    @Override
    public void onClickRaw(View view) {
        super.onClickRaw(view);
        if (view == nortalio_close) {
            // Closing is reported as a failed login: code 2, status "fail", message "login
            // cancel", type LOGIN. It is sent to GBSdkAPI.notifyChanged before the activity is
            // finished.
            loginResult = new LoginResult();
            loginResult.setCode(2);
            loginResult.setStatus("fail");
            loginResult.setMessage("login cancel");
            loginResult.setType(GBConstants.GBCallbackType.LOGIN);
            GBSdkAPI.notifyChanged(loginResult);
            mActivity.finish();
        } else if (view == nortalio_find_password) {
            if (checkParams()) {
                // The dialog is shown only after validation passes. Apart from that, this class
                // dismisses it only in onDestroyView.
                progressDialog.show();
                httpHelper.findPasswordRequest(mActivity, nortalio_mail.getText().toString().trim());
            }
        }
    }

    /**
     * Swaps the fragment in the "nortalio_details" container with commitAllowingStateLoss, which
     * commits even after state is saved.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(ResourceUtil.getId(mActivity, "nortalio_details"), fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        progressDialog.dismiss();
    }

    private boolean checkParams() {
        if (nortalio_mail.getText().toString().equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_empty"));//電子信箱不能為空
            return false;
        }else if (!StringUtil.isEmail(nortalio_mail.getText().toString().trim())) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_error"));//電子信箱格式錯誤
            return false;
        }

        return true;
    }
}
