/*
 * Shows a page in the register_info WebView under a title bar; both the title and the URL come
 * from the starting intent, and back only finishes.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dian91.account.R;

/**
 * 显示服务条款、隐私政策和用户协议页面，通过 "url" 和 "title" 启动
 */
public class RegisterInfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_info);

        ((TextView) findViewById(R.id.top_pannel_title)).setText(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.register_info_webview);
        // A plain WebViewClient keeps links opening inside this WebView rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));

        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
