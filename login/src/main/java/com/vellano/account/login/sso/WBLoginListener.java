/*
 * Handles the result of a Weibo authorization. A valid token parsed from the callback bundle
 * starts a Weibo third-party login, while an invalid one only shows a toast. The caller's
 * activity, handler and progress dialog are passed unchanged to LoginHandler.loginForThirdApp. The
 * dialog is shown on the handler's thread and the login call runs on a background thread, where
 * exceptions are only printed; Weibo exceptions and cancellation do nothing.
 */
package com.vellano.account.login.sso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.vellano.account.login.Constant;
import com.vellano.account.login.LoginHandler;
import com.felink.sdk.common.ThreadUtil;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONObject;

public class WBLoginListener implements WeiboAuthListener {

    
    private Handler mHandler;

    private ProgressDialog mLoadingProgress;

    private Activity act;

    public WBLoginListener(Activity ctx, Handler mHandler, ProgressDialog mLoadingProgress) {
        this.act = ctx;
        this.mHandler = mHandler;
        this.mLoadingProgress = mLoadingProgress;
    }

    @Override
    public void onComplete(Bundle values) {
        // With no handler, the callback is dropped before the token is parsed.
        if (mHandler == null) {
            return;
        }

        // 从 Bundle 中解析 Token
        final Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        // 判断是否成功拿到 Token，同时继续后续步骤
        if(mAccessToken.isSessionValid()){
            // The token and uid are read inside the posted task, after the dialog is shown.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mLoadingProgress.show();
                    final String access_token = mAccessToken.getToken();
                    final String uid = mAccessToken.getUid();
                    ThreadUtil.executeMore(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject accountInfo = new JSONObject();
                                // Same key layout as the QQ and WeChat paths: the Weibo uid goes
                                // in uid and code stays empty.
                                accountInfo.put("accesstoken", access_token);
                                accountInfo.put("uid", uid);
                                accountInfo.put("code", "");
                                LoginHandler.loginForThirdApp(act, mHandler, mLoadingProgress, accountInfo,Constant.LOGIN_TYPE_WB);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });
        }else{
            // 登录失败
            Toast.makeText(act, "登录异常", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onWeiboException(WeiboException exception) {

    }

    @Override
    public void onCancel() {

    }

}
