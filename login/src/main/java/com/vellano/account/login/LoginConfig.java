/*
 * Loads the login module's settings from Android resources into static fields that other login
 * code reads, and pushes the product id and the 3DES key into HttpCommon's static fields. init
 * must run with a valid Context before those fields are read; until then the strings are null, the
 * flags keep their defaults and web_login_urls is empty. Each lookup goes through a helper that
 * catches resource errors and returns a fallback instead.
 */
package com.vellano.account.login;

import android.content.Context;
import android.util.SparseArray;

import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;

public class LoginConfig {

	public static final int THIRD_PART_LOGIN_NONE = 0;
	public static final int THIRD_PART_LOGIN_SSO = 1;
	public static final int THIRD_PART_LOGIN_91 = 2;

	/**
	 * Holds one of the THIRD_PART_LOGIN_* values when configured, or -1 when the integer resource
	 * cannot be read.
	 */
	public static int thirdPartLoginType;
	public static boolean isVisitorOnDefault = false;
	
	public static String sso_login_wx_appid;
	public static String sso_login_qq_appid;
	public static String sso_login_wb_appid;
	
	public static String register_info_url;
	public static boolean thirdPartLoginBindPhone = false;
	public static boolean isSupport91AccountOnMainLogin = false;
	public static String login_service_url;
	public static String login_privacy_url;
	/** 网页方式登录的授权页，按登录类型 Constant.LOGIN_TYPE_* */
	public static SparseArray<String> web_login_urls = new SparseArray<String>();
	
	//3des加密的密钥
	private static final String CUSTOM_DESEDE_KEY = "YOUR_3DES_KEY_HERE";

	public static void init(Context mContext) {
		// config_pid must hold a decimal number: getStringValue returns "" on failure, and
		// Integer.valueOf throws NumberFormatException on "" or on non-digits, which is not caught
		// here and ends init.
		HttpCommon.PID = Integer.valueOf(LoginConfig.getStringValue(mContext,
				R.string.config_pid));
		//3des加密的密钥
		HttpCommon.CUSTOM_DESEDE_KEY = CUSTOM_DESEDE_KEY;
		
		LoginConfig.thirdPartLoginType = LoginConfig.getIntegerValue(mContext,
				R.integer.config_third_part_login_type);
		LoginConfig.isVisitorOnDefault = LoginConfig.getBooleanValue(mContext,
				R.integer.config_visitor_on_default);

		LoginConfig.sso_login_wx_appid = LoginConfig.getStringValue(mContext,
				R.string.sso_login_wx_appid);

		LoginConfig.sso_login_qq_appid = LoginConfig.getStringValue(mContext,
				R.string.sso_login_qq_appid);

		LoginConfig.sso_login_wb_appid = LoginConfig.getStringValue(mContext,
				R.string.sso_login_wb_appid);

		LoginConfig.register_info_url = LoginConfig.getStringValue(mContext,
				R.string.config_register_info_url);
		
		LoginConfig.isSupport91AccountOnMainLogin = LoginConfig.getBooleanValue(mContext,
				R.integer.support_91_on_main_login_page);

		LoginConfig.login_service_url = LoginConfig.getStringValue(mContext,
				R.string.config_login_service_url);
		
		LoginConfig.login_privacy_url = LoginConfig.getStringValue(mContext,
				R.string.config_login_privacy_url);

		// A second call to init overwrites these same five keys, because SparseArray.put replaces
		// an existing mapping; types with no key, such as LOGIN_TYPE_WX, get null from get.
		web_login_urls.put(Constant.LOGIN_TYPE_QQ, getStringValue(mContext, R.string.config_web_login_qq_url));
		web_login_urls.put(Constant.LOGIN_TYPE_WB, getStringValue(mContext, R.string.config_web_login_wb_url));
		web_login_urls.put(Constant.LOGIN_TYPE_TWB, getStringValue(mContext, R.string.config_web_login_twb_url));
		web_login_urls.put(Constant.LOGIN_TYPE_RR, getStringValue(mContext, R.string.config_web_login_rr_url));
		web_login_urls.put(Constant.LOGIN_TYPE_BD, getStringValue(mContext, R.string.config_web_login_bd_url));
	}

	/**
	 * Returns "" when the lookup throws, for example on a missing resource id, so callers get an
	 * empty string rather than null.
	 */
	private static String getStringValue(Context mContext, int id) {
		String value = "";
		try {
			value = mContext.getResources()
					.getString(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * The fallback of -1 lies outside the THIRD_PART_LOGIN_* range 0 to 2, so a missing setting
	 * matches none of those types.
	 */
	private static int getIntegerValue(Context mContext, int id) {
		int value = -1;
		try {
			value = mContext.getResources().getInteger(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Falls back to false on failure, the same value the boolean fields start with.
	 */
	private static boolean getBooleanValue(Context mContext, int id) {
		boolean value = false;
		try {
			value = mContext.getResources()
					.getBoolean(id);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}
}
