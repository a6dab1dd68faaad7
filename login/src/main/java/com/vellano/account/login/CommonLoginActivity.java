/*
 * Shows a third-party web authorisation page in a bare WebView. The login type selects the page
 * URL from LoginConfig.web_login_urls. Every navigation is inspected. Once a URL carries a code or
 * an access_token, loading stops, and a worker thread packs token, uid and code into JSON. The
 * worker passes that JSON, along with the type, the URL, the main-thread Handler and the progress
 * dialog, to LoginHandler.loginForThirdApp.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dian91.account.R;
import com.felink.sdk.common.ThreadUtil;

import org.json.JSONObject;

/**
 * 网页方式的第三方登录：QQ(2)、微博(4)、腾讯微博(7)、人人(8) 由 "type" 指定，百度(5) 由
 * BaiduLoginActivity 的 action 启动。打开授权页，页面带 code，或 access_token 和 uid 跳回时登录
 */
public class CommonLoginActivity extends Activity {

    /**
     * Created while the Activity is constructed on the main thread, so it posts to the main
     * looper.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mLoadingProgress;
    private int type;
    private String loginUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Baidu action wins over any "type" extra; with neither present, QQ is used.
        type = "com.vellano.account.login.BaiduLoginActivity".equals(getIntent().getAction())
                ? Constant.LOGIN_TYPE_BD : getIntent().getIntExtra("type", Constant.LOGIN_TYPE_QQ);
        loginUrl = LoginConfig.web_login_urls.get(type);

        mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
        mLoadingProgress.setMessage(getString(R.string.account_login_loading));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 参数在 ? 之后或 # 之后
                Uri uri = Uri.parse(url.replace('#', url.contains("?") ? '&' : '?'));
                // Every '#' becomes '&' if a '?' exists, else '?': "cb#access_token=t&uid=9" turns
                // into "cb?access_token=t&uid=9", so fragment values parse as query values.
                final String code = uri.getQueryParameter("code");
                final String token = uri.getQueryParameter("access_token");
                final String uid = uri.getQueryParameter("uid");
                // Pages carrying neither value load normally; a uid on its own does not start a
                // login.
                if (code == null && token == null) {
                    return false;
                }
                mLoadingProgress.show();
                ThreadUtil.executeMore(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject info = new JSONObject();
                            // Absent values go out as empty strings, so all three keys are always
                            // present.
                            info.put("accesstoken", token == null ? "" : token);
                            info.put("uid", uid == null ? "" : uid);
                            info.put("code", code == null ? "" : code);
                            LoginHandler.loginForThirdApp(CommonLoginActivity.this, mHandler, mLoadingProgress, info, type, loginUrl);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Returning true keeps the WebView from loading the redirect page.
                return true;
            }
        });
        setContentView(webView);
        webView.loadUrl(loginUrl);
    }
}
