/*
 * Initialises the login SDK, then builds one screen with an answer text view, a login button and a
 * pay button. Each button calls the SDK with a callback, and both callbacks route their answer
 * through show(). Init runs first in onCreate, before either button exists, so every click finds
 * it done. ExampleRun finds the buttons by their index in the layout, so the add order matters.
 */
package com.vellano.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellano.account.login.LoginHandler;
import com.vellano.account.login.LoginManager;
import com.vellano.account.pay.PayHandler;
import com.vellano.account.pay.PayManager;

/**
 * The host's part: init the SDK, offer login and pay, and show what they answered.
 */
public class LauncherActivity extends Activity {

    /**
     * Child 0 of the layout; it holds the latest login or pay answer and starts with the
     * not-logged-in text.
     */
    private TextView answerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginManager.getInstance().init(this);

        answerView = new TextView(this);
        answerView.setText("未登录");
        Button login = new Button(this);
        login.setText("登录");
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginManager.getInstance().login(LauncherActivity.this, new LoginHandler.LoginCallBack() {
                    @Override
                    public void onCallback(int result, int resultCode) {
                        // The nickname is read when the callback runs, so it shows whatever
                        // LoginManager holds after this login.
                        show("登录结果：" + result + "，" + resultCode + "，" + LoginManager.getInstance().getNickName());
                    }
                });
            }
        });
        // Each click builds a new order id, "order-" plus the click's millisecond time, and asks
        // for 6f, the amount in the button's label.
        Button pay = new Button(this);
        pay.setText("购买VIP会员（6元）");
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the order id and its sign come from the host's own server
                PayManager.getInstance().pay(LauncherActivity.this, "VIP会员", 6f, "order-" + System.currentTimeMillis(),
                        "example-sign", new PayHandler.PayCallBack() {
                            @Override
                            public void onCallback(int nResultCode, String orderId) {
                                show("支付结果：" + nResultCode + "，" + orderId);
                            }
                        });
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(answerView);
        layout.addView(login);
        layout.addView(pay);
        setContentView(layout);
    }

    /**
     * runOnUiThread runs the update at once when already on the UI thread and posts it otherwise,
     * so callbacks arriving on any thread can call this.
     */
    private void show(final String answer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                answerView.setText(answer);
            }
        });
    }
}
