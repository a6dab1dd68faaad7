/*
 * Drives the login SDK from tests the way a host app and its user would: start resets shared state
 * and starts the StandInServer, open turns the last started intent into a running Activity, type
 * and click act on its views, and waitUntil runs the main looper while background work finishes.
 * Every helper reads the static server and app, so start must run first in each test. register
 * talks to the server directly over HTTP, while login goes through the real login screen and its
 * callback.
 */
package com.vellano.account.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;
import com.vellano.account.standin.StandInServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.concurrent.Callable;

/** What the tests do as a host app and its user would: start, type, click, wait. */
public class Flows {

    /**
     * Shared with every test class through static imports and replaced on each start, so it always
     * holds the current test's server.
     */
    public static StandInServer server;
    public static Application app;

    /** Starts the stand-in server, inits the SDK as a host does, and clears what a test left. */
    public static void start() {
        server = StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().init(app);
        LoginConfig.init(app);
        // Turned off so a third-party login of a new account ends without the bind-phone screen; a
        // test that needs that screen sets it back to true.
        LoginConfig.thirdPartLoginBindPhone = false;
        // Clears the session and callback a previous test left, so neither can satisfy or answer
        // this test's waits.
        LoginHandler.cleanLoginState(app);
        LoginHandler.cleanCallBack();
    }

    /** Lets the background work and the main looper run until the condition holds. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 15 seconds; each pass idles the main looper first, so posted
        // UI work has run before the condition is checked.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
        }
        // A timeout fails the test instead of returning, so callers never carry on with the
        // condition unmet.
        fail("timed out");
    }

    public static void waitForToast(String text) throws Exception {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Builds the Activity that the last call started, checking that it is of that class. */
    public static <T extends Activity> T open(Class<T> type) {
        Intent intent = nextStarted();
        // Fails when the last start was of another class; when nothing was started, the null
        // intent throws at getComponent.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the views are ready for type and click.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String newPhone() {
        // Makes an 11-digit number from "139" plus the microsecond clock modulo 10^8, zero-padded
        // to 8 digits; a clock of 123456789012 µs gives 13956789012, and only calls exactly 100
        // seconds apart in microseconds repeat.
        return "139" + String.format("%08d", (System.nanoTime() / 1000) % 100000000);
    }

    /** Asks the stand-in for a code, as the register screen does, and registers the phone. */
    public static String register(String phone, String password) throws Exception {
        // The code must be sent first so that server.lastCode has one to return for this phone.
        post("SendVerifyCode", new JSONObject().put("phonenumber", phone));
        assertEquals(0, post("Register", new JSONObject().put("phonenumber", phone)
                .put("validatecode", server.lastCode(phone)).put("password", password)));
        return phone;
    }

    private static int post(String path, JSONObject json) {
        HashMap<String, String> values = new HashMap<String, String>();
        // The same JSON string is both added to the global request values and sent as the body.
        LoginHelper.addGlobalRequestValue(values, app, json.toString());
        return new HttpCommon("http://account-api.example/account/" + path)
                .getResponseAsCsResultPost(values, json.toString(), 6).getResultCode();
    }

    /** Logs in on the login screen, from logged out; answers the callback's (result, code). */
    public static int[] login(String name, String password) throws Exception {
        // Starts from logged out so the call opens the login screen rather than reusing a session.
        LoginHandler.cleanLoginState(app);
        // Stays {-1, -1} until the callback runs; if the screen finishes without a callback the
        // wait still ends and those -1 values are returned.
        final int[] answer = {-1, -1};
        LoginManager.getInstance().login(app, new LoginHandler.LoginCallBack() {
            @Override
            public void onCallback(int result, int resultCode) {
                answer[0] = result;
                answer[1] = resultCode;
            }
        });
        MainActivity main = open(MainActivity.class);
        type(main, R.id.input_user_name, name);
        type(main, R.id.input_password, password);
        click(main, R.id.submit_login);
        waitUntil(() -> answer[0] >= 0 || main.isFinishing());
        return answer;
    }
}
