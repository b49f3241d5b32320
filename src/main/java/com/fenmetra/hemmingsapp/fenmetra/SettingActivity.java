/*
 * Settings screen that shows the signed-in account and the user's location, with rows to sign in
 * or out, pick a location, open web pages and contact support. In onCreate the location is built
 * into myLocation from device-location preferences, falling back to the stored user map, and
 * onResume reloads it from the serialized "user_info_obj" when logged in. A location picked in
 * SpecCarLocationActivity comes back under request 9, is copied into userObject and saved to that
 * same preference. All persistence goes through the "hmn" preferences file.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends ActionBarActivity {

	/**
	 * Handle to the "hmn" preferences; onActivityResult reassigns it together with a fresh editor.
	 */
	private SharedPreferences pref;
	/**
	 * Editor used both for saving the user map and for the write in onDestroy, so onCreate must
	 * have created it.
	 */
	private SharedPreferences.Editor editor;

	private Context context;

	private TextView accountData;
	private TextView locationData;

	/**
	 * Refreshed from "is_logged_in" on every onResume and read by the account row's touch handler.
	 */
	private Boolean isLoggedIn = false;

	private String city;
	private String state;
	private String country;
	/**
	 * Email from the stored user map; passed to the sign-out screen as its "params" extra.
	 */
	private String email;

	/**
	 * Location shown in the location row and passed to the picker; filled by
	 * getUserInfoFromService or getUserInfoFromStore.
	 */
	private SpecLocation myLocation = new SpecLocation();

	/**
	 * User map merged from HMNUtil or the serialized preference; keys such as "user_city" mirror
	 * the fields of SpecLocation.
	 */
	private HashMap<String, Object> userObject = new HashMap<String, Object>();
	Map<String, Object> objs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_main);

		context = getApplicationContext();
		pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
		editor = pref.edit();

		accountData = (TextView) findViewById(R.id.account_data);

		locationData = (TextView) findViewById(R.id.location_data);

		TextView versionNum = (TextView) findViewById(R.id.version);
		versionNum.setText("App Version " + MainActivity.VERSION_NAME);

		LinearLayout acc_lyt = (LinearLayout) findViewById(R.id.account_layout);
		// Which screen opens depends on isLoggedIn, which onResume sets before the user can touch
		// the row; the handler returns false, leaving the event unconsumed.
		acc_lyt.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isLoggedIn) {
					Intent intent = new Intent(SettingActivity.this, SignoutActivity.class);
					intent.putExtra("params", email);
					startActivity(intent);
				} else {
					Intent intent = new Intent(SettingActivity.this, SigninActivity.class);
					startActivity(intent);
				}
				return false;
			}
		});

		LinearLayout location_layout = (LinearLayout) findViewById(R.id.location_layout);

		// Get user location information from service
		getUserInfoFromService();

		// if missing, get user location information from local store
		if (!myLocation.isLocation()) {
			HashMap userInfo = HMNUtil.getUserInfo(context);

			// Entries are copied into the field map, so later saves keep any keys this screen does
			// not manage.
			for (Object key : userInfo.keySet()) {
				userObject.put((String) key, userInfo.get(key));
			}

			if (userObject != null && userObject.size() > 0) {
				getUserInfoFromStore();
			}
		}

		// location data
		String loc = myLocation.getLocationLabel();
		// The row keeps its layout text when the label is empty.
		if (loc.length() > 0) {
			locationData.setText(loc);
		}

		location_layout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// The picker gets the current location under "spec_location", and its OK result is
				// handled under request 9.
				Intent intent = new Intent(SettingActivity.this, SpecCarLocationActivity.class);
				Bundle extra = new Bundle();
				extra.putSerializable("spec_location", myLocation);
				intent.putExtra("params", extra);
				startActivityForResult(intent, 9);
				return false;
			}
		});

		TextView scam_text = (TextView) findViewById(R.id.scam_title);
		scam_text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				// Web pages open in StoryViewActivity, with the page address, title and
				// "no_sharing" passed as extras.
				Intent viewIntent = new Intent(getLayoutInflater().getContext(), StoryViewActivity.class);
				viewIntent.putExtra("href", "http://www.roadsterweekly.example/complaints/scam.html?layout=mobileview");
				viewIntent.putExtra("title", "Scam Guide");
				viewIntent.putExtra("no_sharing", "1");
				startActivity(viewIntent);

				return false;
			}
		});

		TextView more_text = (TextView) findViewById(R.id.app_title);
		more_text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				Intent viewIntent = new Intent(getLayoutInflater().getContext(), StoryViewActivity.class);
				String moreLink = "http://www.roadsterweekly.example/subscribe/digital.html?source=DGTLHM1&layout=mobileview";
				viewIntent.putExtra("href", moreLink);
				viewIntent.putExtra("title", "More Roadster Weekly Apps");
				viewIntent.putExtra("no_sharing", "1");
				startActivity(viewIntent);
				return false;
			}
		});

		TextView about_text = (TextView) findViewById(R.id.about_title);
		about_text.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {

				Intent viewIntent = new Intent(getLayoutInflater().getContext(), StoryViewActivity.class);
				// NO_HISTORY keeps the about page off the back stack once the user leaves it.
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				String aboutLink = "http://www.roadsterweekly.example/aboutus/?layout=mobileview";
				viewIntent.putExtra("href", aboutLink);
				viewIntent.putExtra("title", "About");
				viewIntent.putExtra("no_sharing", "1");
				startActivity(viewIntent);
				return false;
			}
		});

		Button contact_text = (Button) findViewById(R.id.support_button);
		contact_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent viewIntent = new Intent(getLayoutInflater().getContext(), ContactSupportActivity.class);
				viewIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(viewIntent);
			}
		});
		
		// Page-view context for Adobe Analytics, in the same form SellPartActivity sends.
		HashMap<String, Object> contextData = new HashMap<String, Object>();
		contextData.put("Channel", "Classifieds");
		contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

		Analytics.trackState("HEM:Account:Setting", contextData);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_done:
			// Done and Cancel both just close the screen; a picked location was already saved in
			// onActivityResult.
			finish();
			return true;
		case R.id.menu_item_cancel:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		SharedPreferences pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
		// Read again on every resume, so coming back from sign-in or sign-out updates the account
		// row.
		isLoggedIn = pref.getBoolean("is_logged_in", false);

		if (isLoggedIn) {
			// retrieve user object
			String userObj = pref.getString("user_info_obj", "");
			// Entries from the stored map overwrite keys of the same name in userObject; other
			// keys stay.
			HashMap<String, Object> obj = (HashMap<String, Object>) ObjectSerializer.deserialize(userObj);

			for (String key : obj.keySet()) {
				userObject.put(key, obj.get(key));
			}

			email = (String) userObject.get("email");
			if (email != null && email.length() > 0) {
				accountData.setText(email);
			} else {
				accountData.setText("Not Logged In");
			}

			// user location menu
			getUserInfoFromStore();
			String loc = myLocation.getLocationLabel();
			if (loc != null && loc.length() > 0) {
				locationData.setText(loc);
			}
		} else {
			// When logged out, the location row shows whatever myLocation already holds.
			accountData.setText("Not Logged In");

			// user location menu
			String loc = myLocation.getLocationLabel();
			if (loc != null && loc.length() > 0) {
				locationData.setText(loc);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (resultCode == RESULT_OK) {
			Bundle extra = resultIntent.getBundleExtra("params");
			if (requestCode == 9) {
				// The picker's result replaces the location outright, before the check below.
				myLocation = (SpecLocation) extra.getSerializable("spec_location");

				if (myLocation != null && myLocation.isLocation()) {
					pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
					editor = pref.edit();
					// save location information
					setUserInfoFromObject();

					if (userObject != null && userObject.size() > 0) {
						// The whole user map is serialized, so the location is saved even when
						// logged out, though onResume reads it back only when logged in.
						String userObj = ObjectSerializer.serialize(userObject);
						editor.putString("user_info_obj", userObj);
						editor.commit();
					}
				}
			}
		}
	}

	/**
	 * Applies stored keys to myLocation only when a country name is stored; state, city and zip
	 * each apply only if present, and absent ones leave earlier values in place. A missing
	 * "use_current_location" means false.
	 */
	private void getUserInfoFromStore() {

		if (userObject == null) {
			return;
		}

		if (userObject.containsKey("user_country_name")) {
			myLocation.setCountry((String) userObject.get("user_country_name"),
					(String) userObject.get("user_country_code"));
			if (userObject.containsKey("user_state_name")) {
				myLocation.setState((String) userObject.get("user_state_name"),
						(String) userObject.get("user_state_code"));
			}
			if (userObject.containsKey("user_city")) {
				myLocation.setCity((String) userObject.get("user_city"));
			}
			if (userObject.containsKey("user_zip")) {
				myLocation.setZip((String) userObject.get("user_zip"));
			}

			if (userObject.containsKey("use_current_location")) {
				myLocation.setUseCurrentLocation((Boolean) userObject.get("use_current_location"));
			} else {
				myLocation.setUseCurrentLocation(false);
			}
		}
	}

	/**
	 * Builds the location from device-location preferences when "is_current_location" is true and
	 * a country is stored; otherwise it leaves myLocation as it was.
	 */
	private void getUserInfoFromService() {

		Boolean useLocation = pref.getBoolean("is_current_location", false);
		if (useLocation) {
			String country = pref.getString("user_location_country", "");
			String state = "";
			String city = "";
			String zip = "";
			String country_code = "";
			String state_code = "";

			if (country.length() > 0) {
				int i = 0;
				// Country names match ignoring case and index into the parallel code array; with
				// no match the code stays empty.
				for (i = 0; i < HMNConstants.COUNTRY_NAMES.length; i++) {
					if (country.toLowerCase().equals(HMNConstants.COUNTRY_NAMES[i].toLowerCase())) {
						country_code = HMNConstants.COUNTRY_CODES[i];
						break;
					}
				}

				myLocation.setCountry(country, country_code);

				state = pref.getString("user_location_state", "");

				if (state.length() > 0) {
					String[] st_cds = null;
					String[] st_nms = null;

					// Only "CAN" and "US" have state tables, so for other countries no state is
					// set. State names match case-sensitively, and an unmatched name is still set,
					// with an empty code.
					if ("CAN".equals(country_code)) {
						st_cds = HMNConstants.CANADA_STATE_CODES;
						st_nms = HMNConstants.CANADA_STATE_NAMES;
					} else if ("US".equals(country_code)) {
						st_cds = HMNConstants.US_STATE_CODES;
						st_nms = HMNConstants.US_STATE_NAMES;
					} else {
						st_cds = null;
						st_nms = null;
					}
					if (st_cds != null && st_cds.length > 0) {
						for (i = 0; i < st_nms.length; i++) {
							if (state.equals(st_nms[i])) {
								state_code = st_cds[i];
								break;
							}
						}
						myLocation.setState(state, state_code);
					}
				}

				city = pref.getString("user_location_city", "");
				myLocation.setCity(city);
				zip = pref.getString("user_location_zip", "");
				myLocation.setZip(zip);
				// Marks the location as taken from the device-location preferences.
				myLocation.setUseCurrentLocation(true);
			}
		}
	}

	/**
	 * Copies myLocation into userObject; null fields are skipped, so their keys keep earlier
	 * values, while "use_current_location" is always written.
	 */
	private void setUserInfoFromObject() {
		if (userObject == null) {
			userObject = new HashMap<String, Object>();
		}

		userObject.put("use_current_location", myLocation.getUseCurrentLocation());
		if (myLocation.getCountryName() != null) {
			userObject.put("user_country_name", myLocation.getCountryName());
		}
		if (myLocation.getCountryCode() != null) {
			userObject.put("user_country_code", myLocation.getCountryCode());
		}

		if (myLocation.getStateName() != null) {
			userObject.put("user_state_name", myLocation.getStateName());
		}
		if (myLocation.getStateCode() != null) {
			userObject.put("user_state_code", myLocation.getStateCode());
		}

		if (myLocation.getCity() != null) {
			userObject.put("user_city", myLocation.getCity());
		}
		if (myLocation.getZip() != null) {
			userObject.put("user_zip", myLocation.getZip());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Records MainActivity under "home_task" each time the screen is destroyed, using the
		// editor from onCreate or from the latest onActivityResult.
		editor.putString("home_task", "MainActivity");
		editor.commit();
	}
}
