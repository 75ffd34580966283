/*
 * Change-password screen. It checks the old password, new password and confirmation locally and
 * sends the old and new passwords to GBHttpHelper.updatePasswordRequest; closing it reports a
 * cancelled login through GBSdkAPI.notifyChanged and finishes the activity. onCreateView creates
 * the progress dialog and binds the views that onClickRaw compares. checkParams decides whether
 * the request goes out and shows the toast for the first failed check.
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

public class NortalioUpdatePasswordFragment extends BaseFragment {

    private FragmentManager mFragmentManager;
    private Activity mActivity;
    public static NortalioUpdatePasswordFragment mFragment;
    private ImageButton nortalio_close;
    private TextView nortalio_update_password;
    private EditText nortalio_old_pwd, nortalio_pwd, nortalio_pwd_confirm;
    private LoginResult loginResult;

    private ProgressDialog progressDialog;
    private GBHttpHelper httpHelper;

    public static NortalioUpdatePasswordFragment getInstance() {
        // Always returns a new fragment and overwrites the static field with it.
        return mFragment = new NortalioUpdatePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Loading...");
        // Not cancelable, so the user cannot dismiss it once a request is sent; this class
        // dismisses it only in onDestroyView.
        progressDialog.setCancelable(false);
        mFragmentManager = getActivity().getSupportFragmentManager();
        httpHelper = GBHttpHelper.getInstance();
        View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_update_password"), null);
        nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
        nortalio_old_pwd = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_old_pwd"));
        nortalio_pwd = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd"));
        nortalio_pwd_confirm = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd_confirm"));
        nortalio_update_password = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_update_password"));
        nortalio_close.setOnClickListener(this);
        nortalio_update_password.setOnClickListener(this);

        //取得裝置螢幕長寬
        v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(getActivity()), GBSdkAPI.getInstance().getActY(getActivity())));
        // The layout params above take width from getActX and height from getActY, because the
        // view was inflated without a parent.
        return v;
    }

    @Override
    public void onClickRaw(View view) {
        super.onClickRaw(view);
        if (view == nortalio_close) {
            // Closing sends code 2, status "fail", message "login cancel" and type LOGIN to
            // GBSdkAPI.notifyChanged before finishing the activity.
            loginResult = new LoginResult();
            loginResult.setCode(2);
            loginResult.setStatus("fail");
            loginResult.setMessage("login cancel");
            loginResult.setType(GBConstants.GBCallbackType.LOGIN);
            GBSdkAPI.notifyChanged(loginResult);
            mActivity.finish();
        } else if (view == nortalio_update_password) {
            if (checkParams()) {
                progressDialog.show();
                // Both the old and new passwords are trimmed before sending. The confirmation is
                // only compared.
                httpHelper.updatePasswordRequest(mActivity, nortalio_old_pwd.getText().toString().trim(), nortalio_pwd.getText().toString().trim());
            }
        }
    }

    /**
     * Swaps the fragment in "nortalio_details" with commitAllowingStateLoss, so the transaction
     * commits even after the activity saved its state.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(ResourceUtil.getId(mActivity, "nortalio_details"), fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers the case where a sent request left the dialog showing when the view is torn down.
        progressDialog.dismiss();
    }

    /**
     * Stops at the first failing check, in this order: old password empty, new password empty,
     * confirmation empty, StringUtil.checkPassword on the untrimmed new password, then trimmed new
     * equal to trimmed confirmation. The old password is tested only for emptiness. For example,
     * new "Abcd1234" with confirmation "Abcd1234 " passes the final comparison, because both sides
     * are trimmed.
     */
    private boolean checkParams() {
        if (nortalio_old_pwd.getText().toString().equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_old_pwd_empty"));//原密碼不能為空
            return false;
        } else if (nortalio_pwd.getText().toString().equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_empty"));//新密碼不能為空
            return false;
        } else if (nortalio_pwd_confirm.getText().toString().equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_two_pwd_empty"));//兩次輸入不能為空
            return false;
        } else if (!StringUtil.checkPassword(nortalio_pwd.getText().toString())) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_error"));
            return false;
        } else if (!nortalio_pwd.getText().toString().trim().equals(nortalio_pwd_confirm.getText().toString().trim())) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_two_pwd_error"));//兩次輸入的密碼不相同
            return false;
        }
        return true;
    }
}
