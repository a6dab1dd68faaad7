/*
 * Tests the payment screens for an account registered and logged in fresh in setUp. recharge opens
 * PaymentActionActivity to pick an amount, which starts PaymentCenterActivity, while pay opens the
 * center directly. payOn picks a way to pay, builds the billing PaymentActivity from the intent
 * the center started for a result, and returns that screen's result to the center. The center then
 * finishes, answers through callBack and reports the order, and tests check the amounts shown, the
 * request the server got and the code and order id passed back.
 */
package com.vellano.account.pay;

import static com.vellano.account.login.Flows.app;
import static com.vellano.account.login.Flows.click;
import static com.vellano.account.login.Flows.newPhone;
import static com.vellano.account.login.Flows.nextStarted;
import static com.vellano.account.login.Flows.open;
import static com.vellano.account.login.Flows.register;
import static com.vellano.account.login.Flows.server;
import static com.vellano.account.login.Flows.waitForToast;
import static com.vellano.account.login.Flows.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.dian91.account.R;
import com.pingplusplus.android.PaymentActivity;
import com.vellano.account.login.Flows;
import com.vellano.account.login.LoginHandler;
import com.vellano.account.login.MainActivity;
import com.vellano.account.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * Pay callback's code as a string and its order id; null until the callback runs.
     */
    private final String[] answer = {null, null};
    private final PayHandler.PayCallBack callBack = (code, orderId) -> {
        answer[0] = String.valueOf(code);
        answer[1] = orderId;
    };

    @Before
    public void setUp() throws Exception {
        Flows.start();
        Flows.login(register(newPhone(), "secret1"), "secret1");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void pick(Activity activity, int gridId, int position) {
        GridView grid = (GridView) activity.findViewById(gridId);
        // Builds the cell's view from the adapter and clicks it as a tap on that cell would.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    /** Picks a way to pay and plays the billing screen; answers the order it made. */
    private static StandInServer.Order payOn(PaymentCenterActivity center, int way) throws Exception {
        shadowOf(center).clearNextStartedActivities(); // the pay center's own start is on the for-result list too
        pick(center, R.id.account_info_gridview, way);
        // The center starts billing only after its order request returns, so the start is awaited.
        waitUntil(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult billing = shadowOf(center).getNextStartedActivityForResult();
        // Billing is started by class name in the host's package, as its WXPayEntryActivity.
        assertEquals(app.getPackageName() + ".wxapi.WXPayEntryActivity", billing.intent.getComponent().getClassName());
        PaymentActivity screen = Robolectric.buildActivity(PaymentActivity.class, billing.intent).setup().get();
        // The charge JSON carries the order id used to fetch the server's record of the order.
        JSONObject charge = new JSONObject(billing.intent.getStringExtra(PaymentActivity.EXTRA_CHARGE));
        // Passes the billing screen's own result code and data back to the center.
        shadowOf(center).receiveResult(billing.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return server.order(charge.getString("id"));
    }

    @Test
    public void rechargePicksAnAmountAndSubmits() throws Exception {
        PayManager.getInstance().recharge(app, "order-1", "sign-1", callBack);
        PaymentActionActivity picker = open(PaymentActionActivity.class);
        assertEquals("需要支付1元", text(picker, R.id.get_maozhua_amount));
        Spanned shown = (Spanned) ((TextView) picker.findViewById(R.id.get_maozhua_amount)).getText();
        // The colour span starts at index 4, right after the four-character prefix, where the
        // amount begins.
        assertEquals(4, shown.getSpanStart(shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0]));

        // The third grid unit sets the amount to 10.
        pick(picker, R.id.pay_unit_gridview, 2);
        assertEquals("需要支付10元", text(picker, R.id.get_maozhua_amount));
        EditText custom = (EditText) picker.findViewById(R.id.input_custom_pay);
        // Six digits are appended one at a time but only five stay, and the shown amount follows
        // the field.
        for (char c : "123456".toCharArray()) {
            custom.getText().append(c);
        }
        assertEquals("12345", custom.getText().toString());
        assertEquals("需要支付12345元", text(picker, R.id.get_maozhua_amount));

        custom.setText("");
        // An empty custom field is refused with the choose-amount toast, though a grid unit was
        // picked earlier.
        click(picker, R.id.submit_payment);
        assertEquals(app.getString(R.string.payment_choose_right_amount), ShadowToast.getTextOfLatestToast());

        custom.setText("25");
        click(picker, R.id.submit_payment);
        Intent center = nextStarted();
        assertEquals(PaymentCenterActivity.class.getName(), center.getComponent().getClassName());
        // 25 gives pay_amount 25.0 and pay_item_amount 2500, i.e. 100 item units per unit of
        // price.
        assertEquals(25f, center.getFloatExtra("pay_amount", 0), 0);
        assertEquals(2500, center.getIntExtra("pay_item_amount", 0));
        assertEquals("order-1", center.getStringExtra("pay_order_id"));
    }

    @Test
    public void rechargeTakesTheCallersGoodsOrClosesWithoutAnOrder() {
        // Passes app id 7, the goods name, 10 goods per unit of price and a list of four units,
        // which fills four grid cells.
        PayManager.getInstance().recharge(app, "order-2", "sign-2", 7, "钻石", 10, "10,20,30,40", callBack);
        PaymentActionActivity picker = open(PaymentActionActivity.class);
        assertEquals("10钻石=1元", text(picker, R.id.payment_action_hint_2));
        assertEquals(4, ((GridView) picker.findViewById(R.id.pay_unit_gridview)).getAdapter().getCount());
        click(picker, R.id.submit_payment);
        // The caller's app id reaches the center as pay_appid.
        assertEquals(7, nextStarted().getIntExtra("pay_appid", -1));

        // An empty order id makes the picker finish as soon as it opens.
        PayManager.getInstance().recharge(app, "", "sign-2", callBack);
        assertTrue(open(PaymentActionActivity.class).isFinishing());
    }

    @Test
    public void unpaidAnswerCallsBackAFailure() throws Exception {
        PayManager.getInstance().pay(app, "VIP", 6f, "order-3", "sign-3", callBack);
        PaymentCenterActivity center = open(PaymentCenterActivity.class);
        assertEquals("VIP", text(center, R.id.payment_item_name));
        assertEquals("6元", text(center, R.id.payment_item_price));

        StandInServer.Order order = payOn(center, 0);
        // Without an app id the order goes out with PartnerId 1, and Amount is the float written
        // as "6.0".
        assertEquals(1, order.request.getInt("PartnerId"));
        assertEquals("6.0", order.request.getString("Amount"));
        waitUntil(() -> answer[0] != null);
        // A billing answer that isn't success calls back code 1 with the order id, and the order
        // is still reported.
        assertArrayEquals(new String[]{"1", "order-3"}, answer);
        assertTrue(center.isFinishing());
        waitUntil(() -> order.reported);
    }

    @Test
    public void paidAnswerShowsSuccessClosesThePickerAndReports() throws Exception {
        PayManager.getInstance().recharge(app, "order-4", "sign-4", callBack);
        ActivityController<PaymentActionActivity> picker = Robolectric.buildActivity(PaymentActionActivity.class, nextStarted()).setup();
        click(picker.get(), R.id.submit_payment);
        // The picker is paused here so that resuming it later shows it closes after a paid order.
        picker.pause();
        PaymentCenterActivity center = open(PaymentCenterActivity.class);
        // The default amount of 1 shows as 100 of the item, matching 100 item units per unit of
        // price.
        assertEquals("100猫爪", text(center, R.id.payment_item_name));

        // Makes the billing screen answer success, so the paid path below is taken.
        PaymentActivity.answerForTest("success");
        StandInServer.Order order = payOn(center, 1);
        // Way 1 is sent to the server as PayType 2.
        assertEquals(2, order.request.getInt("PayType"));
        waitUntil(() -> answer[0] != null && order.reported);
        assertArrayEquals(new String[]{"0", "order-4"}, answer);
        PaymentSuccessActivity success = open(PaymentSuccessActivity.class);
        assertEquals("您已成功购买了猫爪", text(success, R.id.payment_success_content));

        // Resuming after a paid order makes the picker finish.
        picker.resume();
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void payWithTheAppIdOrWithoutASession() throws Exception {
        PayManager.getInstance().pay(app, "VIP", 2.5f, "order-5", "sign-5", 9, callBack);
        PaymentCenterActivity center = open(PaymentCenterActivity.class);
        assertEquals("2.5元", text(center, R.id.payment_item_price));
        // The app id 9 given to pay is sent as PartnerId.
        assertEquals(9, payOn(center, 0).request.getInt("PartnerId"));

        LoginHandler.cleanLoginState(app);
        PayManager.getInstance().pay(app, "VIP", 2.5f, "order-6", "sign-6", callBack);
        center = open(PaymentCenterActivity.class);
        pick(center, R.id.account_info_gridview, 0);
        // Without a session, picking a way to pay shows the timeout toast and starts MainActivity
        // instead of billing.
        waitForToast(app.getString(R.string.account_session_timeout));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A price of 0, and below a null order id, each make the center finish as soon as it
        // opens.
        PayManager.getInstance().pay(app, "VIP", 0f, "order-7", "sign-7", callBack);
        assertTrue(open(PaymentCenterActivity.class).isFinishing());
        PayManager.getInstance().pay(app, "VIP", 1f, null, "sign-7", callBack);
        assertTrue(open(PaymentCenterActivity.class).isFinishing());
    }

    @Test
    public void successScreenColoursTheItemAndCloses() {
        Intent intent = new Intent(app, PaymentSuccessActivity.class).putExtra("pay_content", "VIP");
        PaymentSuccessActivity success = Robolectric.buildActivity(PaymentSuccessActivity.class, intent).setup().get();
        Spanned shown = (Spanned) ((TextView) success.findViewById(R.id.payment_success_content)).getText();
        ForegroundColorSpan span = shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0];
        // The colour span covers exactly the pay_content text.
        assertEquals("VIP", shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
        assertFalse(success.isFinishing());
        click(success, R.id.payment_finish);
        assertTrue(success.isFinishing());

        success = Robolectric.buildActivity(PaymentSuccessActivity.class, intent).setup().get();
        // The back button closes the screen the same way as the finish button.
        click(success, R.id.top_pannel_back);
        assertTrue(success.isFinishing());
    }
}
