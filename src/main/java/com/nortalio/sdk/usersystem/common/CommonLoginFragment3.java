/*
 * Login screen that takes an email account and a password, checks them locally and hands valid
 * input to GBHttpHelper.commonLoginRequest. Its other links swap this fragment for the
 * forgot-password, registration or first login fragment in the "nortalio_details" container.
 * onCreateView must run before any click, because it creates the progress dialog, the fragment
 * manager reference, the HTTP helper and the view fields that onClickRaw compares against. The
 * progress dialog is shown when login is pressed and is dismissed on each local validation
 * failure.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;
import com.nortalio.sdk.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class CommonLoginFragment3 extends BaseFragment {
    private FragmentManager mFragmentManager;
    private Activity mActivity;
    /**
     * Reassigned by every getInstance call, so it refers to the most recently created instance.
     */
    public static CommonLoginFragment3 mFragment;
    private TextView nortalio_forget_password,nortalio_last_page, nortalio_register;
    private Button nortalio_login;

    private EditText nortalio_edt_account, nortalio_edt_pwd;

    private GBHttpHelper httpHelper;
    private ProgressDialog progressDialog;

    /**
     * Always builds a new fragment instead of reusing mFragment.
     */
    public static CommonLoginFragment3 getInstance() {
        return mFragment = new CommonLoginFragment3();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        mFragmentManager = getActivity().getSupportFragmentManager();
        httpHelper = GBHttpHelper.getInstance();
        // Inflated with a null parent, so the view gets no layout params from a container; they
        // are set explicitly before returning.
        View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_commonlogin3"), null);
        nortalio_forget_password = (TextView) v.findViewById(R.id.nortalio_forget_password);
        // Passing this compiles because BaseFragment is a View.OnClickListener, and the one
        // instance handles all four clickable views.
        nortalio_forget_password.setOnClickListener(this);
        nortalio_login = (Button) v.findViewById(R.id.nortalio_login);
        nortalio_login.setOnClickListener(this);
        nortalio_last_page = (TextView) v.findViewById(R.id.nortalio_last_page);
        nortalio_last_page.setOnClickListener(this);
        nortalio_register = (TextView) v.findViewById(R.id.nortalio_register);
        nortalio_register.setOnClickListener(this);
        nortalio_edt_account = (EditText) v.findViewById(R.id.nortalio_edt_account2);
        nortalio_edt_pwd = (EditText) v.findViewById(R.id.nortalio_edt_pwd2);

        //添加顯示圖示
        Drawable drawable = getResources().getDrawable(R.mipmap.gb_envelope);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so a 49 by 49 pixel
        // box from (1,1) to (50,50) is set first; the password icon uses the same box.
        drawable.setBounds( 1, 1, 50, 50 );
        nortalio_edt_account.setCompoundDrawables(drawable, null, null, null);

        Drawable drawable2 = getResources().getDrawable(R.mipmap.gb_unlock_alt);
        drawable2.setBounds( 1, 1, 50, 50 );
        nortalio_edt_pwd.setCompoundDrawables(drawable2, null, null, null);

        ImageView iv=(ImageView)v.findViewById(R.id.gb_logo);
        iv.setImageResource(GBSdkAPI.getInstance().getPicName(3));


        //取得裝置螢幕長寬
        v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(getActivity()), GBSdkAPI.getInstance().getNewActXY(getActivity())));
        // Width and height set above both come from getNewActXY, so the view is square.
        return v;
    }

    @Override
    public void onClickRaw(View view) {
        super.onClickRaw(view);

        if (view == nortalio_forget_password) {
            replaceFragment(NortalioForgetPasswordFragment.getInstance());
        } else if (view == nortalio_login) {
            // The typed account is stored under "common_user_name" whenever it is non-empty and
            // before any validation, so an account that then fails the password or email check is
            // still remembered.
            if (!TextUtils.isEmpty(nortalio_edt_account.getText().toString())) {
                Map<String, String> map = new HashMap<>();
                map.put("common_user_name", nortalio_edt_account.getText().toString());
                ShareFileUtil.setSharePerence(mActivity, map);
            }
            progressDialog.show();
            // Checks stop at the first failure, in this order: either field empty, then
            // StringUtil.checkPassword on the untrimmed password, then StringUtil.isEmail on the
            // trimmed account. For example, an accepted password with account "abc" reaches the
            // last check and shows the mail-format toast.
            if (nortalio_edt_account.getText().toString().equals("") || nortalio_edt_pwd.getText().toString().equals("")) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_please_input_account_or_password"));//請輸入帳號或密碼
                progressDialog.dismiss();
                return;
            } else if (!StringUtil.checkPassword(nortalio_edt_pwd.getText().toString())) {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_error"));
                progressDialog.dismiss();
                return;
            } else if (StringUtil.isEmail(nortalio_edt_account.getText().toString().trim())) {
                // Only this branch leaves the dialog showing. Both values are trimmed here,
                // although the password rule above saw the untrimmed text.
                httpHelper.commonLoginRequest(mActivity, nortalio_edt_account.getText().toString().trim(), nortalio_edt_pwd.getText().toString().trim());
            } else {
                CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_error"));
                progressDialog.dismiss();
            }
        } else if (view == nortalio_last_page) {
            replaceFragment(CommonLoginFragment.getInstance());
        }else if (view == nortalio_register) {
            replaceFragment(NortalioRegisterFragment.getInstance());
        }
    }

    /**
     * Replaces the fragment in the container named "nortalio_details". commitAllowingStateLoss
     * commits even after the activity has saved its state, and the change may then be dropped if
     * that state is restored.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.replace(ResourceUtil.getId(mActivity, "nortalio_details"), fragment);
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Covers the case where a sent login request left the dialog showing when the view is torn
        // down.
        progressDialog.dismiss();
    }
}
