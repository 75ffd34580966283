package com.nortalio.sdk.usersystem.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortalio.sdk.util.ResourceUtil;

/**
 * Welcome shown after a login: the user's name, then the screen closes by itself.
 */
public class NortalioWelcomeFragment extends Fragment {

	private static final long SHOW_TIME = 2000;

	public static NortalioWelcomeFragment mFragment;
	private String userName;
	private Handler mHandler = new Handler();
	private Runnable mClose;

	/**
	 * Returns the fragment last built while it is not shown yet, so a name set on one call reaches
	 * the fragment that a following call hands to the screen.
	 */
	public static NortalioWelcomeFragment getInstance() {
		if (mFragment == null || mFragment.isAdded()) {
			mFragment = new NortalioWelcomeFragment();
		}
		return mFragment;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		View v = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "nortalio_fragment_welcome"), null);
		TextView name = (TextView) v.findViewById(ResourceUtil.getId(activity, "nortalio_welcome_name"));
		name.setText(getString(ResourceUtil.getStringId(activity, "nortalio_welcome"), userName == null ? "" : userName));
		mClose = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		mHandler.postDelayed(mClose, SHOW_TIME);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler.removeCallbacks(mClose);
	}
}
