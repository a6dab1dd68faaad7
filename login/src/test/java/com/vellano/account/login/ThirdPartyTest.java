/*
 * Tests third-party and web logins started from MainActivity. openMain sets the login mode, points
 * the login callback at answer and opens the screen; answer() then clicks a provider button,
 * checks the request it started and returns the reply a provider would. Results are judged on the
 * server's record of the logged-in user, whose bindings map a login type to the openid, uid or
 * code that was passed in. The first login of an unknown id creates an account and leads to
 * UserInfoActivity, or to RegisterOrBindActivity when thirdPartLoginBindPhone is set.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.dian91.account.R;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.vellano.account.login.sso.BaseWXEntryActivity;
import com.vellano.account.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyTest {

    /**
     * (result, code) from the login callback; -1 until it runs, and shared by every openMain in
     * one test.
     */
    private final int[] answer = {-1, -1};

    @Before
    public void setUp() {
        Flows.start();
    }

    private MainActivity openMain(int mode) {
        // Set before login so MainActivity lays out that mode's buttons: SSO hides the baidu
        // button and the more link, while 91 mode shows them and sends buttons to web pages.
        LoginConfig.thirdPartLoginType = mode;
        LoginManager.getInstance().login(app, (result, code) -> {
            answer[0] = result;
            answer[1] = code;
        });
        return open(MainActivity.class);
    }

    /** Plays the provider app's screen: it answers the request that the button started. */
    private static void answer(MainActivity main, int button, String action, Intent data) {
        click(main, button);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        // Replies RESULT_OK with the given extras; MainActivity reads the ids, tokens or error
        // from them.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static StandInServer.User loggedIn() {
        return server.user(LoginHelper.getLoginUserId(app));
    }

    @Test
    public void qqRegistersANewAccountThenLogsItIn() throws Exception {
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        assertEquals(View.GONE, main.findViewById(R.id.login_baidu).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.login_more_textview).getVisibility());
        // The nanoTime suffix keeps the openid unused, so this first login always creates an
        // account.
        String openid = "qq-" + System.nanoTime();
        Intent qq = new Intent().putExtra("openid", openid).putExtra("access_token", "qq-token");
        answer(main, R.id.login_qq, Tencent.ACTION_LOGIN, qq);
        waitUntil(main::isFinishing);
        // A new account is sent on to UserInfoActivity once the login screen finishes.
        assertTrue(open(UserInfoActivity.class) != null);
        assertEquals(openid, loggedIn().bindings.get(Constant.LOGIN_TYPE_QQ));
        assertTrue(LoginManager.isNewUserFirstLogin);
        long registered = loggedIn().id;

        // The same openid logs into the same account with callback result 0 and no new account.
        main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        answer(main, R.id.login_qq, Tencent.ACTION_LOGIN, qq);
        waitUntil(() -> answer[0] == 0);
        assertEquals(registered, LoginHelper.getLoginUserId(app));

        main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        // The error extras fail the login and show the given message as a toast.
        answer(main, R.id.login_qq, Tencent.ACTION_LOGIN, new Intent().putExtra("error", 3).putExtra("error_message", "授权失败"));
        assertEquals("授权失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void weChatAnswersTheEntryScreen() throws Exception {
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        click(main, R.id.login_wx);
        // Without the package installed the click only shows a toast and starts nothing.
        assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast());

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        click(main, R.id.login_wx);
        Intent request = nextStarted();
        assertEquals(WXAPIFactory.ACTION_AUTH, request.getAction());
        // The request carries this state, and the entry screen accepts only replies that carry it
        // back.
        assertEquals("dian91_login", request.getStringExtra("state"));

        String code = "wx-" + System.nanoTime();
        Intent ok = new Intent(app, BaseWXEntryActivity.class).putExtra("errCode", 0)
                .putExtra("code", code).putExtra("state", "dian91_login");
        // The entry screen handles the reply as it is created and finishes once the login is done.
        BaseWXEntryActivity entry = Robolectric.buildActivity(BaseWXEntryActivity.class, ok).setup().get();
        waitUntil(entry::isFinishing);
        assertEquals(code, loggedIn().bindings.get(Constant.LOGIN_TYPE_WX));
        assertEquals(UserInfoActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A wrong state, errCode -4 and errCode -2 each finish the entry screen at once without a
        // login; state is cleared before each so hasLogined reflects that reply alone.
        for (Intent other : new Intent[]{new Intent(ok).putExtra("state", "other"),
                new Intent(ok).putExtra("errCode", -4), new Intent(ok).putExtra("errCode", -2)}) {
            LoginHandler.cleanLoginState(app);
            assertTrue(Robolectric.buildActivity(BaseWXEntryActivity.class, other).setup().get().isFinishing());
            assertFalse(LoginManager.getInstance().hasLogined());
        }
    }

    @Test
    public void weiboLogsInOrRefusesAnInvalidToken() throws Exception {
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        // Without expires_in the token is refused with a toast, and the screen stays open for the
        // next try.
        answer(main, R.id.lgoin_weibo, SsoHandler.ACTION_AUTH, new Intent().putExtra("uid", "wb-1").putExtra("access_token", "t"));
        assertEquals("登录异常", ShadowToast.getTextOfLatestToast());

        String uid = "wb-" + System.nanoTime();
        answer(main, R.id.lgoin_weibo, SsoHandler.ACTION_AUTH,
                new Intent().putExtra("uid", uid).putExtra("access_token", "t").putExtra("expires_in", "3600"));
        // With expires_in the login completes, MainActivity finishes and the uid is bound.
        waitUntil(main::isFinishing);
        assertEquals(uid, loggedIn().bindings.get(Constant.LOGIN_TYPE_WB));
    }

    @Test
    public void newAccountBindsAPhoneWhenRequiredAndFailuresCallBack() throws Exception {
        // Requires a phone for new third-party accounts, so the login leads to
        // RegisterOrBindActivity with TYPE_THIRD_BIND_PHONE.
        LoginConfig.thirdPartLoginBindPhone = true;
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        String openid = "qq-" + System.nanoTime();
        answer(main, R.id.login_qq, Tencent.ACTION_LOGIN, new Intent().putExtra("openid", openid).putExtra("access_token", "t"));
        waitUntil(main::isFinishing);
        RegisterOrBindActivity bind = open(RegisterOrBindActivity.class);
        assertEquals(RegisterOrBindActivity.TYPE_THIRD_BIND_PHONE, bind.getIntent().getIntExtra("type", -1));
        String phone = newPhone();
        type(bind, R.id.input_user_name, phone);
        click(bind, R.id.send_check_code);
        waitForToast("验证码已发送");
        // The code typed is the one the server issued for this phone when send_check_code was
        // clicked.
        type(bind, R.id.input_check_code, server.lastCode(phone));
        click(bind, R.id.bind_phone_number);
        waitUntil(bind::isFinishing);
        // The openid ends up bound to the phone's account, which becomes the logged-in user.
        assertEquals(openid, server.userByPhone(phone).bindings.get(Constant.LOGIN_TYPE_QQ));
        assertEquals(server.userByPhone(phone).id, LoginHelper.getLoginUserId(app));

        main = openMain(LoginConfig.THIRD_PART_LOGIN_91);
        // Routes the baidu web login to a local URL and sets a cookie there, to check the page
        // clears cookies when login fails.
        String url = "http://127.0.0.1/baidu/authorize";
        LoginConfig.web_login_urls.put(Constant.LOGIN_TYPE_BD, url);
        CookieManager.getInstance().setCookie(url, "visit=1");
        click(main, R.id.login_baidu);
        CommonLoginActivity page = Robolectric.buildActivity(CommonLoginActivity.class, nextStarted()).setup().get();
        // A redirect with an empty code gives callback result 1, a toast, and the cookie removed.
        redirect(page, url + "/back?code=");
        waitUntil(() -> answer[0] == 1);
        assertEquals("账号信息为空", ShadowToast.getTextOfLatestToast());
        // String.valueOf because getCookie returns null once no cookies are left.
        assertFalse(String.valueOf(CookieManager.getInstance().getCookie(url)).contains("visit=1"));
    }

    private static boolean redirect(Activity page, String url) {
        // The page's WebView is the first child of its content view; its WebViewClient gets the
        // URL as a page navigation would.
        WebView web = (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    @Test
    public void webPagesLogInByTheirRedirect() throws Exception {
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_91);
        click(main, R.id.login_more_textview);
        assertEquals(View.VISIBLE, main.findViewById(R.id.login_more_container).getVisibility());
        // Each row is a button and its login type, which is also the key in the user's bindings;
        // even types reply with code in the query, odd types with access_token and uid in the
        // fragment, so 2, 4 and 8 use the query and 7 and 5 the fragment.
        int[][] buttons = {{R.id.login_qq, 2}, {R.id.lgoin_weibo, 4}, {R.id.login_qq_weibo, 7}, {R.id.login_renren, 8}, {R.id.login_baidu, 5}};
        for (int[] button : buttons) {
            click(main, button[0]);
            Intent intent = nextStarted();
            assertEquals(CommonLoginActivity.class.getName(),
                    app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            CommonLoginActivity page = Robolectric.buildActivity(CommonLoginActivity.class, intent).setup().get();
            // The authorize URL loads normally (false); only the redirect back is taken over
            // (true).
            assertFalse(redirect(page, "http://127.0.0.1/authorize?client_id=1"));
            String id = "web-" + button[1] + "-" + System.nanoTime();
            assertTrue(redirect(page, button[1] % 2 == 0 ? "http://127.0.0.1/back?state=1&code=" + id
                    : "http://127.0.0.1/back#access_token=t&uid=" + id));
            waitUntil(page::isFinishing);
            assertEquals(id, loggedIn().bindings.get(button[1]));
            // Takes the activity this login started off the list, so the next click's nextStarted
            // returns the new page.
            nextStarted();
        }

        String name = "web91_" + System.nanoTime();
        server.add91Account(name, "pass91x");
        // Dian91LoginActivity logs in with the 91 name and password, after which the nickname is
        // that name.
        ThirdPartLoginHandler.start91LoginActivity(main);
        Intent intent = nextStarted();
        assertEquals(Dian91LoginActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        Dian91LoginActivity dian91 = Robolectric.buildActivity(Dian91LoginActivity.class, intent).setup().get();
        type(dian91, R.id.input_user_name, name);
        type(dian91, R.id.input_password, "pass91x");
        click(dian91, R.id.submit_login);
        waitUntil(dian91::isFinishing);
        assertEquals(name, LoginManager.getInstance().getNickName());
    }

    @Test
    public void mainScreenTakesPhoneOr91Accounts() throws Exception {
        // Lets the main login screen take 91 accounts as well as phones.
        LoginConfig.isSupport91AccountOnMainLogin = true;
        String phone = register(newPhone(), "secret1");
        assertArrayEquals(new int[]{0, 0}, login(phone, "secret1"));
        assertTrue(LoginHelper.isLoginByPhone(app));

        // A 91 account named like a phone number still logs in as 91, shown by id91 > 0.
        String phoneShaped91 = newPhone();
        server.add91Account(phoneShaped91, "pass91x");
        assertArrayEquals(new int[]{0, 0}, login(phoneShaped91, "pass91x"));
        assertTrue(loggedIn().id91 > 0);

        String name = "main91_" + System.nanoTime();
        server.add91Account(name, "pass91x");
        assertArrayEquals(new int[]{0, 0}, login(name, "pass91x"));
        // For a 91 account the name is what getPhoneNumber returns.
        assertEquals(name, LoginHelper.getPhoneNumber(app));

        // A wrong password answers result 1, code 4001 for both 91 and phone accounts.
        assertArrayEquals(new int[]{1, 4001}, login(name, "wrong11"));
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new int[]{1, 4001}, login(phone, "wrong11"));
    }

    @Test
    public void bindingsAreListedBoundUnboundAndLinked() throws Exception {
        MainActivity main = openMain(LoginConfig.THIRD_PART_LOGIN_SSO);
        String openid = "qq-" + System.nanoTime();
        answer(main, R.id.login_qq, Tencent.ACTION_LOGIN, new Intent().putExtra("openid", openid).putExtra("access_token", "t"));
        waitUntil(main::isFinishing);
        // Loads the cached user info that the bind calls below read and change.
        LoginHandler.initUserInfoOnLogin(app);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Bind data for login type 4; the uid is built from the openid so it is unused.
        JSONObject weibo = new JSONObject().put("accesstoken", "t").put("uid", "wb-" + openid).put("code", "");
        LoginHandler.bindForThirdApp(host, new Handler(), new ProgressDialog(host), weibo, 4, null);
        // bindForThirdApp finishes the host activity when done and shows the bind-success toast.
        waitUntil(host::isFinishing);
        assertEquals(app.getString(R.string.account_bind_success), ShadowToast.getTextOfLatestToast());

        // Reloads the bindings from the server into the cached user info.
        LoginManager.getInstance().initThirdPartBindInfo(app);
        assertEquals(openid, LoginManager.getInstance().getCurrentUserInfo().qqAcountInfo);
        assertEquals("wb-" + openid, LoginManager.getInstance().getCurrentUserInfo().wbAcountInfo);

        LoginManager.getInstance().unbindThirdPartInfo(host, new Handler(), 4);
        // The unbind completes in the background; once the cached wbAcountInfo is cleared the
        // server no longer holds a type-4 binding.
        waitUntil(() -> LoginManager.getInstance().getCurrentUserInfo().wbAcountInfo == null);
        assertNull(loggedIn().bindings.get(4));

        assertFalse(LoginManager.getInstance().hasQQBindOtherAccount(app));
        long other = server.userByPhone(register(newPhone(), "secret1")).id;
        // After this succeeds, getUserId returns the other account's id and hasQQBindOtherAccount
        // turns true.
        assertTrue(LoginManager.getInstance().qqBindOtherAccount(app, (int) other));
        assertEquals(other, LoginManager.getInstance().getUserId(app));
        assertTrue(LoginManager.getInstance().hasQQBindOtherAccount(app));
    }
}
