/*
 * Builds a guest's account page showing the saved user_name. Its close button ends the activity,
 * and its bind button swaps GBBindAccountFragment into the nortalio_details container. Both
 * buttons use the fragment itself as their listener, so taps pass BaseFragment's debounce before
 * reaching onClickRaw. getIntance makes a new fragment on each call and stores it in the static
 * mFragment.
 */
package com.nortalio.sdk.usersystem.accountmanager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * A guest's account page: the guest account in use and the way to bind it to an e-mail account.
 */
public class GBAccountManager extends BaseFragment {

	public static GBAccountManager mFragment;
	private Activity mActivity;
	private ImageButton nortalio_close;
	private TextView nortalio_bind_account;

	public static GBAccountManager getIntance() {
		mFragment = new GBAccountManager();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_account_manager"), null);
		nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		nortalio_bind_account = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_bind_account"));
		TextView account = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_account"));
		// Shows an empty name when no user_name was saved, since getSingerSting returns "" then.
		account.setText(ShareFileUtil.getSingerSting(mActivity, "user_name"));
		nortalio_close.setOnClickListener(this);
		nortalio_bind_account.setOnClickListener(this);
		// Width and height both use getNewActXY.
		v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(mActivity), GBSdkAPI.getInstance().getNewActXY(mActivity)));
		return v;
	}

	@Override
	public void onClickRaw(View v) {
		super.onClickRaw(v);
		if (v == nortalio_close) {
			mActivity.finish();
		} else if (v == nortalio_bind_account) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			// replace removes this page from the container, and no back-stack entry is added, so
			// Back does not return here. commitAllowingStateLoss lets the swap go ahead even after
			// the activity has saved its state.
			ft.replace(ResourceUtil.getId(mActivity, "nortalio_details"), GBBindAccountFragment.getInstance());
			ft.commitAllowingStateLoss();
		}
	}
}
