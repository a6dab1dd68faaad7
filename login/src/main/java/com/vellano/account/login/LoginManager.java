/*
 * Keeps one in-memory login state for the whole app and routes every account operation through it.
 * Whether a user counts as logged in depends only on whether mCurrentUserInfo is non-null, and
 * tryLogin and autoLogin are where that field is cleared or filled. tryLogin checks the network,
 * then the session, then tries auto-login, and finally visitor login when LoginConfig makes
 * visitor the default. Screens such as login, binding and password change are opened by Intent.
 * Callbacks are first stored in static fields of LoginHandler, where the launched activities can
 * reach them. Most other methods pass their arguments straight to LoginHandler or LoginHelper.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.vellano.account.login.model.CurrentUserInfo;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.ThreadUtil;

import java.lang.reflect.Constructor;

/**
 * 进行登录信息管理类 （单例）
 */
public class LoginManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static LoginManager instance = new LoginManager();

    /**
     * 当前的用户信息
     */
    private CurrentUserInfo mCurrentUserInfo = null;

    /**
     * Result codes passed to LoginHandler.LoginCallBack.onCallback, for example by loginForJs on
     * success.
     */
    public static final int LOGIN_RESULT_CODE_SUCCESS = 0;
    public static final int LOGIN_RESULT_CODE_FAIL = 1;

    /**
     * Use the same values, 0 and 1, as the login codes, so a code alone does not show which
     * operation produced it.
     */
    public static final int VISITOR_BIND_RESULT_CODE_SUCCESS = 0;
    public static final int VISITOR_BIND_RESULT_CODE_FAIL = 1;

    /**
     * 自动登录的操作结果码
     */
    public static int autoLoginResultCode = LOGIN_RESULT_CODE_SUCCESS;
    /**
     * 判断是否是新账号第一次登录
     */
    public static boolean isNewUserFirstLogin = false;
    /**
     * 是否已经进行了初始化配置，默认是false未配置
     */
    private boolean hasInitConfig = false;

    /**
     * Fully qualified class name read by getNewProgressDialog; null or empty means the plain
     * ProgressDialog is used.
     */
    private String progressDialogClassName = null;

    /**
     * 获取单例
     * @return
     */
    public static LoginManager getInstance(){
        return instance;
    }

    /**
     * 获取当前的账号信息
     * @return
     */
    public CurrentUserInfo getCurrentUserInfo() {
        return mCurrentUserInfo;
    }

    /**
     * 设置当前的账号信息
     * @param mCurrentUserInfo
     */
    public void setCurrentUserInfo(CurrentUserInfo mCurrentUserInfo) {
        this.mCurrentUserInfo = mCurrentUserInfo;
    }


    /**
     * 初始化配置，只执行一次，调用{@link LoginConfig#init(Context)}
     * @param context
     */
    public void init(Context context){
        // The flag is set before LoginConfig.init runs, so every later call returns without
        // configuring again.
        if( !hasInitConfig ){
            hasInitConfig = true;
            LoginConfig.init(context);
        }
    }

    /**
     * 尝试登录：已登录时检查会话，会话无效或未登录时进行自动登录，必要时游客登录
     * @param ctx
     * @return true:已经登录或登录成功, false:登录失败
     */
    synchronized public boolean tryLogin(Context ctx){
        // With no network the cached user is dropped, so hasLogined reports false until a later
        // attempt succeeds.
        if(!CommonUtil.isNetworkAvailable(ctx)){
            mCurrentUserInfo = null;
            return false;
        }

        // For example, with a cached user and a valid session this returns true with no request;
        // with no cached user it goes to auto-login and then maybe visitor login.
        if(hasLogined()){
            //会话仍然有效，不需要重新登录
            if (LoginHelper.checkSession(ctx)) {
                return true;
            }
            // An expired session falls back to auto-login, which replaces mCurrentUserInfo when it
            // succeeds.
            return autoLogin(ctx);
        }else{
            //未登录，尝试自动登录
            if(autoLogin(ctx)){
                return true;
            }
            // Visitor login is the last fallback and only applies when visitor is the configured
            // default.
            if(LoginConfig.isVisitorOnDefault){

                //登录默认为游客登录，并且已经绑定了，不能游客登录,则不进行登录
                if(LoginHandler.isVisitorBindPhone(ctx)){
                    // A visitor whose phone is already bound may not log in as visitor again, so
                    // the state is cleared and false returned.
                    mCurrentUserInfo = null;
                    return false;
                }
                return LoginHandler.visitorLogin(ctx);
            }
            return false;
        }
    }

    /**
     * 获取用户的昵称，若用户未登录，返回空 “”
     * @return
     */
    public String getNickName() {
        // A logged-out state gives an empty string rather than null, so callers can display the
        // result directly.
        if( mCurrentUserInfo==null ) return "";
        return mCurrentUserInfo.nickName;
    }
    /**
     * 获取用户的Session
     * @return
     */
    public String getSessionId()  {
        return LoginHelper.getSessionId();
    }

    /**
     * 获取用户的Id
     * @return
     */
    public long getUserId(Context ctx)  {
        return LoginHelper.getLoginUserId(ctx);
    }

    /**
     * 获取用户的91 Id
     * @return
     */
    public long getUser91Id(Context ctx)  {
        return LoginHelper.getLoginUser91Id(ctx);
    }

    /**
     * 登录
     * @param ctx 上下文
     * @param callBack 登录完成后的回调接口
     */
    public void login(Context ctx, LoginHandler.LoginCallBack callBack){
        login(ctx,callBack,null);
    }

    /**
     * 登录
     * @param ctx 上下文
     * @param callBack 登录完成后的回调接口
     * @param rCallback 注册接口回调类
     */
    public void login(Context ctx,LoginHandler.LoginCallBack callBack,LoginHandler.RegisterCallBack rCallback){
        // The callbacks go into static LoginHandler fields because the activity started below
        // cannot receive object references through the Intent. A null rCallback keeps whatever
        // register callback was stored earlier.
        LoginHandler.mLoginCallBack = callBack;
        if(rCallback!=null){
            LoginHandler.mRegisterCallBack = rCallback;
        }
        Intent i = new Intent();
        i.setClass(ctx, MainActivity.class);
        // Needed because ctx may be a non-Activity Context, and Android needs this flag to start
        // an activity from one.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必要
        ctx.startActivity(i);
    }

    /**
     * 登录，在后台线程中先尝试登录，失败时打开登录界面
     * @param ctx 上下文
     * @param callBack 登录完成后的回调接口
     */
    public void loginForJs(final Context ctx,final LoginHandler.LoginCallBack callBack){
        // tryLogin does network work, so it runs off the main thread. callBack.onCallback is
        // therefore called on that worker thread, not the UI thread.
        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                if(tryLogin(ctx)){
                    callBack.onCallback(LoginManager.LOGIN_RESULT_CODE_SUCCESS, 1);
                }else{
                    // 尝试自动登录失败，弹转登录界面
                    login(ctx, callBack);
                }
            }
        });
    }
    /**
     * 登出
     * @param ctx		当前Activity
     * @param mHandler	登录状态的Handler
     */
    public void logout(Activity ctx, Handler mHandler, LoginHandler.LogoutCallBack mLogoutCallBack){
        // The false argument asks LoginHandler not to keep the auto-login token; only
        // logoutAndKeepToken passes true.
        LoginHandler.logout(ctx, mHandler,false,mLogoutCallBack);
    }
    /**
     * 登出，注销
     * @param ctx	当前Context
     */
    public void logout(Context ctx){
        LoginHandler.logout(ctx, null,false,null);
    }

    /**
     * 登出，注销，保持AutoLoginToken
     * @param ctx	当前Context
     */
    public void logoutAndKeepToken(Context ctx){
        LoginHandler.logout(ctx, null,true,null);
    }
    /**
     * 登出，注销
     * @param ctx	当前Context
     */
    public void logoutOnThread(Context ctx, LoginHandler.LogoutCallBack callback){
        // Same arguments as logout(Context), but the logout is handed to
        // LoginHandler.logoutOnThread and the result reported through callback.
        LoginHandler.logoutOnThread(ctx, null,false,callback);
    }

    /**
     * 绑定手机号
     * @param ctx
     */
    public void bindPhone(Context ctx){
        Intent i = new Intent();
        i.setClass(ctx, RegisterOrBindActivity.class);
        // No FLAG_ACTIVITY_NEW_TASK is set here, unlike login, so ctx has to be an Activity for
        // startActivity to work.
        i.putExtra("type", RegisterOrBindActivity.TYPE_BIND_PHONE_NECESSARY);
        ctx.startActivity(i);
    }

    /**
     * 注册登录信息，设置昵称和头像
     * @param ctx
     */
    public void registerUserInfo(Context ctx){
        Intent i = new Intent();
        i.setClass(ctx, UserInfoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必要
        ctx.startActivity(i);
    }

    /**
     * 修改密码
     * @param ctx
     */
    public void changePwd(Context ctx){
        Intent i = new Intent();
        i.setClass(ctx, ChangePasswordActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//必要
        ctx.startActivity(i);
    }

    /**
     * 自动登录逻辑
     * @param ctx
     * @return
     */
    private boolean autoLogin(Context ctx){
        //自动登录的逻辑。。。
        if(LoginHelper.requestNewSessionAndAutoLogin(ctx, true)){
            // A positive user id loads full account info. Otherwise a visitor record is built
            // whose uid is the helper's value, for example 0 or negative.
            if (LoginHelper.getLoginUserId(ctx) > 0) {
                LoginHandler.initUserInfoOnLogin(ctx);
            }else{
                CurrentUserInfo userInfo = new CurrentUserInfo();
                userInfo.uid = LoginHelper.getLoginUserId(ctx);
                userInfo.isVisitor = true;
                LoginManager.getInstance().setCurrentUserInfo(userInfo);
            }
            return true;
        }
        return false;
    }

    /**
     * 是否登录
     * @return true ：是登录状态   false：是注销状态
     */
    public boolean hasLogined(){
        // Only the in-memory user counts; stored credentials are not checked here.
        if( mCurrentUserInfo != null)
            return true;
        return false;
    }

    /**
     * 是否绑定了手机号
     * @return
     */
    public boolean hasBindPhoneNumber(){
        // Both null and empty phone numbers count as not bound.
        if (mCurrentUserInfo!=null && !TextUtils.isEmpty(mCurrentUserInfo.phoneNumber)) {
            return true;
        }
        return false;
    }

    /**
     * 否允许自动登录
     * @return true ：允许  false：不允许
     */
    public boolean isAllowAutoLogin(Context ctx){
        // Auto-login is allowed only when a positive user id and a non-empty auto-login token are
        // both stored.
        if( LoginHelper.getLoginUserId(ctx) > 0 && !TextUtils.isEmpty(LoginHelper.getAutoLoginToken(ctx)) )
            return true;
        return false;
    }

    /**
     * 图片上传
     * @param ctx
     * @param mHandler
     * @param bitmap	图片Bitmap
     * @param type		图片类型
     * @return
     */
    public String upLoadUserHeadIcon(Context ctx,Handler mHandler,Bitmap bitmap,String type) {
        return LoginHandler.upLoadUserHeadIcon(ctx, mHandler, bitmap, type);
    }
    /**
     * 上传UserInfo到服务器
     * @param ctx		当前Activity
     * @param mHandler	登录状态的Handler
     * @return
     */
    public boolean updateUserInfo(Activity ctx,Handler mHandler){
        return LoginHandler.updateUserInfo(ctx, mHandler);
    }

    /**
     * 上传NickName到服务器
     * @param ctx			当前Activity
     * @param mHandler		登录状态的Handler
     * @param mNickName		需要更新的NickName
     * @return
     */
    public boolean updateNickName(Activity ctx,Handler  mHandler,String  mNickName){
        return LoginHandler.updateNickName(ctx, mHandler, mNickName);
    }

    /**
     * 获取用户第三方账号信息
     */
    public void initThirdPartBindInfo(Context ctx){
        LoginHandler.initThirdPartBindInfo(ctx);
    }
    /**
     * 第三方账号解绑接口
     * @param  mActivity	Activity
     * @param  mHandler		登录状态的Handler
     * @param  type			第三方账号类型
     */
    public void unbindThirdPartInfo(Activity mActivity,Handler mHandler,int type){
        LoginHandler.unbindThirdPartInfo(mActivity, mHandler, type);
    }


    /**
     * 判断当前用户是否是使用手机号登录
     * @return
     */
    public boolean isLoginByPhoneNumber(Context ctx){
        return LoginHelper.isLoginByPhone(ctx);
    }

    /**
     * QQ关联账号
     * @param mContext
     * @param newUid
     */
    public boolean qqBindOtherAccount(Context mContext,int newUid){
        return LoginHandler.qqBindOtherAccount(mContext, newUid);
    }


    /**
     * 是否有QQ绑定其它账号
     * @return true:已经绑定过  false:没绑定过
     */
    public boolean hasQQBindOtherAccount(Context mContext){
        return LoginHandler.hasQQBindOtherAccount(mContext);
    }


    /**
     * 游客绑定手机号
     * @param callBack
     */
    public void visitorBindPhone(Context ctx,LoginHandler.VisitorBindCallBack callBack){
        LoginHandler.mVisitorBindCallBack= callBack;
        Intent i = new Intent();
        i.setClass(ctx, RegisterOrBindActivity.class);
        i.putExtra("type", RegisterOrBindActivity.TYPE_VISITOR_BIND_PHONE);
        ctx.startActivity(i);
    }

    /**
     * 是否是游客身份
     * @param ctx
     * @return
     */
    public boolean isVisitor(Context ctx){
        // Either the cached user is flagged as a visitor, or, with visitor as the default, the
        // stored user id is negative even when no user is cached.
        if( (mCurrentUserInfo!=null && mCurrentUserInfo.isVisitor )
                || (LoginConfig.isVisitorOnDefault && LoginHelper.getLoginUserId(ctx)<0)){
            return true;
        }
        return false;
    }

    /**
     * 是否允许游客登录，{@link #visitorLogin(Context)}应该先调用该方法，判断是否允许游客登录
     * @param ctx
     * @return 该用户已经绑定了手机号，游客身份无法登录，返回false
     */
    public boolean allowVisitorLogin(Context ctx){
        //游客绑定了手机号，不允许游客登录
        if( LoginHandler.isVisitorBindPhone(ctx)){
            return false;
        }
        return true;
    }
    /**
     *  游客登录 <br>
     * @param ctx
     * @return false:游客绑定了手机号，不能游客登录，否则返回游客登录的结果
     */
    public boolean visitorLogin(Context ctx){

        // Checks the bind record first, so a visitor with a bound phone gets false without any
        // login request.
        if( !allowVisitorLogin(ctx)){
            return false;
        }
        return LoginHandler.visitorLogin(ctx);
    }

    /**
     * 设置用户注册回调
     * @param mRegisterCallBack 注册回调
     */
    public void setRegisterCallBack(LoginHandler.RegisterCallBack mRegisterCallBack) {
        LoginHandler.mRegisterCallBack = mRegisterCallBack;
    }

    /**
     * 当SDK中显示对话框时，自定义对话框
     * @param progressDialogClassName 进度框的全类名
     */
    public void setProgressDialogClassName(String progressDialogClassName) {
        this.progressDialogClassName = progressDialogClassName;
    }

    public ProgressDialog getNewProgressDialog(Context ctx){
        // The named class has to extend ProgressDialog and have a public constructor taking a
        // Context. Any exception, including a missing class, missing constructor or failed cast,
        // is printed and the plain dialog is returned.
        if( !TextUtils.isEmpty(progressDialogClassName)){
            try {
                Class<?> progressDialogClass = Class.forName(progressDialogClassName);
                //将Class里对应的数据转换成构造函数
                Constructor<?> con = progressDialogClass.getConstructor(Context.class);
                return (ProgressDialog)con.newInstance(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new ProgressDialog(ctx);
    }

    /**
     * 保存游客已经绑定手机号
     */
    public void saveVisitorBindRecord(Context ctx){
        // Records that the visitor has bound a phone; after this, allowVisitorLogin and tryLogin
        // refuse visitor login.
        LoginHandler.setVisitorHasBindPhone(ctx);
    }

    /**
     * 删除游客已经绑定手机号的记录
     * @param ctx
     */
    public void deleteVisitorBindRecord(Context ctx){
        // Removes that record, so visitor login becomes possible again.
        LoginHandler.cancelVisitorHasBindPhone(ctx);
    }

}
