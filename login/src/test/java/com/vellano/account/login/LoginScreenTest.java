/*
 * Checks that login with a null callback opens MainActivity showing name and password fields, with
 * the other-login panel and login info hidden under the settings Flows.start leaves.
 */
package com.vellano.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.dian91.account.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Before
    public void setUp() {
        Flows.start();
    }

    @Test
    public void loginOpensTheLoginScreen() {
        // A null callback is accepted here because only the opened screen is checked.
        LoginManager.getInstance().login(Flows.app, null);
        MainActivity main = Flows.open(MainActivity.class);

        assertTrue(main.findViewById(R.id.input_user_name) instanceof EditText);
        assertTrue(main.findViewById(R.id.input_password) instanceof EditText);
        assertEquals(View.GONE, main.findViewById(R.id.other_login_pannel).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login_info).getVisibility());
    }
}
