/*
 * Registration screen that sends an email and password to "user/register" and stores the returned
 * user on success. Validators flag bad input while the user types, and the Register click checks
 * the same rules again, stopping at the first failure before any request. The first map of the
 * result decides the outcome: a status_code of 404 means the email is taken, any other status_code
 * gives the generic error, and no status_code counts as a login. A successful login is written to
 * the "hmn" preferences before the screen closes. An empty result or any exception goes to
 * registerError.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterActivity extends ActionBarActivity {

	private EditText email;
	private EditText password;
	private String state;
	private String city;
	private String country;
	private Context context;

	Map<String, String> objs;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		context = getApplicationContext();

		email = (EditText)findViewById(R.id.email_data);
		password = (EditText)findViewById(R.id.password_data);

		// This only sets an error message while the user types; it never blocks a request, because
		// the click handler repeats the check.
		email.addTextChangedListener(new HMNValidator(email) {
			@Override
			public void validate(TextView textView, String text) {
				Boolean valid = HMNUtil.isValidEmail(text);
				if (!valid) {
					email.setError("Valid email address is required.");
				}
			}
		});

		// The rules apply in order: not empty, then 5 to 20 characters inclusive, then word
		// characters only. matches must cover the whole string, so "ab_12" passes, "abcd" fails on
		// length and "abc-de" fails on the pattern.
		password.addTextChangedListener(new HMNValidator(password) {
			@Override
			public void validate(TextView textView, String text) {
				if (TextUtils.isEmpty(text)) {
					password.setError("Password is required.");
				} else if (text.length() < 5) {
					password.setError("Password must be 5 characters or longer.");
				} else if (text.length() > 20) {
					password.setError("Password must be 20 characters or less.");
				} else if (!text.matches("^[\\w]+")) {
					password.setError("You may only use upper or lower case letters, numbers or _ (underscore) for password.");
				}
			}
		});

		TextView privacy_text = (TextView)findViewById(R.id.privacy);
		// Opens the agreement page in StoryViewActivity with a fixed title and the "no_sharing"
		// flag set to "1".
		privacy_text.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(context, StoryViewActivity.class);
				intent.putExtra("href", "http://company.example/privacy");
				intent.putExtra("title", "User Agreement and Privacy Policy");
				intent.putExtra("no_sharing", "1");
				startActivity(intent);
			}

		});

		Button register_button = (Button)findViewById(R.id.register_button);
		register_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The same rules as the live validators, each returning before any request is
				// built, so only input that passes every rule is sent.
				String email_text = email.getText().toString();
				Boolean valid = HMNUtil.isValidEmail(email_text);
				if (!valid) {
					email.setError("Valid email is required.");
					return;
				}

				String password_text = password.getText().toString();
				if (TextUtils.isEmpty(password_text)) {
					password.setError("Password is required.");
					return;
				} else if (password_text.length() < 5) {
					password.setError("Password must be 5 characters or longer.");
					return;
				} else if (password_text.length() > 20) {
					password.setError("Password must be 20 characters or less.");
					return;
				} else if (!password_text.matches("^[\\w]+")) {
					password.setError("You may only use upper or lower case letters, numbers or _ (underscore) for password.");
					return;
				}

				email.clearFocus();
				password.clearFocus();

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The newsletter flag is sent only when the toggle is checked; when unchecked the
				// key is left out rather than sent as "0".
				ToggleButton wants_hmnupdate = (ToggleButton)findViewById(R.id.newsletter_toggle);
				if (wants_hmnupdate.isChecked()) {
					params.add(new BasicNameValuePair("wants_hmnupdate", "1"));
				}
				params.add(new BasicNameValuePair("email", email_text));
				params.add(new BasicNameValuePair("pass", password_text));

				// The result is taken from execute's return value inside this click handler, and
				// the code below branches on it.
				HMNRegister task = new HMNRegister("user/register", params);
				try {
					ArrayList<HashMap> objs = task.execute();
					// An empty result means no answer came: the generic message, and the screen
					// stays open.
					if (objs.size() > 0) {
						HashMap info = objs.get(0);
						if (info.containsKey("status_code")) {
							// The status_code value is cast to Integer and unboxed. A value of
							// another type throws and ends in the catch below.
							Integer status_code = (Integer)info.get("status_code");
							if (status_code == 404) {
								new AlertDialog.Builder(RegisterActivity.this)
										.setMessage("This email is used. Please try another email address.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.show();
							} else {
								new AlertDialog.Builder(RegisterActivity.this)
										.setMessage("There is an error to register. Please try later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										})
										.show();
							}
						} else {
							// No status_code means success. The user map is serialized under
							// "user_info_obj" and "is_logged_in" is set to true. commit writes
							// both synchronously before finish closes the screen.
							Context cont = getApplicationContext();
							SharedPreferences pref = cont.getSharedPreferences("hmn", Context.MODE_PRIVATE);
							String user_info = ObjectSerializer.serialize(info);
							SharedPreferences.Editor editor = pref.edit();
							editor.putString("user_info_obj", user_info);
							editor.putBoolean("is_logged_in", true);
							editor.commit();
							finish();
						}
					} else {
						registerError();
					}
				} catch (Exception ex) {
					registerError();
				}
			}
		});

		// Records this screen in Analytics once per onCreate, together with the channel and the
		// app version.
		HashMap data = new HashMap();
		data.put("Channel", "Classifieds");
		data.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);
		Analytics.trackState("HEM:Account:Register", data);
	}

	/**
	 * The generic registration error, for a request that got no answer or one it could not read.
	 */
	private void registerError() {
		new AlertDialog.Builder(RegisterActivity.this)
				.setMessage("There is an error to register. Please try later.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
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

		// Cancel closes the screen without sending anything.
		if (id == R.id.menu_item_cancel) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
