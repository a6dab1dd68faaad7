/*
 * Receives WeChat's callback after an authorization request and turns a successful response into a
 * third-party login. Every incoming intent, first or new, is passed to the WeChat API, which calls
 * back onResp. Only an authorization response carrying LOGIN_STATE goes further, and every other
 * outcome finishes the activity. On success, the progress dialog is shown on the main thread and
 * the returned code is sent from a background thread to LoginHandler.loginForThirdApp as a WeChat
 * login.
 */
package com.vellano.account.login.sso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.vellano.account.login.Constant;
import com.vellano.account.login.LoginConfig;
import com.vellano.account.login.LoginHandler;
import com.vellano.account.login.LoginManager;
import com.dian91.account.R;
import com.felink.sdk.common.ThreadUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class BaseWXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static, so all instances share it, and it is replaced each time one is created.
	 */
	private static IWXAPI WX_API;
	public static String LOGIN_STATE = "dian91_login";


	public ProgressDialog mLoadingProgress;

	private Handler mHandler = new Handler();


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 通过WXAPIFactory工厂，获取IWXAPI的实例
		WX_API = WXAPIFactory.createWXAPI(this,
				LoginConfig.sso_login_wx_appid, true);
		WX_API.registerApp(LoginConfig.sso_login_wx_appid);

		mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
		mLoadingProgress.setMessage(getString(R.string.account_login_loading));

		handleIntent(getIntent());

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * 将微信回调的Intent交给IWXAPI处理
	 */
	private void handleIntent(Intent intent) {
		if (WX_API != null)
			WX_API.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Anything other than an authorization response, including null, just closes the activity.
		if (resp == null || !(resp instanceof SendAuth.Resp)) {
			finish();
			return;
		}
		if (resp instanceof SendAuth.Resp && ((SendAuth.Resp) resp).state != null
				&& ((SendAuth.Resp) resp).state.equals(LOGIN_STATE)) {
			// A fresh Handler is passed in; inside handlerLogin it shadows the field of the same
			// name.
			handlerLogin((SendAuth.Resp) resp, this, new Handler());
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	private void handlerLogin(final SendAuth.Resp resp, final Activity act, final Handler mHandler) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				act.finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				act.finish();
				break;
			case BaseResp.ErrCode.ERR_OK://验证成功
				// Posted so the dialog is shown from the handler's thread; the login call is then
				// moved to a background thread.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mLoadingProgress.show();
						final String code = resp.code;
						ThreadUtil.executeMore(new Runnable() {
							@Override
							public void run() {
								try {
									JSONObject accountInfo = new JSONObject();
									// The WeChat login carries only the code; the token and uid
									// keys are present but empty.
									accountInfo.put("accesstoken", "");
									accountInfo.put("uid", "");
									accountInfo.put("code", code);
									LoginHandler.loginForThirdApp(act, mHandler, mLoadingProgress, accountInfo, Constant.LOGIN_TYPE_WX);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});

					}
				});
				break;
			default:
				act.finish();
				break;
		}
	}
}
