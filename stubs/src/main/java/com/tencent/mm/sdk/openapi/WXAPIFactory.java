/*
 * Stand-in for WeChat's sign-in SDK (com.tencent.mm.sdk), not served under this package. The WeChat app is played by an intent: sendReq starts the app (package com.tencent.mm,
 * action ACTION_AUTH) with the request's scope and state and the caller's package; the app
 * answers by starting the caller's .wxapi.WXEntryActivity with the extras errCode, code and
 * state, which handleIntent turns into a SendAuth.Resp.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    public static final String ACTION_AUTH = "com.tencent.mm.action.AUTH";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context, appId);
    }

    public static class Api implements IWXAPI {
        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public boolean registerApp(String appId) {
            this.appId = appId;
            return true;
        }

        public boolean sendReq(BaseReq req) {
            if (!(req instanceof SendAuth.Req)) {
                return false;
            }
            SendAuth.Req auth = (SendAuth.Req) req;
            Intent intent = new Intent(ACTION_AUTH).setPackage("com.tencent.mm")
                    .putExtra("appId", appId).putExtra("scope", auth.scope).putExtra("state", auth.state)
                    .putExtra("callerPackage", context.getPackageName())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra("errCode", 0);
            resp.code = intent.getStringExtra("code");
            resp.state = intent.getStringExtra("state");
            handler.onResp(resp);
            return true;
        }
    }
}
