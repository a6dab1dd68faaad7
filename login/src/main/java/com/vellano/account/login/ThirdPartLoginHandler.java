/*
 * Runs WeChat, QQ and Weibo single sign-on entirely through reflection: SDK classes are looked up
 * by name at runtime, and any missing class, method or field ends in a printed stack trace instead
 * of a crash. Each provider keeps its SDK object in a static field, so the calls must come in
 * order: initWXLogin before loginWeiXin, initQQLogin before loginQQ and onLoginQQResult, and
 * loginWB before onLoginWBResult can forward anything. The remaining helpers start web-login
 * screens by intent action, most after a network check, and test whether a package is installed.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.vellano.account.login.sso.QQLoginListener;
import com.vellano.account.login.sso.WBLoginListener;
import com.dian91.account.R;
import com.felink.sdk.common.CommonUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 第三方登录QQ登录、微博、微信
 */
public class ThirdPartLoginHandler {
	/**
	 * Tencent instance made by initQQLogin; loginQQ and onLoginQQResult both call into it by
	 * reflection.
	 */
	private static Object mTencent;
	/**
	 * Built once in initQQLogin and passed to both login and handleLoginData, so the same object
	 * receives the final login result.
	 */
	private static Object mQQLoginListener;//IUiListener
	
	/**
	 * Replaced on every loginWB call; onLoginWBResult forwards nothing while it is still null.
	 */
	private static Object mSsoHandler;//SsoHandler
	
	//weixin
	private static Object WX_API;//IWXAPI
	
	//weixin
	public static void initWXLogin(Context ctx) {
		try {
			// createWXAPI is static, so the receiver passed to invoke is ignored; the app id comes
			// from LoginConfig and true fills the boolean parameter.
			Class WXAPIFactory = Class.forName("com.tencent.mm.sdk.openapi.WXAPIFactory");
			Method createWXAPI = WXAPIFactory.getDeclaredMethod("createWXAPI", Context.class, String.class, boolean.class);
			WX_API = createWXAPI.invoke(WXAPIFactory, ctx, LoginConfig.sso_login_wx_appid, true);
			
			Class IWXAPI = Class.forName("com.tencent.mm.sdk.openapi.IWXAPI");
			// Registration uses the same app id the API object was created with.
			Method registerApp = IWXAPI.getDeclaredMethod("registerApp", String.class);
			registerApp.invoke(WX_API, LoginConfig.sso_login_wx_appid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void loginWeiXin(Context ctx) {
		// Without the client installed, the user gets a toast and no request is built.
		if (!isPkgInstalled(ctx, "com.tencent.mm")) {
			Toast.makeText(ctx, "您尚未安装微信", Toast.LENGTH_LONG).show();
			return;
		}
		
		Toast.makeText(ctx, "微信登录跳转中...", Toast.LENGTH_SHORT).show();
		
		try {
			// The request is a nested class, so Class.forName needs the binary name with '$'.
			Class<?> Req = Class.forName("com.tencent.mm.sdk.modelmsg.SendAuth$Req");
			Constructor<?> con = Req.getConstructor();
			Object req = con.newInstance();
			
			// The request's fields are written directly with Field.set on the new instance before
			// it is sent.
			Field scope = Req.getDeclaredField("scope");
			scope.set(req, "snsapi_userinfo");
			
			// 登录携带的state值
			Field state = Req.getDeclaredField("state");
			state.set(req, "dian91_login");
			
			// getDeclaredMethod matches the declared signature exactly, so the parameter type must
			// be BaseReq, not the SendAuth request subclass.
			Method sendReq = WX_API.getClass().getDeclaredMethod("sendReq", Class.forName("com.tencent.mm.sdk.modelbase.BaseReq"));
			sendReq.invoke(WX_API, req);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//qq
	public static void initQQLogin(Activity ctx, Handler mHandler, ProgressDialog mLoadingProgress) {
		try{
			Class Tencent = Class.forName("com.tencent.tauth.Tencent");
			Method createInstance = Tencent.getDeclaredMethod("createInstance", String.class, Context.class);
			// Static factory again; the receiver passed to invoke is ignored.
			mTencent = createInstance.invoke(Tencent, LoginConfig.sso_login_qq_appid, ctx);
			
			// The listener gets the handler and progress dialog so it can report the outcome on
			// the UI thread.
			mQQLoginListener = new QQLoginListener(ctx, mHandler, mLoadingProgress);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static final String QQ_SCOPE = "all";
	public static void loginQQ(Activity ctx) {
		try{
			// With a still-valid session, the method logs out and calls itself so that a new login
			// starts instead of reusing the old session.
			Method isSessionValid = mTencent.getClass().getDeclaredMethod("isSessionValid");
			boolean isValid = (Boolean) isSessionValid.invoke(mTencent);
			if (!isValid) {
				Toast.makeText(ctx, "QQ登录跳转中..", Toast.LENGTH_LONG).show();
				Method login = mTencent.getClass().getDeclaredMethod("login", Activity.class, String.class, Class.forName("com.tencent.tauth.IUiListener"));
				login.invoke(mTencent, ctx, QQ_SCOPE, mQQLoginListener);
			} else {
				Method logout = mTencent.getClass().getDeclaredMethod("logout", Context.class);
				logout.invoke(mTencent, ctx);
				loginQQ(ctx);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void onLoginQQResult(int requestCode, int resultCode, Intent data) {
		try{
			// Constant values are read at runtime; getInt on a static field ignores its receiver
			// argument.
			Class Constants = Class.forName("com.tencent.connect.common.Constants");
			Field REQUEST_LOGIN = Constants.getField("REQUEST_LOGIN");
			int REQUEST_LOGIN_VALUE = REQUEST_LOGIN.getInt(Constants);
			
			Field ACTIVITY_OK = Constants.getField("ACTIVITY_OK");
			int ACTIVITY_OK_VALUE = ACTIVITY_OK.getInt(Constants);
			
			// Both codes must match; any other activity result is dropped.
			if(requestCode == REQUEST_LOGIN_VALUE &&
					    resultCode == ACTIVITY_OK_VALUE){
				Method handleLoginData = mTencent.getClass().getDeclaredMethod("handleLoginData", Intent.class, Class.forName("com.tencent.tauth.IUiListener"));
				handleLoginData.invoke(mTencent, data, mQQLoginListener);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static final String WB_REDIRECT_URL  = "https://api.weibo.com/oauth2/default.html";
	private static final String WB_SCOPE                = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog";
	/**
	 * Builds an AuthInfo from the app id, redirect URL and scope, wraps it in an SsoHandler bound
	 * to the activity, and starts authorize with a new WBLoginListener; the handler is kept so the
	 * activity result can be forwarded later.
	 */
	public static void loginWB(Activity ctx, Handler mHandler, ProgressDialog mLoadingProgress) {
		try{
			Toast.makeText(ctx, "微博登录跳转中..", Toast.LENGTH_LONG).show();
			
			Class AuthInfo = Class.forName("com.sina.weibo.sdk.auth.AuthInfo");
			Constructor  AuthInfoConstructor = AuthInfo.getConstructor(Context.class, 
																			  String.class, 
																			  String.class, 
																			  String.class);
			Object mAuthInfo = AuthInfoConstructor.newInstance(ctx, 
																				LoginConfig.sso_login_wb_appid, 
																				WB_REDIRECT_URL, 
																				WB_SCOPE);
			Class SsoHandler = Class.forName("com.sina.weibo.sdk.auth.sso.SsoHandler");
			Constructor SsoHandlerConstructor = SsoHandler.getConstructor(Activity.class, 
																								Class.forName("com.sina.weibo.sdk.auth.AuthInfo"));
			mSsoHandler = SsoHandlerConstructor.newInstance(ctx, mAuthInfo);
			
			Method authorizeClientSso = SsoHandler.getDeclaredMethod("authorize", Class.forName("com.sina.weibo.sdk.auth.WeiboAuthListener"));
			authorizeClientSso.invoke(mSsoHandler, new WBLoginListener(ctx, mHandler, mLoadingProgress));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static void onLoginWBResult(int requestCode, int resultCode, Intent data) {
		try{
			if(mSsoHandler != null){
				// Every result is forwarded without filtering by request code.
				Method authorizeCallBack = mSsoHandler.getClass().getDeclaredMethod("authorizeCallBack", int.class, int.class, Intent.class);
				authorizeCallBack.invoke(mSsoHandler, requestCode, resultCode, data);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the activity by implicit action, so a matching intent filter must exist; type is
	 * passed through unchanged as an extra.
	 */
	public static void startCommonWebLoginActivity(Context ctx, int type) {
		if(!CommonUtil.isNetworkAvailable(ctx)){
			Toast.makeText(ctx, R.string.loginsdk_net_err, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		
		Intent intent = new Intent("com.vellano.account.login.CommonLoginActivity");
		intent.putExtra("type", type);
		ctx.startActivity(intent);
	}

	public static void startBaiduWebLoginActivity(Context ctx) {
		if(!CommonUtil.isNetworkAvailable(ctx)){
			Toast.makeText(ctx, R.string.loginsdk_net_err, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		Intent intent = new Intent("com.vellano.account.login.BaiduLoginActivity");
		ctx.startActivity(intent);
	}

	/**
	 * Unlike the two web-login starters above, this one does no network check.
	 */
	public static void start91LoginActivity(Context ctx) {
		Intent intent = new Intent("com.vellano.account.login.Dian91LoginActivity");
		ctx.startActivity(intent);
	}

	// install check
	/**
	 * 判断手机是否存在  某个应用
	 */
	public static boolean isPkgInstalled(Context ctx, String packageName) {
		// getPackageInfo throws when the package is absent; any exception counts as not installed.
		PackageManager pm = ctx.getPackageManager();

		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
