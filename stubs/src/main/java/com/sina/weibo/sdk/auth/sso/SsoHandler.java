/*
 * Stand-in for the Weibo sign-in SDK (com.sina.weibo.sdk), which is not served. The Weibo app is played by an intent: authorize starts its sign-in screen (action
 * ACTION_AUTH) for the result REQUEST_AUTH; authorizeCallBack hands its answer to the listener:
 * the extras (uid, access_token, expires_in), an extra error, or a cancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    public static final String ACTION_AUTH = "com.sina.weibo.action.AUTH";
    public static final int REQUEST_AUTH = 32973;

    private final Activity activity;
    private final AuthInfo authInfo;
    private WeiboAuthListener listener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
        this.authInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        this.listener = listener;
        activity.startActivityForResult(new Intent(ACTION_AUTH).putExtra("appKey", authInfo.appKey)
                .putExtra("redirectUri", authInfo.redirectUrl).putExtra("scope", authInfo.scope), REQUEST_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_AUTH || listener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            listener.onComplete(data.getExtras());
        }
    }
}
