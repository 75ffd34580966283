/*
 * Shows one web page in a full-screen activity. The caller passes the page address as the "url"
 * string extra, and onCreate loads it into the layout's WebView.
 */
package com.nortalio.sdk.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.nortalio.sdk.R;

public class GBGooglePlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gbgoogle_play);

        //接收從Activity傳遞過來的Intent對象
        Intent intent = getIntent();

        //接收資帶的資料
        String url = intent.getStringExtra("url");

        // No client or settings are changed, so the WebView loads the page with its default
        // behaviour.
        WebView webView = (WebView) findViewById(R.id.gb_play_webview);
        webView.loadUrl(url);
    }
}
