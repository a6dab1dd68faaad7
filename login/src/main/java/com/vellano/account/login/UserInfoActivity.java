/*
 * Profile screen after login, where the user sets nickname, sex and avatar before continuing. On
 * its first resume it loads the current user on a worker thread and posts the values to the views
 * through mHandler. An avatar change goes camera or gallery, then CropActivity, then upload; the
 * returned URL waits in faceIconUrl until the confirm button sends all fields to the server. Skip,
 * back and a successful save all end in LoginHandler.loginSuccess, while network work runs via
 * ThreadUtil.executeMore and UI changes are posted back through mHandler.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellano.account.login.crop.CropActivity;
import com.vellano.account.login.crop.HeadDialog;
import com.vellano.account.login.model.CurrentUserInfo;
import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

public class UserInfoActivity extends Activity{
	/**
	 * Created with the activity on the main thread; every background runnable posts its view and
	 * dialog work through it.
	 */
	private Handler mHandler = new Handler();
	private EditText userNameView;
	private ProgressDialog mLoadingProgress;

	/**
	 * Only 1 and 2 are used; it is sent as sex by updateUserInfo, and server values outside this
	 * range are ignored in showUserInfo.
	 */
	private int menOrWomen = 1;// 1为男
	private TextView manTextView;
	private TextView womenTextView;
	/**
	 * Format passed to compressBitmap when encoding the avatar.
	 */
	private String picType = "jpg";
	/**
	 * Stays empty until an upload returns a URL; updateUserInfo then omits faceicon, leaving the
	 * stored avatar untouched.
	 */
	private String faceIconUrl = "";
	private TextView changeHeaderView;
	
	private HeadDialog dialog;
	/**
	   * 拍照回调
	   */
	  public final static int REQUEST_TAKE_PHOTO = 1001;
	  /**
	   * 挑选照片回调
	   */
	  public final static int REQUEST_PICK_PHOTO = 1002;
	  /**
	   * 生产截图回调
	   */
	  public final static int REQUEST_CUSTOM_PHOTO = 1003;

		/*默认文件夹用来缓存相机 、选取  以及 加工后的照片 */
	public static final String BASE_DIR = Environment.getExternalStorageDirectory()+ "/userTmp";
	/*相机拍照暂存文件*/
	public static final String CAPTURE_IMAGE_FILE = "personal_head_img_capture.png";
	/*头像加工存储文件*/
	public static final String CUSTOM_IMAGE_FILE = "personal_head_img_custom.png";
	/*默认Bunble键*/
	public final static String CUSTOM_URI = "CUSTOM_URI";

	/**
	 * Read from the launching intent; showUserInfo consults it only when no avatar bitmap was
	 * loaded.
	 */
	private boolean isShowChangeUserHeader = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userinfo_activity);
		
		isShowChangeUserHeader = getIntent().getBooleanExtra("isShowChangeUserHeader", false);

		// One dialog is shared by every background task; each path that shows it dismisses it
		// itself or hands it to loginSuccess.
		mLoadingProgress = LoginManager.getInstance().getNewProgressDialog(this);
		mLoadingProgress.setMessage(getString(R.string.account_loading));
		mLoadingProgress.setCancelable(true);

		userNameView = (EditText) findViewById(R.id.user_name);
		userNameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field explicitly asks for the soft keyboard.
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(userNameView, 0);
			}
		});
		changeHeaderView = (TextView) findViewById(R.id.change_user_header);
		changeHeaderView.setVisibility(View.VISIBLE);
		changeHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog = new HeadDialog(UserInfoActivity.this);
				dialog.show();
			}
		});
		findViewById(R.id.enter_po).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveUserInfoAndEnter();
			}
		});
		manTextView = (TextView) findViewById(R.id.user_man);
		manTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Store the choice first, because toggleMenOrWomenTextView reads the field to pick
				// backgrounds.
				menOrWomen = 1;
				toggleMenOrWomenTextView();
			}
		});
		womenTextView = (TextView) findViewById(R.id.user_women);
		womenTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menOrWomen = 2;
				toggleMenOrWomenTextView();
			}
		});
		findViewById(R.id.top_pannel_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Skip and back both continue without saving any edits.
				startMainActivity();
			}
		});
		findViewById(R.id.top_pannel_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMainActivity();
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Keeps getIntent current when the activity is reused.
		setIntent(intent);
	}
	/**
	 * Makes the profile load on the first resume only, so returning from camera, gallery or crop
	 * does not reload it.
	 */
	private boolean refreshOnFirstEnter = true;
	@Override
	protected void onResume() {
		super.onResume();
		if(refreshOnFirstEnter){
			refreshOnFirstEnter = false;
			ThreadUtil.executeMore(new Runnable() {
				@Override
				public void run() {
					refreshUserInfo(UserInfoActivity.this);
				}
			});
		}
	}
	private void startMainActivity(){
		// The dialog is shown on the main thread before the work starts; loginSuccess receives it
		// together with the handler.
		mLoadingProgress.show();
		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				LoginHandler.loginSuccess(UserInfoActivity.this, mHandler, mLoadingProgress);
			}
		});
	}
	@Override
	public void onBackPressed() {
		startMainActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results, including from the crop screen, are ignored.
		if(resultCode != Activity.RESULT_OK){
			return;
		}

		// 拍照
		if(requestCode == REQUEST_TAKE_PHOTO){

			// The camera result carries no data to use; the photo is read from the fixed capture
			// file under BASE_DIR.
			Uri imageUri = Uri.fromFile(new File(UserInfoActivity.BASE_DIR, UserInfoActivity.CAPTURE_IMAGE_FILE));
			startCropActivityForResult(imageUri);
		}
		//选择照片
		else if(requestCode == REQUEST_PICK_PHOTO){

			// The gallery returns the chosen image's Uri in the result intent.
			if(data != null && data.getData() != null){

				Uri imageUri = data.getData();
				startCropActivityForResult(imageUri);
			}
		}
		//处理截图
		else if (requestCode == REQUEST_CUSTOM_PHOTO) {

			// After cropping, upLoadImage reads the cropped image from CUSTOM_IMAGE_FILE under
			// BASE_DIR.
			upLoadImage();
		}
	}
	/**
	   * 启动截图剪切Activity
	   */
	  public void startCropActivityForResult(Uri uri){

		  // The Uri goes under CUSTOM_URI as a Parcelable, and the result returns with
		  // REQUEST_CUSTOM_PHOTO.
		  Intent intent = new Intent(this, CropActivity.class);
		  Bundle bundle = new Bundle();
		  bundle.putParcelable(CUSTOM_URI, uri);
		  intent.putExtras(bundle);
		  startActivityForResult(intent, REQUEST_CUSTOM_PHOTO);

	  }
	public void upLoadImage() {
		mLoadingProgress.show();
		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				final Context ctx = getApplicationContext();
				// If the session can't serve authenticated requests, the user is sent back to
				// login and this screen closes.
				if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
					mHandler.post(new Runnable() {
						public void run() {
							mLoadingProgress.dismiss();
							Toast.makeText(ctx, R.string.account_session_timeout, Toast.LENGTH_SHORT).show();
							LoginManager.getInstance().login(ctx, null);
							finish();
						}
					});
					return;
				}
				// Yields null when the file is missing or can't be decoded; then no upload happens
				// and the dialog is just dismissed.
				final Bitmap userFaceBitmap = BitmapFactory.decodeFile(BASE_DIR + "/" + CUSTOM_IMAGE_FILE);
				if (userFaceBitmap != null) {
					faceIconUrl = uploadUserHeader(userFaceBitmap, LoginHelper.getLoginUserId(UserInfoActivity.this));
				}
				mHandler.post(new Runnable() {
					public void run() {
						mLoadingProgress.dismiss();
						// The header changes only when the upload returned a URL; it shows the
						// local bitmap with 200-pixel rounded corners.
						if(userFaceBitmap != null && !TextUtils.isEmpty(faceIconUrl)){
							ImageView userHeader = (ImageView) findViewById(R.id.user_header);
							userHeader.setImageBitmap(getRoundedCornerBitmap(userFaceBitmap, 200));
						}
					}
				});
			}
		});
	}

	private void refreshUserInfo(Context ctx){
		try{
			// If tryLogin returns false, nothing is shown and the views keep their defaults.
			if(LoginManager.getInstance().tryLogin(ctx)){
				CurrentUserInfo mCurrentUserInfo = LoginManager.getInstance().getCurrentUserInfo();
				long uid = mCurrentUserInfo.uid;
				String nickname = mCurrentUserInfo.nickName;
				int sex = mCurrentUserInfo.sex;
				Bitmap bitmap = null;
				if(!TextUtils.isEmpty(mCurrentUserInfo.faceIcon)){
					// The avatar is downloaded on this worker thread; any failure leaves bitmap
					// null, so showUserInfo takes its fallback branch.
					try (InputStream in = new URL(mCurrentUserInfo.faceIcon).openStream()) {
						Bitmap face = BitmapFactory.decodeStream(in);
						bitmap = face == null ? null : getRoundedCornerBitmap(face, 200);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				showUserInfo(uid, nickname, sex,bitmap);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private void showUserInfo(final long uid,
							  final String nickname,
							  final int sex,
							  final Bitmap bitmap) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(bitmap != null){
					ImageView userHeader = (ImageView) findViewById(R.id.user_header);
					userHeader.setImageBitmap(bitmap);
				}else if(isShowChangeUserHeader){
					changeHeaderView.setVisibility(View.VISIBLE);
				}
				// A nickname the user has already typed is never overwritten.
				if(TextUtils.isEmpty(userNameView.getText())){
					userNameView.setText(nickname);
				}
				if(sex == 1 || sex == 2){
					menOrWomen = sex;
					toggleMenOrWomenTextView();
				}
			}
		});
	}

	private void toggleMenOrWomenTextView(){
		// Any value other than 1 or 2 leaves both backgrounds unchanged.
		if (menOrWomen == 1) {
			manTextView.setBackgroundResource(R.drawable.login_man_select);
			womenTextView.setBackgroundResource(R.drawable.login_women_unselect);
		} else if (menOrWomen == 2) {
			manTextView.setBackgroundResource(R.drawable.login_man_unselect);
			womenTextView.setBackgroundResource(R.drawable.login_women_select);
		}
	}

	private void saveUserInfoAndEnter(){
		mLoadingProgress.show();

		ThreadUtil.executeMore(new Runnable() {
			@Override
			public void run() {
				try{
					final Context ctx = getApplicationContext();
					if (!LoginHelper.isReadyForNeedLoginRequest(ctx)) {
						mHandler.post(new Runnable() {
							public void run() {
								mLoadingProgress.dismiss();
								Toast.makeText(ctx, R.string.account_session_timeout, Toast.LENGTH_SHORT).show();
								LoginManager.getInstance().login(ctx, null);
								finish();
							}
						});
						return;
					}
					// Proceeds only on true; on a server rejection, updateUserInfo has already
					// dismissed the dialog and shown the message.
					if(updateUserInfo(faceIconUrl,
							userNameView.getText().toString(),
							menOrWomen)){
						LoginHandler.loginSuccess(UserInfoActivity.this, mHandler, mLoadingProgress);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
	}

	private String uploadUserHeader(Bitmap bitmap,long uid) {
		String faceIconPath = "";
		try {
			// The compressed bytes are Base64-encoded and sent as the PhotoData field of the JSON
			// body.
			byte[] bytes = LoginHelper.compressBitmap(bitmap, 3698688, picType);
			String result = Base64.encodeToString(bytes, Base64.DEFAULT);

			JSONObject json = new JSONObject();
			json.put("PhotoData", result);
			String jsonStr = json.toString();
			
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			HttpCommon http = new HttpCommon("https://pandahomeapi.ifjing.com/account/UploadUserHeadImg");
			// Adds the shared request values, computed with the same JSON body that is posted.
			LoginHelper.addGlobalRequestValue(
					paramsMap,
					getApplicationContext(),
					jsonStr);
			ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 1);
			if (csResult.isRequestOK()) {
				result = csResult.getResponseJson();
				JSONObject resultjson = new JSONObject(result);
				CurrentUserInfo userInfo = LoginManager.getInstance().getCurrentUserInfo();
				// Clears the cached avatar bitmap on the current user so the stale image is not
				// reused.
				userInfo.faceIconBitmap = null;
				// On success returns the server's faceicon; any failure falls through to the empty
				// string, which upLoadImage treats as no upload.
				return (String) resultjson.get("faceicon");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return faceIconPath;
	}

	private boolean updateUserInfo(String url, String nickName, int sex) {
		try {
			JSONObject json = new JSONObject();
			// Empty name or URL fields are left out of the request, but sex is always sent.
			if(!TextUtils.isEmpty(url)){
				json.put("faceicon", url);
			}
			if(!TextUtils.isEmpty(nickName)){
				json.put("nickname", nickName);
			}
			json.put("sex", sex);
			String jsonStr = json.toString();
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			HttpCommon http = new HttpCommon("https://pandahomeapi.ifjing.com/account/UpdateUserInfo");
			LoginHelper.addGlobalRequestValue(
					paramsMap,
					getApplicationContext(),
					jsonStr);
			final ServerResultHeader csResult = http.getResponseAsCsResultPost(paramsMap, jsonStr, 6);
			if (csResult.isRequestOK()) {
				return true;
			}else{
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// This runs on the main thread, and the dialog is dismissed before the
						// server's message is shown.
						if (mLoadingProgress != null) {
							mLoadingProgress.dismiss();
						}
						Toast.makeText(UserInfoActivity.this, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so pixels
	 * survive only inside it and the corners stay transparent. For a 400x400 bitmap with roundPx
	 * 200, the radius is half the side, so the result is a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		// With SRC_IN only the mask's alpha matters, so the RGB part of this color never shows in
		// the output.
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, w, h);
		final RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// Starts from a fully transparent canvas so everything outside the rounded rectangle stays
		// clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}
