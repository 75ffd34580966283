/*
 * Opens the pay page the server supplied in a JavaScript-enabled WebView. The player's user id,
 * server and role are appended to it as query parameters. The address comes from GBHttpHelper and
 * the role data from GBSdkAPI, both read once when the activity is created. When the server gave
 * no address, nothing is loaded and the close button still ends the activity.
 */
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
        WebView webView = (WebView) findViewById(R.id.nortalio_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = pageUrl(GBSdkAPI.getInstance(), GBHttpHelper.getInstance());
        Log.d("CH_log", getClass().getSimpleName() + " url : " + url);
        if (url != null) {
            webView.loadUrl(url);
        }
        findViewById(R.id.nortalio_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** 页面地址，加上玩家与角色；服务器没给地址时为 null。 */
    protected String pageUrl(GBSdkAPI api, GBHttpHelper helper) {
        if (helper.thirdPayUrl == null) {
            return null;
        }
        // buildUpon keeps any query already in the address. The five parameters follow it in this
        // order, each URL-encoded: user_id, server_id, role_id, role_name, role_level.
        return Uri.parse(helper.thirdPayUrl).buildUpon()
                .appendQueryParameter("user_id", helper.userId)
                .appendQueryParameter("server_id", api.serverId)
                .appendQueryParameter("role_id", api.roleID)
                .appendQueryParameter("role_name", api.roleName)
                .appendQueryParameter("role_level", api.roleLevel)
                .build().toString();
    }
}
