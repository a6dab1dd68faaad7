/*
 * Shows a title-less dialog with three white, outlined buttons that pass the user's choice of a
 * new image to the owning Activity. One button starts the camera with a fixed output file, one
 * starts an image picker, and one only closes the dialog. Each launch goes through the Activity's
 * startActivityForResult with a request code from UserInfoActivity, so the result is delivered to
 * that Activity, not to this dialog. onCreate inflates the layout, then init wires the views
 * before the listeners, because initSet uses the buttons that initView looks up.
 */
package com.vellano.account.login.crop;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.vellano.account.login.UserInfoActivity;
import com.dian91.account.R;

import java.io.File;

public class HeadDialog extends Dialog {

    Activity mActivity;

    Button mCurrentImg;
    Button mTakePhoto;
    Button mCancel;

    /**
     * The context must be an Activity, since this cast throws ClassCastException for any other
     * Context. mActivity is what later starts the camera and the picker for a result.
     */
    public HeadDialog(Context context) {
        super(context);
        mActivity = (Activity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before setContentView below; otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_personal_info_head);

        init();
    }

    public void init() {
        initView();
        initSet();
    }


    /**
     * 初始化VIEW
     */
    public void initView() {
        mCurrentImg = (Button) findViewById(R.id.current_img);
        mTakePhoto = (Button) findViewById(R.id.take_photo);

        mCancel = (Button) findViewById(R.id.cancel);

        mCurrentImg.setBackgroundDrawable(getDrawable());
        mTakePhoto.setBackgroundDrawable(getDrawable());
        mCancel.setBackgroundDrawable(getDrawable());
    }

    /**
     * 初始化VIEW 事件
     */
    public void initSet() {

        mTakePhoto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // The camera is started only when external storage is mounted, because the
                    // photo is written to a file under UserInfoActivity.BASE_DIR. Otherwise the
                    // else branch just shows a toast.
                    String status = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(status)) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(UserInfoActivity.BASE_DIR, UserInfoActivity.CAPTURE_IMAGE_FILE);
                        // Creates any missing parent folders so the camera app has a place to
                        // write the file.
                        if (!file.getParentFile().exists()) {
                            file.getParentFile().mkdirs();
                        }
                        // EXTRA_OUTPUT tells the camera app to save the full picture at this file
                        // URI, so the photo lands at a known path.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                        mActivity.startActivityForResult(intent, UserInfoActivity.REQUEST_TAKE_PHOTO);
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.state_no_space_error),
                                Toast.LENGTH_SHORT).show();
                        // 无存储卡时提示后保留对话框
                        return;
                    }

                } catch (ActivityNotFoundException ifnfe) {
                } catch (Exception ex) {
                }
                // This is reached after a launch or after a caught exception, so the dialog closes
                // even when no camera app could be started.
                dismiss();
            }
        });

        mCurrentImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // From KitKat on, ACTION_PICK on the MediaStore image collection is used;
                    // earlier versions fall back to ACTION_GET_CONTENT with an image MIME type.
                    // Both answer under REQUEST_PICK_PHOTO.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Intent intent = new Intent(Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*");
                        mActivity.startActivityForResult(intent, UserInfoActivity.REQUEST_PICK_PHOTO);
                    } else {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        mActivity.startActivityForResult(intent, UserInfoActivity.REQUEST_PICK_PHOTO);
                    }
                } catch (ActivityNotFoundException ifnfe) {
                } catch (Exception ex) {
                }
                // As with the camera button, the dialog is also dismissed after a failed launch.
                dismiss();

            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Builds a new drawable on every call, so each button owns its own background: a white
     * rectangle with a 1-pixel outline in the theme color.
     */
    private GradientDrawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(1, getContext().getResources().getColor(R.color.theme_shop_personal_content_color));
        drawable.setColor(Color.WHITE);
        return drawable;
    }

}
