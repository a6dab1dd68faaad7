/*
 * Shows the payment success screen: the pay_content extra is inserted into the
 * payment_success_detail format string and highlighted, and both the back control and the finish
 * button close the screen.
 */
package com.vellano.account.pay;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dian91.account.R;

public class PaymentSuccessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_success_activity);

        String paymentContent = getIntent().getStringExtra("pay_content");
        try {
            // With no content, the text view keeps its layout text.
            if (!TextUtils.isEmpty(paymentContent)) {
                SpannableStringBuilder ssBuilder = new SpannableStringBuilder(String.format(getString(R.string.payment_success_detail), paymentContent));

                //ForegroundColorSpan、SpannableString是用来设置字体大小，颜色的工具
                ForegroundColorSpan redSpan = new ForegroundColorSpan(0xffffc52d);
                // The coloured span starts at character 7 of the formatted text and covers the
                // content's length; if the formatted text is too short, setSpan throws and the
                // catch leaves the view unchanged.
                ssBuilder.setSpan(redSpan, 7, 7 + paymentContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                ((TextView) findViewById(R.id.payment_success_content)).setText(ssBuilder);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.payment_finish).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
