package com.vellano.account.pay;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.dian91.account.R;
import com.vellano.account.login.Flows;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RechargeScreenTest {

    @Before
    public void setUp() {
        Flows.start();
    }

    @Test
    public void rechargeOpensThePicker() {
        PayManager.getInstance().recharge(Flows.app, "order-1", "sign-1", null);
        PaymentActionActivity picker = Flows.open(PaymentActionActivity.class);

        GridView grid = (GridView) picker.findViewById(R.id.pay_unit_gridview);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("100猫爪=1元", ((TextView) picker.findViewById(R.id.payment_action_hint_2)).getText().toString());
    }
}
