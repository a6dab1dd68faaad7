/*
 * Lets a logged-in user change the account password. onCreate wires two input fields, a back
 * button that closes the screen, and a submit button. Submit validates both passwords on the UI
 * thread, then sends the request on a background thread through ThreadUtil. The server result is
 * posted back to the main thread through the handler field, where success stores the new password
 * and closes the screen.
 */
package com.vellano.account.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dian91.account.R;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;
import com.felink.sdk.common.ThreadUtil;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordActivity extends Activity {

	private EditText oldPwdEditText;
	private EditText newPwdEditText;
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper; runnables posted from the worker run there and may touch views and call finish.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.change_password);

		oldPwdEditText = (EditText) this.findViewById(R.id.input_old_password);
		newPwdEditText = (EditText) this.findViewById(R.id.input_new_password);

		findViewById(R.id.top_pannel_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.submit_new_password).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String oldPwd = oldPwdEditText.getText()
								.toString();
						final String newPwd = newPwdEditText.getText()
								.toString();
						// The old password is checked first, so when both are invalid only its
						// hint is shown; each failure returns before any network work starts.
						if (!LoginHelper.isValidPassword(oldPwd)) {
							Toast.makeText(getApplicationContext(),
									LoginHelper.getPasswordErrorHint(oldPwd),
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!LoginHelper.isValidPassword(newPwd)) {
							Toast.makeText(getApplicationContext(),
									LoginHelper.getPasswordErrorHint(newPwd),
									Toast.LENGTH_LONG).show();
							return;
						}

						ThreadUtil.executeMore(new Runnable() {
							@Override
							public void run() {
								try {
									// Returns silently when the helper reports the session is not
									// ready, so the user sees no toast in that case.
									if (!LoginHelper.isReadyForNeedLoginRequest(ChangePasswordActivity.this)) {
										return;
									}
									final JSONObject json = new JSONObject();
									json.put("newpassword", newPwd);
									json.put("oldpassword", oldPwd);
									
									// The same JSON text is passed to addGlobalRequestValue to
									// build the common parameters and is also sent as the POST
									// body, so both come from identical content.
									final String jsonStr = json.toString();
									final HashMap<String, String> paramsMap = new HashMap<String, String>();
									final HttpCommon http = new HttpCommon(
											Constant.CHANGE_PASSWORD_URL);
									LoginHelper.addGlobalRequestValue(
											paramsMap,
											getApplicationContext(),
											jsonStr);
									final ServerResultHeader csResult = http
											.getResponseAsCsResultPost(
													paramsMap, jsonStr,
													6);

									handler.post(new Runnable() {
										@Override
										public void run() {
											// Runs on the main thread; on success the stored
											// password becomes newPwd before finish, so later
											// logins use the new value.
											if (csResult.isRequestOK()) {
												Toast.makeText(ChangePasswordActivity.this, "修改密码成功", Toast.LENGTH_LONG).show();
												LoginHelper.setPhoneNumberPwd(ChangePasswordActivity.this, newPwd);
												finish();
											}else {
												Toast.makeText(ChangePasswordActivity.this, csResult.getResultMessage(), Toast.LENGTH_LONG).show();
											}
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
					}
				});
	}

}
