/*
 * Delivers the final result of a payment flow on the thread of the given Handler. It may open a
 * success screen, then marks the recharge screen as finished and closes the calling activity. It
 * then hands the result code and order id to the callback that PayManager stored and clears it.
 * The callback lives in one static slot, so each new payment request replaces whatever was stored
 * before.
 */
package com.vellano.account.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dian91.account.R;

public class PayHandler {

    public static PayCallBack mPayCallBack = null;

    public static void paySuccessOnResult(final Activity mActivity, Handler mHandler, final int RESULT_CODE,
            final String paymentItemName, final String orderId) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Context ctx = mActivity.getApplicationContext();
                // The success screen opens only for a success code and only when the boolean
                // resource enables it; any other code just closes the activity.
                if (RESULT_CODE == PayManager.PAY_RESULT_CODE_SUCCESS
                        && ctx.getResources().getBoolean(R.integer.payment_success_hint)) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, PaymentSuccessActivity.class);
                    intent.putExtra("pay_content", paymentItemName);
                    mActivity.startActivity(intent);
                }
                
                // Makes PaymentActionActivity close itself in onResume when the user returns to it
                // after this activity finishes.
                PaymentActionActivity.paymentFinished = true;
                mActivity.finish();

                //////将结果返回给回调函数，之后清除回调
                if (mPayCallBack != null) {
                    mPayCallBack.onCallback(RESULT_CODE, orderId);
                    cleanCallBack();
                }
            }
        });
    }

    public static void cleanCallBack() {
        mPayCallBack = null;
    }
    
    public interface PayCallBack{
        public void onCallback(int nResultCode, String orderId);
    }
}
