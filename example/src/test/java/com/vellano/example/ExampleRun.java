/*
 * Drives LauncherActivity end to end under Robolectric. Every Activity the app starts is taken off
 * the application's started-intent queue and built by build(), so screens run in the order the app
 * launched them. The walk first registers a fresh phone, using the code read back from
 * StandInServer. It then logs out and logs in again with the same phone and password, and finally
 * pays through the first entry in the pay center's grid. print() writes each screen's visible
 * texts to standard output, with edit fields in angle brackets.
 */
package com.vellano.example;

import static com.vellano.account.login.Flows.click;
import static com.vellano.account.login.Flows.type;
import static com.vellano.account.login.Flows.waitForToast;
import static com.vellano.account.login.Flows.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dian91.account.R;
import com.vellano.account.login.LoginManager;
import com.vellano.account.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the example app under Robolectric with the stand-in server, as a user would: register a
 * phone, log in with it, then pay; prints each screen and each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * The application Robolectric provides; the SDK starts its screens on it, and next() reads
     * them from its queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void walkThrough() throws Exception {
        StandInServer server = StandInServer.start();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Child 0 of the content frame is the LinearLayout LauncherActivity set; inside it, child
        // 1 is login and child 2 is pay.
        LinearLayout buttons = (LinearLayout) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        print(launcher);

        buttons.getChildAt(1).performClick();
        Activity main = next();
        print(main);
        click(main, R.id.top_pannel_register);
        Activity register = next();
        // "139" plus the clock's last eight digits, zero-padded: millis ending in 00012345 give
        // 13900012345, an 11-digit number new on each run.
        String phone = "139" + String.format("%08d", System.currentTimeMillis() % 100000000);
        type(register, R.id.input_user_name, phone);
        click(register, R.id.send_check_code);
        waitForToast("验证码已发送");
        // The code is fetched only after the sent toast, so the send request has already reached
        // the server.
        type(register, R.id.input_check_code, server.lastCode(phone));
        type(register, R.id.input_password, "example1");
        print(register);
        click(register, R.id.bind_phone_number);
        waitUntil(register::isFinishing);
        Activity profile = next();
        // The name field fills in later; waiting keeps print from showing the profile without it.
        waitUntil(() -> ((TextView) profile.findViewById(R.id.user_name)).length() > 0);
        print(profile);
        click(profile, R.id.enter_po);
        waitUntil(profile::isFinishing);
        print(launcher);

        LoginManager.getInstance().logout(app);
        System.out.println("-- logged out; logging in with " + phone);
        buttons.getChildAt(1).performClick();
        main = next();
        type(main, R.id.input_user_name, phone);
        type(main, R.id.input_password, "example1");
        print(main);
        click(main, R.id.submit_login);
        waitUntil(main::isFinishing);
        print(launcher);

        buttons.getChildAt(2).performClick();
        Activity center = next();
        GridView ways = (GridView) center.findViewById(R.id.account_info_gridview);
        print(center);
        shadowOf(center).clearNextStartedActivities(); // the pay center's own start is on the for-result list too
        // getView builds the item view for position 0 straight from the adapter, with no recycled
        // view, and its click starts the billing screen.
        ways.getAdapter().getView(0, null, ways).performClick();
        waitUntil(() -> shadowOf(center).peekNextStartedActivityForResult() != null);
        // The billing screen is started for result by the pay center, so it comes from the
        // center's list, not the application queue.
        ShadowActivity.IntentForResult billing = shadowOf(center).getNextStartedActivityForResult();
        Activity payment = build(billing.intent);
        print(payment);
        // Hands the payment screen's result code and intent back to the pay center as its returned
        // result; the center then finishes and calls back into the launcher.
        shadowOf(center).receiveResult(billing.intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        waitUntil(center::isFinishing);
        print(launcher);
    }

    /** Builds the Activity that the intent resolves to in the app's manifest, aliases followed. */
    private Activity build(Intent intent) throws Exception {
        // An alias entry's name is not a loadable class, so its targetActivity is used when set.
        ActivityInfo info = app.getPackageManager().resolveActivity(intent, 0).activityInfo;
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        // setup() runs create, start and resume, so views and listeners exist before any print or
        // click.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Each call consumes one queued intent, so successive calls walk through the screens in launch
     * order.
     */
    private Activity next() throws Exception {
        return build(shadowOf(app).getNextStartedActivity());
    }

    private static void print(Activity activity) {
        StringBuilder shown = new StringBuilder("[" + activity.getClass().getSimpleName() + "]");
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println(shown);
    }

    private static void collect(View view, StringBuilder shown) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field shows its hint instead; e.g. an empty password box prints its hint in
            // angle brackets.
            CharSequence value = text.length() > 0 ? text.getText() : text.getHint();
            if (value != null && value.length() > 0) {
                shown.append(view instanceof EditText ? "  <" + value + ">" : "  " + value);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), shown);
            }
        }
    }
}
