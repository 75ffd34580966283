/*
 * Shows the member rules page from GBHttpHelper.memRuleUrl in a WebView. A rotating refresh icon
 * runs until the page reports 100% progress, and then it is hidden. The close button, routed
 * through BaseFragment's debounce, replaces this fragment in nortalio_details with
 * GBBindAccountFragment. getmFagment builds a new fragment on each call and keeps it in the static
 * mFragment.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.usersystem.accountmanager.GBBindAccountFragment;
import com.nortalio.sdk.util.ResourceUtil;

/**
 * The member rules page (GBHttpHelper.memRuleUrl). Its close button goes back to the account
 * binding form that opened it.
 */
public class NortalioMemberFragment extends BaseFragment {

	public static NortalioMemberFragment mFragment;
	private Activity mActivity;
	private ImageButton nortalio_close;
	private ImageView nortalio_refresh;

	public static NortalioMemberFragment getmFagment(String from) {
		mFragment = new NortalioMemberFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_member"), null);
		nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		nortalio_refresh = (ImageView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_refresh"));
		nortalio_close.setOnClickListener(this);
		Animation rotate = AnimationUtils.loadAnimation(mActivity, ResourceUtil.getAnimId(mActivity, "tip"));
		// A linear interpolator keeps the rotation at an even speed, without easing at the ends of
		// each cycle.
		rotate.setInterpolator(new LinearInterpolator());
		nortalio_refresh.startAnimation(rotate);
		WebView webView = (WebView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_webview"));
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					// The animation is cleared before hiding, so it stops rather than running on
					// in a gone view.
					nortalio_refresh.clearAnimation();
					nortalio_refresh.setVisibility(View.GONE);
				}
				super.onProgressChanged(view, newProgress);
			}
		});
		// With no address from the server, nothing is loaded.
		if (GBHttpHelper.getInstance().memRuleUrl != null) {
			webView.loadUrl(GBHttpHelper.getInstance().memRuleUrl);
		}
		// Unlike the other pages, width and height come separately from getActX and getActY.
		v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(mActivity), GBSdkAPI.getInstance().getActY(mActivity)));
		return v;
	}

	@Override
	public void onClickRaw(View v) {
		super.onClickRaw(v);
		if (v == nortalio_close) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// No back-stack entry is added, so the form replaces this page outright.
			// commitAllowingStateLoss avoids an exception if the activity's state was already
			// saved.
			ft.replace(ResourceUtil.getId(mActivity, "nortalio_details"), GBBindAccountFragment.getInstance());
			ft.commitAllowingStateLoss();
		}
	}
}
