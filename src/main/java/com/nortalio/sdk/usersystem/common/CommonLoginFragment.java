/*
 * Builds the login screen, starts the login the user picks, and reports a closed screen and
 * Facebook failures through GBSdkAPI, finishing the host activity. When GBHttpHelper reports a
 * review version, one button starts tourist login. Otherwise the second layout offers tourist,
 * Facebook and mail login, an agreement checkbox and a link to the member rules page. A stored
 * isAgreeContract flag, flipped by the checkbox, must be "1" before tourist, Facebook or mail
 * login proceeds. Facebook login runs facebookLogin, then the SDK callback, then fetchUserInfo,
 * which saves the account to shared preferences and sends facebookLoginRequest; onActivityResult
 * feeds the SDK result into callbackManager to start that chain.
 */
package com.nortalio.sdk.usersystem.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.nortalio.sdk.R;
import com.nortalio.sdk.callback.GBConstants;
import com.nortalio.sdk.callback.LoginResult;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.usersystem.BaseFragment;
import com.nortalio.sdk.util.CustomerToast;
import com.nortalio.sdk.util.ResourceUtil;
import com.nortalio.sdk.util.ShareFileUtil;
import com.nortalio.sdk.util.StringUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 普通用户登陆
 */
public class CommonLoginFragment extends BaseFragment {
	private EditText nortalio_login;
	private EditText nortalio_pwd;
	private TextView nortalio_account_login;//账号登陆
	private ImageView nortalio_quick_login;//快速登陆
	private ImageView gb_mail_login;//邮箱登陆
	private TextView nortalio_register;//注册
	private TextView nortalio_forget_password;//忘记密码
	private ImageButton nortalio_close;//关闭
	private ImageView btnFacebookLogin;//facebook登陆
	private ImageView gb_agree;//同意用户协议
	private TextView gb_contract;//用户协议
	
	
	/**
	 * Set up in initFacebookThing with empty change callbacks; onDestroy stops both trackers.
	 */
	private AccessToken fbaccessToken;
	private ProfileTracker profileTracker;
	private AccessTokenTracker accessTokenTracker;
	
	/**
	 * A new CallbackManager is made on every facebookLogin call, and onActivityResult forwards the
	 * Facebook activity result to it so the registered callback runs.
	 */
	private CallbackManager callbackManager;
    /**
     * Replaced on each facebookLogin call and on close; the fetchUserInfo failure path adds
     * status, code and message to the instance that facebookLogin created.
     */
    private LoginResult loginResult;
    
    private GBHttpHelper httpHelper;
	private Activity mActivity;
	private FragmentManager mFragmentManager;
	/**
	 * Points at the latest instance, since getInstance builds a new fragment on every call.
	 */
	public static CommonLoginFragment mFragment;
	
	private TextView nortalio_review_login;
	private ProgressDialog progressDialog;
	
	public static CommonLoginFragment getInstance(){
		mFragment = new CommonLoginFragment();
		return mFragment;
	}
	
	
	/**
	 * Computes a SHA digest over each of the app's signing signatures, ignoring lookup errors,
	 * then creates the token and profile trackers and reads the current Facebook access token.
	 */
	private void initFacebookThing(){
		try {
			PackageInfo info = mActivity.getPackageManager().getPackageInfo(
					mActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest
						.getInstance("SHA");
				md.update(signature.toByteArray());

			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}

	    accessTokenTracker = new AccessTokenTracker() {
	        @Override
	        protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
	        }
	    };

	    fbaccessToken = AccessToken.getCurrentAccessToken();

	    profileTracker = new ProfileTracker() {
	        @Override
	        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
	        }
	    };
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	    // The trackers are created from onCreateView through initFacebookThing, so this relies on
	    // the view having been built.
	    accessTokenTracker.stopTracking();
	    profileTracker.stopTracking();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Set here and again in onCreateView, so button handlers and Facebook callbacks have the
		// activity.
		mActivity = activity;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater,  ViewGroup container,
			 Bundle savedInstanceState) {
		mActivity = getActivity();
		progressDialog = new ProgressDialog(mActivity);
		progressDialog.setMessage("Loading...");
		// The user cannot cancel it. Each local validation failure below dismisses it, and
		// onDestroyView dismisses it when the view goes away.
		progressDialog.setCancelable(false);
		initFacebookThing();
		mFragmentManager = getActivity().getSupportFragmentManager();
		httpHelper = GBHttpHelper.getInstance();
		
		View mView = null;
		// Held at true, so the non-review path inflates the second layout in the else branch.
		boolean newLayout = true;
		
		// isReviewVersion on GBHttpHelper chooses between the full login screen and the
		// single-button review screen.
		if(!GBHttpHelper.getInstance().isReviewVersion){
			Log.d("CH_log", "isReviewVersion : "+ GBHttpHelper.getInstance().isReviewVersion);
			if(!newLayout){
			mView = LayoutInflater.from(mActivity).inflate(
					ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_commonlogin"), null);
			
			ImageView gbLogo = (ImageView)mView.findViewById(R.id.nortalio_commonlogin_logo_image);
			gbLogo.setImageResource(GBSdkAPI.getInstance().getPicName(3));
			
			//关闭按钮
			nortalio_close = (ImageButton)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
			//普通登陆帐户
			nortalio_login = (EditText)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_edt_account"));
			// Prefills the account box with the name saved on the last account login attempt.
			String common_name = ShareFileUtil.getSingerSting(mActivity, "common_user_name");
			if(!TextUtils.isEmpty(common_name))nortalio_login.setText(common_name);
			//普通登陆账户密码
			nortalio_pwd = (EditText)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_edt_pwd"));
			//账号登陆,快速登陆
			nortalio_account_login = (TextView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_account_login"));
			nortalio_quick_login=(ImageView)mView.findViewById(ResourceUtil.getId(mActivity, "gamebook_quick_login"));
			//注册,忘记密码
			nortalio_register = (TextView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_register"));
			nortalio_forget_password = (TextView)mView.findViewById(ResourceUtil.getId(mActivity, "nortalio_forget_password"));
			//facebook登陆
			btnFacebookLogin = (ImageView)mView.findViewById(ResourceUtil.getId(mActivity, "gamebook_facebook_login"));
			
			nortalio_quick_login.setOnClickListener(this);
			nortalio_close.setOnClickListener(this);
			nortalio_account_login.setOnClickListener(this);
			nortalio_register.setOnClickListener(this);
			nortalio_forget_password.setOnClickListener(this);
			btnFacebookLogin.setOnClickListener(this);
			mView.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(getActivity()), GBSdkAPI.getInstance().getActY(getActivity())));
			} else {
				mView = LayoutInflater.from(mActivity).inflate(
						ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_commonlogin2"), null);
				
				ImageView gbLogo = (ImageView)mView.findViewById(R.id.gb_logo);
				gbLogo.setImageResource(GBSdkAPI.getInstance().getPicName(3));
				// The second layout wires the tourist, Facebook, mail, checkbox and contract views
				// through R ids rather than lookup by name.
				nortalio_quick_login = (ImageView)mView.findViewById(R.id.gb_quick_login);
				nortalio_quick_login.setOnClickListener(this);
				btnFacebookLogin = (ImageView)mView.findViewById(R.id.gb_fb_login);
				btnFacebookLogin.setOnClickListener(this);
				gb_mail_login = (ImageView)mView.findViewById(R.id.gb_mail_login);
				gb_mail_login.setOnClickListener(this);
				gb_agree = (ImageView)mView.findViewById(R.id.gb_agree);
				gb_agree.setOnClickListener(this);
				gb_contract = (TextView)mView.findViewById(R.id.gb_contract);
				gb_contract.setOnClickListener(this);
				mView.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getNewActXY(this.getActivity()), GBSdkAPI.getInstance().getNewActXY(this.getActivity())));
				
				
				
				// Shows the selected icon when the stored agreement flag is "1"; any other value,
				// including a missing one, leaves the layout's default image.
				String agree = ShareFileUtil.getSingerSting(mActivity, "isAgreeContract");
				if(agree!=null && agree.equals("1")){
					gb_agree.setImageResource(R.mipmap.gb_selected2);
				}
				String content = "登入即表示您已經詳讀並同意用戶協議";
				SpannableString matcherSp = new SpannableString(content);
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
				// The text has 17 characters, so the span from 13 to 17 colors the last four, the
				// words for user agreement, in red.
				matcherSp.setSpan(colorSpan, 13, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				gb_contract.setText(matcherSp, TextView.BufferType.SPANNABLE);
			}
			
		} else {
			// In review mode only the login TextView gets a listener, and it starts tourist login.
			mView = LayoutInflater.from(mActivity).inflate(
					ResourceUtil.getLayoutId(mActivity, "game_boss_fragment_review_exp"), null);

			nortalio_review_login = (TextView)mView.findViewById(ResourceUtil
					.getId(mActivity, "nortalio_login"));
			nortalio_review_login.setOnClickListener(this);
			mView.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(getActivity()), GBSdkAPI.getInstance().getActY(getActivity())));
		}
		return mView;
		
	}
	
	/**
	 * Starts a Facebook login and registers the callback. On success the callback continues in
	 * fetchUserInfo, and on cancel it shows a failure toast. On error it either retries as a
	 * different user or reports the error and finishes the activity.
	 */
	private void facebookLogin() {
		callbackManager = CallbackManager.Factory.create();
		
		loginResult = new LoginResult();
		loginResult.setType(GBConstants.GBCallbackType.LOGIN);
		
		// Asks only for the email permission, which fetchUserInfo then reads.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email"));

		// 与facebook SDK交互，获取登陆信息
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<com.facebook.login.LoginResult>() {

					@Override
					public void onSuccess(com.facebook.login.LoginResult result) {
						GBLog.i("facebook login success" + result.toString());
						Log.d("CH_log", "loginResult fb UserId : "+result.getAccessToken().getUserId());
						// Keeps the Facebook user id on GBSdkAPI before the profile request is
						// made.
						GBSdkAPI.getInstance().facebookID = result.getAccessToken().getUserId();
						fetchUserInfo(result.getAccessToken());
					}

					@Override
					public void onCancel() {

						Toast.makeText(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_fail"), Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onError(FacebookException error) {

						error.printStackTrace();

						String name = error.getMessage();
						// A mismatch with an already signed-in Facebook user is handled by logging
						// out and calling facebookLogin again. This happens only for
						// FacebookAuthorizationException and while a current token exists;
						// otherwise nothing further happens.
						if (name
								.indexOf("User logged in as different Facebook user") != -1) {

							if (error instanceof FacebookAuthorizationException) {
								GBLog.i("facebook 切换账号");
								if (AccessToken.getCurrentAccessToken() != null) {
									LoginManager.getInstance().logOut();
									facebookLogin();
								}
							}
						}else{

							// Any other error shows the error toast, passes the exception to
							// GBSdkAPI.notifyChangeError and closes the host activity.
							Toast.makeText(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_error"), Toast.LENGTH_SHORT)
							.show();

							error.printStackTrace();

							GBLog.i("facebook 登录异常"+loginResult.toString());

							Toast.makeText(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_login_error"), Toast.LENGTH_SHORT)
							.show();

							GBSdkAPI.notifyChangeError(error);
							mActivity.finish();

						}
					}
				});
	}
	
	
	@Override
	public void onClickRaw(View v) {
		super.onClickRaw(v);
		if (v == nortalio_close) {
			// Closing reports a cancelled login, with code 2, status "fail", message "login
			// cancel" and type LOGIN, then finishes the activity.
			loginResult = new LoginResult();
			loginResult.setCode(2);
			loginResult.setStatus("fail");
			loginResult.setMessage("login cancel");
			loginResult.setType(GBConstants.GBCallbackType.LOGIN);
			
			GBSdkAPI.notifyChanged(loginResult);
			
			mActivity.finish();
		}
		
		if(v == nortalio_account_login){
			
			// 本地存储用户名
			if(!TextUtils.isEmpty(nortalio_login.getText().toString())){
				Map<String,String> loginMap = new HashMap<String, String>();
				loginMap.put("common_user_name", nortalio_login.getText().toString());
				ShareFileUtil.setSharePerence(mActivity, loginMap);
			}
			
			progressDialog.show();
			// Checks run in order: both fields filled, then StringUtil.checkPassword, then an
			// email-shaped account. The first failure shows its toast and dismisses the dialog.
			// Example: account "abc" with a valid password passes the first two checks and stops
			// at the email check.
			if (nortalio_login.getText().toString().equals("") || nortalio_pwd.getText().toString().equals("")) {
				CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_please_input_account_or_password"));
				progressDialog.dismiss();
			} else if(!StringUtil.checkPassword(nortalio_pwd.getText().toString())){
				CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_pwd_error"));
				progressDialog.dismiss();
			} else {
				// Only the trimmed account is checked for email form. The request gets the trimmed
				// account and password, and the dialog stays up while it runs.
				if(StringUtil.isEmail(nortalio_login.getText().toString().trim())){
					//普通登陆
					httpHelper.commonLoginRequest(mActivity, nortalio_login.getText().toString().trim(), nortalio_pwd.getText().toString().trim());
				}else{
					CustomerToast.showToast(mActivity, ResourceUtil.getStringId(mActivity, "nortalio_mail_error"));
					progressDialog.dismiss();
				}
			}
		}
		
		if(v == nortalio_quick_login){
			// Tourist, Facebook and mail login share this gate: a stored flag other than "1", or
			// no flag at all, shows a toast and returns before any request.
			String isAgreeContract = ShareFileUtil.getSingerSting(mActivity, "isAgreeContract");
			if(isAgreeContract==null || !isAgreeContract.equals("1")){
				CustomerToast.showToast(mActivity, "請同意用戶協議");
				return;
			}
			progressDialog.show();
			
			httpHelper.touristInRequest(mActivity);
			
		}
		
		// The review screen skips the agreement gate and goes straight to tourist login.
		if(v == nortalio_review_login){
			progressDialog.show();
			httpHelper.touristInRequest(mActivity);
		}
		
		if(v == nortalio_register){
			
			replaceFragment(NortalioRegisterFragment.getInstance());
			
		}
		
		if(v == nortalio_forget_password){
			
			replaceFragment(NortalioForgetPasswordFragment.getInstance());
			
		}
		
		if(v == btnFacebookLogin){
			String isAgreeContract = ShareFileUtil.getSingerSting(mActivity, "isAgreeContract");
			if(isAgreeContract==null || !isAgreeContract.equals("1")){
				CustomerToast.showToast(mActivity, "請同意用戶協議");
				return;
			}
			
			facebookLogin();
			
		}
		
		// Mail login hands over to CommonLoginFragment3 in the same container once the agreement
		// flag is "1".
		if(v == gb_mail_login){
			String isAgreeContract = ShareFileUtil.getSingerSting(mActivity, "isAgreeContract");
			if(isAgreeContract==null || !isAgreeContract.equals("1")){
				CustomerToast.showToast(mActivity, "請同意用戶協議");
				return;
			}
			replaceFragment(CommonLoginFragment3.getInstance());
		}
		
		// Toggles the stored agreement flag and its icon: missing or empty becomes "1" with the
		// selected icon, "1" becomes "0", and "0" becomes "1". Any other stored value leaves the
		// map empty, so nothing is written.
		if(v == gb_agree){
			Map<String, String> map = new HashMap<String, String>();
			Log.d("CH_log", "view == this.gb_agree");
			String isAgreeContract = ShareFileUtil.getSingerSting(this.mActivity, "isAgreeContract");
			Log.d("CH_log", "isAgreeContract:" + isAgreeContract);
			if ((isAgreeContract == null) || (isAgreeContract.equals(""))) {
			      this.gb_agree.setImageResource(R.mipmap.gb_selected2);
			      Log.d("CH_log", "isAgreeContract  set  1");
			      map.put("isAgreeContract", "1");
			} else if (isAgreeContract.equals("1")) {
			      this.gb_agree.setImageResource(R.mipmap.gb_selected1);
			      Log.d("CH_log", "isAgreeContract  set  1");
			      map.put("isAgreeContract", "0");
			} else if (isAgreeContract.equals("0")) {
			      this.gb_agree.setImageResource(R.mipmap.gb_selected2);
			      Log.d("CH_log", "isAgreeContract  set  0");
			      map.put("isAgreeContract", "1");
			}
			ShareFileUtil.setSharePerence(this.mActivity, map);
		}
		
		if(v == gb_contract){
			Intent web_intent = new Intent("android.intent.action.VIEW");
			// Opens memRuleUrl from GBHttpHelper in whatever app handles ACTION_VIEW for that URI.
			String data = GBHttpHelper.getInstance().memRuleUrl;
			Uri content_url = Uri.parse(data);
			web_intent.setData(content_url);
			this.startActivity(web_intent);
		}
	}
	
	/**
	 * Swaps the fragment in the nortalio_details container with commitAllowingStateLoss, so the
	 * change is made even after the activity has saved its state.
	 */
	private void replaceFragment(Fragment fragment){
		FragmentTransaction transaction=mFragmentManager.beginTransaction();
		transaction.replace(ResourceUtil.getId(mActivity, "nortalio_details"), fragment);
		transaction.commitAllowingStateLoss();
	}
	
	/**
	 * Requests the signed-in user's id and email from the Graph API. On a clean response it stores
	 * them and sends facebookLoginRequest. An error response reports failure with code 2, and any
	 * exception goes to GBSdkAPI.notifyChangeError; both cases finish the activity.
	 */
	private void fetchUserInfo(final AccessToken accessToken) {

		System.out.println("accessToken===="+accessToken);
		
		GraphRequest request = GraphRequest.newMeRequest(accessToken,
				new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject usreJson,
							GraphResponse response) {
						GBLog.i("facebook fetchUserInfo jsonobject:"
								+ usreJson);
						GBLog.i("facebook fetchUserInfo response:"
								+ response.getError());

						try {
							GBLog.i("facebook fetchUserInfo response:"
									+ response.getConnection()
											.getResponseCode());

							if (response.getError() == null) {

								String userid = usreJson.getString("id");
								String username = null;
								if (usreJson.has("email")) {
									username = usreJson.getString("email");
								}

								if (username == null || "".equals(username)) {
									username = userid + "@facebook.com";
								}
								
								// 本地保存facebook登录信息
								Map<String, String> loginInfo = new HashMap<String, String>();
								loginInfo.put("fb_id", userid);
								loginInfo.put("fb_name", username);
								loginInfo.put("facebook_login", "1");
								loginInfo.put("user_name", username);
								loginInfo.put("pwd", "");
								ShareFileUtil.setSharePerence(mActivity, loginInfo);

								GBLog.i("facebook fetchUserInfo userId="
										+ userid + ",userName=" + username);
								
								// 登录请求
								httpHelper.facebookLoginRequest(mActivity, userid, username);
								
							} else {

								// Uses the loginResult from facebookLogin, which already carries
								// the LOGIN type.
								loginResult.setStatus("Failure");
								loginResult
										.setCode(2);
								loginResult.setMessage("返回失败");
								GBSdkAPI.notifyChanged(loginResult);
								mActivity.finish();
							}

						} catch (Exception e) {
							GBLog.i("facebook login fail");
							e.printStackTrace();

							GBSdkAPI.notifyChangeError(e);
							mActivity.finish();
						}

					}

				});
		Bundle parameters = request.getParameters();
		System.out.println(parameters.toString());
		// Limits the Graph response to id and email, the two fields the callback reads.
		parameters.putString("fields", "id,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
		// Closes the progress dialog left open by a running login or tourist request.
		progressDialog.dismiss();
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Delivers the Facebook login activity result to callbackManager, which invokes the
		// callback registered in facebookLogin.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
}
