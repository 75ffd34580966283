/*
 * Reads "login_key" from the intent in onCreate, and judgeRelaceFragment then commits
 * CommonLoginFragment before replacing it with the fragment that matches the key. Some keys pull
 * further intent extras into the fragment first: a user name for "welcome", account fields for
 * "personal_info". A key matching no branch falls back to AutoLoginFragment when a saved
 * "user_name" is non-empty, and to the common login otherwise. A first back-key press opens the
 * SDK exit dialog instead of closing.
 */
package com.nortalio.sdk.usersystem;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.other.NortalioFansFragment;
import com.nortalio.sdk.other.NortalioNoticeFragment;
import com.nortalio.sdk.other.NortalioPersonalInfoFragment;
import com.nortalio.sdk.other.NortalioPersonalInfoFragmentFail;
import com.nortalio.sdk.usersystem.accountmanager.GBAccountManager;
import com.nortalio.sdk.usersystem.common.AutoLoginFragment;
import com.nortalio.sdk.usersystem.common.CommonLoginFragment;
import com.nortalio.sdk.usersystem.common.NortalioUpdatePasswordFragment;
import com.nortalio.sdk.usersystem.welcome.NortalioWelcomeFragment;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;

/**
 * Hosts one fragment in "nortalio_details", chosen by the "login_key" extra.
 */
public class NortalioLoginActivity extends BaseActivity {
	
	private FragmentManager mFragmentManager;
	private String login_flag;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CH_log","onCreate NortalioLoginActivity");
		setContentView(ResourceUtil.getLayoutId(this, "nortalio_activity_login"));
		mFragmentManager = getSupportFragmentManager();
		Bundle extras = getIntent().getExtras();
		// getExtras() returns null when the intent has no extras, so the intent must carry extras
		// and a non-null "login_key", because every branch below calls equals on it.
		login_flag = extras.getString("login_key");
		judgeRelaceFragment();
		Log.d("CH_log","login_flag "+login_flag);
	}

	private void replaceFragment(Fragment fragment) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		ft.replace(ResourceUtil.getId(this, "nortalio_details"),fragment);
		// commitAllowingStateLoss lets the swap go through even after state has been saved, at the
		// cost of losing it if the activity is later restored.
		ft.commitAllowingStateLoss();
	}

	private void judgeRelaceFragment() {
		// The common login fragment is committed in every case; each branch below commits a second
		// replace into the same container, so the later fragment is the one left showing.
		replaceFragment(CommonLoginFragment.getInstance());
		if(login_flag.equals("welcome")){
			String UserName = getIntent().getStringExtra("user_name");
			// The user name is set on the shared instance before that same instance is shown.
			NortalioWelcomeFragment.getInstance().setUserName(UserName);
			replaceFragment(NortalioWelcomeFragment.getInstance());
		}else if(login_flag.equals("account_manager")) {
			replaceFragment(GBAccountManager.getIntance());
		}else if(login_flag.equals("notice")) {
			replaceFragment(NortalioNoticeFragment.getInstance());
		}else if(login_flag.equals("fans")) {
			replaceFragment(NortalioFansFragment.getInstance());
		}else if(login_flag.equals("personal_info")) {
			String Uid = getIntent().getStringExtra("Uid");
			String AccID = getIntent().getStringExtra("AccID");
			String AccName = getIntent().getStringExtra("AccName");
			String AccBirthday = getIntent().getStringExtra("AccBirthday");
			String AccEmail = getIntent().getStringExtra("AccEmail");
			String AccIDNo = getIntent().getStringExtra("AccIDNo");
			String AccPhone = getIntent().getStringExtra("AccPhone");
			String AccMobile = getIntent().getStringExtra("AccMobile");
			String StoredFlag = getIntent().getStringExtra("StoredFlag");
			replaceFragment(NortalioPersonalInfoFragment.getInstance(Uid,AccID,AccName,AccBirthday,AccEmail,AccIDNo,AccMobile,StoredFlag));
		}else if(login_flag.equals("personal_info_fail")) {
			replaceFragment(NortalioPersonalInfoFragmentFail.getInstance());
		}else if(login_flag.equals("update_password")) {
			replaceFragment(NortalioUpdatePasswordFragment.getInstance());
		}else {
			// Any other key lands here; for example, with a saved "user_name" of "" the common
			// login is committed a second time. savedUserName must be non-null for equals.
			String savedUserName = ShareFileUtil.getSingerSting(this,"user_name");
			if(savedUserName.equals("")){
				replaceFragment(CommonLoginFragment.getInstance());
			}else{
				replaceFragment(AutoLoginFragment.getInstance());
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d("CH_log","keyCode:"+keyCode);
		// Only the first back event (repeat count 0) is consumed to open the exit dialog; held-key
		// repeats and all other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			GBSdkAPI.getInstance().showExitDialog(this);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
