/*
 * Runs one phone-number screen that registers an account, binds a phone to a third-party, existing
 * or visitor account, or resets a password, depending on the integer "type" extra. onCreate picks
 * the token source and which views show. The send button requests an SMS verification code and
 * then starts a one-second countdown through refreshRunnable on mHandler. The submit button checks
 * the phone, code and network, then calls one request method per type. Each request method builds
 * a JSON body on a ThreadUtil worker, posts it through HttpCommon, and hands the
 * ServerResultHeader back to the main thread through mHandler for toasts, stored credentials and
 * finish(); phoneNumber is the state shared between the click handlers and those workers.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellano.account.login.model.CurrentUserInfo;
import com.dian91.account.R;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisterOrBindActivity extends Activity {
    /**
     * Main-thread handler. Every worker result and every countdown tick is posted here, so view
     * changes happen on the UI thread; onDestroy removes only refreshRunnable from it.
     */
    private Handler mHandler = new Handler();

    /**
     * Countdown start, in ticks of one second. refreshRunnable shows every value from this down to
     * 0, so with 60 the resend button stays locked for 61 ticks.
     */
    private static final int SEND_CHECKCODE_LIMIT = 60;

    private EditText phoneNumberEditText;

    private EditText inputCheckCodeEditText;

    private TextView sendCheckCodeView;

    private TextView hasSendCheckCodeHint;

    private TextView title;

    private TextView skipView;

    private View userAgreementContainerView;

    private TextView forgetPasswordHint;

    /**
     * Remaining countdown value. It drops by one per tick and is reset to SEND_CHECKCODE_LIMIT
     * once it passes below 0, so the next code request counts from the full value again.
     */
    private int resendCheckCodeIndex = SEND_CHECKCODE_LIMIT;

    /**
     * Both click handlers write this from the phone field just before work starts. Worker threads
     * and the hint read it later, so it holds the number from the last click, not the field's
     * current text.
     */
    private String phoneNumber;

    private TextView bindPhoneNumberTextView;

    /**
     * Values 3 to 5 are also used, see the TYPE_ constants. Any other value gets no title or
     * visibility change in onCreate and no action on submit.
     */
    private int type; // 0注册, 1第三方绑定, 2忘记密码

    public static final int TYPE_REGISTER = 0;

    public static final int TYPE_THIRD_BIND_PHONE = 1;

    public static final int TYPE_FORGET_PASSWORD = 2;

    /**
     * Shares its token source, submit path and view setup with TYPE_BIND_PHONE_MANDATORY; the two
     * differ only in onBackPressed.
     */
    public static final int TYPE_BIND_PHONE_NECESSARY = 3;

    public static final int TYPE_VISITOR_BIND_PHONE = 4;

    /**
     * In this mode, leaving through back clears the login state, see onBackPressed.
     */
    public static final int TYPE_BIND_PHONE_MANDATORY = 5;

    /**
     * Sent only by thirdBindPhoneNumber. It comes from the intent in third-party mode and from the
     * stored auto-login token in the two bind-necessary modes, and stays null in all other modes.
     */
    private String registerToken;

    private EditText inputPasswordEditText;

    /**
     * Loading dialog shown while a code is requested or a visitor bind runs. It is cancelable, so
     * the user can close it if no result arrives.
     */
    private ProgressDialog mLoadingProgress;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_bind);

        // A missing extra falls back to register mode.
        type = getIntent().getIntExtra("type", TYPE_REGISTER);

        if (type == TYPE_THIRD_BIND_PHONE) {
            registerToken = getIntent().getStringExtra("RegisterToken");
        } else if (type == TYPE_BIND_PHONE_NECESSARY || type == TYPE_BIND_PHONE_MANDATORY) {
            registerToken = LoginHelper.getAutoLoginToken(this);
        }

        title = (TextView) findViewById(R.id.top_pannel_register);
        skipView = (TextView) findViewById(R.id.top_pannel_skip);
        hasSendCheckCodeHint = (TextView) findViewById(R.id.send_check_code_hint);

        phoneNumberEditText = (EditText) findViewById(R.id.input_user_name);
        inputCheckCodeEditText = (EditText) findViewById(R.id.input_check_code);
        inputPasswordEditText = (EditText) findViewById(R.id.input_password);

        sendCheckCodeView = (TextView) findViewById(R.id.send_check_code);
        bindPhoneNumberTextView = (TextView) findViewById(R.id.bind_phone_number);

        userAgreementContainerView = findViewById(R.id.user_agreement_container);
        forgetPasswordHint = (TextView) findViewById(R.id.forget_password_hint);

        // On small screens the agreement container loses its top margin. The cast requires the
        // container's parent to be a LinearLayout.
        if (CommonUtil.isSmallScreen(this)) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) userAgreementContainerView
                    .getLayoutParams();
            lp.topMargin = 0;
            userAgreementContainerView.setLayoutParams(lp);
        }

        // Submit. The checks run in the order phone, code, network; the first failure shows a
        // toast and stops. Only after all three pass does the type pick the request. The password
        // is checked later, inside the register, visitor and reset paths, not here.
        bindPhoneNumberTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumberEditText.getText().toString();
                if (!LoginHelper.isValidPhoneNumber(phoneNumber)) {
                    Toast.makeText(getApplicationContext(),
                            R.string.account_input_right_phone, Toast.LENGTH_LONG).show();
                } else if (TextUtils.isEmpty(inputCheckCodeEditText.getText().toString())) {
                    Toast.makeText(getApplicationContext(),
                            R.string.account_input_right_checkcode, Toast.LENGTH_LONG).show();
                } else if (!CommonUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.loginsdk_net_err, Toast.LENGTH_SHORT)
                            .show();
                } else if (type == TYPE_THIRD_BIND_PHONE) {
                    thirdBindPhoneNumber();
                } else if (type == TYPE_BIND_PHONE_NECESSARY || type == TYPE_BIND_PHONE_MANDATORY) {
                    bindPhoneNumber();
                } else if (type == TYPE_FORGET_PASSWORD) {
                    resetPassword();
                } else if (type == TYPE_REGISTER) {
                    registerPhoneNumber();
                } else if (type == TYPE_VISITOR_BIND_PHONE) {
                    visitorBindPhoneNumber();
                }
            }
        });

        // Request a code. The button is made unclickable before the worker starts, so more taps do
        // not queue more sends. The failure path unlocks it again, and the success path hands it
        // to the countdown.
        sendCheckCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumberEditText.getText().toString();
                if (!LoginHelper.isValidPhoneNumber(phoneNumber)) {
                    Toast.makeText(getApplicationContext(),
                            R.string.account_input_right_phone, Toast.LENGTH_LONG).show();
                } else if (!CommonUtil.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.loginsdk_net_err, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    sendCheckCodeView.setClickable(false);
                    getCheckCodeOnBackground();
                }
            }
        });

        // The back arrow goes through onBackPressed, so the cleanup for mandatory mode runs here
        // as well.
        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Opens RegisterInfoActivity with the configured agreement URL. Any exception while
        // starting it is printed and ignored.
        findViewById(R.id.user_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setClass(RegisterOrBindActivity.this, RegisterInfoActivity.class);
                    intent.putExtra("url", LoginConfig.register_info_url);
                    intent.putExtra("title", "用户协议");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // View setup for each type. Register and visitor modes show the password field, and show
        // the agreement only when register_info_url is non-empty. Reset mode shows the password
        // field, plus a hint when thirdPartLoginType is THIRD_PART_LOGIN_91. Third-party mode
        // keeps the layout's title and skip button.
        if (type == TYPE_REGISTER) {
            title.setText(getString(R.string.account_register));
            inputPasswordEditText.setVisibility(View.VISIBLE);
            skipView.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(LoginConfig.register_info_url)) {
                userAgreementContainerView.setVisibility(View.VISIBLE);
            }
        } else if (type == TYPE_FORGET_PASSWORD) {
            title.setText(getString(R.string.account_reset_pwd));
            inputPasswordEditText.setVisibility(View.VISIBLE);
            skipView.setVisibility(View.INVISIBLE);
            userAgreementContainerView.setVisibility(View.INVISIBLE);
            if (LoginConfig.thirdPartLoginType == LoginConfig.THIRD_PART_LOGIN_91) {
                forgetPasswordHint.setVisibility(View.VISIBLE);
            }
        } else if (type == TYPE_THIRD_BIND_PHONE) {
            userAgreementContainerView.setVisibility(View.INVISIBLE);
        } else if (type == TYPE_BIND_PHONE_NECESSARY || type == TYPE_BIND_PHONE_MANDATORY) {
            userAgreementContainerView.setVisibility(View.INVISIBLE);
            skipView.setVisibility(View.INVISIBLE);
        } else if (type == TYPE_VISITOR_BIND_PHONE) {
            title.setText("绑定手机号");
            inputPasswordEditText.setVisibility(View.VISIBLE);
            skipView.setVisibility(View.INVISIBLE);
            if (!TextUtils.isEmpty(LoginConfig.register_info_url)) {
                userAgreementContainerView.setVisibility(View.VISIBLE);
            }
        }

        // The dialog is created after the views. getCheckCodeOnBackground and
        // visitorBindPhoneNumber call show() on it, so it must exist before any click.
        mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
        mLoadingProgress.setMessage(getString(R.string.account_loading));
        mLoadingProgress.setCancelable(true);
    }

    @Override
    public void onBackPressed() {
        // finish() after a successful bind does not pass through this method, so only leaving by
        // back clears the login state in mandatory mode.
        if (type == TYPE_BIND_PHONE_MANDATORY) {
            LoginHandler.cleanLoginState(this);
        }
        super.onBackPressed();
    }

    /**
     * Called after a failed code request so the user can try again; the text and background are
     * left unchanged.
     */
    private void changeToSendCheckCodeState() {
        sendCheckCodeView.setClickable(true);
    }

    /**
     * Starts the resend countdown after a code was sent. With useToast, a toast confirms the send
     * and the hint is hidden. Otherwise the hint shows the number masked: 13800001111 becomes
     * 138****1111, which is the first three digits, four stars, then the digits from index 7 on. A
     * number that fails isValidPhoneNumber is shown unmasked. Posting refreshRunnable shows the
     * first tick straight away.
     */
    private void changeToInputCheckCodeState(String phone, boolean useToast) {
        if (useToast) {
            Toast.makeText(this, "验证码已发送", Toast.LENGTH_LONG).show();
            hasSendCheckCodeHint.setVisibility(View.GONE);
        } else {
            hasSendCheckCodeHint.setText(getString(R.string.account_send_checkcode_to)
                    + (LoginHelper.isValidPhoneNumber(phone) ? (phone.substring(0, 3) + "****" + phone
                            .substring(7)) : phone));
            hasSendCheckCodeHint.setVisibility(View.VISIBLE);
        }
        sendCheckCodeView.setClickable(false);
        mHandler.post(refreshRunnable);
    }

    private void getCheckCodeOnBackground() {
        // Shown on the UI thread before the worker starts; both result paths dismiss it.
        mLoadingProgress.show();

        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    // The country code is fixed at 86 in every request body built in this class.
                    json.put("phonecountrycode", "86");
                    json.put("phonenumber", phoneNumber);
                    final String jsonStr = json.toString();
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    final HttpCommon http = new HttpCommon(
                            "https://api.example/account/SendVerifyCode");
                    // addGlobalRequestValue fills paramsMap from the context and jsonStr, and the
                    // same jsonStr is then sent as the body.
                    LoginHelper.addGlobalRequestValue(paramsMap, getApplicationContext(), jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap,
                            jsonStr, 5);

                    // Results are applied on the main thread. On failure the server's message is
                    // shown and the send button is unlocked.
                    if (!csResult.isRequestOK()) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingProgress != null) {
                                    mLoadingProgress.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), csResult.getResultMessage(),
                                        Toast.LENGTH_LONG).show();
                                changeToSendCheckCodeState();
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mLoadingProgress != null) {
                                    mLoadingProgress.dismiss();
                                }
                                // Passing true gives the toast confirmation and hides the
                                // masked-number hint.
                                changeToInputCheckCodeState(phoneNumber, true);
                            }
                        });
                    }

                } catch (Exception e) {
                    // An exception from building the body or from the request is only printed, and
                    // nothing is posted back to the main thread.
                    e.printStackTrace();
                }
            }
        });
    }

    private void thirdBindPhoneNumber() {
        // Both buttons are disabled for the request and enabled again after a server failure or a
        // response that cannot be parsed. A success finishes the activity without enabling them.
        bindPhoneNumberTextView.setEnabled(false);
        skipView.setEnabled(false);
        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                try {
                    // The session is prepared before the body is built. Register and reset do the
                    // same, while the plain phone bind uses isReadyForNeedLoginRequest instead.
                    LoginHelper.readyForNeedSessionRequest(RegisterOrBindActivity.this);
                    JSONObject json = new JSONObject();
                    json.put("registertoken", registerToken);
                    json.put("phonecountrycode", "86");
                    json.put("phonenumber", phoneNumber);
                    // The code is read from the EditText on the worker thread, at send time, not
                    // at click time.
                    json.put("validatecode", inputCheckCodeEditText.getText().toString());

                    final String jsonStr = json.toString();
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    final HttpCommon http = new HttpCommon(
                            "https://api.example/account/ThirdPartRegister");
                    LoginHelper.addGlobalRequestValue(paramsMap, getApplicationContext(), jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap,
                            jsonStr, 6);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The failure toast adds the server's result code after its message.
                            if (!csResult.isRequestOK()) {
                                bindPhoneNumberTextView.setEnabled(true);
                                skipView.setEnabled(true);
                                Toast.makeText(
                                        getApplicationContext(),
                                        csResult.getResultMessage() + " resultCode =  "
                                                + csResult.getResultCode(), Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    // A success response must hold userid, SessionId and
                                    // AutoLoginToken, which are stored as session id, user id and
                                    // auto-login token before finish(). A missing key throws, is
                                    // printed, and enables the buttons again so the user can
                                    // retry.
                                    String result = csResult.getResponseJson();
                                    JSONObject resultjson = new JSONObject(result);
                                    long uid = resultjson.getLong("userid");
                                    String sKey = resultjson.getString("SessionId");
                                    String autoLoginToken = resultjson.getString("AutoLoginToken");
                                    LoginHelper.setSessionId(sKey);
                                    LoginHelper.setLoginUserId(RegisterOrBindActivity.this, uid);
                                    LoginHelper.setAutoLoginToken(RegisterOrBindActivity.this,
                                            autoLoginToken);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    bindPhoneNumberTextView.setEnabled(true);
                                    skipView.setEnabled(true);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void bindPhoneNumber() {
        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns silently when not ready for a request that needs a login, so no
                    // toast or UI change follows.
                    if (!LoginHelper.isReadyForNeedLoginRequest(RegisterOrBindActivity.this)) {
                        return;
                    }
                    JSONObject json = new JSONObject();
                    // This endpoint uses the keys newcountrycode and newnumber instead of
                    // phonecountrycode and phonenumber, and sends no token or password.
                    json.put("newcountrycode", "86");
                    json.put("newnumber", phoneNumber);
                    json.put("validatecode", inputCheckCodeEditText.getText().toString());

                    final String jsonStr = json.toString();
                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    final HttpCommon http = new HttpCommon(
                            "https://api.example/account/BindUserPhone");
                    LoginHelper.addGlobalRequestValue(paramsMap, getApplicationContext(), jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap,
                            jsonStr, 6);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (!csResult.isRequestOK()) {
                                Toast.makeText(getApplicationContext(), csResult.getResultMessage(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                try {
                                    // Success only updates the in-memory phone number of the
                                    // current user object; no credentials change here. If
                                    // getCurrentUserInfo returns null, the exception is printed
                                    // and the activity stays open with no toast.
                                    CurrentUserInfo userInfo = LoginManager.getInstance()
                                            .getCurrentUserInfo();
                                    userInfo.phoneNumber = phoneNumber;
                                    Toast.makeText(getApplicationContext(),
                                            R.string.account_bind_success, Toast.LENGTH_LONG).show();
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void registerPhoneNumber() {
        // The password is checked on the UI thread before any work. An invalid one shows the hint
        // from getPasswordErrorHint, and nothing is sent.
        final String pwd = inputPasswordEditText.getText().toString();
        if (!LoginHelper.isValidPassword(pwd)) {
            Toast.makeText(getApplicationContext(), LoginHelper.getPasswordErrorHint(pwd),
                    Toast.LENGTH_LONG).show();
            return;
        }
        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                try {
                    // onSubmit is called from the worker thread, while onFail and onSuccess below
                    // run on the main thread; a callback that touches views has to allow for this.
                    if (LoginHandler.mRegisterCallBack != null) {
                        LoginHandler.mRegisterCallBack.onSubmit();
                    }
                    LoginHelper.readyForNeedSessionRequest(getApplicationContext());
                    JSONObject json = new JSONObject();
                    json.put("phonecountrycode", "86");
                    json.put("phonenumber", phoneNumber);
                    json.put("validatecode", inputCheckCodeEditText.getText().toString());
                    json.put("password", pwd);
                    final String jsonStr = json.toString();

                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    final HttpCommon http = new HttpCommon(
                            "https://api.example/account/Register");
                    LoginHelper.addGlobalRequestValue(paramsMap, getApplicationContext(), jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap,
                            jsonStr, 6);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!csResult.isRequestOK()) {
                                    Toast.makeText(getApplicationContext(),
                                            csResult.getResultMessage(), Toast.LENGTH_LONG).show();
                                    if (LoginHandler.mRegisterCallBack != null) {
                                        LoginHandler.mRegisterCallBack.onFail();
                                    }
                                } else {
                                    // onSuccess fires before the response is parsed, so it is
                                    // reported even when a key is missing and the parse below
                                    // throws.
                                    if (LoginHandler.mRegisterCallBack != null) {
                                        LoginHandler.mRegisterCallBack.onSuccess();
                                    }

                                    String result = csResult.getResponseJson();
                                    JSONObject resultjson = new JSONObject(result);
                                    long uid = resultjson.getLong("userid");
                                    String sKey = resultjson.getString("SessionId");
                                    String autoLoginToken = resultjson.getString("AutoLoginToken");
                                    LoginHelper.setSessionId(sKey);
                                    LoginHelper.setLoginUserId(RegisterOrBindActivity.this, uid);
                                    LoginHelper.setAutoLoginToken(RegisterOrBindActivity.this,
                                            autoLoginToken);

                                    // Set after the credentials are stored. The activity then
                                    // opens UserInfoActivity with isShowChangeUserHeader true and
                                    // finishes, so back does not return to this screen.
                                    LoginManager.isNewUserFirstLogin = true;

                                    Intent intent = new Intent();
                                    intent.setClass(RegisterOrBindActivity.this,
                                            UserInfoActivity.class);
                                    intent.putExtra(
                                            "isShowChangeUserHeader",
                                            true);
                                    startActivity(intent);
                                    finish();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    private void visitorBindPhoneNumber() {
        // The same password check as in registration, done before the dialog is shown.
        final String pwd = inputPasswordEditText.getText().toString();
        if (!LoginHelper.isValidPassword(pwd)) {
            Toast.makeText(getApplicationContext(), LoginHelper.getPasswordErrorHint(pwd),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The dialog shown here is passed to LoginHandler.visitorBind along with mHandler; nothing
        // in this class dismisses it on this path.
        mLoadingProgress.show();
        ThreadUtil.executeMore(new Runnable() {

            @Override
            public void run() {
                // The worker only delegates. The request and any later UI update happen inside
                // visitorBind, which receives the handler it needs to post back to the main
                // thread.
                LoginHandler.visitorBind(RegisterOrBindActivity.this, mHandler, mLoadingProgress,
                        phoneNumber, inputCheckCodeEditText.getText().toString(), pwd);
            }
        });
    }
    
    
    /**
     * 重置密码
     */
    private void resetPassword() {
        // The same password check as in registration. An invalid password stops the reset before
        // any request.
        final String pwd = inputPasswordEditText.getText().toString();
        if (!LoginHelper.isValidPassword(pwd)) {
            Toast.makeText(getApplicationContext(), LoginHelper.getPasswordErrorHint(pwd),
                    Toast.LENGTH_LONG).show();
            return;
        }

        ThreadUtil.executeMore(new Runnable() {
            @Override
            public void run() {
                try {
                    LoginHelper.readyForNeedSessionRequest(RegisterOrBindActivity.this);
                    JSONObject json = new JSONObject();
                    json.put("phonecountrycode", "86");
                    json.put("phonenumber", phoneNumber);
                    json.put("validatecode", inputCheckCodeEditText.getText().toString());
                    // The reset endpoint takes the password under the key newpassword.
                    json.put("newpassword", pwd);
                    final String jsonStr = json.toString();

                    HashMap<String, String> paramsMap = new HashMap<String, String>();
                    final HttpCommon http = new HttpCommon(
                            "https://api.example/account/Resetpassword");
                    LoginHelper.addGlobalRequestValue(paramsMap, getApplicationContext(), jsonStr);
                    final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap,
                            jsonStr, 6);

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (!csResult.isRequestOK()) {
                                Toast.makeText(getApplicationContext(), csResult.getResultMessage(),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(RegisterOrBindActivity.this,
                                        R.string.account_reset_pwd_success, Toast.LENGTH_LONG)
                                        .show();
                                // After a successful reset, LoginManager starts a login with this
                                // activity and a null second argument, then this screen finishes.
                                LoginManager.getInstance().login(RegisterOrBindActivity.this, null);
                                finish();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 刷新发送验证码倒计时
     */
    Runnable refreshRunnable = new Runnable() {
        // While the count is 0 or more, each tick shows "resend (n)", schedules the next tick one
        // second ahead and counts down. Starting from 60, the ticks show 60, 59, … 0. The 62nd
        // tick, with the count at -1, restores the resend text, the clickable background and
        // clickability, resets the count to 60 and schedules nothing more.
        @Override
        public void run() {
            if (resendCheckCodeIndex >= 0) {
                sendCheckCodeView
                        .setText(getString(R.string.account_resend_checkcode_2) + "("
                                + resendCheckCodeIndex + ")");
                refreshResendCheckCodeTextView();
                sendCheckCodeView.setBackgroundResource(R.drawable.login_send_checkcode_unable);
                resendCheckCodeIndex--;
            } else {
                sendCheckCodeView.setText(getString(R.string.account_resend_checkcode));
                sendCheckCodeView.setBackgroundResource(R.drawable.login_send_checkcode_selector);
                sendCheckCodeView.setClickable(true);
                resendCheckCodeIndex = SEND_CHECKCODE_LIMIT;
            }
        }
    };

    /**
     * Schedules the next tick one second later on mHandler; only refreshRunnable calls this.
     */
    private void refreshResendCheckCodeTextView() {
        mHandler.postDelayed(refreshRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending countdown tick so none touches the views after destruction. Results
        // already posted by workers are not removed.
        mHandler.removeCallbacks(refreshRunnable);
    }
}
