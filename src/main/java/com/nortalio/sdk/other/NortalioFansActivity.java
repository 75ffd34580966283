/*
 * Full-screen activity that shows the fans page in a WebView, using the address held by the HTTP
 * helper singleton. A spinning refresh image runs while the page loads, and ProgressChromeClient
 * stops and hides it when progress reaches 100. Links open inside the same WebView, and the close
 * button finishes the activity.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.nortalio.sdk.http.GBHttpHelper;
import com.nortalio.sdk.usersystem.BaseActivity;
import com.nortalio.sdk.util.ResourceUtil;

public class NortalioFansActivity extends BaseActivity {

	private WebView webView;
	private Activity mActivity;
	private ImageView nortalio_refresh;
	private ImageButton nortalio_close;
	public static NortalioFansFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 mActivity=this;
		// The layout and view ids are looked up by name through ResourceUtil, so these names must
		// exist in the resources.
		setContentView(ResourceUtil.getLayoutId(mActivity, "nortalio_fragment_fans"));

		nortalio_refresh 	= (ImageView)findViewById(ResourceUtil.getId(mActivity, "nortalio_refresh"));
		nortalio_close   	= (ImageButton)findViewById(ResourceUtil.getId(mActivity, "nortalio_close"));
		// Started before the page load so the spinner turns during it. It needs nortalio_refresh,
		// which is found just above.
		startRotateRefreshView();
		webView = (WebView)findViewById(ResourceUtil.getId(mActivity, "nortalio_webview"));
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);//可縮放
		webView.getSettings().setBuiltInZoomControls(true);//可縮放
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允許js自動開窗
		webView.getSettings().setSupportMultipleWindows(true);//支援使用js開啟多視窗
		webView.setWebChromeClient(new ProgressChromeClient());
		// Loading the url in the same view and returning true keeps every link inside this
		// WebView.
		webView.setWebViewClient(new android.webkit.WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

		String url = GBHttpHelper.getInstance().fansUlr;
		Log.d("CH_log", "fansUrl : "+url);
		webView.loadUrl(url);
		nortalio_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.finish();
			}
		});
	}

	/**
	 * Loads the "tip" animation with a linear interpolator, so the spin keeps an even speed.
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
            // Only a report of exactly 100 stops the spinner. Once hidden, it stays hidden even
            // when a later link starts a new load.
            if (newProgress == 100) {
				nortalio_refresh.clearAnimation();
            	nortalio_refresh.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }
    }
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only logs the new orientation; the page is neither reloaded nor resized here.
		if(newConfig.orientation== Configuration.ORIENTATION_LANDSCAPE)
		{
			Log.d("CH_log", "Configuration.ORIENTATION_LANDSCAPE fan");
		}else{
			Log.d("CH_log", "NO Configuration.ORIENTATION_LANDSCAPE fan");
		}
	}
}
