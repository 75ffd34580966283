/*
 * Fragment that shows the notice page, built the same way as the fans fragment. The notice address
 * comes from the HTTP helper and is loaded only when it is not null; otherwise the fragment just
 * logs. The root view gets the same value from getNewActXY for both width and height, and the
 * close button finishes the host activity.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.util.ResourceUtil;

public class NortalioNoticeFragment extends Fragment {

	private WebView webView;
	private Activity mActivity;
	private ImageView nortalio_refresh;
	private ImageButton nortalio_close;

	public static NortalioNoticeFragment mFragment;
	/**
	 * Each call creates a new fragment and overwrites the static mFragment, so mFragment holds the
	 * most recent one.
	 */
	public static NortalioNoticeFragment getInstance() {
		mFragment = new NortalioNoticeFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity=getActivity();
		// Inflated with a null parent, so the root size attributes are ignored; the size is set
		// explicitly before returning.
		View mBlackLayout  = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_notice"),null);
		nortalio_refresh 	= (ImageView)mBlackLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_refresh"));
		nortalio_close   	= (ImageButton)mBlackLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		startRotateRefreshView();
		webView = (WebView) mBlackLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);//可縮放
		webView.getSettings().setBuiltInZoomControls(true);//可縮放
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允許js自動開窗
		webView.getSettings().setSupportMultipleWindows(true);//支援使用js開啟多視窗
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new android.webkit.WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads each link in this same WebView.
				view.loadUrl(url);
				return true;
			}
		});
		// With a null url no page is requested, and the spinner is left turning until some load
		// reports 100.
		if(GBHttpHelper.getInstance().noticeUrl!=null){
			Log.d("CH_log", "GBHttpHelper.getInstance().noticeUrl "+GBHttpHelper.getInstance().noticeUrl);
			webView.loadUrl(GBHttpHelper.getInstance().noticeUrl);
		}
		else{
			Log.d("CH_log", "noticeUrl == null");
		}

		nortalio_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the host activity, not only this fragment.
				mActivity.finish();
			}
		});

		// The same value is used for width and height, so the notice panel is square.
		mBlackLayout.setLayoutParams(new ViewGroup.LayoutParams(
				GBSdkAPI.getInstance().getNewActXY(getActivity()),
				GBSdkAPI.getInstance().getNewActXY(getActivity())));
		return mBlackLayout;
	}


	/**
	 * Spins the refresh image with the "tip" animation at an even, linear speed while the notice
	 * loads.
	 */
	private void startRotateRefreshView(){
    	Animation rotateAnim = AnimationUtils.loadAnimation(mActivity,ResourceUtil.getAnimId(mActivity, "tip"));
    	LinearInterpolator lin = new LinearInterpolator(); 
    	rotateAnim.setInterpolator(lin);
    	if (rotateAnim != null) {
			nortalio_refresh.startAnimation(rotateAnim);
		}
    }
    private class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The spinner is stopped and hidden only when a load reports exactly 100.
            if (newProgress == 100) {
				nortalio_refresh.clearAnimation();
            	nortalio_refresh.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
