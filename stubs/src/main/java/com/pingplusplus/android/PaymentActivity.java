/*
 * Stand-in for Ping++'s payment screen (com.pingplusplus.android.PaymentActivity), a billing
 * service that is not rebuilt; a host maps its .wxapi.WXPayEntryActivity to it. It shows the
 * charge it is handed and answers unpaid: RESULT_OK with pay_result "fail". Only a test's own
 * call to answerForTest may make it answer otherwise.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentActivity extends Activity {

    public static final String EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE";

    private static String answer = "fail";

    public static void answerForTest(String payResult) {
        answer = payResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView charge = new TextView(this);
        charge.setText(getIntent().getStringExtra(EXTRA_CHARGE));
        setContentView(charge);
        setResult(RESULT_OK, new Intent().putExtra("pay_result", answer));
        answer = "fail";
        finish();
    }
}
