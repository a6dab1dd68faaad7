/*
 * Loads the image named by a URI extra into a bitmap, decoding it at half size when it is much
 * larger than the screen, and hands it to a CropImageView together with an overlay view stacked
 * above it. The decoded bitmap lives in the static poBitmap, which CropImageView reads and
 * replaces when saving, so saving depends on onCreate having stored it first. The confirm button
 * asks the view to save the crop and sets RESULT_OK only when that returns true; the back and
 * confirm buttons both finish the activity.
 */
package com.vellano.account.login.crop;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.vellano.account.login.UserInfoActivity;
import com.dian91.account.R;
import com.felink.sdk.common.CommonUtil;

import java.io.FileInputStream;
import java.io.InputStream;

public class CropActivity extends Activity {
	private CropImageView mCropImageView;
	
	/**
	 * Limits used by getSrcBitmap: an image whose shorter side exceeds 1.3 times the matching
	 * screen side is decoded at half size.
	 */
	private final float maxWidthRate = 1.3f;
	private final float maxHeightRate = 1.3f;
	private int srcBitmapRawWidth;
	private int srcBitmapRawHeight;
	
	/**
	 * Static so that CropImageView.saveCropBitmap can read the source bitmap and replace it with
	 * the cropped one; it holds one image at a time.
	 */
	public static Bitmap poBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_image_activity);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		Uri uri = (Uri) extras.getParcelable(UserInfoActivity.CUSTOM_URI);
		poBitmap = getSrcBitmap(uri.toString());//初始化裁剪的bitmap
		if (poBitmap == null) {//如果读取图片失败
			finish();//退出这个activity
			return;
		}
		// These are the decoded bitmap's dimensions after any downsampling, not the file's own
		// dimensions.
		srcBitmapRawWidth = poBitmap.getWidth();
		srcBitmapRawHeight = poBitmap.getHeight();
		
		mCropImageView = (CropImageView) findViewById(R.id.content_pannel);
		
		//添加origin bitmap view 源图片 --- start
		ImageView srcImageView = new ImageView(this);
		srcImageView.setImageBitmap(poBitmap);
		// The image view starts at the bitmap's own size; on its first layout pass CropImageView
		// replaces these values to fit and center the image.
		CropImageView.LayoutParams lp = new CropImageView.LayoutParams(srcBitmapRawWidth, srcBitmapRawHeight);
		srcImageView.setLayoutParams(lp);
		// This has to run before the first layout, because the view scales the image from the
		// bitmap size and aspect ratio given here.
		mCropImageView.setSrcBitmapView(srcImageView, srcBitmapRawWidth, srcBitmapRawHeight);
		mCropImageView.addView(srcImageView);
		//添加origin bitmap view 源图片 --- end
		
		//添加高亮编辑框在源图片之上 --- start
		HightlightView  mHightlightView = new HightlightView(this);
		CropImageView.LayoutParams lp3 = new CropImageView.LayoutParams(srcBitmapRawWidth, srcBitmapRawHeight);
		mHightlightView.setLayoutParams(lp3);
		// setHightlightView also reads the overlay's touch size, which CropImageView uses as the
		// smallest allowed side of the edit frame.
		mCropImageView.setHightlightView(mHightlightView);
		mCropImageView.addView(mHightlightView);
		//添加高亮编辑框在源图片之上 --- end
		CommonUtil.enableSoftwareLayers(mHightlightView);
		
		//找到TitleButton按钮的监听
		findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropActivity.this.finish();
			}
		});
		findViewById(R.id.top_pannel_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// RESULT_OK is set only when the cropped image was written.
				if (mCropImageView.saveCropBitmap()) {//保存截取后的bitmap
					setResult(RESULT_OK);
				}
				finish();
			}
		});
	}
	
	private Bitmap getSrcBitmap(String path) {
		if (path == null) {
			return null;
		}
		InputStream inputStream = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Content URIs are read through the ContentResolver and anything else is treated as a
			// file path; each source is opened twice because the bounds-only pass consumes the
			// first stream.
			if(path.indexOf("content://") != -1) {
				ContentResolver cr = this.getContentResolver();
				inputStream = cr.openInputStream(Uri.parse(path));//先只读取图片尺寸
			    BitmapFactory.decodeStream(inputStream, null, options);
			    inputStream.close();
			    inputStream = cr.openInputStream(Uri.parse(path));
			} else {
				if(path.indexOf("file:/") != -1) {
					path = path.substring(path.indexOf(":/")+1);
				}
				inputStream = new FileInputStream(path);
				BitmapFactory.decodeStream(inputStream, null, options);//先只读取图片尺寸
				inputStream.close();
				inputStream = new FileInputStream(path);
			}
			
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			
			int[] screen = CommonUtil.getScreenWH(this);//获取到屏幕宽高
			int screenWidth = screen[0];
			int screenHeight = screen[1];
			
			// outWidth and outHeight stay at -1 when the bounds pass could not read the image, and
			// sampling then stays at 1. Example: a 4000x3000 image on a 1080x1920 screen is wider
			// than tall, and 3000 > 1920*1.3 = 2496, so it is decoded at 2000x1500.
			if (options.outWidth != -1 && options.outHeight != -1) {
				if (options.outWidth > options.outHeight) {//图片的 宽大于高
					if (options.outHeight > screenHeight * maxHeightRate) {
						options.inSampleSize = 2;
					}
				} else {
					if (options.outWidth > screenWidth * maxWidthRate) {
						options.inSampleSize = 2;
					}
				}
			}
			return BitmapFactory.decodeStream(inputStream, null, options);
		} catch (Exception e) {
			// Any failure, such as an unreadable path, is logged and the method falls through to
			// return null.
			Log.e("getSrcBitmap", e.toString());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Log.e("getSrcBitmap", e.toString());
				}
			}
		}

		return null;
	}
}
