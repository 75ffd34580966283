/*
 * Builds the view telling the user that the personal data could not be fetched; its one action,
 * the close button, ends the hosting activity. getInstance makes a new fragment on each call and
 * keeps the latest one in the static mFragment.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.util.ResourceUtil;

/**
 * Shown when the personal data could not be fetched; its close button closes the screen.
 */
public class NortalioPersonalInfoFragmentFail extends Fragment {

	public static NortalioPersonalInfoFragmentFail mFragment;

	public static NortalioPersonalInfoFragmentFail getInstance() {
		mFragment = new NortalioPersonalInfoFragmentFail();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// The layout and the button id are looked up by name through ResourceUtil.
		View v = LayoutInflater.from(activity).inflate(ResourceUtil.getLayoutId(activity, "nortalio_fragment_personal_info_fail"), null);
		v.findViewById(ResourceUtil.getId(activity, "nortalio_close")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishes the whole activity, not just this fragment.
				activity.finish();
			}
		});
		// Width and height both take getNewActXY's value for this activity.
		v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(activity), GBSdkAPI.getInstance().getNewActXY(activity)));
		return v;
	}
}
