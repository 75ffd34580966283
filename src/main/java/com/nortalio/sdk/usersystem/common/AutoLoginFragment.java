/*
 * Shows the saved account name with a spinning icon and, two seconds after the view is built, logs
 * in again with the credentials stored in shared preferences. A posted Runnable picks tourist,
 * Facebook or account login from the stored password and facebook_login flag, and hands the
 * request to GBHttpHelper. Tapping switch account cancels that pending Runnable, clears the stored
 * values and swaps in CommonLoginFragment. Destroying the view also cancels it.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * 自动登录fragment
 */
public class AutoLoginFragment extends BaseFragment {

	private ImageView nortalio_logo;
	private TextView nortalio_switch_account;//切换账号
	private TextView nortalio_account;//账号
	private ImageView nortalio_refresh;//正在刷新图标
	
	private GBHttpHelper httpHelper;
	private Activity mActivity;
	private String userName;
	private String userPwd;
	private FragmentManager mFragmentManager;
	
	private Handler mHandler;
	private Runnable mRunnable;
	
	/**
	 * Holds the latest instance; each getInstance call builds a new fragment and overwrites it.
	 */
	public static AutoLoginFragment mFragment;
	public static AutoLoginFragment getInstance(){
		mFragment = new AutoLoginFragment();
		return mFragment;
	}
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,
			 Bundle savedInstanceState) {
		mActivity = getActivity();
		mFragmentManager = getActivity().getSupportFragmentManager();
		httpHelper = GBHttpHelper.getInstance();
		
		View mView = LayoutInflater.from(mActivity).inflate(
				ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_autologin"), null);
		
		// Both values come from shared preferences: userPwd decides the login path in mRunnable,
		// and userName is shown and also sent with account login.
		userName = ShareFileUtil.getSingerSting(mActivity, "user_name");
		userPwd = ShareFileUtil.getSingerSting(mActivity, "pwd");
		nortalio_switch_account = (TextView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_switch_account"));
		nortalio_account = (TextView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_account"));
		nortalio_refresh = (ImageView) mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_refresh"));
		nortalio_account.setText(userName);
		startRotateRefreshView();
		mHandler = new Handler();
		
		nortalio_switch_account.setOnClickListener(this);
		nortalio_logo = (ImageView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_logo"));
		nortalio_logo.setOnClickListener(this);
		
		// Path choice: a stored pwd of "is_tourist_login" or "0" means tourist login. Otherwise
		// facebook_login equal to "1" sends the saved fb_id and fb_name, and anything else sends
		// userName and userPwd. Example: after a Facebook login pwd is "" and facebook_login is
		// "1", so the Facebook request runs.
		mRunnable = new Runnable() {
			@Override
			public void run() {
					// Disabled first, so switching accounts is no longer possible once the request
					// has been started.
					nortalio_switch_account.setClickable(false);
					if(userPwd.equals("is_tourist_login") || userPwd.equals("0")){
						httpHelper.touristInRequest(mActivity);
					}else{
						String facebook_login = ShareFileUtil.getSingerSting(mActivity, "facebook_login");
						if(facebook_login.equals("1")){
							// facebook登陆
							String fb_name = ShareFileUtil.getSingerSting(mActivity, "fb_name");
							String fb_id = ShareFileUtil.getSingerSting(mActivity, "fb_id");
							httpHelper.facebookLoginRequest(mActivity, fb_id, fb_name);
						}else{
							// 普通登陆
							httpHelper.commonLoginRequest(mActivity, userName, userPwd);
						}
					}
			}
		};
		// The 2000 ms delay is the window in which switch account can still cancel the login.
		mHandler.postDelayed(mRunnable, 2000);
		// Width and height both come from getNewActXY, so the panel is square.
		mView.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(getActivity()), GBSdkAPI.getInstance().getNewActXY(getActivity())));
		return mView;
	}
	
	@Override
	public void onClickRaw(View v) {
		
		super.onClickRaw(v);
		if(v == nortalio_switch_account){
			// Removing the callback first keeps the stored credentials from being sent; cleanValue
			// then wipes them before the login form appears.
			mHandler.removeCallbacks(mRunnable);
			ShareFileUtil.cleanValue(mActivity);
			replaceFragment(CommonLoginFragment.getInstance());
		}
		if(v == nortalio_logo){
			GBSdkAPI.getInstance().getSDKVersion(mActivity);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels a login still pending when the view goes away, so the Runnable does not run
		// against a destroyed view.
		mHandler.removeCallbacks(mRunnable);
	}

	private void startRotateRefreshView(){
		//首先加载动画
		Animation rotate = AnimationUtils.loadAnimation(mActivity, ResourceUtil.getAnimId(mActivity, "tip"));
		//设置匀速旋转
		rotate.setInterpolator(new LinearInterpolator());
		//当然，首先你得让这个动画存在
		if (rotate != null) {
			nortalio_refresh.startAnimation(rotate);
		}
	}
	
	private void replaceFragment(Fragment fragment){
		FragmentTransaction transaction=mFragmentManager.beginTransaction();
		transaction.replace(ResourceUtil.getId(mActivity, "nortalio_details"), fragment);
		// commitAllowingStateLoss lets the swap happen even after the activity saved its state, at
		// the cost of that change possibly being lost on restore.
		transaction.commitAllowingStateLoss();
	}
}
