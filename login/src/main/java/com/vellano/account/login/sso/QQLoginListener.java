/*
 * Handles the result of a QQ login request. On success it reads the open id and access token from
 * the response and starts a QQ third-party login; cancel and error only show a toast. The
 * activity, handler and progress dialog come from the caller and are passed unchanged to
 * LoginHandler.loginForThirdApp. Reading the response and showing the dialog happen on the
 * handler's thread, and the login call runs on a background thread.
 */
package com.vellano.account.login.sso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.widget.Toast;

import com.vellano.account.login.Constant;
import com.vellano.account.login.LoginHandler;
import com.felink.sdk.common.ThreadUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginListener implements IUiListener {

    private Activity act;

    private Handler mHandler;

    private ProgressDialog mLoadingProgress;

    public QQLoginListener(Activity ctx, Handler mHandler,
                           ProgressDialog mLoadingProgress) {
        this.act = ctx;
        this.mHandler = mHandler;
        this.mLoadingProgress = mLoadingProgress;
    }

    @Override
    public void onComplete(Object response) {
        // Without a handler nothing can be posted, so the response is ignored and no dialog is
        // shown.
        if (mHandler == null) {
            return;
        }

        // The response is expected to be a JSONObject holding "openid" and "access_token". Either
        // key missing throws a JSONException, which is logged and closes the dialog, and no login
        // request is made.
        final JSONObject object = (JSONObject) response;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mLoadingProgress.show();
                    final String openid = object.getString("openid");
                    final String access_token = object
                            .getString("access_token");
                    // The login call runs off the handler's thread, and any exception from it is
                    // only printed.
                    ThreadUtil.executeMore(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject accountInfo = new JSONObject();
                                // Same key layout as the WeChat and Weibo paths: the QQ open id
                                // goes in uid and code stays empty.
                                accountInfo.put("accesstoken", access_token);
                                accountInfo.put("uid", openid);
                                accountInfo.put("code", "");
                                LoginHandler.loginForThirdApp(act, mHandler,
                                        mLoadingProgress, accountInfo, Constant.LOGIN_TYPE_QQ);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    mLoadingProgress.dismiss();
                }
            }
        });
    }

    @Override
    public void onCancel() {
        Toast.makeText(act, "取消操作", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(UiError error) {
        Toast.makeText(act, error.errorMessage, Toast.LENGTH_SHORT).show();
    }

}
