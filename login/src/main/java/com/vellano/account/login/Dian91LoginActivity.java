/*
 * Shows the 91 account form. Back only finishes. Submit first checks that both fields are filled,
 * and empty input stops with a toast before any dialog or thread starts. It then shows the
 * progress dialog and, on a worker thread, sends the name and password under LOGIN_TYPE_91 to
 * LoginHandler.loginForThirdApp, together with this Activity, the main-thread Handler and the
 * dialog.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dian91.account.R;
import com.felink.sdk.common.ThreadUtil;

import org.json.JSONObject;

/**
 * 91账号登录，以账号类型1提交 user91name 和 pass91word
 */
public class Dian91LoginActivity extends Activity {

    /**
     * Created on the main thread with the Activity, so whatever loginForThirdApp posts to it runs
     * there.
     */
    private Handler mHandler = new Handler();
    private ProgressDialog mLoadingProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dian91_login);

        // One dialog per screen, reused by every submit.
        mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
        mLoadingProgress.setMessage(getString(R.string.account_login_loading));
        final EditText userNameEditText = (EditText) findViewById(R.id.input_user_name);
        final EditText passwordEditText = (EditText) findViewById(R.id.input_password);

        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.submit_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read on the UI thread at click time and captured as finals, so the worker never
                // touches the views.
                final String name = userNameEditText.getText().toString();
                final String password = passwordEditText.getText().toString();
                // isEmpty only tests for null or length 0, so whitespace counts as filled.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(password)) {
                    Toast.makeText(getApplicationContext(), R.string.account_input_right_info, Toast.LENGTH_SHORT).show();
                    return;
                }
                mLoadingProgress.show();
                ThreadUtil.executeMore(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject info = new JSONObject();
                            info.put("user91name", name);
                            info.put("pass91word", password);
                            // Unlike the web login, no URL is passed here.
                            LoginHandler.loginForThirdApp(Dian91LoginActivity.this, mHandler, mLoadingProgress, info, Constant.LOGIN_TYPE_91);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
