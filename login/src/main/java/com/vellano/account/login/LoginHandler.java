/*
 * Runs the account flows of the login module: visitor login and phone binding, phone-number login,
 * third-party and 91 account login with automatic registration, logout, profile edits, and
 * third-party bind and unbind. Each flow posts a JSON body to a server endpoint through HttpCommon
 * and stores the returned session id, user id and auto-login token through LoginHelper. Every
 * request follows the same order: prepare or check the session, build the JSON string, let
 * addGlobalRequestValue fill the parameters from that same string, then post and test isRequestOK.
 * Network calls block the caller's thread, while toasts, dialog dismissal, activity switches and
 * finish calls are posted to the supplied Handler. Shared state is static: the callback fields
 * here, the current user held by LoginManager, and the LoginHelper session and preferences, which
 * cleanLoginState resets together.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.vellano.account.login.model.CurrentUserInfo;
import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一些操作方法
 */
public class LoginHandler {

    /**
     * One-shot listener for the login result: after each report it is cleared through
     * cleanCallBack, so a caller must set it again before the next login. It receives
     * LOGIN_RESULT_CODE_SUCCESS with code 0, or LOGIN_RESULT_CODE_FAIL with -1 (no profile), the
     * server code (loginFail) or 4001 (loginFailFor91).
     */
    public static LoginCallBack mLoginCallBack = null;
    /**
     * Only onSuccess is invoked in this class, from loginForThirdApp when the server reports no
     * linked account; it is not cleared after use.
     */
    public static RegisterCallBack mRegisterCallBack = null;
    /**
     * Told once by doVisitorBind with the bind result code and then set to null, so each bind
     * attempt needs a fresh registration.
     */
    public static VisitorBindCallBack mVisitorBindCallBack = null;

    /**
     * 游客登陆.
     *
     * @param mActivity
     */

    public static boolean visitorLogin(Context mActivity) {

        // Visitor login is synchronous and returns true only when the server answered OK and the
        // JSON held userid, SessionId and AutoLoginToken; any parse or network exception falls
        // through to false.
        try {
            // Prepares the session before the request, as every session-based call here does, so
            // the global parameters added next carry it.
            LoginHelper.readyForNeedSessionRequest(mActivity);
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            String jsonStr = "";

            HttpCommon http = new HttpCommon(Constant.VISITOR_LOGIN_URL);
            // The body is empty here, and the same empty string is passed both to build the global
            // parameters and as the post body, keeping them consistent.
            LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
            // The final argument, 6, is passed to every request in this class except the avatar
            // upload.
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);
            if (!csResult.isRequestOK()) {
                Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                // Clearing the current user on refusal keeps LoginManager from reporting a login
                // that the server did not grant.
                LoginManager.getInstance().setCurrentUserInfo(null);
                return false;
            }
            String result = csResult.getResponseJson();
            JSONObject resultjson = new JSONObject(result);
            // getLong and getString throw JSONException when a key is missing, which ends in the
            // catch block and a false result after the session parts already stored are left in
            // place.
            long uid = resultjson.getLong("userid");
            String SessionId = resultjson.getString("SessionId");
            String autoLoginToken = resultjson.getString("AutoLoginToken");
            LoginHelper.setSessionId(SessionId);
            LoginHelper.setLoginUserId(mActivity, uid);
            LoginHelper.setAutoLoginToken(mActivity, autoLoginToken);

            CurrentUserInfo userInfo = new CurrentUserInfo();
            userInfo.uid = uid;
            // A negative user id marks a visitor; for example uid -15 sets isVisitor, while uid 15
            // leaves the flag at its default.
            if (userInfo.uid < 0) {
                userInfo.isVisitor = true;
            }
            // Only uid and isVisitor are filled; the profile fields stay empty until
            // initUserInfoOnLogin replaces this object.
            LoginManager.getInstance().setCurrentUserInfo(userInfo);
            return true;

        } catch (Exception e) {
            // Exceptions are swallowed, so callers see only the false return with no message
            // shown.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Registers a phone account (country code fixed to 86) with the validate code and password,
     * stores the new session, then calls doVisitorBind to attach the visitor to it. It blocks the
     * calling thread; only UI work goes through mHandler, which must be non-null on the failure
     * path.
     */
    public static void visitorBind(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress, String phoneNumber, String validatecode, String pwd) {

        try {
            LoginHelper.readyForNeedSessionRequest(mActivity);
            JSONObject json = new JSONObject();
            // The country code is fixed, so phoneNumber is expected without a country prefix.
            json.put("phonecountrycode", "86");
            json.put("phonenumber", phoneNumber);
            json.put("validatecode", validatecode);
            json.put("password", pwd);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            // The same REGISTER_URL as a normal sign-up is used; the visitor link happens in a
            // second request to VISITOR_BIND_URL.
            HttpCommon http = new HttpCommon(Constant.REGISTER_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // On refusal the dialog is dismissed and the server message shown, and neither
            // doVisitorBind nor mVisitorBindCallBack is reached.
            if (!csResult.isRequestOK()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mLoadingProgress != null) {
                            mLoadingProgress.dismiss();
                        }
                        Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }
            String result = csResult.getResponseJson();
            JSONObject resultjson = new JSONObject(result);
            long uid = resultjson.getLong("userid");
            String SessionId = resultjson.getString("SessionId");
            String autoLoginToken = resultjson.getString("AutoLoginToken");
            LoginHelper.setSessionId(SessionId);
            LoginHelper.setLoginUserId(mActivity, uid);
            LoginHelper.setAutoLoginToken(mActivity, autoLoginToken);
            // The freshly stored session from the registration is what doVisitorBind sends, so
            // these set calls must come first.
            doVisitorBind(mActivity, mHandler, mLoadingProgress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * result is one of LoginManager's LOGIN_RESULT_CODE values and resultCode a detail code, as
     * listed on mLoginCallBack.
     */
    public interface LoginCallBack {
        public void onCallback(int result, int resultCode);
    }

    /**
     * hasLogout is true when no session existed or the logout request succeeded, false when the
     * request threw.
     */
    public interface LogoutCallBack {
        public void onCallback(boolean hasLogout);
    }

    /**
     * Registration listener; see mRegisterCallBack for which method is actually called.
     */
    public interface RegisterCallBack {
        public void onSuccess();

        public void onFail();

        public void onSubmit();
    }

    /**
     * result is VISITOR_BIND_RESULT_CODE_SUCCESS or VISITOR_BIND_RESULT_CODE_FAIL from
     * LoginManager.
     */
    public interface VisitorBindCallBack {
        public void onCallback(int result);
    }

    /**
     * Resets both stored and in-memory login state: session, both user ids (to -1), auto-login
     * token and the current user. Used before each new login attempt and on a full logout.
     */
    public static void cleanLoginState(Context ctx) {
        LoginHelper.setSessionId(null);
        // -1 is the value written for "no user" in both id slots.
        LoginHelper.setLoginUserId(ctx, -1);
        LoginHelper.setLoginUser91Id(ctx, -1);
        LoginHelper.setAutoLoginToken(ctx, null);
        LoginManager.getInstance().setCurrentUserInfo(null);
    }

    /**
     * The preference key is this prefix followed by HttpCommon.PID, so the bind flag is stored per
     * PID.
     */
    private final static String HAS_BIND_PHONE_KEY = "app_bind_phone_";

    /**
     * 游客绑定到账号，需要保存状态.
     *
     * 结构:key--"app_bind_phone_PID"
     * value--"yes"/"false"
     *
     * @param ctx
     */
    public static void setVisitorHasBindPhone(Context ctx) {

        // commit writes synchronously and blocks until the preference is saved.
        ctx.getSharedPreferences(LoginHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(HAS_BIND_PHONE_KEY + HttpCommon.PID, "yes").commit();
    }

    /**
     * 标记游客未绑定手机.
     *
     * @param ctx
     */
    public static void cancelVisitorHasBindPhone(Context ctx) {

        // Writes "false" rather than removing the key; isVisitorBindPhone treats both the same.
        ctx.getSharedPreferences(LoginHelper.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(HAS_BIND_PHONE_KEY + HttpCommon.PID, "false").commit();
    }

    /**
     * Reads the per-PID bind flag; only the exact string "yes" counts as bound.
     */
    public static boolean isVisitorBindPhone(Context ctx) {
        String key = ctx.getSharedPreferences(LoginHelper.PREFS_NAME, Context.MODE_PRIVATE).getString(
                HAS_BIND_PHONE_KEY + HttpCommon.PID, null);
        // 默认为未绑定
        if (TextUtils.isEmpty(key) || !key.equals("yes")) {
            // A missing key, an empty string and "false" all end here.
            return false;
        } else {
            return true;
        }
    }

    /**
     * 绑定手机
     *
     * @param ctx
     * @param mHandler
     * @param mLoadingProgress
     */
    private static void doVisitorBind(final Context ctx, final Handler mHandler, final ProgressDialog mLoadingProgress) {
        // Must run after the session from the registration in visitorBind is stored, because the
        // bind request carries only that session and an empty body.
        LoginHelper.readyForNeedSessionRequest(ctx);
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        String jsonStr = "";

        // The body is empty: the server identifies the visitor and the new account from the
        // session parameters alone.
        HttpCommon http = new HttpCommon(Constant.VISITOR_BIND_URL);
        LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
        final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

        // With no handler the method returns right after the request, so neither the profile
        // refresh, the bind flag, the UI nor mVisitorBindCallBack is touched.
        if (mHandler == null) {
            return;
        }

        // The code starts as success and is switched to fail only on refusal; it is what
        // mVisitorBindCallBack receives below.
        int code = LoginManager.VISITOR_BIND_RESULT_CODE_SUCCESS;
        if (!csResult.isRequestOK()) {
            code = LoginManager.VISITOR_BIND_RESULT_CODE_FAIL;
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLoadingProgress != null) {
                        mLoadingProgress.dismiss();
                    }
                    Toast.makeText(ctx, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                }
            });

        } else {
            // Refreshes the profile for the bound account and then records the bind flag, both
            // before the success UI is posted.
            initUserInfoOnLogin(ctx);
            setVisitorHasBindPhone(ctx);
            // Dismisses the dialog, shows a success toast and closes the screen when ctx is an
            // Activity.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLoadingProgress != null) {
                        mLoadingProgress.dismiss();
                    }
                    Toast.makeText(ctx, "绑定成功", Toast.LENGTH_LONG).show();
                    // A plain Context cannot be finished, so the check keeps the cast from
                    // failing.
                    if (ctx instanceof Activity) {
                        ((Activity) ctx).finish();
                    }

                }
            });
        }

        // Called on the current thread, not through mHandler, so the listener may run before the
        // posted UI runnable.
        if (mVisitorBindCallBack != null) {
            mVisitorBindCallBack.onCallback(code);
            // Clearing after the call makes the listener one-shot.
            mVisitorBindCallBack = null;
        }
    }

    /**
     * 登出.
     *
     * @param ctx
     * @param mHandler
     * @param keepToken true单纯清除session，否则后面会一些token之类信息会强制登陆
     */

    public static void logoutOnThread(final Context ctx, final Handler mHandler, final boolean keepToken, final LogoutCallBack callback) {

        // When no one is logged in the callback fires at once on the caller's thread and nothing
        // else runs: no toast, no state change and no finish.
        if (!LoginManager.getInstance().hasLogined()) {
            if (callback != null) {
                callback.onCallback(true);
            }
        } else {
            // Otherwise logout runs on a worker from ThreadUtil, because it makes a blocking
            // request; its callback then arrives on that worker thread.
            ThreadUtil.executeMore(new Runnable() {
                public void run() {
                    logout(ctx, mHandler, keepToken, callback);
                }
            });
        }

    }

    /**
     * 登出.
     *
     * @param ctx
     * @param mHandler
     * @param keepToken true单纯清除session，否则后面会一些token之类信息会强制登陆
     */

    public static void logout(final Context ctx, final Handler mHandler, final boolean keepToken, LogoutCallBack callback) {
        try {

            // The logout request is sent only while LoginHelper still holds a usable login
            // session; without one the callback reports true and only the local cleanup in finally
            // runs.
            if (LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                JSONObject json = new JSONObject();
                json.put("username", "123");
                json.put("password", "123");
                String jsonStr = json.toString();
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                HttpCommon http = new HttpCommon(Constant.LOG_OUT);
                LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
                ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

                if (!csResult.isRequestOK()) {
                    Log.e("logoutOnThread errrrr", csResult.getResultMessage());
                }
                // The callback receives the request outcome directly: true when the server
                // confirmed, false when it refused.
                if (callback != null) {
                    callback.onCallback(csResult.isRequestOK());
                    callback = null;
                }
            } else if (callback != null) {
                callback.onCallback(true);
            }

        } catch (Exception e) {
            // A thrown exception is reported as false, and local state is still cleared by the
            // finally block.
            e.printStackTrace();
            if (callback != null) {
                callback.onCallback(false);
            }
        } finally {
            // The finally block runs in all cases, so local logout happens even when the server
            // request failed or threw.
            if (keepToken) {
                // keepToken drops only the session and the in-memory user; the stored user id and
                // auto-login token remain, so a later auto-login can still use them.
                LoginHelper.setSessionId(null);
                LoginManager.getInstance().setCurrentUserInfo(null);
            } else {
                // Without keepToken every stored id and token is wiped, so the next login must
                // start from credentials.
                cleanLoginState(ctx);
            }
            // Both LoginManager flags are reset so values left by the logged-out session do not
            // carry over to the next login.
            LoginManager.autoLoginResultCode = 0;
            LoginManager.isNewUserFirstLogin = false;
            if (mHandler != null) {
                // The toast and finish are skipped when no handler was given;
                // ctx.getApplicationContext keeps the toast valid even after the Activity
                // finishes.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ctx.getApplicationContext(), R.string.account_logout, Toast.LENGTH_SHORT).show();
                        // Only an Activity is closed; a plain Context is left alone.
                        if (ctx instanceof Activity) {
                            ((Activity) ctx).finish();
                        }
                    }
                });
            }
        }

    }

    /**
     * 登陆成功.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     */
    public static void loginSuccess(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress) {
        // Fetches the profile synchronously before any UI is posted; the result decides which
        // branch runs. Callers that clear login state first make a null user here mean the profile
        // fetch failed.
        initUserInfoOnLogin(mActivity);
        final CurrentUserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo();
        // Without a profile the login is undone entirely and reported as a failure with detail
        // code -1.
        if (userInfo == null) {
            cleanLoginState(mActivity);
            // mHandler must be non-null on every branch of this method.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mLoadingProgress != null) {
                        mLoadingProgress.dismiss();
                    }
                    if (mLoginCallBack != null) {
                        // The callback is told on the handler thread and then cleared, so it fires
                        // once per attempt.
                        mLoginCallBack.onCallback(LoginManager.LOGIN_RESULT_CODE_FAIL, -1);
                        LoginHandler.cleanCallBack();
                    }
                }
            });
        } else {
            // When LoginConfig.thirdPartLoginBindPhone is set and the profile has no phone number,
            // the user is sent to the mandatory phone-binding screen. This branch does not call
            // mLoginCallBack, so it stays set for a later step.
            if (LoginConfig.thirdPartLoginBindPhone && TextUtils.isEmpty(userInfo.phoneNumber)) {
                // 显示绑定手机界面
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Hiding the keyboard is wrapped in try because getCurrentFocus returns
                        // null when no view has focus; the exception is printed and the flow
                        // continues.
                        try {
                            // 强制隐藏键盘
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The flag 0 hides the keyboard whatever way it was shown.
                            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent();
                        i.setClass(mActivity, RegisterOrBindActivity.class);
                        i.putExtra("type", RegisterOrBindActivity.TYPE_BIND_PHONE_MANDATORY);
                        mActivity.startActivity(i);
                        if (mLoadingProgress != null) {
                            mLoadingProgress.dismiss();
                        }
                        // The login screen closes after starting the binding screen, so back
                        // navigation does not return to it.
                        mActivity.finish();

                    }
                });
            } else {
                // Normal success: hide the keyboard, dismiss the dialog, close the screen, then
                // report success with detail code 0.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // 强制隐藏键盘
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mLoadingProgress != null) {
                            mLoadingProgress.dismiss();
                        }
                        // finish is called before the callback, so the listener runs while the
                        // Activity is already finishing.
                        mActivity.finish();
                        // Reported on the handler thread and cleared right after, making the
                        // listener one-shot.
                        if (mLoginCallBack != null) {
                            mLoginCallBack.onCallback(LoginManager.LOGIN_RESULT_CODE_SUCCESS, 0);
                            LoginHandler.cleanCallBack();
                        }

                    }
                });
            }


        }
    }

    /**
     * 登陆失败
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param csResult
     */
    public static void loginFail(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress,
                                 final ServerResultHeader csResult) {
        // All failure handling, including cleanLoginState, runs on the handler thread, so stored
        // state is cleared only when the runnable executes.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLoadingProgress != null) {
                    mLoadingProgress.dismiss();
                }
                Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                // Clearing after the toast means a partly stored session from the failed attempt
                // does not survive.
                cleanLoginState(mActivity);
                if (mLoginCallBack != null) {
                    // The server's own result code is passed as the detail code.
                    mLoginCallBack.onCallback(LoginManager.LOGIN_RESULT_CODE_FAIL, csResult.getResultCode());
                    LoginHandler.cleanCallBack();
                }
            }
        });
    }

    /**
     * 91账号同步
     *登录失败
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     */
    private static void loginFailFor91(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress) {
        // Shows a fixed wrong-credentials message instead of a server message, because it is used
        // once both the phone and 91 attempts have ended without a login.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLoadingProgress != null) {
                    mLoadingProgress.dismiss();
                }
                Toast.makeText(mActivity, "账号或密码错误", Toast.LENGTH_LONG).show();
                cleanLoginState(mActivity);
                if (mLoginCallBack != null) {
                    // The detail code is the fixed value 4001, not one taken from a server
                    // response.
                    mLoginCallBack.onCallback(LoginManager.LOGIN_RESULT_CODE_FAIL, 4001);
                    LoginHandler.cleanCallBack();
                }
            }
        });
    }

    /**
     * Only mLoginCallBack is cleared; the register and visitor-bind listeners are left as they
     * are.
     */
    public static void cleanCallBack() {
        mLoginCallBack = null;
    }

    /**
     * Loads the logged-in user's profile and replaces LoginManager's current user with a new
     * object. On any failure it returns silently and leaves the previous current user, possibly
     * null, in place. The replacement means third-party ids filled in earlier by
     * initThirdPartBindInfo are not carried over.
     */
    public static void initUserInfoOnLogin(Context ctx) {
        try {
            String jsonStr = "";

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.GET_CURRENT_USER_INFO_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // A refused request or an empty body leaves LoginManager untouched, which loginSuccess
            // then sees as a null user after a prior clear.
            if (!csResult.isRequestOK()) {
                return;
            }
            String result = csResult.getResponseJson();
            // An empty body would make the JSONObject constructor throw; checking first turns it
            // into a quiet return.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            JSONObject resultjson = new JSONObject(result);
            CurrentUserInfo userInfo = new CurrentUserInfo();
            // Integer fields fall back to -1 when missing, null, text or too large for an int; for
            // example userid 42 gives 42, while 3000000000 is parsed as a Long, fails the Integer
            // cast and gives -1.
            userInfo.uid = getIntValueFromJson("userid", resultjson);
            userInfo.uid_91 = getIntValueFromJson("user91id", resultjson);
            // String fields fall back to "" when missing. The nickname is URL-decoded as UTF-8, so
            // a server value "a+b%21" becomes "a b!".
            userInfo.nickName = URLDecoder.decode(getStringValueFromJson("nickname", resultjson), "UTF-8");
            userInfo.username = getStringValueFromJson("username", resultjson);

            userInfo.faceIcon = getStringValueFromJson("faceicon", resultjson);
            userInfo.smallFaceIcon = getStringValueFromJson("smallfaceicon", resultjson);
            userInfo.middleFaceIcon = getStringValueFromJson("middlefaceicon", resultjson);
            userInfo.originalFaceIcon = getStringValueFromJson("originalfaceicon", resultjson);

            userInfo.signature = getStringValueFromJson("signature", resultjson);
            userInfo.mail = getStringValueFromJson("mail", resultjson);
            userInfo.birthday = getStringValueFromJson("birthday", resultjson);
            userInfo.province = getStringValueFromJson("province", resultjson);
            userInfo.city = getStringValueFromJson("city", resultjson);
            userInfo.phoneCountryCode = getStringValueFromJson("phonecountrycode", resultjson);
            userInfo.phoneNumber = getStringValueFromJson("phonenumber", resultjson);
            userInfo.sex = getIntValueFromJson("sex", resultjson);
            // The new object is published only after every field is read; an exception midway
            // leaves the old current user in place.
            LoginManager.getInstance().setCurrentUserInfo(userInfo);

            // The 91 user id is also saved through LoginHelper, so it outlives the in-memory user;
            // -1 is stored when the field was missing.
            LoginHelper.setLoginUser91Id(ctx, userInfo.uid_91);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 初始化第三方绑定信息.
     *
     * @param ctx
     */
    public static void initThirdPartBindInfo(Context ctx) {
        // Fills the QQ and Weibo account ids on the current user from the server's bind list. It
        // does nothing when no one is logged in, and failures are only printed.
        try {
            // The stored ids live on LoginManager's current user, so without a login there is
            // nowhere to store them.
            if (!LoginManager.getInstance().hasLogined()) {
                return;
            }
            String jsonStr = "";
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.GET_BIND_THIRD_PART_INFO);
            // The application context is passed, so the request parameters do not depend on the
            // caller's Activity.
            LoginHelper.addGlobalRequestValue(paramsMap, ctx.getApplicationContext(), jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            if (csResult.isRequestOK()) {
                String result = csResult.getResponseJson();
                // The response is a JSON array of objects with accounttype and accountid; types
                // other than QQ and Weibo are skipped.
                JSONArray resultjson = new JSONArray(result);
                int len = resultjson.length();
                // All matches are written into the same current-user object; a later
                // initUserInfoOnLogin replaces that object and drops these ids.
                CurrentUserInfo mCurrentUserInfo = LoginManager.getInstance().getCurrentUserInfo();
                for (int i = 0; i < len; i++) {
                    JSONObject obj = resultjson.getJSONObject(i);
                    // 只处理QQ(2)和微博(4)的绑定
                    int accounttype = (Integer) obj.get("accounttype");
                    // If accounttype is not an int, the Integer cast throws and the loop stops;
                    // entries already processed keep their ids.
                    if (accounttype == Constant.LOGIN_TYPE_QQ) {
                        mCurrentUserInfo.qqAcountInfo = (String) obj.get("accountid");
                    } else if (accounttype == Constant.LOGIN_TYPE_WB) {
                        mCurrentUserInfo.wbAcountInfo = (String) obj.get("accountid");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解绑三方账号
     *
     * @param mActivity
     * @param mHandler
     * @param type
     */
    public static void unbindThirdPartInfo(final Activity mActivity, final Handler mHandler, final int type) {
        // Unbinds the QQ or Weibo account stored on the current user, blocking for the request.
        // Success or the server message is shown through mHandler, and the stored id is cleared
        // only on success.
        try {
            if (!LoginManager.getInstance().hasLogined()) {
                return;
            }
            // The session is prepared only after the login check, so a logged-out user causes no
            // request at all.
            LoginHelper.readyForNeedSessionRequest(mActivity);
            final CurrentUserInfo mCurrentUserInfo = LoginManager.getInstance().getCurrentUserInfo();
            JSONObject info = new JSONObject();
            // accesstoken and code are sent empty; only the stored account id in uid identifies
            // the account to unbind.
            info.put("accesstoken", "");
            info.put("code", "");

            // The id comes from initThirdPartBindInfo; if it was never loaded the value put here
            // is whatever the current user holds.
            if (type == Constant.LOGIN_TYPE_QQ) {
                info.put("uid", mCurrentUserInfo.qqAcountInfo);
            } else if (type == Constant.LOGIN_TYPE_WB) {
                info.put("uid", mCurrentUserInfo.wbAcountInfo);
            } else {
                // Any type other than QQ or Weibo returns without a request or message.
                return;
            }
            JSONObject json = new JSONObject();
            json.put("accounttype", type);
            json.put("accountinfo", info);
            // The same BIND_OR_NOT_THIRD_PART endpoint serves both operations: action 1 here,
            // action 0 in bindForThirdApp.
            json.put("action", 1);
            final String jsonStr = json.toString();
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.BIND_OR_NOT_THIRD_PART);
            LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // The stored id is cleared inside the posted runnable, so it changes on the handler
            // thread after the toast.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // The captured mCurrentUserInfo is the object read before the request; if the
                    // current user was replaced meanwhile, only the old object is cleared.
                    if (csResult.isRequestOK()) {
                        Toast.makeText(mActivity, R.string.account_unbind_success, Toast.LENGTH_LONG)
                             .show();

                        if (type == Constant.LOGIN_TYPE_QQ) {
                            mCurrentUserInfo.qqAcountInfo = null;
                        } else if (type == Constant.LOGIN_TYPE_WB) {
                            mCurrentUserInfo.wbAcountInfo = null;
                        }
                    } else {
                        Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG)
                             .show();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改用户昵称.
     *
     * @param ctx
     * @param mHandler
     * @param mNickName
     * @return
     */
    public static boolean updateNickName(final Activity ctx, final Handler mHandler, String mNickName) {
        // Returns true only after the server accepts the new nickname, and then also updates the
        // in-memory copy. A logged-out user gets false with no message.
        try {
            if (!LoginManager.getInstance().hasLogined()) {
                return false;
            }
            // An expired session sends the user back to LoginManager's login flow and closes this
            // screen, all on the handler thread.
            if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.account_session_timeout, Toast.LENGTH_SHORT)
                             .show();
                        // A null second argument starts login without a result listener.
                        LoginManager.getInstance().login(ctx, null);
                        ctx.finish();
                    }
                });
                return false;
            }
            JSONObject json = new JSONObject();
            json.put("nickname", mNickName);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.UPDATE_USER_INFO_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // On refusal the server message is posted and the local nickname is left unchanged.
            if (!csResult.isRequestOK()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ctx, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            } else {
                // The local nickname is set to the raw text sent, not to a URL-decoded server
                // value.
                LoginManager.getInstance().getCurrentUserInfo().nickName = mNickName;
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新其他信息.
     *
     * @param ctx
     * @param mHandler
     * @return
     */
    public static boolean updateUserInfo(final Activity ctx, final Handler mHandler) {
        // Pushes the avatar url, birthday, sex, province and city from the current user to the
        // server. Callers must edit those fields on CurrentUserInfo first, because the request is
        // built from them, and nothing local changes on success.
        try {
            if (!LoginManager.getInstance().hasLogined()) {
                return false;
            }
            if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ctx, R.string.account_session_timeout, Toast.LENGTH_SHORT)
                             .show();

                        LoginManager.getInstance().login(ctx, null);
                        ctx.finish();
                    }
                });
                return false;
            }
            // Reads the shared current user; fields still unset by initUserInfoOnLogin are sent as
            // they stand.
            final CurrentUserInfo mCurrentUserInfo = LoginManager.getInstance().getCurrentUserInfo();
            JSONObject json = new JSONObject();
            // Sex goes out as a number and the others as strings, matching how initUserInfoOnLogin
            // reads them back.
            json.put("faceicon", mCurrentUserInfo.faceIcon);
            json.put("birthday", mCurrentUserInfo.birthday);
            json.put("sex", mCurrentUserInfo.sex);
            json.put("province", mCurrentUserInfo.province);
            json.put("city", mCurrentUserInfo.city);

            String jsonStr = json.toString();
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.UPDATE_USER_INFO_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            if (!csResult.isRequestOK()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }
            // A true result means only that the server accepted the values.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 上传用户头像.
     *
     * @param ctx
     * @param mHandler
     * @param bitmap
     * @return
     */
    public static String upLoadUserHeadIcon(Context ctx, Handler mHandler, Bitmap bitmap, String type) {
        // Uploads a bitmap as the user's avatar and returns the new avatar url, or "" on any
        // failure, including when no one is logged in. Errors are not shown to the user.
        try {
            if (!LoginManager.getInstance().hasLogined()) {
                return "";
            }
            // LoginHelper.compressBitmap turns the bitmap into bytes for the given type; the size
            // argument is passed through unchanged.
            byte[] bytes = LoginHelper.compressBitmap(bitmap, 123289600, type);
            // Base64.DEFAULT output breaks lines every 76 characters; the text is placed as-is
            // into the PhotoData field.
            String result = Base64.encodeToString(bytes, Base64.DEFAULT);

            JSONObject json = new JSONObject();
            json.put("PhotoData", result);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.UPLOAD_HEAD_PORTRAIT_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);

            // This request is the only one in the class that passes 1 instead of 6 as the last
            // argument.
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 1);
            if (!csResult.isRequestOK()) {
                return "";
            }
            // The response must hold a string faceicon; a missing key or another type throws and
            // yields "".
            result = csResult.getResponseJson();
            JSONObject resultjson = new JSONObject(result);
            String url = (String) resultjson.get("faceicon");

            // The new url is written to the current user so later updateUserInfo calls send it.
            LoginManager.getInstance().getCurrentUserInfo().faceIcon = url;
            // The cached bitmap is cleared so it is no longer paired with the old url.
            LoginManager.getInstance().getCurrentUserInfo().faceIconBitmap = null;
            return url;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Looks up another user's avatar url by user id, returning "" on refusal, error or a missing
     * faceicon field. Unlike most requests here, it has no login check and does not prepare the
     * session first.
     */
    public static String getOtherUserHeaderUrl(Context ctx, long uid) {
        try {

            // The id is sent as a long, unlike the int used in qqBindOtherAccount.
            JSONObject json = new JSONObject();
            json.put("otheruid", uid);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.GET_OTHER_USER_INFO_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // A refused request and an unknown user both return "", so callers cannot tell them
            // apart.
            if (!csResult.isRequestOK()) {
                return "";
            }
            String result = csResult.getResponseJson();

            JSONObject resultjson = new JSONObject(result);
            // optString yields "" for a missing key, matching the failure result.
            return getStringValueFromJson("faceicon", resultjson);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * optString returns "" rather than throwing when the key is missing, so callers never receive
     * null from this helper.
     */
    private static String getStringValueFromJson(String key, JSONObject resultjson) {
        return resultjson.optString(key);
    }

    /**
     * Returns the value only when it is an Integer, and -1 otherwise: a missing key throws in get,
     * and a Long, String or JSON null fails the cast, all caught here.
     */
    private static int getIntValueFromJson(String key, JSONObject resultjson) {
        try {
            // For example {"sex":1} gives 1, {"sex":"1"} gives -1, and an object without sex gives
            // -1.
            return (resultjson.get(key) != null) ? (Integer) resultjson.get(key) : -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * 各个app的第三方登陆.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param accountInfo
     * @param type
     * @throws org.json.JSONException
     */

    public static void loginForThirdApp(Activity mActivity, Handler mHandler, ProgressDialog mLoadingProgress, JSONObject accountInfo, int type)
            throws JSONException {
        // Defaults to no cookie url, so a failure clears no cookies, and to reporting failures
        // through loginFail.
        loginForThirdApp(mActivity, mHandler, mLoadingProgress, accountInfo, type, null);
    }

    /**
     * 各个app的第三方登陆.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param info
     * @param type
     * @param loginUrl         第三方登陆所用的url，登陆失败时清除它的cookie
     * @throws org.json.JSONException
     */
    public static void loginForThirdApp(Activity mActivity, Handler mHandler, ProgressDialog mLoadingProgress, JSONObject info, int type,
                                        String loginUrl) throws JSONException {
        // Defaults actionFail to true and ignores the boolean result.
        loginForThirdApp(mActivity, mHandler, mLoadingProgress, info, type, loginUrl, true);
    }

    /**
     * 各个app的第三方登陆.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param info
     * @param type
     * @param loginUrl
     * @param actionFail       失败时是否处理失败回调，为false时失败不出回调
     * @return false when the server refused the login or the registration failed; true when the
     * server took it, so the user is logged in or a registration or phone binding has started
     * @throws org.json.JSONException
     */

    public static boolean loginForThirdApp(Activity mActivity, Handler mHandler, ProgressDialog mLoadingProgress, JSONObject info, int type,
                                        String loginUrl, boolean actionFail) throws JSONException {

        // Wiping the old login first means a refused or broken attempt leaves no earlier session
        // behind, and that loginSuccess can read a null user as a failed profile fetch.
        cleanLoginState(mActivity);

        // The session prepared after the wipe is what the third-party request and any registration
        // that follows carry.
        LoginHelper.readyForNeedSessionRequest(mActivity);
        JSONObject json = new JSONObject();
        json.put("accounttype", type);
        json.put("accountinfo", info);

        String jsonStr = json.toString();

        HashMap<String, String> paramsMap = new HashMap<String, String>();
        HttpCommon http = new HttpCommon(Constant.THRID_LOGIN_URL);
        LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
        ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                                                                     6);
        // With actionFail false a refusal is silent, so a caller such as loginBy91OrPhoneNumber
        // can try another account type first.
        if (!csResult.isRequestOK()) {
            if (actionFail) {
                // Clearing cookies for the third-party login page keeps a stale web session from
                // reusing the failed credentials.
                if (!TextUtils.isEmpty(loginUrl)) {
                    clearCookies(mActivity, loginUrl);
                }

                // loginFail only posts to mHandler, so the failure UI and cleanLoginState happen
                // later on the handler thread.
                loginFail(mActivity, mHandler, mLoadingProgress, csResult);
            }
        } else {
            // Marks the login as not phone-based before parsing; loginByPhoneNumber sets it back
            // to true on its own success.
            LoginHelper.setLoginByPhone(mActivity, false);
            String result = csResult.getResponseJson();

            JSONObject resultjson = new JSONObject(result);

            // All five fields are read before branching; a missing one throws JSONException to the
            // caller of this method.
            long uid = resultjson.getLong("userid");
            // 0表示未找到绑定的用户ID，将使用 registertoken自动注册 ,其他值表示成功登录后的UserId
            String SessionId = resultjson.getString("SessionId");
            String autoLoginToken = resultjson.getString("AutoLoginToken");
            String registerToken = resultjson.getString("RegisterToken");
            // IsEditInfo为1时需要编辑个人信息，为0时不需要
            int IsEditInfo = resultjson.getInt("IsEditInfo");
            // A user id of 0 means the third-party account is linked to no user yet; the
            // RegisterToken is then used to create one, and the session values from this response
            // are not stored.
            if (uid == 0) {
                // When phone binding is required for third-party logins, registration moves to the
                // bind-phone screen with the register token, and this method returns true although
                // no one is logged in yet.
                if (LoginConfig.thirdPartLoginBindPhone) {
                    if (mRegisterCallBack != null) {
                        mRegisterCallBack.onSuccess();
                    }
                    // mRegisterCallBack hears onSuccess before the screen switch is posted.
                    bindPhoneRegister(mActivity, mHandler, mLoadingProgress, registerToken);
                } else {
                    // Otherwise the account is registered at once; registerUser stores its own
                    // session and returns false on refusal or error.
                    boolean success = registerUser(mActivity, mHandler, registerToken);
                    if (!success) {
                        // This is the one path where the request itself was OK but the result is
                        // false, so callers treat it as not answered.
                        return false;
                    }
                    if (mRegisterCallBack != null) {
                        mRegisterCallBack.onSuccess();
                    }
                    // IsEditInfo 1 sends the new user to the profile editing screen and marks a
                    // first login; 0 completes the login directly.
                    if (IsEditInfo == 1) {
                        // The flag is set before the screen switch and is reset on logout.
                        LoginManager.isNewUserFirstLogin = true;
                        registerUserInfo(mActivity, mHandler, mLoadingProgress);
                    } else {
                        loginSuccess(mActivity, mHandler, mLoadingProgress);
                    }
                }
            } else {
                // An existing user: the session, id and token from this response are stored before
                // loginSuccess fetches the profile with them.
                LoginHelper.setSessionId(SessionId);
                LoginHelper.setLoginUserId(mActivity, uid);
                LoginHelper.setAutoLoginToken(mActivity, autoLoginToken);
                loginSuccess(mActivity, mHandler, mLoadingProgress);
            }
        }
        // Otherwise returns the request outcome, so true covers a completed login, a pending
        // registration and a pending phone binding alike.
        return csResult.isRequestOK();
    }

    /**
     * Dismisses the dialog and replaces the current screen with the third-party bind-phone screen,
     * passing the register token under the extra RegisterToken.
     */
    private static void bindPhoneRegister(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress, final String registerToken) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mLoadingProgress != null) {
                    mLoadingProgress.dismiss();
                }

                Intent i = new Intent();
                i.setClass(mActivity, RegisterOrBindActivity.class);
                // The type extra tells RegisterOrBindActivity to bind a phone for a third-party
                // registration rather than the mandatory bind started by loginSuccess.
                i.putExtra("type", RegisterOrBindActivity.TYPE_THIRD_BIND_PHONE);
                i.putExtra("RegisterToken", registerToken);
                mActivity.startActivity(i);
                // Finishing here means that screen cannot navigate back to the login page.
                mActivity.finish();

            }
        });
    }

    /**
     * Dismisses the dialog and replaces the current screen with UserInfoActivity so a newly
     * registered user can fill in the profile.
     */
    private static void registerUserInfo(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadingProgress != null) {
                    mLoadingProgress.dismiss();
                }
                Intent intent = new Intent();
                // No extras are passed; UserInfoActivity works from LoginManager's current user.
                intent.setClass(mActivity, UserInfoActivity.class);
                mActivity.startActivity(intent);
                mActivity.finish();

            }
        });
    }

    /**
     * 提交register逻辑.
     *
     * @param mActivity
     * @param mHandler
     * @param registerToken
     */
    private static boolean registerUser(final Activity mActivity, Handler mHandler, String registerToken) {
        // Registers a new user from a third-party register token, blocking the calling thread, and
        // stores the returned session, id and auto-login token. Returns true only when those were
        // stored.
        try {
            LoginHelper.readyForNeedSessionRequest(mActivity);
            JSONObject json = new JSONObject();
            json.put("registertoken", registerToken);
            // Phone fields are sent empty, since this registration uses no phone binding.
            json.put("phonecountrycode", "");
            json.put("phonenumber", "");
            json.put("validatecode", "");

            String jsonStr = json.toString();
            HashMap<String, String> paramsMap = new HashMap<String, String>();

            HttpCommon http = new HttpCommon(Constant.THRID_REGISTER_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // On success the three values are stored before returning, so the loginSuccess or
            // profile screen that follows uses the new account.
            if (csResult.isRequestOK()) {
                String result = csResult.getResponseJson();
                JSONObject resultjson = new JSONObject(result);
                long uid = resultjson.getLong("userid");
                String sessionId = resultjson.getString("SessionId");
                String autoLoginToken = resultjson.getString("AutoLoginToken");
                // The variable name sessionId differs in case from other methods, but the JSON key
                // is the same SessionId.
                LoginHelper.setSessionId(sessionId);
                LoginHelper.setLoginUserId(mActivity, uid);
                LoginHelper.setAutoLoginToken(mActivity, autoLoginToken);

                return true;
            } else {
                // On refusal the server message is shown and the screen closed, and the false
                // result makes loginForThirdApp stop.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                        // Closing the Activity ends the login attempt; no login callback is told
                        // on this path.
                        mActivity.finish();
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after refusal or an exception; an exception shows nothing and closes nothing.
        return false;
    }

    /**
     * Clears WebView cookies so the next web-based third-party login for url starts without the
     * old session; any error is printed and ignored.
     */
    public static void clearCookies(Context context, String url) {
        try {
            // createInstance must run before CookieSyncManager.getInstance further down, which
            // throws when no instance exists.
            CookieSyncManager.createInstance(context);
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // removeSessionCookie drops every session cookie in the WebView store, not only those
            // for url.
            cookieManager.removeSessionCookie();
            // The cookie for url is then set to an empty value.
            cookieManager.setCookie(url, "");
            // sync flushes the changes to persistent storage.
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 手机号登陆
     *
     * @param context
     * @param phoneNumber
     * @param password
     * @param mHandler
     * @param mLoadingProgress
     */
    public static void loginByPhoneNumber(Activity context, String phoneNumber, String password, Handler mHandler, ProgressDialog mLoadingProgress) {
        // Defaults to reporting failures through loginFail.
        loginByPhoneNumber(context, phoneNumber, password, mHandler, mLoadingProgress, true);
    }


    /**
     * 手机号登陆.
     *
     * @param context
     * @param phoneNumber
     * @param password
     * @param mHandler
     * @param mLoadingProgress
     * @param actionLoginFail
     */
    public static void loginByPhoneNumber(Activity context, String phoneNumber, String password, Handler mHandler, ProgressDialog mLoadingProgress,
                                          boolean actionLoginFail) {
        // Logs in with a phone number and password, blocking the calling thread. Success goes
        // through loginSuccess; refusal goes through loginFail unless actionLoginFail is false.
        // Exceptions are only printed, so a parse error after an OK response shows nothing.
        try {
            // Wiping first means hasLogined is false afterwards unless this attempt succeeds,
            // which the combined 91 methods rely on.
            cleanLoginState(context);
            LoginHelper.readyForNeedSessionRequest(context);
            JSONObject json = new JSONObject();
            // The phone number is sent as the username field.
            json.put("username", phoneNumber);
            json.put("password", password);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.LOGIN_URL);
            LoginHelper.addGlobalRequestValue(paramsMap, context, jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                                                                         6);

            // With actionLoginFail false a refusal is silent, leaving the caller to decide whether
            // to try the 91 path.
            if (!csResult.isRequestOK()) {
                // loginFail clears state later on the handler thread.
                if (actionLoginFail) {
                    loginFail(context, mHandler, mLoadingProgress, csResult);
                }
            } else {
                String result = csResult.getResponseJson();
                JSONObject resultjson = new JSONObject(result);

                long uid = resultjson.getLong("userid");
                String SessionId = resultjson.getString("SessionId");
                String autoLoginToken = resultjson.getString("AutoLoginToken");
                LoginHelper.setSessionId(SessionId);
                LoginHelper.setLoginUserId(context, uid);
                LoginHelper.setAutoLoginToken(context, autoLoginToken);
                // loginSuccess blocks for the profile fetch before the credentials below are
                // saved.
                loginSuccess(context, mHandler, mLoadingProgress);
                // The phone number, password and phone-login flag are saved after loginSuccess
                // returns, whichever branch it took.
                LoginHelper.setPhoneNumber(context, phoneNumber);
                LoginHelper.setPhoneNumberPwd(context, password);
                LoginHelper.setLoginByPhone(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 绑定真正的操作方法
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param accountInfo
     * @param type
     * @param loginUrl
     */
    public static void bindForThirdApp(final Activity mActivity, final Handler mHandler, final ProgressDialog mLoadingProgress, JSONObject accountInfo,
                                       int type, final String loginUrl) {
        // Binds a third-party account to the logged-in user. The request blocks; the outcome is
        // shown through mHandler and the screen is closed on success and failure alike.
        try {
            LoginHelper.readyForNeedSessionRequest(mActivity);
            JSONObject json = new JSONObject();
            json.put("accounttype", type);
            json.put("accountinfo", accountInfo);
            // action 0 binds; unbindThirdPartInfo sends 1 to the same endpoint.
            json.put("action", 0);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.BIND_OR_NOT_THIRD_PART);
            LoginHelper.addGlobalRequestValue(paramsMap, mActivity, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // The current user's stored QQ or Weibo id is not updated here; initThirdPartBindInfo
            // must run again to see the new binding.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    // mLoadingProgress must not be null here: it is dismissed without a check.
                    mLoadingProgress.dismiss();
                    if (csResult.isRequestOK()) {

                        Toast.makeText(mActivity, R.string.account_bind_success, Toast.LENGTH_LONG)
                             .show();
                        mActivity.finish();
                    } else {
                        Toast.makeText(mActivity, csResult.getResultMessage(), Toast.LENGTH_LONG)
                             .show();
                        // On failure cookies for the third-party login page are cleared so a retry
                        // does not reuse its web session.
                        if (!TextUtils.isEmpty(loginUrl)) {
                            clearCookies(mActivity, loginUrl);
                        }
                        mActivity.finish();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * qq号码绑定其他号码
     *
     * @param mContext
     * @return
     */

    public static boolean qqBindOtherAccount(Context mContext, int newUid) {
        // Moves the login onto the user id newUid, stores the ids, session and token the server
        // returns, then returns the result of LoginManager.tryLogin. Returns false on refusal,
        // error or no usable session.
        try {
            // The application context is used throughout, so the method needs no Activity and the
            // toast stays valid.
            final Context ctx = mContext.getApplicationContext();
            // A usable login session is required; without one no request is made and no message is
            // shown.
            if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                return false;
            }
            JSONObject json = new JSONObject();
            json.put("userid", newUid);
            String jsonStr = json.toString();

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.USER_ACCOUNT_BIND);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);

            // Both the user id and the 91 user id must be present as numbers; a missing key throws
            // and gives false.
            if (csResult.isRequestOK()) {
                String result = csResult.getResponseJson();
                JSONObject resultjson = new JSONObject(result);
                long userid = resultjson.getLong("userid");
                long user91id = resultjson.getLong("user91id");
                String SessionId = resultjson.getString("SessionId");
                String autoLoginToken = resultjson.getString("AutoLoginToken");
                // All four values are stored before tryLogin, which logs in with them.
                LoginHelper.setLoginUserId(ctx, userid);
                LoginHelper.setLoginUser91Id(ctx, user91id);
                LoginHelper.setSessionId(SessionId);
                LoginHelper.setAutoLoginToken(ctx, autoLoginToken);

                // The final result comes from tryLogin, not from this request alone.
                return LoginManager.getInstance().tryLogin(ctx);
            } else {
                // A new handler on the main looper lets the toast be posted from any thread, since
                // no handler is passed in.
                Handler mHandler = new Handler(ctx.getMainLooper());
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(ctx, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否已经qq绑定过其他手机号.
     *
     * @param mContext
     * @return
     */
    public static boolean hasQQBindOtherAccount(Context mContext) {
        // Asks the server for the account bind info and returns true when that request succeeds;
        // the response body is not read. Returns false without a usable session or on error.
        try {
            Context ctx = mContext.getApplicationContext();
            if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
                return false;
            }
            String jsonStr = "";

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(Constant.GET_ACCOUNT_BIND_INFO);
            LoginHelper.addGlobalRequestValue(paramsMap, ctx, jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);
            // Only the request status decides the result, so a server refusal and a missing
            // binding both give false.
            if (!csResult.isRequestOK()) {
                return false;
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 91账号同步，先查包云账号，如果不是包云账号查91账号.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param name
     * @param password
     */
    public static void loginByPhoneNumberOr91(Activity mActivity, Handler mHandler, ProgressDialog mLoadingProgress, String name, String password) {
        // Tries the phone login first and the 91 account second, with both failure reports
        // suppressed so only one message appears at the end. Credentials are saved on a successful
        // 91 login as well.
        try {
            // actionLoginFail false keeps a refusal here from showing a message or telling
            // mLoginCallBack before the 91 attempt.
            loginByPhoneNumber(mActivity, name, password, mHandler, mLoadingProgress, false);
            // hasLogined is read right after the blocking phone attempt to decide whether to try
            // the 91 account.
            if (!LoginManager.getInstance().hasLogined()) {
                JSONObject accountInfo = new JSONObject();
                accountInfo.put("user91name", name);
                accountInfo.put("pass91word", password);
                // answered is true when the 91 request was accepted, even if registration or phone
                // binding is still pending.
                boolean answered = loginForThirdApp(mActivity, mHandler, mLoadingProgress, accountInfo, Constant.LOGIN_TYPE_91, null, false);
                // A 91 login that succeeded still saves the name and password as the phone
                // credentials.
                if (LoginManager.getInstance().hasLogined()) {
                    LoginHelper.setPhoneNumber(mActivity, name);
                    LoginHelper.setPhoneNumberPwd(mActivity, password);
                } else if (!answered) {
                    loginFailFor91(mActivity, mHandler, mLoadingProgress);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 91账号同步，先查91账号，如果不是91账号查包云账号.
     *
     * @param mActivity
     * @param mHandler
     * @param mLoadingProgress
     * @param name
     * @param password
     */
    public static void loginBy91OrPhoneNumber(Activity mActivity, Handler mHandler, ProgressDialog mLoadingProgress, String name, String password) {
        // Tries the 91 account first and the phone login second, with failure reports suppressed
        // until both have failed. If the 91 request is accepted but leads to registration or
        // binding, the phone login is not tried.
        try {
            JSONObject accountInfo = new JSONObject();
            accountInfo.put("user91name", name);
            accountInfo.put("pass91word", password);
            // actionFail false keeps a refusal here silent so the phone attempt can follow.
            boolean answered = loginForThirdApp(mActivity, mHandler, mLoadingProgress, accountInfo, Constant.LOGIN_TYPE_91, null, false);
            // A completed 91 login saves the name and password as the phone credentials, matching
            // what loginByPhoneNumber saves on its own success.
            if (LoginManager.getInstance().hasLogined()) {
                LoginHelper.setPhoneNumber(mActivity, name);
                LoginHelper.setPhoneNumberPwd(mActivity, password);
            } else if (!answered) {
                // This call saves the credentials itself on success, so no extra saving is needed
                // on this path.
                loginByPhoneNumber(mActivity, name, password, mHandler, mLoadingProgress, false);
                // When both attempts leave no login, one fixed wrong-credentials message and code
                // 4001 are reported through loginFailFor91.
                if (!LoginManager.getInstance().hasLogined()) {
                    loginFailFor91(mActivity, mHandler, mLoadingProgress);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
