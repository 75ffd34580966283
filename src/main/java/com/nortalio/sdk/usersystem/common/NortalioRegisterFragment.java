/*
 * Registration screen. It checks email, password and confirmation and passes the email and
 * password to GBHttpHelper.signInRequest. It can also open the member-terms page, return to
 * CommonLoginFragment, or report a cancelled login and finish the activity. Three static strings
 * keep a draft of the fields across fragment instances: saveInfo fills them when nortalio_ll1 is
 * tapped, onCreateView copies non-empty ones into the new view, and cleanInfo clears them on
 * close, register and back-to-login.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.StringUtil;

public class NortalioRegisterFragment extends BaseFragment {

    private FragmentManager mFragmentManager;
    private Activity mActivity;
    public static NortalioRegisterFragment mFragment;
    private TextView nortalio_register, nortalio_backlogin, tv_member_terms;
    private ImageButton nortalio_close;
    private EditText nortalio_mail, nortalio_pwd, nortalio_pwd_confirm;
    private LoginResult loginResult;
    private GBHttpHelper httpHelper;
    private ProgressDialog progressDialog;
    private LinearLayout nortalio_ll1;

    public static NortalioRegisterFragment getInstance() {
        // Creates a new fragment each time, so earlier input survives only through the static
        // draft fields.
        return mFragment = new NortalioRegisterFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        mFragmentManager = getActivity().getSupportFragmentManager();
        httpHelper = GBHttpHelper.getInstance();
        View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_register"), null);
        nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
        nortalio_mail = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_mail"));
        nortalio_pwd = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd"));
        nortalio_pwd_confirm = (EditText) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd_confirm"));
        nortalio_register = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_register"));
        nortalio_backlogin = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_backlogin"));
        nortalio_ll1 = (LinearLayout) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_ll1"));

        tv_member_terms = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "tv_member_terms"));
        // nortalio_ll1 is listened to only so that tapping it saves the draft.
        nortalio_ll1.setOnClickListener(this);
        nortalio_close.setOnClickListener(this);
        nortalio_register.setOnClickListener(this);
        nortalio_backlogin.setOnClickListener(this);
        tv_member_terms.setOnClickListener(this);
        //取得裝置螢幕長寬
        v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(getActivity()), GBSdkAPI.getInstance().getActY(getActivity())));

        // Restores the draft saved by saveInfo. Null and empty values are skipped, so after
        // cleanInfo the fields keep the layout's own initial text.
        if (!TextUtils.isEmpty(nortalioMail)) nortalio_mail.setText(nortalioMail);
        if (!TextUtils.isEmpty(nortalioPsd)) nortalio_pwd.setText(nortalioPsd);
        if (!TextUtils.isEmpty(nortalioPsd2))
            nortalio_pwd_confirm.setText(nortalioPsd2);

        return v;
    }

    @Override
    public void onClickRaw(View view) {
        super.onClickRaw(view);
        if (view == nortalio_close) {
            // The draft is cleared before the cancel result (code 2, "fail", "login cancel",
            // LOGIN) is reported, so a later registration screen starts without it.
            cleanInfo();
            loginResult = new LoginResult();
            loginResult.setCode(2);
            loginResult.setStatus("fail");
            loginResult.setMessage("login cancel");
            loginResult.setType(GBConstants.GBCallbackType.LOGIN);
            GBSdkAPI.notifyChanged(loginResult);
            mActivity.finish();
        } else if (view == nortalio_register) {
            // The draft is cleared before validation, so it is gone even when checkParams rejects
            // the input; the fields on screen still hold their text.
            cleanInfo();
            if (checkParams()) {
                progressDialog.show();
                Log.d("CH_log", "註冊");
                // Email and password are sent trimmed. The confirmation is not sent; it is only
                // compared in checkParams.
                httpHelper.signInRequest(mActivity, nortalio_mail.getText().toString().trim(), nortalio_pwd.getText().toString().trim());
            }
        } else if (view == nortalio_backlogin) {
            cleanInfo();
            replaceFragment(CommonLoginFragment.getInstance());
        } else if (view == nortalio_ll1) {
            saveInfo();
        } else if (view == tv_member_terms) {
            String linkUrl = "https://www." + GBSdkAPI.getInstance().getMainUrl() + "/service/#mem_mag";
            String memRuleUrl = GBHttpHelper.getInstance().memRuleUrl;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Opens memRuleUrl from GBHttpHelper with an ACTION_VIEW intent, letting the system
            // pick the app that handles that URI.
            intent.setData(Uri.parse(memRuleUrl));
            startActivity(intent);
        }
    }

    /**
     * Replaces the fragment in "nortalio_details" with commitAllowingStateLoss, which commits even
     * after the activity saved its state.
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

    /**
     * Stops at the first failure, in this order: email or password empty, email format,
     * StringUtil.checkPassword on the untrimmed password, then trimmed password equal to trimmed
     * confirmation. An empty confirmation is caught only by that final comparison. For example,
     * password "abc123 " and confirmation "abc123" match, because both sides are trimmed.
     */
    private boolean checkParams() {
        if (nortalio_mail.getText().toString().equals("") || nortalio_pwd.getText().toString().equals("")) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_please_input_account_or_password"));//請輸入帳號或密碼
            return false;
        } else if (!StringUtil.isEmail(nortalio_mail.getText().toString().trim())) {
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_error"));//電子信箱格式錯誤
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

    /**
     * Static, so the draft is shared by every instance of the class and outlives each fragment and
     * its view.
     */
    private static String nortalioMail;
    private static String nortalioPsd;
    private static String nortalioPsd2;

    /**
     * Copies the current text as typed, without trimming.
     */
    private void saveInfo() {
        nortalioMail = nortalio_mail.getText().toString();
        nortalioPsd = nortalio_pwd.getText().toString();
        nortalioPsd2 = nortalio_pwd_confirm.getText().toString();
    }

    //清空資料
    private void cleanInfo() {
        nortalioMail = null;
        nortalioPsd = null;
        nortalioPsd2 = null;
    }
}
