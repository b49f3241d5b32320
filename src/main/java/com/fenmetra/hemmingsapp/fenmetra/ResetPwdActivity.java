/*
 * Password reset screen that sends one email address to "user/resetpassword" and reports the
 * result in a dialog. The email is checked while the user types and again on the Reset click, and
 * only a valid address is sent. The first map of the result chooses the dialog. An empty result or
 * any exception goes to sendError, which, like the server-failure dialog, closes the screen on OK.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPwdActivity extends ActionBarActivity {

	private EditText email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reset_pwd);

		email = (EditText)findViewById(R.id.email_data);
		// Focus starts on the only input, the email field.
		email.requestFocus();

		// This only sets an error message while the user types; the click handler makes the real
		// check.
		email.addTextChangedListener(new HMNValidator(email) {
			@Override
			public void validate(TextView textView, String text) {
				Boolean valid = HMNUtil.isValidEmail(text);
				if (!valid) {
					email.setError("Valid email address is required.");
				}
			}
		});

		Button resetPassword = (Button)findViewById(R.id.reset_pwd_button);
		resetPassword.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String email_text = email.getText().toString();
				Boolean valid = HMNUtil.isValidEmail(email_text);

				// An invalid address only shows the error and sends nothing.
				if (!valid) {
					email.setError("Valid email is required.");
				} else {
					// Hides the soft keyboard before the request is sent and a dialog is shown.
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(email.getWindowToken(), 0);

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("email", email_text));

					HMNResetPassword task = new HMNResetPassword("user/resetpassword", params);
					try {
						// The result is taken from execute's return value inside this click
						// handler.
						ArrayList<HashMap> objs = task.execute();
						if (objs.size() > 0) {
							HashMap info = objs.get(0);
							// "status_code" means failure, otherwise "message" holds the text to
							// show. Both dialogs close the screen on OK. A reply with neither key
							// leaves the screen open with no feedback; no reply at all is a failure.
							if (info.containsKey("status_code")) {
								new AlertDialog.Builder(ResetPwdActivity.this)
									.setMessage("There is a problem to send notification. Please try later.")
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									})
									.show();
							} else if (info.containsKey("message")) {
								new AlertDialog.Builder(ResetPwdActivity.this)
									.setMessage((String)info.get("message"))
									.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											finish();
										}
									})
									.show();
							}
						} else {
							sendError();
						}
					} catch (Exception ex) {
						sendError();
					}
				}
			}
		});

		// Records this screen in Analytics once per onCreate, together with the channel and the
		// app version.
		HashMap data = new HashMap();
		data.put("Channel", "Classifieds");
		data.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);
		Analytics.trackState("HEM:Account:ResetPassword", data);
	}

	/**
	 * The failure message, for a request that got no answer or one it could not read; OK closes
	 * the screen, as for a failure the server reports.
	 */
	private void sendError() {
		new AlertDialog.Builder(ResetPwdActivity.this)
			.setMessage("There is a problem to send notification. Please try later.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Cancel closes the screen without sending a request.
		if (id == R.id.menu_item_cancel) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
