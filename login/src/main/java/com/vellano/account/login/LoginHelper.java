/*
 * Stores the signed-in user's id, auto-login token and phone login data in one shared-preferences
 * file, keeping the ids and token in static caches, and runs the session handshake with the
 * server. requestNewSessionAndAutoLogin calls initSessionRequest, which saves a session id and a
 * public-key modulus and exponent on HttpCommon. It then calls submit3DESKeyRequest, which sends a
 * fresh random key, and can finish by posting an auto-login. Every request passes its parameter
 * map through addGlobalRequestValue, which adds device fields, the current session id and an MD5
 * signature. requestSessionTimer repeats the whole handshake with auto-login on a background
 * thread.
 */
package com.vellano.account.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;

import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.DigestUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LoginHelper
{

    public static final String PREFS_NAME = "loginprefs";
    private static final String LOGIN_USER_ID = "login_user_id";
    private static final String LOGIN_USER_91ID = "login_user_91id";
    private static final String AUTO_LOGIN_TOKEN = "login_auto_login_token";
    private static final String LOGIN_PHONE_NUMBER = "login_phone_number";
    private static final String LOGIN_PHONE_NUMBER_PASSWORD = "login_phone_number_password";
    private static final String LOGIN_BY_PHONE = "login_by_phone";

    private static final String EXTRA_PHONE = "phone";
    private static final String EXTRA_TIME_SEND_CHECK_CODE = "time_check_code";
    private static final String EXTRA_TIME_LOGIN_START = "time_login_start";
    private static final String EXTRA_LOGIN_TYPE = "time_login_type";

    /**
     * Cached ids, where -1 means not loaded yet. The getters treat any value of 0 or below as a
     * cache miss, so a stored 0 or -1 is read from preferences again on every call.
     */
    private static long userId = -1;
    private static long user91Id = -1;
    /**
     * Null means not loaded. A failed auto-login writes null both here and in preferences, where
     * putString with null removes the key, so the next read also returns null.
     */
    private static String autoLoginToken = null;

    /**
     * Filled on the first addGlobalRequestValue call and kept URL-encoded. The same encoded
     * strings go into both the parameter map and the signed text.
     */
    public static String DivideVersion; // 应用版本
    public static String SupPhone; // Build.MODEL
    public static String SupFirm; // Build.VERSION.RELEASE
    public static String IMEI; // 设备唯一标识码
    public static String IMSI; // sim唯一标识码
    public static String CUID;

    public static final String MT = "4";
    private static final String REQUEST_KEY = "YOUR_REQUEST_KEY";
    public static final String ProtocolVersion = "1.0";
    /**
     * Current server session id, where null or empty means there is no session. It is set by
     * initSessionRequest and replaced by a successful auto-login.
     */
    private static String SessionId = null;
    /**
     * Kept in a field so the timer runnable can remove and repost itself.
     */
    public static Runnable requestSessionRunnable = null;

    public static long getLoginUserId(Context context)
    {
        // Only a positive cached id counts as a hit; otherwise the id is read from preferences
        // with a default of 0.
        if (userId > 0)
            return userId;
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        userId = prfs.getLong(LOGIN_USER_ID, 0);
        return userId;
    }

    public static void setLoginUserId(Context context, long userId)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        // commit writes synchronously before the cache is updated, so a later cold read gets the
        // same value.
        prfs.edit().putLong(LOGIN_USER_ID, userId).commit();
        LoginHelper.userId = userId;
    }

    public static long getLoginUser91Id(Context context)
    {
        if (user91Id > 0)
            return user91Id;
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        user91Id = prfs.getLong(LOGIN_USER_91ID, 0);
        return user91Id;
    }

    public static void setLoginUser91Id(Context context, long user91Id)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        prfs.edit().putLong(LOGIN_USER_91ID, user91Id).commit();
        LoginHelper.user91Id = user91Id;
    }

    public static String getAutoLoginToken(Context context)
    {
        if (autoLoginToken != null)
            return autoLoginToken;
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        autoLoginToken = prfs.getString(AUTO_LOGIN_TOKEN, null);
        return autoLoginToken;
    }

    public static void setAutoLoginToken(Context context, String token)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.edit().putString(AUTO_LOGIN_TOKEN, token).commit();
        LoginHelper.autoLoginToken = token;
    }

    public static String getPhoneNumber(Context context)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prfs.getString(LOGIN_PHONE_NUMBER, null);
    }

    public static void setPhoneNumber(Context context, String phone)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.edit().putString(LOGIN_PHONE_NUMBER, phone).commit();
    }

    public static String getPhoneNumberPwd(Context context)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prfs.getString(LOGIN_PHONE_NUMBER_PASSWORD, null);
    }

    public static void setPhoneNumberPwd(Context context, String pwd)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.edit().putString(LOGIN_PHONE_NUMBER_PASSWORD, pwd).commit();
    }

    public static boolean isLoginByPhone(Context context)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return prfs.getBoolean(LOGIN_BY_PHONE, false);
    }

    public static void setLoginByPhone(Context context, boolean login)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.edit().putBoolean(LOGIN_BY_PHONE, login).commit();
    }

    /**
     * Encodes at quality 100, then lowers quality by 10 while the output is over sizeLimit bytes.
     * It stops at quality 0 even if the output is still too large, for example 100, 90, …, 0,
     * which is at most 11 encodes. Any suffix other than exactly "png" is encoded as JPEG.
     */
    public static byte[] compressBitmap(Bitmap bitmap, int sizeLimit, String suffix)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        if ("png".equals(suffix))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
        }
        else
        {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        while (baos.toByteArray().length > sizeLimit && quality > 0)
        {
            quality -= 10;
            // The stream must be emptied before each new encode, or the bytes would be appended
            // and the size would only grow.
            baos.reset();
            if ("png".equals(suffix))
            {
                bitmap.compress(Bitmap.CompressFormat.PNG, quality, baos);
            }
            else
            {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
        }
        return baos.toByteArray();
    }

    public static boolean isValidPhoneNumber(String telNum)
    {
        // Needs at least 11 characters with no upper bound. Because the pattern is anchored at
        // both ends, find succeeds only when every character is a digit: "13800000000" passes and
        // "1380000000a" fails.
        if ((telNum != null) && (telNum.length() >= 11))
        {
            String regExp = "^[0-9]*$";
            Pattern p = Pattern.compile(regExp);
            Matcher m = p.matcher(telNum);
            return m.find();
        }
        return false;
    }

    public static boolean isValidPassword(String pwd)
    {
        // Accepts 6 to 18 characters drawn only from letters, digits, underscore and dot. For
        // example, "abc_12" passes and "abc-12" fails.
        if ((pwd != null) && (pwd.length() >= 6) && (pwd.length() <= 18))
        {
            String regExp = "^[0-9A-Za-z_.]*$";
            Pattern p = Pattern.compile(regExp);
            Matcher m = p.matcher(pwd);
            return m.find();
        }
        return false;
    }
    
    /**
     * Checks empty, then too short, then too long. Any length from 6 to 18 falls through to the
     * character-set hint, so call this only after isValidPassword has returned false.
     */
    public static String getPasswordErrorHint(String pwd)
    {
        if ((pwd == null) || (pwd.length()==0))
        {
            return "密码不能为空";
        }
        else if (pwd.length() < 6)
        {
            return "密码至少要6位";
        }
        else if (pwd.length() > 18)
        {
            return "密码不能超过18位";
        }
        else
        {
            return "密码只能包含数字、字母、下划线、小数点";
        }
    }
    

    /**
     * Each character is drawn uniformly from a 64-character alphabet using SecureRandom. A length
     * of 0 or below returns "". submit3DESKeyRequest uses this with a length of 24.
     */
    public static String getRandomString(int length)
    { // length表示生成字符串的长度
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789._";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++)
        {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    public static long getLoginStartTime(Context context)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prfs.getLong(EXTRA_TIME_LOGIN_START, 0);
    }

    public static String getLoginType(Context context)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prfs.getString(EXTRA_LOGIN_TYPE, "");
    }

    /**
     * The start time and the login type are written in two separate commits. getLoginStartTime and
     * getLoginType read them back with defaults of 0 and "".
     */
    public static void setLoginStartTime(Context context, String loginType, long startTime)
    {
        SharedPreferences prfs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prfs.edit().putLong(EXTRA_TIME_LOGIN_START, startTime).commit();
        prfs.edit().putString(EXTRA_LOGIN_TYPE, loginType).commit();
    }

    public static String getSessionId()
    {
        return SessionId;
    }

    public static void setSessionId(String sessionId)
    {
        LoginHelper.SessionId = sessionId;
    }

    public static boolean isReadyForNeedLoginRequest(Context context)
    {
        // Both a positive user id and a non-empty session id are required.
        if (getLoginUserId(context) > 0 && !TextUtils.isEmpty(getSessionId()))
            return true;
        return false;
    }

    /**
     * Does network work only when there is no session yet; otherwise it returns at once.
     */
    public static void readyForNeedSessionRequest(Context context)
    {
        requestNewSessionAndAutoLogin(context, false);
    }

    /**
     * Class-level synchronized, so the timer thread and other callers cannot interleave handshakes
     * that overwrite the shared session id and key fields. It returns false when auto-login has no
     * stored token, or when a plain call finds a session already present. A plain handshake
     * returns true even if its steps failed, because those steps swallow errors. With auto-login
     * it returns true only when the server accepted the request and the response parsed.
     */
    public synchronized static boolean requestNewSessionAndAutoLogin(Context context,
            boolean autoLogin)
    {

        long uid = -1;
        String token = null;
        if (autoLogin)
        {
            uid = getLoginUserId(context);
            token = getAutoLoginToken(context);
            if (TextUtils.isEmpty(token))
                return false;
        }
        // Auto-login always rebuilds the session; a plain call builds one only when none exists.
        if (TextUtils.isEmpty(getSessionId()) || autoLogin)
        {
            initSessionRequest(context);
        }
        else
            return false;
        // Runs after init so the key request is signed with the new session id. It still runs when
        // init failed and left the session null.
        submit3DESKeyRequest(context);
        if (autoLogin)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("UserId", uid);
                json.put("AutoLoginToken", token);
                String jsonStr = json.toString();
                String url = Constant.AUTO_LOGIN_URL;
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                HttpCommon http = new HttpCommon(url);
                addGlobalRequestValue(paramsMap, context, jsonStr);
                ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                        6);

                // On rejection this clears the stored user id to -1, the token and the current
                // user info. Later calls then see a logged-out state and skip auto-login until a
                // new token is saved. The result code is recorded on both paths.
                if (!csResult.isRequestOK())
                {
                    LoginManager.autoLoginResultCode = csResult.getResultCode();

                    setLoginUserId(context, -1);
                    setAutoLoginToken(context, null);
                    LoginManager.getInstance().setCurrentUserInfo(null);

                    return false;
                }
                LoginManager.autoLoginResultCode = csResult.getResultCode();

                String result = csResult.getResponseJson();
                JSONObject resultjson = new JSONObject(result);
                // The fields are written in this order, and getLong/getString throw on a missing
                // key. A missing later key therefore leaves the earlier values saved and the
                // method returns false through the catch.
                setLoginUserId(context, resultjson.getLong("userid"));
                setAutoLoginToken(context, resultjson.getString("AutoLoginToken"));
                setSessionId(resultjson.getString("SessionId"));
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Posts with a null body, which is signed as "". On success it decodes the Base64 Modulus and
     * Exponent into HttpCommon statics and saves the session id. Any rejection or exception leaves
     * the session null, which makes isReadyForNeedLoginRequest false.
     */
    private static void initSessionRequest(Context context)
    {
        try
        {
            String jsonStr = null;
            String url = Constant.INIT_SESSION_URL;
            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(url);
            addGlobalRequestValue(paramsMap, context, jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                    0);

            if (!csResult.isRequestOK())
                setSessionId(null);
            else
            {
                String result = csResult.getResponseJson();
                JSONObject resultjson = new JSONObject(result);
                HttpCommon.ModulusBytes = Base64.decode(resultjson.getString("Modulus"),
                        Base64.DEFAULT);
                HttpCommon.ExponentBytes = Base64.decode(resultjson.getString("Exponent"),
                        Base64.DEFAULT);
                setSessionId(resultjson.getString("SessionId"));
                resultjson.optInt("ForceVerifyId", -1);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            setSessionId(null);
        }
    }

    public static void submit3DESKeyRequest(Context context)
    {
        try
        {
            // The new 24-character key is put on HttpCommon before it is posted. It is reset to
            // null on rejection or exception.
            HttpCommon.RANDOM_DESEDE_KEY = getRandomString(24);
            JSONObject json = new JSONObject();
            json.put("Des3Key", HttpCommon.RANDOM_DESEDE_KEY);
            String jsonStr = json.toString();
            String url = Constant.SUBMIT_3DES_KEY_URL;

            HashMap<String, String> paramsMap = new HashMap<String, String>();
            HttpCommon http = new HttpCommon(url);
            addGlobalRequestValue(paramsMap, context, jsonStr);
            ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                    4);

            if (!csResult.isRequestOK())
            {
                HttpCommon.RANDOM_DESEDE_KEY = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            HttpCommon.RANDOM_DESEDE_KEY = null;
        }
    }


    /**
     * A HandlerThread that lowers its own priority to background before its looper starts.
     */
    public static class WorkThread extends HandlerThread
    {
        public WorkThread(String name)
        {
            super(name);
        }

        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            super.run();
        }
    }

    /**
     * Each call starts a new thread and replaces requestSessionRunnable. The first run comes after
     * 55 × 60 × 1000 = 3,300,000 ms.
     */
    public static void requestSessionTimer(final Context context)
    {
        WorkThread sWorkerThread = new WorkThread("request_session");
        sWorkerThread.start();
        final Handler handler = new Handler(sWorkerThread.getLooper());
        requestSessionRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Drops any queued copy first so that a run never leaves two posts pending.
                handler.removeCallbacks(requestSessionRunnable);
                // Blocks this worker thread for the whole handshake. Because the next post happens
                // afterwards, the interval is measured from the end of each run.
                requestNewSessionAndAutoLogin(context, true);

                handler.postDelayed(requestSessionRunnable, 55 * 60 * 1000);
            }
        };
        // 55分钟更新一次session+AutoLogin
        handler.postDelayed(requestSessionRunnable, 55 * 60 * 1000);
    }

    /**
     * Posts an empty body and returns only the server's OK flag; the stored session is not
     * changed.
     */
    public static boolean checkSession(Context context)
    {
        String jsonStr = "";
        String url = Constant.CHECK_SESSION_URL;
        HashMap<String, String> paramsMap = new HashMap<String, String>();
        HttpCommon http = new HttpCommon(url);
        addGlobalRequestValue(paramsMap, context, jsonStr);
        ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr,
                0);
        return csResult.isRequestOK();
    }

    /**
     * 在post前调用这个函数，添加全局统一的请求参数及签名
     * 
     * @param paramsMap 如果值为null，则不添加参数值
     * @param context 保持context对象
     * @param jsonParams post之前得到json串，参与md5签名，可以为null
     */
    public static void addGlobalRequestValue(HashMap<String, String> paramsMap, Context context,
            String jsonParams)
    {
        // A null map makes this a no-op, and a null body is signed as "".
        if (paramsMap == null)
            return;
        if (jsonParams == null)
            jsonParams = "";
        try
        {
            if (DivideVersion == null)
                DivideVersion = HttpCommon.utf8URLencode(HttpCommon.getApkVersion(context));
            if (SupPhone == null)
                SupPhone = HttpCommon.utf8URLencode(Build.MODEL);
            if (SupFirm == null)
                SupFirm = HttpCommon.utf8URLencode(Build.VERSION.RELEASE);
            if (LoginHelper.IMEI == null)
                IMEI = HttpCommon.utf8URLencode(CommonUtil.getIMEI(context));
            if (LoginHelper.IMSI == null)
                IMSI = HttpCommon.utf8URLencode(CommonUtil.getIMSI(context));
            if (CUID == null)
                CUID = HttpCommon.utf8URLencode(CommonUtil.getCUID(context));

            String sessionID = getSessionId();
            if (sessionID == null)
                sessionID = "";

            // The same values placed in the map below are concatenated into the signature text, so
            // map and signature stay consistent.
            String pid = HttpCommon.PID + "";
            paramsMap.put("PID", pid);
            paramsMap.put("MT", MT);
            paramsMap.put("DivideVersion", DivideVersion);
            paramsMap.put("SupPhone", SupPhone);
            paramsMap.put("SupFirm", SupFirm);
            paramsMap.put("IMEI", IMEI);
            paramsMap.put("IMSI", IMSI);
            paramsMap.put("SessionId", sessionID);
            paramsMap.put("CUID", CUID);
            paramsMap.put("ProtocolVersion", ProtocolVersion);

            // Fixed order: the signed fields, then the body, then REQUEST_KEY. The server must
            // rebuild the same string, so changing the order, the encoding or any field breaks
            // verification. If anything above throws, the exception is printed and the map has no
            // Sign entry.
            String data = pid + MT + DivideVersion + SupPhone + SupFirm + IMEI + IMSI + sessionID
                    + CUID + ProtocolVersion + jsonParams + REQUEST_KEY;
            String Sign = DigestUtil.md5Hex(data);

            paramsMap.put("Sign", Sign);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
