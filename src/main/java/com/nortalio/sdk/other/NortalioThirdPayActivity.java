package com.nortalio.sdk.other;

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
 * 非 Google 模式的储值页：服务器在初始化前给出的地址，加上玩家的角色。
 */
public class NortalioThirdPayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nortalio_activity_web);
        GBSdkAPI api = GBSdkAPI.getInstance();
        GBHttpHelper helper = GBHttpHelper.getInstance();
        WebView webView = (WebView) findViewById(R.id.nortalio_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (helper.thirdPayUrl != null) {
            String url = Uri.parse(helper.thirdPayUrl).buildUpon()
                    .appendQueryParameter("user_id", helper.userId)
                    .appendQueryParameter("server_id", api.serverId)
                    .appendQueryParameter("role_id", api.roleID)
                    .appendQueryParameter("role_name", api.roleName)
                    .appendQueryParameter("role_level", api.roleLevel)
                    .build().toString();
            Log.d("CH_log", "thirdPayUrl : " + url);
            webView.loadUrl(url);
        } else {
            Log.d("CH_log", "thirdPayUrl == null");
        }
        findViewById(R.id.nortalio_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
