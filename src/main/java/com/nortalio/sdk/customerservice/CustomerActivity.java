package com.nortalio.sdk.customerservice;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortalio.sdk.R;
import com.nortalio.sdk.core.GBSdkAPI;
import com.nortalio.sdk.http.GBHttpHelper;

/**
 * 客服中心页：会员（非游客）与其角色的问题回报。
 */
public class CustomerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_activity_web);
        GBSdkAPI api = GBSdkAPI.getInstance();
        GBHttpHelper helper = GBHttpHelper.getInstance();
        WebView webView = (WebView) findViewById(R.id.nortalio_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (helper.customerServiceUrl != null) {
            String url = Uri.parse(helper.customerServiceUrl).buildUpon()
                    .appendQueryParameter("user_id", helper.userId)
                    .appendQueryParameter("user_name", helper.userName)
                    .appendQueryParameter("server_id", api.serverId)
                    .appendQueryParameter("role_id", api.roleID)
                    .appendQueryParameter("role_name", api.roleName)
                    .build().toString();
            Log.d("CH_log", "customerServiceUrl : " + url);
            webView.loadUrl(url);
        } else {
            Log.d("CH_log", "customerServiceUrl == null");
        }
        findViewById(R.id.nortalio_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
