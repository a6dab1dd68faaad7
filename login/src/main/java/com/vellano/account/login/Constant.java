/*
 * Holds the login type codes and the full endpoint URLs of the account service. Every URL is HOST
 * followed by a fixed /account/ path, so changing HOST retargets all requests at once.
 */
package com.vellano.account.login;

public class Constant {

	/**
	 * Login type codes 1 to 8; LoginConfig uses five of them as keys into web_login_urls, so the
	 * values must stay distinct.
	 */
	public final static int LOGIN_TYPE_91 = 1;
	public final static int LOGIN_TYPE_QQ = 2;
	public final static int LOGIN_TYPE_WX = 3;
	public final static int LOGIN_TYPE_WB = 4;
	public final static int LOGIN_TYPE_BD = 5;
	public final static int LOGIN_TYPE_FL = 6;
	public final static int LOGIN_TYPE_TWB = 7;
	public final static int LOGIN_TYPE_RR = 8;

	/**
	 * Has no trailing slash because each path below starts with one; for example
	 * CHANGE_PASSWORD_URL becomes HOST + "/account/ChangePassWord".
	 */
	public static final String HOST = "https://account-api.example";

	/**
	 * These are constant expressions, so Java inlines them into the classes that use them; after a
	 * change to HOST those classes must be recompiled to see it.
	 */
	public static final String INIT_SESSION_URL = HOST + "/account/InitSession";
	public static final String SUBMIT_3DES_KEY_URL = HOST
			+ "/account/SetKey";
	public static final String GET_CHECKCODE_URL = HOST
			+ "/account/SendVerifyCode";
	public static final String REGISTER_URL = HOST + "/account/Register";
	public static final String LOGIN_URL = HOST + "/account/Login";
	public static final String VISITOR_LOGIN_URL = HOST + "/account/VisitorLogin";
	public static final String VISITOR_BIND_URL = HOST+"/account/VisitorBind";
	public static final String THRID_LOGIN_URL = HOST+"/account/ThirdPartLogin";
	public static final String THRID_REGISTER_URL = HOST+"/account/ThirdPartRegister";
	public static final String BIND_OR_NOT_THIRD_PART = HOST+"/account/BindOrDelAccountUser";
	public static final String GET_BIND_THIRD_PART_INFO = HOST+"/account/UserAllBind";
	public static final String USER_ACCOUNT_BIND = HOST+"/account/UserAccountBind";
	public static final String GET_ACCOUNT_BIND_INFO = HOST+"/account/GetAccountBindInfo";
	/**
	 * ChangePasswordActivity posts the old and new password as JSON to this path.
	 */
	public static final String CHANGE_PASSWORD_URL = HOST
			+ "/account/ChangePassWord";
	public static final String RESET_PASSWORD_URL = HOST
			+ "/account/Resetpassword";
	public static final String BIND_PHONE_URL = HOST
			+ "/account/BindUserPhone";
	public static final String AUTO_LOGIN_URL = HOST + "/account/AutoLogin";
	public static final String GET_CURRENT_USER_INFO_URL = HOST
			+ "/account/GetCurrentUserInfo";
	public static final String LOG_OUT = HOST + "/account/Cancel";
	public static final String UPDATE_USER_INFO_URL = HOST
			+ "/account/UpdateUserInfo";
	public static final String GET_OTHER_USER_INFO_URL = HOST
			+ "/account/GetUserInfo";
	public static final String CHECK_SESSION_URL = HOST
			+ "/account/CheckSession";
	public static final String UPLOAD_HEAD_PORTRAIT_URL = HOST + "/account/UploadUserHeadImg";
}
