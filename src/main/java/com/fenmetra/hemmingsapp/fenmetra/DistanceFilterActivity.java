/*
 * Lets the user pick a zip code and search distance for a classified-listing filter and hands the
 * edited filter back to the calling screen. The filter arrives serialized in the "params" bundle
 * and is returned the same way. onCreate seeds the zip from the filter, else from saved
 * preferences, and selects the matching distance. The spinner listener tracks the chosen index,
 * which the Done menu item and the back key then write into the filter before finishing with
 * RESULT_OK; Cancel returns RESULT_CANCELED.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

public class DistanceFilterActivity extends ActionBarActivity {

	private EditText zipView;
	private String mZip;
	private String mDistance;
	/**
	 * Index into HMNConstants.DISTANCE_NAMES/DISTANCE_CODES; 0 is the hidden placeholder entry and
	 * means no distance was picked.
	 */
	private int mDistanceIndex = 0;
	private ClassifiedFilter dataFilter;
	private Spinner distanceSpinner;
	private Context context;
    private float initialX, initialY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.distance_filter);
		
		context = getApplicationContext();

		// The caller must supply a "params" bundle holding a "filter" entry, or the lines below
		// fail before any view is set up.
		Bundle bundle = getIntent().getBundleExtra("params");
		dataFilter = (ClassifiedFilter)bundle.getSerializable("filter");

		mDistance = "";
		mZip = "";
		
		// Zip precedence is the filter's own zip, then "user_zip" from the serialized user-info
		// map, then "user_location_zip"; the distance index is only looked up when the filter
		// already carries a zip.
		if (dataFilter.mZip.length() > 0) {
			mZip = dataFilter.mZip;
			mDistanceIndex = this.getDistanceIndex(dataFilter.mDistance);
		} else {
			SharedPreferences prefs = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
			
			boolean  bIsZipSet = false;
			
			String  userInfoObj = prefs.getString("user_info_obj", "");

			if (userInfoObj.length() > 0) {
				
				// The stored user-info string is turned back into a map of string fields; a
				// missing "user_zip" key leaves bIsZipSet false so the location zip is tried.
				HashMap<String, String> userObjMap = (HashMap<String, String>)ObjectSerializer.deserialize(userInfoObj);
				
				if ( userObjMap.get( "user_zip" ) != null) {
					mZip = userObjMap.get( "user_zip" );
					bIsZipSet = true;
				}
			}
			
			// Fall back to the zip of the last known location
			if ( bIsZipSet == false ) {
				String userZip = prefs.getString("user_location_zip", "");
				if (userZip.length() > 0) {
					mZip = userZip;
				}
			}
		}

		zipView = (EditText)this.findViewById(R.id.zip_filter_data);
		
		// With a zip already known the keyboard is hidden; with none, the field takes focus and
		// the keyboard is forced open so the user can type at once.
		if (mZip.length() > 0) {
			zipView.setText(mZip);
			zipView.clearFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(zipView.getWindowToken(), 0);
		} else {
			zipView.requestFocus();
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		// Only flags empty text; the error is never cleared here, so it stays until the widget
		// clears it on its own.
		zipView.addTextChangedListener(new HMNValidator(zipView) {
			@Override
			public void validate(TextView textView, String text) {
				if (TextUtils.isEmpty(text)) {
					zipView.setError("Valid zip code is required.");
				}
			}
		});
		
		zipView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				
				// Returning true on an empty zip consumes the Done action so the keyboard stays
				// open; returning false lets the default Done handling run.
				if (actionId == EditorInfo.IME_ACTION_DONE){
					if (TextUtils.isEmpty(textView.getText())) {
						zipView.setError("Valid zip code is required.");
						return true;
					} else {
						zipView.clearFocus();
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(zipView.getWindowToken(), 0);
						return false;
					}
				} else {
					return false;
				}
			}
		});

		distanceSpinner = (Spinner)findViewById(R.id.distance_spinner);

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, HMNConstants.DISTANCE_NAMES)
		{
			// Hides the first entry in the drop-down list
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) 
			{                    
				// Row 0 becomes a zero-height, gone view, and convertView is not reused for other
				// rows so a recycled hidden row can't appear as a real entry.
				View view = null;
				if(position == 0)
				{
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					view = tv;
				}
				else
				{
					view = super.getDropDownView(position, null, parent);
				}

				return view;
			}       

		};

		// API levels above 21 (22 and up) get the plain drop-down row; earlier levels get the
		// single-choice list row.
		if(Build.VERSION.SDK_INT > 21) {
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else {
			dataAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		}

		distanceSpinner.setAdapter(dataAdapter);

		// The spinner starts at position 0, so only a non-zero stored index needs selecting.
		if (mDistanceIndex != 0) {
			distanceSpinner.setSelection(mDistanceIndex);
		}

		distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
				((TextView) parent.getChildAt(0)).setTextSize(16);
				// Kept in a field because the filter is only updated when the screen is closed.
				mDistanceIndex = parent.getSelectedItemPosition(); 
                distanceSpinner.setFocusable(false); 
                distanceSpinner.clearFocus();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(zipView.getWindowToken(), 0);

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_item_cancel:
			// The incoming intent is returned untouched, so the caller keeps its original filter.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			return true;
		case R.id.menu_item_done:
			Intent i = getIntent();
			Bundle bundle = new Bundle();
			
			// The trimmed zip is stored even when empty, while distance is only overwritten for
			// index > 0, so an untouched spinner keeps the filter's previous distance.
			mZip = zipView.getText().toString().trim();
			dataFilter.mZip = mZip;
			if (mDistanceIndex > 0) {
				dataFilter.mDistance = HMNConstants.DISTANCE_CODES[mDistanceIndex];
				dataFilter.mDistanceIndex = mDistanceIndex;
			}

			bundle.putSerializable("filter", dataFilter);
			i.putExtra("params", bundle);
			setResult(RESULT_OK, i);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() 
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(zipView.getWindowToken(), 0);

		// Back saves the same way as Done and also reports RESULT_OK.
		Intent i = getIntent();
		Bundle bundle = new Bundle();


		mZip = zipView.getText().toString().trim();
		dataFilter.mZip = mZip;

		if (mDistanceIndex > 0) {
			dataFilter.mDistance = HMNConstants.DISTANCE_CODES[mDistanceIndex];
			dataFilter.mDistanceIndex = mDistanceIndex;
		}
		

		bundle.putSerializable("filter", dataFilter);
		i.putExtra("params", bundle);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * An empty code maps to the last index; a known code maps to its position, and an unknown one
	 * to -1. For example, with five codes, "" gives 4.
	 */
	public int getDistanceIndex(String distance) {

		int i;

		if (distance.length() == 0) {
			return HMNConstants.DISTANCE_CODES.length-1;
		} else {
			for (i = 0; i<HMNConstants.DISTANCE_CODES.length; i++) {
				if (distance.equals(HMNConstants.DISTANCE_CODES[i])) {
					return i;
				}
			}
			return -1;
		}
	}
}
