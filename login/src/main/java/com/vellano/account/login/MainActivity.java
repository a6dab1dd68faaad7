/*
 * Login screen opened by LoginManager.login, which stores the result callback in LoginHandler
 * before starting it. It pre-fills the stored phone number and password. Submitting runs the
 * username/password login on a worker thread through LoginHandler, handing it the main-thread
 * Handler and the shared progress dialog. LoginConfig.thirdPartLoginType chooses one of three
 * layouts for third-party login: hidden, SDK-based with activity results handled here, or
 * web-based. The screen closes itself on resume once a non-visitor user is logged in, and clears
 * LoginHandler's callbacks when destroyed.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dian91.account.R;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.ThreadUtil;

/**
 * 通过 LoginManager.getInstance().login(this, callBack);
 * 的方式启动该Activity，用户进行登录，成功后，或失败后，都会回调callBack；
 */
public class MainActivity extends Activity {

    private EditText userNameEditText;
    private EditText passwordEditText;

    /**
     * Created in initViews and passed to LoginHandler and ThirdPartLoginHandler calls; dismissed
     * in onDestroy.
     */
    public ProgressDialog mLoadingProgress;
    /**
     * Created while the activity is built on the main thread, so work posted to it from background
     * logins runs on the UI thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activty);
        // initViews must run first because initThirdPartLogin passes mLoadingProgress, which is
        // still null before initViews.
        initViews();
        initThirdPartLogin();
    }

    private void initViews(){

        // Obtained through LoginManager so a dialog class set with setProgressDialogClassName is
        // used here too.
        mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
        mLoadingProgress.setMessage(getString(R.string.account_login_loading));
        mLoadingProgress.setCancelable(true);

        userNameEditText = (EditText)findViewById(R.id.input_user_name);
        passwordEditText = (EditText)findViewById(R.id.input_password);

        String phoneNumber = LoginHelper.getPhoneNumber(this);
        String phoneNumberPwd = LoginHelper.getPhoneNumberPwd(this);
        // Fields stay empty when nothing is stored, so the hint stays visible.
        if(!TextUtils.isEmpty(phoneNumber)){
            userNameEditText.setText(phoneNumber);
        }
        // This is the same condition the submit handler uses to pick the login path that also
        // accepts 91 accounts.
        if(LoginConfig.thirdPartLoginType==LoginConfig.THIRD_PART_LOGIN_91 || LoginConfig.isSupport91AccountOnMainLogin){
            userNameEditText.setHint("手机号\\91账号");
        }
        if(!TextUtils.isEmpty(phoneNumberPwd)){
            passwordEditText.setText(phoneNumberPwd);
        }

        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.top_pannel_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RegisterOrBindActivity.class);
                intent.putExtra("type", RegisterOrBindActivity.TYPE_REGISTER);
                MainActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.forget_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, RegisterOrBindActivity.class);
                intent.putExtra("type", RegisterOrBindActivity.TYPE_FORGET_PASSWORD);
                MainActivity.this.startActivity(intent);
            }
        });

        findViewById(R.id.submit_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network before reading the fields, so an offline user sees the
                // network error even with empty input.
                if(!CommonUtil.isNetworkAvailable(getApplicationContext())){
                    Toast.makeText(getApplicationContext(),R.string.loginsdk_net_err,Toast.LENGTH_SHORT).show();
                    return;
                }

                final String name = userNameEditText.getText().toString();
                final String password = passwordEditText.getText().toString();
                // Both fields must be non-empty; no other format check is done here.
                if(TextUtils.isEmpty(name) || TextUtils.isEmpty(password)){
                    Toast.makeText(getApplicationContext(),R.string.account_input_right_info ,Toast.LENGTH_SHORT).show();
                    return;
                }

                // Shown on the main thread before the background work starts; the same dialog
                // object is passed to the LoginHandler call.
                mLoadingProgress.show();
                ThreadUtil.executeMore(new Runnable() {
                    @Override
                    public void run() {
                        if(LoginConfig.thirdPartLoginType==LoginConfig.THIRD_PART_LOGIN_91 || LoginConfig.isSupport91AccountOnMainLogin){
                            // Input that passes isValidPhoneNumber goes to one LoginHandler entry
                            // point and any other input to the other, so the first attempt matches
                            // what the name looks like.
                            if(LoginHelper.isValidPhoneNumber(name)){
                                LoginHandler.loginByPhoneNumberOr91(MainActivity.this, mHandler, mLoadingProgress, name, password);
                            }else{
                                LoginHandler.loginBy91OrPhoneNumber(MainActivity.this, mHandler, mLoadingProgress, name, password);
                            }
                        }else{
                            // This call takes its arguments in a different order from the two
                            // calls above.
                            LoginHandler.loginByPhoneNumber(MainActivity.this, name, password,
                                    mHandler, mLoadingProgress);
                        }
                    }
                });
            }
        });

        // 不使用第三方登录，不显示第三方登录板块
        if( LoginConfig.thirdPartLoginType == LoginConfig.THIRD_PART_LOGIN_NONE ){
            // With third-party login off, the whole panel is hidden and no buttons are wired.
            findViewById(R.id.other_login_pannel).setVisibility(View.GONE);
        }/* SDK方式登录，显示QQ、微信、微博登录 */
        else if( LoginConfig.thirdPartLoginType == LoginConfig.THIRD_PART_LOGIN_SSO ){
            // SDK mode hides the extra web-only entries and wires only the three SDK buttons.
            findViewById(R.id.login_baidu).setVisibility(View.GONE);
            findViewById(R.id.login_more_textview).setVisibility(View.GONE);
            findViewById(R.id.login_more_container).setVisibility(View.GONE);

            findViewById(R.id.login_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.loginQQ(MainActivity.this);
                }
            });
            findViewById(R.id.login_wx).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.loginWeiXin(MainActivity.this);
                }
            });
            findViewById(R.id.lgoin_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.loginWB(MainActivity.this, mHandler, mLoadingProgress);
                }
            });
        }/* 网页方式登录，显示网页方式登录的板块 */
        else if( LoginConfig.thirdPartLoginType == LoginConfig.THIRD_PART_LOGIN_91 ){
            // In web mode most buttons open a web login with a Constant login type, but the WeChat
            // button still uses the same loginWeiXin call as SDK mode.
            findViewById(R.id.login_qq).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.startCommonWebLoginActivity(MainActivity.this, Constant.LOGIN_TYPE_QQ);
                }
            });
            findViewById(R.id.login_wx).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.loginWeiXin(MainActivity.this);
                }
            });
            findViewById(R.id.lgoin_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.startCommonWebLoginActivity(MainActivity.this, Constant.LOGIN_TYPE_WB);
                }
            });
            findViewById(R.id.login_more_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The "more" label hides itself and reveals the container holding the extra
                    // providers.
                    v.setVisibility(View.GONE);
                    findViewById(R.id.login_more_container).setVisibility(View.VISIBLE);
                }
            });
            findViewById(R.id.login_renren).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.startCommonWebLoginActivity(MainActivity.this, Constant.LOGIN_TYPE_RR);
                }
            });
            findViewById(R.id.login_qq_weibo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.startCommonWebLoginActivity(MainActivity.this, Constant.LOGIN_TYPE_TWB);
                }
            });
            findViewById(R.id.login_baidu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThirdPartLoginHandler.startBaiduWebLoginActivity(MainActivity.this);
                }
            });
        }

        // The terms block is shown only when both URLs are configured; otherwise it keeps its
        // layout visibility and its links get no listeners.
        if( !TextUtils.isEmpty(LoginConfig.login_service_url) && !TextUtils.isEmpty(LoginConfig.login_privacy_url) ){
            findViewById(R.id.login_info).setVisibility(View.VISIBLE);

            findViewById(R.id.login_service_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, RegisterInfoActivity.class);
                    intent.putExtra("url", LoginConfig.login_service_url);
                    intent.putExtra("title", getString(R.string.login_service_info));
                    MainActivity.this.startActivity(intent);
                }
            });

            findViewById(R.id.login_privacy_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(MainActivity.this, RegisterInfoActivity.class);
                    intent.putExtra("url", LoginConfig.login_privacy_url);
                    intent.putExtra("title", getString(R.string.login_privacy_info));
                    MainActivity.this.startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //如果已经登录，并且不是游客，则关闭该界面
        if(LoginManager.getInstance().hasLogined() && !LoginManager.getInstance().isVisitor(this) ){
            finish();
        }
    }
    /**
     * SDK中初始化三方登录<br>
     * 只在配置了使用三方登录的情况下，初始化微信登录
     */
    private void initThirdPartLogin() {
        // Nothing is initialized when third-party login is off.
        if( LoginConfig.thirdPartLoginType==LoginConfig.THIRD_PART_LOGIN_NONE ){
            return;
        }
        // WeChat is set up in both SDK and web modes, matching the button wiring in initViews.
        ThirdPartLoginHandler.initWXLogin(this);

        /* SDK方式登录，还需要初始化QQ */
        if(  LoginConfig.thirdPartLoginType== LoginConfig.THIRD_PART_LOGIN_SSO ){
            ThirdPartLoginHandler.initQQLogin(this, mHandler, mLoadingProgress);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* SDK方式登录，需要处理QQ和微博的登录结果 */
        if(  LoginConfig.thirdPartLoginType== LoginConfig.THIRD_PART_LOGIN_SSO ){
            // QQ
            ThirdPartLoginHandler.onLoginQQResult(requestCode, resultCode, data);
            // In SDK mode the QQ result is handled before the superclass call and the Weibo result
            // after it, and both handlers receive every result.
            super.onActivityResult(requestCode, resultCode, data);
            // 微博
            ThirdPartLoginHandler.onLoginWBResult(requestCode, resultCode, data);
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the callbacks stored in LoginHandler when the screen goes away. The dialog is
        // dismissed so it does not outlive its window.
        LoginHandler.cleanCallBack();
        mLoadingProgress.dismiss();
    }
}
