/*
 * Shows the same fans page as NortalioFansActivity, but as a fragment. onCreateView inflates the
 * layout, starts the spinner, sets up the WebView and loads fansUlr. It then sizes the root view
 * from the core's getActX and getActY for the host activity. The close button finishes the whole
 * host activity, not just this fragment.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import com.nortalio.sdk.log.GBLog;
import com.nortalio.sdk.util.ResourceUtil;

public class NortalioFansFragment extends Fragment {

	private WebView webView;
	private Activity mActivity;
	private ImageView nortalio_refresh;
	private ImageButton nortalio_close;
	public static NortalioFansFragment mFragment;

	/**
	 * Each call creates a new fragment and overwrites the static mFragment, so mFragment holds the
	 * most recent one.
	 */
	public static NortalioFansFragment getInstance() {
		mFragment = new NortalioFansFragment();
		return mFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mActivity=getActivity();
		// Inflated with a null parent, so the layout's root size attributes are not applied; the
		// size is set explicitly before returning.
		View mLayout = LayoutInflater.from(mActivity).inflate(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_fans"),null);
		nortalio_refresh 	= (ImageView)mLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_refresh"));
		nortalio_close   	= (ImageButton)mLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		startRotateRefreshView();
		webView = (WebView)mLayout.findViewById(ResourceUtil.getId(mActivity, "nortalio_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);//可縮放
		webView.getSettings().setBuiltInZoomControls(true);//可縮放
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允許js自動開窗
		webView.getSettings().setSupportMultipleWindows(true);//支援使用js開啟多視窗
		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new android.webkit.WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps every link inside this WebView instead of handing it elsewhere.
				view.loadUrl(url);
				return true;
			}
		});

		String url = GBHttpHelper.getInstance().fansUlr;
		GBLog.i(url);
		webView.loadUrl(url);
		nortalio_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishes the host activity, which closes the fragment along with it.
				mActivity.finish();
			}
		});

		// Width comes from getActX and height from getActY, both computed by the core for the host
		// activity.
		mLayout.setLayoutParams(new ViewGroup.LayoutParams(GBSdkAPI.getInstance().getActX(getActivity()),
				GBSdkAPI.getInstance().getActY(getActivity())));
		return mLayout;
	}

	/**
	 * Spins the refresh image with the "tip" animation at an even, linear speed.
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
            // The spinner is stopped and hidden only when progress reaches exactly 100.
            if (newProgress == 100) {
				nortalio_refresh.clearAnimation();
            	nortalio_refresh.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
}
