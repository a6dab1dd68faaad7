/*
 * Tests the profile screen and the profile calls for an account registered and logged in fresh in
 * setUp, reading the server's user record to see what each call saved. setUp routes every
 * LoginHandler callback into answer, which tests compare with {0, 0} after a save or skip. A head
 * image goes from the HeadDialog to a camera or gallery request, then to CropActivity, whose
 * confirmed crop is written to a file under UserInfoActivity.BASE_DIR and handed back to the
 * profile screen. Uploads are checked by fetching the URL the server stored.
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
import static com.vellano.account.login.Flows.waitForToast;
import static com.vellano.account.login.Flows.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.dian91.account.R;
import com.vellano.account.login.crop.CropActivity;
import com.vellano.account.login.crop.HeadDialog;
import com.vellano.account.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Last (result, code) from the LoginHandler callback; -1 means no callback has run.
     */
    private final int[] answer = {-1, -1};
    private StandInServer.User user;

    @Before
    public void setUp() throws Exception {
        Flows.start();
        // A new phone each run keeps tests from sharing an account, and the login must answer {0,
        // 0} before any test starts.
        assertArrayEquals(new int[]{0, 0}, login(register(newPhone(), "secret1"), "secret1"));
        // The server's record for the logged-in user, read after each call to see what was saved.
        user = server.user(LoginHelper.getLoginUserId(app));
        // Set after Flows.login so the profile screens answer here rather than to the login
        // callback.
        LoginHandler.mLoginCallBack = (result, code) -> {
            answer[0] = result;
            answer[1] = code;
        };
    }

    private static Bitmap drawn(int color) {
        // A 40x30 bitmap of one colour; profileCallsReachTheServer checks the width 40 on the
        // image the server returns.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drawn(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static UserInfoActivity openUserInfo() throws Exception {
        LoginManager.getInstance().registerUserInfo(app);
        UserInfoActivity info = open(UserInfoActivity.class);
        // Ends when the screen has filled in the user name, or when there is no session, so the
        // no-session test doesn't wait for a name that never comes.
        waitUntil(() -> ((TextView) info.findViewById(R.id.user_name)).getText().length() > 0
                || !LoginManager.getInstance().hasLogined());
        return info;
    }

    @Test
    public void userInfoShowsSavesAndFinishes() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Uploads a head icon first so the screen has an image to show in user_header.
        LoginManager.getInstance().upLoadUserHeadIcon(host, new Handler(), drawn(Color.BLUE), "png");
        assertTrue(LoginManager.getInstance().updateUserInfo(host, new Handler()));
        UserInfoActivity info = openUserInfo();
        assertEquals(user.nickname, ((TextView) info.findViewById(R.id.user_name)).getText().toString());
        assertNotNull(((ImageView) info.findViewById(R.id.user_header)).getDrawable());

        // Choosing the women option is what makes the server store sex 2 below.
        click(info, R.id.user_women);
        ((TextView) info.findViewById(R.id.user_name)).setText("小明");
        click(info, R.id.enter_po);
        waitUntil(info::isFinishing);
        assertArrayEquals(new int[]{0, 0}, answer);
        assertEquals("小明", user.nickname);
        assertEquals(2, user.sex);
        assertEquals("小明", LoginManager.getInstance().getNickName());

        info = openUserInfo(); // the stored sex is shown, so an unchanged save keeps it
        click(info, R.id.enter_po);
        waitUntil(info::isFinishing);
        assertEquals(2, user.sex);
    }

    @Test
    public void skipAndBackFinishWithoutSaving() throws Exception {
        UserInfoActivity info = openUserInfo();
        ((TextView) info.findViewById(R.id.user_name)).setText("不保存");
        // Skip saves nothing yet still calls back {0, 0}.
        click(info, R.id.top_pannel_skip);
        waitUntil(info::isFinishing);
        assertArrayEquals(new int[]{0, 0}, answer);

        info = openUserInfo();
        info.onBackPressed();
        waitUntil(info::isFinishing);
        // The nickname is still the server's default of the prefix plus the id, so neither skip
        // nor back saved the typed name.
        assertEquals("用户" + user.id, user.nickname);
    }

    @Test
    public void userInfoWithoutASessionOpensTheLoginScreen() throws Exception {
        // The session is cleared after login, so the save below finds none.
        LoginHandler.cleanLoginState(app);
        UserInfoActivity info = openUserInfo();
        click(info, R.id.enter_po);
        // Without a session the save shows the timeout toast, starts MainActivity and finishes the
        // profile screen.
        waitForToast(app.getString(R.string.account_session_timeout));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }

    /** Crops what the camera or gallery gave, and hands the crop back to the profile screen. */
    private static void cropAndUpload(UserInfoActivity info, ShadowActivity.IntentForResult picked) throws Exception {
        // Hands back a content URI as the camera or gallery would; the profile screen then starts
        // CropActivity for a result.
        shadowOf(info).receiveResult(picked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // Confirming must answer RESULT_OK and leave the crop in CUSTOM_IMAGE_FILE.
        click(cropper, R.id.top_pannel_confirm);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertTrue(new File(UserInfoActivity.BASE_DIR, UserInfoActivity.CUSTOM_IMAGE_FILE).exists());
        ((ImageView) info.findViewById(R.id.user_header)).setImageDrawable(null);
        // Returns with null data; the profile screen is checked only by the header it then shows.
        shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
        waitUntil(() -> ((ImageView) info.findViewById(R.id.user_header)).getDrawable() != null);
    }

    @Test
    public void headImageFromCameraOrGalleryIsCroppedAndUploaded() throws Exception {
        // Set before the dialog is used; the camera request is then expected to name an output
        // file under BASE_DIR.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfoActivity info = openUserInfo();
        click(info, R.id.change_user_header);
        HeadDialog dialog = (HeadDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(UserInfoActivity.REQUEST_TAKE_PHOTO, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(UserInfoActivity.BASE_DIR, UserInfoActivity.CAPTURE_IMAGE_FILE).getPath(), output.getPath());
        // Writes a red PNG where the camera request asked for its photo.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            out.write(png(Color.RED));
        }
        cropAndUpload(info, camera);

        click(info, R.id.change_user_header);
        ((HeadDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.current_img).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(UserInfoActivity.REQUEST_PICK_PHOTO, gallery.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Makes the content resolver serve a green PNG for the picked URI, which the crop screen
        // then reads.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png(Color.GREEN)));
        cropAndUpload(info, gallery);

        File custom = new File(UserInfoActivity.BASE_DIR, UserInfoActivity.CUSTOM_IMAGE_FILE);
        // Turns the crop file into a directory so the crop can't be written; confirming then
        // answers RESULT_CANCELED.
        assertTrue(custom.delete() && custom.mkdir()); // a crop that can't be written is not handed back
        // Starts cropping directly from the picked URI, without the dialog.
        info.startCropActivityForResult(picked);
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class,
                shadowOf(info).getNextStartedActivityForResult().intent).setup().get();
        click(cropper, R.id.top_pannel_confirm);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
        custom.delete();

        click(info, R.id.enter_po);
        waitUntil(info::isFinishing);
        // After saving, the stored faceicon is on the server's base URL and decodes as an image.
        assertTrue(user.faceicon.startsWith(server.base()));
        assertNotNull(BitmapFactory.decodeStream(new URL(user.faceicon).openStream()));
    }

    @Test
    public void profileCallsReachTheServer() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Returns only after the server has the new nickname, since the next line reads it right
        // away.
        assertTrue(LoginManager.getInstance().updateNickName(host, new Handler(), "阿花"));
        assertEquals("阿花", user.nickname);

        // Fields set on the cached user info are what updateUserInfo sends to the server.
        LoginManager.getInstance().getCurrentUserInfo().city = "厦门";
        LoginManager.getInstance().getCurrentUserInfo().birthday = "2000-01-02";
        assertTrue(LoginManager.getInstance().updateUserInfo(host, new Handler()));
        assertEquals("厦门", user.city);
        assertEquals("2000-01-02", user.birthday);

        String png = LoginManager.getInstance().upLoadUserHeadIcon(host, new Handler(), drawn(Color.BLUE), "png");
        String jpg = LoginManager.getInstance().upLoadUserHeadIcon(host, new Handler(), drawn(Color.BLUE), "jpg");
        // The latest upload, the jpg, becomes the cached faceIcon.
        assertEquals(jpg, LoginManager.getInstance().getCurrentUserInfo().faceIcon);
        Bitmap served = BitmapFactory.decodeStream(new URL(png).openStream());
        // Width 40 shows the server serves back the bitmap at its drawn size.
        assertEquals(40, served.getWidth());
        assertNotNull(BitmapFactory.decodeStream(new URL(jpg).openStream()));
        LoginManager.getInstance().updateUserInfo(host, new Handler());
        // After updateUserInfo the stored header URL is found for this user, and id 1, with no
        // header stored, gives an empty string.
        assertEquals(jpg, LoginHandler.getOtherUserHeaderUrl(app, user.id));
        assertEquals("", LoginHandler.getOtherUserHeaderUrl(app, 1));

        // A session id the server doesn't know makes updateNickName return false and show the
        // session toast.
        LoginHelper.setSessionId("ended");
        assertTrue(!LoginManager.getInstance().updateNickName(host, new Handler(), "不行"));
        waitForToast("会话已失效，请重新登录");
    }
}
