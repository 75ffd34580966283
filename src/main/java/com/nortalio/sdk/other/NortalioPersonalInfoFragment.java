/*
 * Shows the member's account data and, while no mobile number is stored, a link to bind one.
 * getInstance copies the values straight into fields of a new fragment and keeps it in the static
 * mFragment. onCreateView then appends each value to its label and sizes the root to the
 * dimensions GBSdkAPI gives for the activity. A tap either finishes the host activity or opens a
 * BIND_PHONE NortalioDialog carrying uid and accId.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.util.ResourceUtil;

/**
 * The member's personal data, with a phone binding (NortalioDialog BIND_PHONE, then the code sent
 * by SMS in VERTIFY_PHONE) while no mobile number is bound.
 */
public class NortalioPersonalInfoFragment extends Fragment implements View.OnClickListener {

	/**
	 * The last instance built by getInstance.
	 */
	public static NortalioPersonalInfoFragment mFragment;
	private Activity mActivity;
	private String uid, accId, accName, accBirthday, accEmail, accIdNo, accMobile, storedFlag;
	private ImageButton nortalio_close;
	private TextView nortalio_bind_phone;

	public static NortalioPersonalInfoFragment getInstance(String uid, String accId, String accName, String accBirthday,
			String accEmail, String accIdNo, String accMobile, String storedFlag) {
		mFragment = new NortalioPersonalInfoFragment();
		mFragment.uid = uid;
		mFragment.accId = accId;
		mFragment.accName = accName;
		mFragment.accBirthday = accBirthday;
		mFragment.accEmail = accEmail;
		mFragment.accIdNo = accIdNo;
		mFragment.accMobile = accMobile;
		mFragment.storedFlag = storedFlag;
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity = getActivity();
		// Inflated without a parent, so the root gets no layout params from the layout; they are
		// set below.
		View v = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_personal_info"), null);
		showField(v, "nortalio_info_uid", uid);
		showField(v, "nortalio_info_name", accName);
		showField(v, "nortalio_info_birthday", accBirthday);
		showField(v, "nortalio_info_email", accEmail);
		showField(v, "nortalio_info_idno", accIdNo);
		showField(v, "nortalio_info_mobile", accMobile);
		showField(v, "nortalio_info_stored", storedFlag);
		nortalio_close = (ImageButton) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		nortalio_bind_phone = (TextView) v.findViewById(ResourceUtil.getId(mActivity, "nortalio_bind_phone"));
		nortalio_close.setOnClickListener(this);
		nortalio_bind_phone.setOnClickListener(this);
		// TextUtils.isEmpty is true for both null and "", so either one leaves the bind link
		// visible.
		if (!TextUtils.isEmpty(accMobile)) {
			nortalio_bind_phone.setVisibility(View.GONE);
		}
		v.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(mActivity), GBSdkAPI.getInstance().getActY(mActivity)));
		return v;
	}

	/** Appends the value to the label the layout gives the field. */
	private void showField(View root, String id, String value) {
		TextView tv = (TextView) root.findViewById(ResourceUtil.getId(mActivity, id));
		// Appending keeps the label's own text; a null value leaves the label unchanged.
		tv.append(value == null ? "" : value);
	}

	@Override
	public void onClick(View v) {
		if (v == nortalio_close) {
			// Closes the whole host activity, not just this fragment.
			mActivity.finish();
		} else if (v == nortalio_bind_phone) {
			NortalioDialog dialog = new NortalioDialog(mActivity, null,
					getString(ResourceUtil.getStringId(mActivity, "nortalio_bind_phone")), "", "OK", "Cancel",
					NortalioDialog.GBDialogType.BIND_PHONE);
			// The account ids are handed to the dialog before it is shown.
			dialog.Uid = uid;
			dialog.AccId = accId;
			dialog.show();
		}
	}
}
