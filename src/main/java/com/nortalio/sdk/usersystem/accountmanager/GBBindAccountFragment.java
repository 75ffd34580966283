/*
 * Reuses the registration layout as an account-binding form by swapping the title and button text
 * to binding strings and hiding the back-to-login link. onClickRaw routes clicks: close finishes
 * the host activity, and the main button runs checkParams before calling bindAccountRequest with
 * the trimmed mail and password. The nortalio_ll1 row swaps in NortalioMemberFragment with "1".
 * Every swap goes into the host activity's "nortalio_details" container.
 */
package com.nortalio.sdk.usersystem.accountmanager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.common.CommonLoginFragment;
import com.nortalio.sdk.usersystem.common.NortalioMemberFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.StringUtil;

public class GBBindAccountFragment extends BaseFragment {
	private Activity mActivity;
	private FragmentManager mFragmentManager;
	/**
	 * Static and overwritten by every getInstance call, so it refers only to the most recently
	 * created fragment.
	 */
	public static GBBindAccountFragment mFragment;
	private GBHttpHelper httpHelper;
    private LinearLayout nortalio_ll1;
    private ImageButton nortalio_close;
    private EditText nortalio_mail;
    private EditText nortalio_pwd;
    private EditText nortalio_pwd_confirm;
    private ImageView nortalio_logo;
    private TextView nortalio_register;
    private TextView nortalio_backlogin;
    private TextView nortalio_title;
	
	public static GBBindAccountFragment getInstance() {
		mFragment = new GBBindAccountFragment();
		return mFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mActivity = getActivity();
		// The activity's manager, not a child manager, is used, so replaceFragment swaps this
		// fragment itself out of the host container.
		mFragmentManager = getActivity().getSupportFragmentManager();
		httpHelper=GBHttpHelper.getInstance();
        // Inflated with no parent, so no container layout params apply; the explicit size from
        // getActX/getActY is set on the view before it is returned.
        View view = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_register"),null);
	    nortalio_close = (ImageButton) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
	    nortalio_mail = (EditText) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_mail"));
	    nortalio_pwd = (EditText) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd"));
	    nortalio_pwd_confirm = (EditText) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_pwd_confirm"));
	    nortalio_register = (TextView) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_register"));
	    nortalio_backlogin = (TextView) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_backlogin"));
	    nortalio_title = (TextView) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_title"));
		nortalio_ll1 = (LinearLayout) view.findViewById(ResourceUtil.getId(mActivity, "nortalio_ll1"));
        nortalio_ll1.setOnClickListener(this);
        // Hidden because binding does not offer a return to login; while GONE the view cannot
        // receive the click wired below.
        nortalio_backlogin.setVisibility(View.GONE);
        nortalio_title.setText(mActivity.getString(ResourceUtil.getStringId(mActivity, "gb_account_bind")));
        nortalio_register.setText(mActivity.getString(ResourceUtil.getStringId(mActivity, "gb_bind_account")));
	    nortalio_close.setOnClickListener(this);
	    nortalio_register.setOnClickListener(this);
	    nortalio_backlogin.setOnClickListener(this);
	    view.setLayoutParams(new ViewGroup.LayoutParams(
                GBSdkAPI.getInstance().getActX(getActivity()), GBSdkAPI.getInstance().getActY(getActivity())));
	    return view;
	}

	@Override
	public void onClickRaw(View v) {
		// The base handling runs first, before this fragment matches the clicked view by identity.
		super.onClickRaw(v);
		if(v==nortalio_close){
            mActivity.finish();
        }else if(v == nortalio_register){// 綁定
            if(checkParams()){
				httpHelper.bindAccountRequest(mActivity, nortalio_mail.getText().toString().trim(),
						nortalio_pwd.getText().toString().trim());
            }
        }else if(v == nortalio_backlogin){
            replaceFragment(CommonLoginFragment.getInstance());
        }else if(v==nortalio_ll1){
        	replaceFragment(NortalioMemberFragment.getmFagment("1"));
		}
	}
	
	private void replaceFragment(Fragment fragment){
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ResourceUtil.getId(mActivity, "nortalio_details"),fragment);
		ft.commitAllowingStateLoss();
	}

    /**
     * Checks run in order and stop at the first failure, which shows its own toast. Emptiness is
     * tested on the raw text, so whitespace-only input passes that step. The email format is
     * tested on the trimmed mail and the password rule on the untrimmed password. Confirmation
     * compares trimmed values, so "abc123" and "abc123 " match.
     */
    private boolean checkParams(){
        if(nortalio_mail.getText().toString().equals("")||nortalio_pwd.getText().toString().equals("")){
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_please_input_account_or_password"));
            return false;
        }
        if(!StringUtil.isEmail(nortalio_mail.getText().toString().trim())){
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_error"));
            return false;
        }else if(!StringUtil.checkPassword(nortalio_pwd.getText().toString())){
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_error"));
            return false;
        }else if(!nortalio_pwd.getText().toString().trim().equals(nortalio_pwd_confirm.getText().toString().trim())){
            CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_two_pwd_error"));
            return false;
        }
        return true;
    }
}
