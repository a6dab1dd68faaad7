/*
 * Stand-in for the QQ sign-in SDK (com.tencent.tauth, com.tencent.connect), which is not served. The QQ app is played by an intent: login starts its sign-in screen (action ACTION_LOGIN)
 * for the result Constants.REQUEST_LOGIN; the screen answers with the extras openid and
 * access_token, or error and error_message, which handleLoginData hands to the listener.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.common.Constants;

import org.json.JSONObject;

public class Tencent {

    public static final String ACTION_LOGIN = "com.tencent.qq.action.LOGIN";

    private final String appId;
    private String openId;
    private String accessToken;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putExtra("appid", appId)
                .putExtra("scope", scope), Constants.REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        openId = null;
        accessToken = null;
    }

    public void handleLoginData(Intent data, IUiListener listener) {
        if (data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error")) {
            listener.onError(new UiError(data.getIntExtra("error", -1), data.getStringExtra("error_message"), null));
        } else {
            try {
                JSONObject response = new JSONObject();
                response.put("openid", data.getStringExtra("openid"));
                response.put("access_token", data.getStringExtra("access_token"));
                openId = data.getStringExtra("openid");
                accessToken = data.getStringExtra("access_token");
                listener.onComplete(response);
            } catch (Exception e) {
                listener.onError(new UiError(-1, e.getMessage(), null));
            }
        }
    }
}
