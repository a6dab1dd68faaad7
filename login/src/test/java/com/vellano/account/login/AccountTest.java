/*
 * Robolectric tests of the login SDK's screens and LoginManager entry points against
 * StandInServer. Flows supplies the shared app and server and the steps: register and log in a
 * phone, open the next started Activity, type, click and wait. A typical test makes a LoginManager
 * call that starts a screen, builds it with open(), and drives it as a user would. Outcomes are
 * read from toasts, the server's records and what LoginHelper stores: session id, user id and
 * auto-login token. Several tests flip static LoginConfig flags or drop the active network part
 * way through.
 */
package com.vellano.account.login;

import static com.vellano.account.login.Flows.app;
import static com.vellano.account.login.Flows.click;
import static com.vellano.account.login.Flows.login;
import static com.vellano.account.login.Flows.newPhone;
import static com.vellano.account.login.Flows.nextStarted;
import static com.vellano.account.login.Flows.open;
import static com.vellano.account.login.Flows.register;
import static com.vellano.account.login.Flows.server;
import static com.vellano.account.login.Flows.type;
import static com.vellano.account.login.Flows.waitForToast;
import static com.vellano.account.login.Flows.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * JUnit runs this before every test, so each body starts after Flows.start() and uses Flows'
     * app and server.
     */
    @Before
    public void setUp() {
        Flows.start();
    }

    /**
     * Works for any TextView, including EditText; an id naming another view type fails the cast.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Checks the values in place right after start: PID 1, no third-party login type, visitor
     * default and 91 account on the main screen both off, empty QQ app id and service URL.
     */
    @Test
    public void initReadsTheConfiguration() {
        assertEquals(1, HttpCommon.PID);
        assertEquals(LoginConfig.THIRD_PART_LOGIN_NONE, LoginConfig.thirdPartLoginType);
        assertFalse(LoginConfig.isVisitorOnDefault);
        assertFalse(LoginConfig.isSupport91AccountOnMainLogin);
        assertEquals("", LoginConfig.sso_login_qq_appid);
        assertEquals("", LoginConfig.login_service_url);
    }

    @Test
    public void phoneLoginLogsInAndStoresThePhone() throws Exception {
        String phone = register(newPhone(), "secret1");

        // login() returns the callback's result and code; {0, 0} is what a good login gives here.
        assertArrayEquals(new int[]{0, 0}, login(phone, "secret1"));
        assertTrue(LoginManager.getInstance().hasLogined());
        assertEquals(server.user(LoginHelper.getLoginUserId(app)).nickname, LoginManager.getInstance().getNickName());
        assertEquals(phone, LoginManager.getInstance().getCurrentUserInfo().phoneNumber);

        // Already logged in, a new login call still opens the login screen, prefilled with the
        // stored phone and password.
        LoginManager.getInstance().login(app, null);
        MainActivity next = open(MainActivity.class);
        assertEquals(phone, text(next, R.id.input_user_name));
        assertEquals("secret1", text(next, R.id.input_password));
    }

    @Test
    public void phoneLoginRefusesWrongEmptyAndOffline() throws Exception {
        String phone = register(newPhone(), "secret1");

        // A wrong password yields result 1, code 1001 and the wrong-credentials toast, and leaves
        // nobody logged in.
        assertArrayEquals(new int[]{1, 1001}, login(phone, "wrong11"));
        assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManager.getInstance().hasLogined());

        LoginManager.getInstance().login(app, null);
        MainActivity main = open(MainActivity.class);
        type(main, R.id.input_user_name, phone);
        // The password is still empty, so submit stops at the input check.
        click(main, R.id.submit_login);
        assertEquals(app.getString(R.string.account_input_right_info), ShadowToast.getTextOfLatestToast());

        type(main, R.id.input_password, "secret1");
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes submit show the network error toast and keeps the screen
        // open.
        shadowOf(network).setActiveNetworkInfo(null);
        click(main, R.id.submit_login);
        assertEquals(app.getString(R.string.loginsdk_net_err), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A login whose profile can't be fetched closes its dialog and calls back a failure.
        LoginHandler.cleanLoginState(app);
        // Starting at -1 keeps a missing callback from passing as 1.
        final int[] answer = {-1};
        // Set straight on the static field, since loginSuccess is called directly here, not
        // through a login call.
        LoginHandler.mLoginCallBack = (result, code) -> answer[0] = result;
        ProgressDialog loading = new ProgressDialog(main);
        loading.show();
        LoginHandler.loginSuccess(main, new Handler(), loading);
        // Runs what was posted to the main looper, where both the failure callback and the dialog
        // dismissal are expected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answer[0]);
        assertFalse(loading.isShowing());
    }

    /** Opens RegisterOrBindActivity through the login screen's link or the given call. */
    private static RegisterOrBindActivity sendCode(String phone) throws Exception {
        RegisterOrBindActivity screen = open(RegisterOrBindActivity.class);
        type(screen, R.id.input_user_name, phone);
        click(screen, R.id.send_check_code);
        waitForToast("验证码已发送");
        // The code is read only after the sent toast; the caller then fills the password if needed
        // and submits.
        type(screen, R.id.input_check_code, server.lastCode(phone));
        return screen;
    }

    @Test
    public void registerSendsACodeAndRegisters() throws Exception {
        // With nobody logged in, login opens MainActivity, whose register link starts
        // RegisterOrBindActivity.
        LoginManager.getInstance().login(app, null);
        click(open(MainActivity.class), R.id.top_pannel_register);
        String phone = newPhone();
        RegisterOrBindActivity screen = sendCode(phone);
        // After a send the button counts down from 60: idling the main looper one second turns 60
        // into 59.
        assertEquals("重新发送(60)", text(screen, R.id.send_check_code));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("重新发送(59)", text(screen, R.id.send_check_code));

        type(screen, R.id.input_password, "secret1");
        click(screen, R.id.bind_phone_number);
        waitUntil(screen::isFinishing);
        // Registering finishes the screen, opens the profile with isShowChangeUserHeader true and
        // logs the new user in.
        UserInfoActivity info = open(UserInfoActivity.class);
        assertTrue(info.getIntent().getBooleanExtra("isShowChangeUserHeader", false));
        assertEquals(server.userByPhone(phone).id, LoginHelper.getLoginUserId(app));
    }

    @Test
    public void registerRefusesAWrongCodeABadPhoneOrPassword() throws Exception {
        LoginManager.getInstance().login(app, null);
        click(open(MainActivity.class), R.id.top_pannel_register);
        String phone = newPhone();
        RegisterOrBindActivity screen = sendCode(phone);
        // A wrong code gets the server's error toast and creates no user.
        type(screen, R.id.input_check_code, "wrong");
        type(screen, R.id.input_password, "secret1");
        click(screen, R.id.bind_phone_number);
        waitForToast("验证码错误");
        assertNull(server.userByPhone(phone));

        type(screen, R.id.input_password, "abc");
        click(screen, R.id.bind_phone_number);
        // No wait is needed: the six-character minimum is checked locally and answers at once.
        assertEquals("密码至少要6位", ShadowToast.getTextOfLatestToast());
        // The password is still "abc", yet the phone toast shows, so the phone is checked before
        // the password.
        type(screen, R.id.input_user_name, "1234");
        click(screen, R.id.bind_phone_number);
        assertEquals(app.getString(R.string.account_input_right_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgottenPasswordResetsIt() throws Exception {
        String phone = register(newPhone(), "secret1");
        LoginManager.getInstance().login(app, null);
        click(open(MainActivity.class), R.id.forget_password);
        RegisterOrBindActivity screen = sendCode(phone);
        // Opened from forget_password, the same screen carries the reset-password title.
        assertEquals(app.getString(R.string.account_reset_pwd), text(screen, R.id.top_pannel_register));
        type(screen, R.id.input_password, "newpass1");
        click(screen, R.id.bind_phone_number);
        waitUntil(screen::isFinishing);
        assertEquals(app.getString(R.string.account_reset_pwd_success), ShadowToast.getTextOfLatestToast());
        // A successful reset toasts and starts MainActivity again.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Afterwards the old password fails with the same {1, 1001} and the new one logs in.
        assertArrayEquals(new int[]{1, 1001}, login(phone, "secret1"));
        assertArrayEquals(new int[]{0, 0}, login(phone, "newpass1"));
    }

    /** Logs a 91 account, which has no phone, in on the main screen. */
    private static int[] login91() throws Exception {
        // A nanoTime suffix keeps every call's account new on the server.
        String name = "user91_" + System.nanoTime();
        server.add91Account(name, "pass91x");
        // The flag stays on for the rest of the calling test.
        LoginConfig.isSupport91AccountOnMainLogin = true;
        return login(name, "pass91x");
    }

    @Test
    public void bindPhoneBindsForALoggedInUser() throws Exception {
        assertArrayEquals(new int[]{0, 0}, login91());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager.getInstance().bindPhone(host);
        String phone = newPhone();
        RegisterOrBindActivity screen = sendCode(phone);
        // Binding a logged-in user needs only phone and code; no password is typed.
        click(screen, R.id.bind_phone_number);
        waitUntil(screen::isFinishing);

        assertEquals(phone, LoginManager.getInstance().getCurrentUserInfo().phoneNumber);
        assertEquals(server.user(LoginHelper.getLoginUserId(app)).phone, phone);
        assertTrue(LoginManager.getInstance().hasBindPhoneNumber());
    }

    @Test
    public void mandatoryBindFollowsALoginWithoutPhoneAndBackClearsIt() throws Exception {
        // With this flag, a login whose account has no phone is followed by the bind screen in
        // mandatory mode while still logged in; backing out of it logs out and clears the session
        // id.
        LoginConfig.thirdPartLoginBindPhone = true;
        login91();
        RegisterOrBindActivity screen = open(RegisterOrBindActivity.class);
        assertEquals(RegisterOrBindActivity.TYPE_BIND_PHONE_MANDATORY, screen.getIntent().getIntExtra("type", -1));
        assertTrue(LoginManager.getInstance().hasLogined());

        screen.onBackPressed();
        assertFalse(LoginManager.getInstance().hasLogined());
        assertNull(LoginHelper.getSessionId());
    }

    @Test
    public void visitorLogsInAndBindsAPhone() throws Exception {
        // A visitor gets a negative user id.
        assertTrue(LoginManager.getInstance().visitorLogin(app));
        assertTrue(LoginManager.getInstance().isVisitor(app));
        long visitor = LoginHelper.getLoginUserId(app);
        assertTrue(visitor < 0);

        final int[] bound = {-1};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        LoginManager.getInstance().visitorBindPhone(host, result -> bound[0] = result);
        String phone = newPhone();
        RegisterOrBindActivity screen = sendCode(phone);
        type(screen, R.id.input_password, "secret1");
        click(screen, R.id.bind_phone_number);
        waitUntil(screen::isFinishing);

        // After binding, the callback gets 0, the server links the visitor to the new phone user,
        // and visitor login is refused from then on.
        assertEquals(0, bound[0]);
        assertEquals(server.userByPhone(phone), server.user(visitor).boundTo);
        assertFalse(LoginManager.getInstance().isVisitor(app));
        assertFalse(LoginManager.getInstance().allowVisitorLogin(app));
        assertFalse(LoginManager.getInstance().visitorLogin(app));
    }

    @Test
    public void tryLoginKeepsRenewsOrFallsBack() throws Exception {
        String phone = register(newPhone(), "secret1");
        login(phone, "secret1");
        assertTrue(LoginManager.getInstance().isAllowAutoLogin(app));
        String session = LoginHelper.getSessionId();
        // A live session is kept unchanged.
        assertTrue(LoginManager.getInstance().tryLogin(app));
        assertEquals(session, LoginHelper.getSessionId());

        // A session the server doesn't know is renewed with a new live one, and the user info is
        // filled in again.
        LoginHelper.setSessionId("ended");
        assertTrue(LoginManager.getInstance().tryLogin(app));
        assertTrue(server.sessionActive(LoginHelper.getSessionId()));
        assertEquals(phone, LoginManager.getInstance().getCurrentUserInfo().phoneNumber);

        // With the state cleared there is nothing to resume, so tryLogin fails unless
        // isVisitorOnDefault turns it into a visitor login.
        LoginHandler.cleanLoginState(app);
        assertFalse(LoginManager.getInstance().tryLogin(app));
        LoginConfig.isVisitorOnDefault = true;
        assertTrue(LoginManager.getInstance().tryLogin(app));
        assertTrue(LoginManager.getInstance().isVisitor(app));

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, tryLogin fails and leaves nobody logged in.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(LoginManager.getInstance().tryLogin(app));
        assertFalse(LoginManager.getInstance().hasLogined());
    }

    @Test
    public void loginForJsCallsBackOrOpensTheLoginScreen() throws Exception {
        // Both answers are awaited with waitUntil rather than checked right after the call.
        final int[] answer = {-1, -1};
        LoginManager.getInstance().loginForJs(app, (result, code) -> {
            answer[0] = result;
            answer[1] = code;
        });
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // Nobody is logged in yet, so the login screen opens.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

        login(register(newPhone(), "secret1"), "secret1");
        LoginManager.getInstance().loginForJs(app, (result, code) -> {
            answer[0] = result;
            answer[1] = code;
        });
        // Once logged in, loginForJs calls back result 0 with code 1 instead of opening a screen.
        waitUntil(() -> answer[0] == 0);
        assertEquals(1, answer[1]);
    }

    @Test
    public void sessionTimerRenewsTheSessionEvery55Minutes() throws Exception {
        login(register(newPhone(), "secret1"), "secret1");
        String session = LoginHelper.getSessionId();
        String token = LoginHelper.getAutoLoginToken(app);
        // The timer runs on a HandlerThread named "request_session", found by name among live
        // threads.
        LoginHelper.requestSessionTimer(app);
        HandlerThread timer = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("request_session")) {
                timer = (HandlerThread) thread;
            }
        }
        // Its looper runs on paused time: at 54 minutes nothing has changed, and at 55 both
        // session and token are new and live.
        shadowOf(timer.getLooper()).idleFor(Duration.ofMinutes(54));
        assertEquals(session, LoginHelper.getSessionId());
        shadowOf(timer.getLooper()).idleFor(Duration.ofMinutes(1));
        assertNotEquals(session, LoginHelper.getSessionId());
        assertNotEquals(token, LoginHelper.getAutoLoginToken(app));
        assertTrue(server.sessionActive(LoginHelper.getSessionId()));
        // Quitting ends the thread so it doesn't outlive the test.
        timer.quit();
    }

    @Test
    public void logoutEndsTheSessionOrKeepsTheToken() throws Exception {
        String phone = register(newPhone(), "secret1");
        login(phone, "secret1");
        String session = LoginHelper.getSessionId();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] done = {false};
        // The callback and the host's finish arrive through the main looper, hence the idle before
        // checking.
        LoginManager.getInstance().logout(host, new Handler(), hasLogout -> done[0] = hasLogout);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done[0]);
        assertFalse(server.sessionActive(session));
        assertFalse(LoginManager.getInstance().hasLogined());
        assertNull(LoginHelper.getAutoLoginToken(app));
        assertEquals(app.getString(R.string.account_logout), ShadowToast.getTextOfLatestToast());
        assertTrue(host.isFinishing());

        login(phone, "secret1");
        session = LoginHelper.getSessionId();
        // Ends the session but keeps auto-login allowed.
        LoginManager.getInstance().logoutAndKeepToken(app);
        assertFalse(server.sessionActive(session));
        assertFalse(LoginManager.getInstance().hasLogined());
        assertTrue(LoginManager.getInstance().isAllowAutoLogin(app));

        login(phone, "secret1");
        session = LoginHelper.getSessionId();
        done[0] = false;
        // logoutOnThread answers later, so both its callback and the logout are awaited; it also
        // drops auto-login.
        LoginManager.getInstance().logoutOnThread(app, hasLogout -> done[0] = hasLogout);
        waitUntil(() -> done[0] && !LoginManager.getInstance().hasLogined());
        assertFalse(server.sessionActive(session));
        assertFalse(LoginManager.getInstance().isAllowAutoLogin(app));

        login(phone, "secret1");
        session = LoginHelper.getSessionId();
        // The plain logout is checked at once, with no wait.
        LoginManager.getInstance().logout(app);
        assertFalse(server.sessionActive(session));
        assertFalse(LoginManager.getInstance().hasLogined());

        assertTrue(LoginManager.getInstance().visitorLogin(app)); // no session to end, and still called back
        done[0] = false;
        LoginManager.getInstance().logoutOnThread(app, hasLogout -> done[0] = hasLogout);
        waitUntil(() -> done[0] && !LoginManager.getInstance().hasLogined());
    }

    @Test
    public void changePasswordChecksTheOldOne() throws Exception {
        String phone = register(newPhone(), "secret1");
        login(phone, "secret1");
        LoginManager.getInstance().changePwd(app);
        ChangePasswordActivity screen = open(ChangePasswordActivity.class);
        type(screen, R.id.input_old_password, "secret1");
        // "a b" has three characters, under six, so the local check refuses it.
        type(screen, R.id.input_new_password, "a b");
        click(screen, R.id.submit_new_password);
        assertEquals("密码至少要6位", ShadowToast.getTextOfLatestToast());

        type(screen, R.id.input_old_password, "wrong11");
        type(screen, R.id.input_new_password, "newpass1");
        click(screen, R.id.submit_new_password);
        // A wrong old password is refused by the server, so its toast is awaited.
        waitForToast("原密码错误");

        // The new password field still holds "newpass1".
        type(screen, R.id.input_old_password, "secret1");
        click(screen, R.id.submit_new_password);
        waitUntil(screen::isFinishing);
        assertArrayEquals(new int[]{0, 0}, login(phone, "newpass1"));
    }

    @Test
    public void termsPrivacyAndAgreementOpenTheirPages() throws Exception {
        // Each link must open RegisterInfoActivity carrying its own one of these three URLs.
        LoginConfig.login_service_url = "http://127.0.0.1/terms";
        LoginConfig.login_privacy_url = "http://127.0.0.1/privacy";
        LoginConfig.register_info_url = "http://127.0.0.1/agreement";
        LoginManager.getInstance().login(app, null);
        MainActivity main = open(MainActivity.class);
        click(main, R.id.login_service_info);
        RegisterInfoActivity page = open(RegisterInfoActivity.class);
        // The terms title comes from a string resource; the agreement page below gets the literal
        // "用户协议".
        assertEquals(app.getString(R.string.login_service_info), text(page, R.id.top_pannel_title));
        assertEquals("http://127.0.0.1/terms",
                shadowOf((WebView) page.findViewById(R.id.register_info_webview)).getLastLoadedUrl());
        click(page, R.id.top_pannel_back);
        assertTrue(page.isFinishing());

        click(main, R.id.login_privacy_info);
        // For the privacy link only the intent's url extra is checked.
        assertEquals("http://127.0.0.1/privacy", open(RegisterInfoActivity.class).getIntent().getStringExtra("url"));

        click(main, R.id.top_pannel_register);
        click(open(RegisterOrBindActivity.class), R.id.user_agreement);
        page = open(RegisterInfoActivity.class);
        assertEquals("用户协议", text(page, R.id.top_pannel_title));
        assertEquals("http://127.0.0.1/agreement",
                shadowOf((WebView) page.findViewById(R.id.register_info_webview)).getLastLoadedUrl());
    }
}
