/*
 * Lets the user edit the model year, make and model of a ClassifiedSpec passed in the intent's
 * "params" bundle under "spec", then returns it as the activity result. onCreate reads the saved
 * values and calls HMNMakeList and HMNModelList to fill two spinners from parallel code and name
 * lists. It preselects the saved entries and attaches checks to the year field. The spinner
 * listeners keep makeIndex and modelIndex current, and both the back button and the Done item read
 * them to copy the choices into the spec before returning RESULT_OK.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SpecCarMmyActivity extends ActionBarActivity {
	private Context context;
	/**
	 * The spec being edited; it is written back under "spec" in the result, changed or not.
	 */
	private ClassifiedSpec specData;
	/**
	 * Start as the spec's saved values; only the year is updated again, when the user leaves the
	 * screen.
	 */
	private String mModelYearData;
	private String mMakeData;
	private String mMakeNameData;
	private String mModelData;
	private String mModelNameData;
	   
	private EditText mYear;
	private Spinner makeSpinner;
	private Spinner modelSpinner;
	// A list that fails to load stays empty, so its spinner shows no entries.
	private ArrayList<String> makes = new ArrayList<String>();
	private ArrayList<String> makeNames = new ArrayList<String>();
	private ArrayList<String> models = new ArrayList<String>();
	private ArrayList<String> modelNames = new ArrayList<String>();
	/**
	 * Position in makes and makeNames; 0 is the "Select Make" placeholder, and saving needs a
	 * non-zero value.
	 */
	int makeIndex = 0;
	/**
	 * Position in models and modelNames; -1 means no model was matched or chosen, so saving leaves
	 * the spec's model as it was.
	 */
	int modelIndex = -1;
	/**
	 * The first selection callback of each spinner comes from its initial setup, not from the
	 * user; these flags let that call only set the label.
	 */
	private Boolean isFirstMake = true;
	private Boolean isFirstModel = true;
	
	  private float initialX;
	  private float initialY;
   
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spec_car_mmy);

		context = getApplicationContext();

		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("params");

		// A bundle without a spec gets a blank one, so every later getter call has an object to
		// work on.
		specData = (ClassifiedSpec) bundle.getSerializable("spec");
		if (specData == null) {
			specData = new ClassifiedSpec();
		}

		mModelYearData = "";
		mModelNameData = "";
		mModelData = "";
		mMakeNameData = "";
		mMakeData = "";
		if (specData.getModelYear() != null) {
			mModelYearData = specData.getModelYear();
		}
		if (specData.getMake() != null) {
			mMakeData = specData.getMake();
			// The make name and the model are read only when a make code is present, so a model is
			// never loaded without its make.
			if (mMakeData.length() > 0) {
				mMakeNameData = specData.getMakeName();
				if (specData.getModel() != null) {
					mModelData = specData.getModel();
					mModelNameData = specData.getModelName();
				}
			}
		}

		// Make list
		HMNMakeList ml = new HMNMakeList(new ArrayList<NameValuePair>());
		try {
			ArrayList<ArrayList<String>> masterMakeList = ml.execute();
			// The result is used only when it holds exactly two lists: codes, then display names
			// at matching positions. On any other result or an exception, makes stays empty.
			if (masterMakeList.size() == 2) {
				makes = masterMakeList.get(0);
				makeNames = masterMakeList.get(1);
				// The placeholder is added to both lists so codes and names stay at matching
				// positions. For example, codes [A, B] and names [Alpha, Beta] become ["", A, B]
				// and ["Select Make", Alpha, Beta], and a saved make B gives makeIndex 2.
				makes.add(0, "");
				makeNames.add(0, "Select Make");

				// If the saved code is not in the list, makeIndex stays 0 and the placeholder is
				// shown.
				if (mMakeData.length() > 0) {
					for (int i = 0; i < makes.size(); i++) {
						if (mMakeData.equals(makes.get(i))) {
							makeIndex = i;
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
		}

		// Model year
		this.mYear = (EditText) findViewById(R.id.year_data);

		// A saved year is shown with the keyboard hidden; an empty field takes focus and forces
		// the keyboard open.
		if (mModelYearData.length() > 0) {
			this.mYear.setText(mModelYearData);
			this.mYear.clearFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.mYear.getWindowToken(), 0);
		}
		else {
			this.mYear.requestFocus();

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}

		mYear.addTextChangedListener(new HMNValidator(this.mYear) {
			@Override
			public void validate(TextView textView, String text) {
				// Only the length is checked: lengths 2 and 4 pass, while 0, 1, 3 or more than 4
				// characters set an error. The error is not cleared here.
				if (TextUtils.isEmpty(text) || (text.length() == 1) || (text.length() == 3) || (text.length() > 4)) {
					mYear.setError("Valid model year is required.");
				}
			}
		});
		mYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only Done and Next are checked; other editor actions fall through to return
				// false.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
					CharSequence text = v.getText();
					if ((TextUtils.isEmpty(text)) || (text.length() == 1) || (text.length() == 3) || (text.length() > 4)) {
						mYear.setError("Valid model year is required.");
						// Returning true consumes the action, so focus and the keyboard stay on
						// the invalid year.
						return true;
					}
					
					// A two-digit year is read as a 1900s year: "67" becomes "1967".
					if (text.length() == 2) {
						mYear.setText("19" + text);
					}
					
					mYear.clearFocus();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mYear.getWindowToken(), 0);				}

				// Returning false lets the keyboard's default handling for the action go ahead.
				return false;
			}
		});

		// Make
		makeSpinner = (Spinner) findViewById(R.id.make_spinner);
		ArrayAdapter<String> makeSpinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, makeNames) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				// Hide the "Select Make" placeholder from the drop-down list
				if (position == 0) {
					TextView tv = new TextView(getContext());
					tv.setHeight(0);
					tv.setVisibility(View.GONE);
					return tv;
				}
				else {
					return super.getDropDownView(position, null, parent);
				}
			}
		};
		// The drop-down row layout depends on the platform version: above Lollipop it uses the
		// spinner drop-down item, otherwise a single-choice list row.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			makeSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		else {
			makeSpinAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		}
		makeSpinner.setAdapter(makeSpinAdapter);

		// The selection is set only when the saved make was found, leaving the placeholder
		// otherwise.
		if (makeIndex != 0) {
			makeSpinner.setSelection(makeIndex);
		}

		makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
				((TextView) parent.getChildAt(0)).setTextSize(16);

				// The setup callback shows the saved make name and skips the model reload below,
				// so the saved model selection made in onCreate is kept.
				if (isFirstMake == true) {
					if (mMakeNameData.length() > 0) {
						((TextView) parent.getChildAt(0)).setText(mMakeNameData);
					}
					else {
						((TextView) parent.getChildAt(0)).setText("Select Make");
					}
					isFirstMake = false;
				}
				else {
					mYear.clearFocus();
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mYear.getWindowToken(), 0);

					// Models are reloaded only when the make really changes. The new list gets no
					// placeholder, so position 0 is the first entry returned for that make.
					if (makeIndex != parent.getSelectedItemPosition()) {
						ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
						nvps.add(new BasicNameValuePair("make", makes.get(parent.getSelectedItemPosition())));
						HMNModelList ml = new HMNModelList(nvps);
						// The previous make's models are dropped, so a failed fetch leaves none.
						models = new ArrayList<String>();
						modelNames = new ArrayList<String>();
						try {
							ArrayList<ArrayList<String>> modellist = ml.execute();
							if (modellist.size() == 2) {
								models = modellist.get(0);
								modelNames = modellist.get(1);
							}
						}
						catch (Exception e) {
						}

						// The model spinner may have been disabled in onCreate when no make was
						// saved.
						modelSpinner.setEnabled(true);
						modelSpinner.setClickable(true);
						// The new list starts at position 0, "Not Model Specific" (or nothing when it
						// failed to load), so saving does not keep the previous make's model.
						modelIndex = 0;
						ArrayAdapter<String> modelSpinAdapter = new ArrayAdapter<String>(SpecCarMmyActivity.this, android.R.layout.simple_spinner_item, modelNames);
						if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
							modelSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						}
						else {
							modelSpinAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
						}
						modelSpinner.setAdapter(modelSpinAdapter);
					}
					
					makeIndex = parent.getSelectedItemPosition();
					
					// Picking a make also expands a two-digit year, just as the editor action
					// does.
					if (mYear.getText().length() == 2) {
						mYear.setText("19" + mYear.getText());
					}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Model
		modelSpinner = (Spinner) findViewById(R.id.model_spinner);

		// With a saved make, its models are fetched and the saved model is looked up. If the fetch
		// fails or the model is not found, modelIndex stays -1.
		if (mMakeData.length() > 0) {
			ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
			nvps.add(new BasicNameValuePair("make", mMakeData));
			HMNModelList modelListHandler = new HMNModelList(nvps);
			try {
				ArrayList<ArrayList<String>> modellist = modelListHandler.execute();
				if (modellist.size() == 2) {
					models = modellist.get(0);
					modelNames = modellist.get(1);

					if (mModelData.length() > 0) {
						for (int i = 0; i < models.size(); i++) {
							if (mModelData.equals(models.get(i))) {
								modelIndex = i;
								break;
							}
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
		else {
			// Without a make, the spinner is disabled and shows one hint entry until a make is
			// picked.
			modelSpinner.setEnabled(false);
			modelSpinner.setClickable(false);
			modelNames = new ArrayList<String>();
			modelNames.add("Select Make First");
		}

		ArrayAdapter<String> modelSpinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, modelNames);
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
			modelSpinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		else {
			modelSpinAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
		}
		modelSpinner.setAdapter(modelSpinAdapter);
		// Skipped at -1, so the spinner opens on its first entry without that entry being
		// recorded.
		if (modelIndex != -1) {
			modelSpinner.setSelection(modelIndex);
		}

		modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mYear.clearFocus();
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mYear.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

				// The setup callback only swaps in the saved model name. modelIndex keeps the
				// value found in onCreate.
				if (isFirstModel == true) {
					if (mModelNameData.length() > 0) {
						((TextView) parent.getChildAt(0)).setText(mModelNameData);
					}
					isFirstModel = false;
				}
				else {
					((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
					((TextView) parent.getChildAt(0)).setTextSize(16);

					// Later user picks record the position that the save step reads.
					modelIndex = parent.getSelectedItemPosition();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Adobe Tracking
		HashMap<String, Object> contextData = new HashMap<String, Object>();
		// Screen-view tracking sends the channel and the app version as context data, under a
		// fixed state name for this screen.
		contextData.put("Channel", "Classifieds");
		contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
		Analytics.trackState("HEM:Classifieds:PlaceClassified:AddMMY", contextData);
	}

	@Override
	public void onBackPressed() {	
		// Back saves the same way as the Done item. An invalid year length shows the error and
		// returns, so the screen stays open.
		if (this.mYear.getText() != null) {
			String newYear = this.mYear.getText().toString().trim();

			if ((newYear.length() == 1) || (newYear.length() == 3) || (newYear.length() > 4)) {
				mYear.setError("Valid model year is required.");
				return;
			}

			if (newYear.length() == 2) {
				newYear = "19" + newYear;
			}
			
			// An empty year is allowed here but clears mModelYearData, which then blocks the save
			// below.
			if (newYear.length() > 0) {
				mModelYearData = newYear;
			}
			else {
				mModelYearData = "";
			}
		}
		mYear.clearFocus();

		// The spec is changed only when a make is chosen and the year is not empty; otherwise it
		// is returned as it was loaded.
		if ((makeIndex == 0) || (makeIndex == -1) || (mModelYearData == null) || (mModelYearData.length() <= 0)) {
		}
		else {
			this.specData.setYear(mModelYearData);
			this.specData.setMake(makes.get(makeIndex), makeNames.get(makeIndex));
			if (modelIndex != -1) {
				// Position 0 clears the model with an empty code and name; a higher position
				// copies both from the parallel lists.
				if (modelIndex == 0) {
					this.specData.setModel("", "");
				}
				else {
					this.specData.setModel(models.get(modelIndex), modelNames.get(modelIndex));
				}
			}
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mYear.getWindowToken(), 0);

		// The launching intent is reused with its "params" bundle replaced, and RESULT_OK is sent
		// even when nothing was saved.
		Intent intent = getIntent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("spec", this.specData);
		intent.putExtra("params", bundle);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden before any menu item is handled.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mYear.getWindowToken(), 0);

		// Handle item selection
		switch (item.getItemId()) {
			case R.id.menu_item_cancel:
				// Cancel returns the launching intent untouched, so the caller still has its
				// original spec.
				setResult(Activity.RESULT_CANCELED, getIntent());
				finish();
				return true;
			case R.id.menu_item_done:
				if (this.mYear.getText() != null) {
					String newYear = this.mYear.getText().toString().trim();

					if ((newYear.length() == 1) || (newYear.length() == 3) || (newYear.length() > 4)) {
						mYear.setError("Valid model year is required.");
						// Returning false on an invalid year leaves the screen open with the error
						// shown.
						return false;
					}

					if (newYear.length() == 2) {
						newYear = "19" + newYear;
					}
					
					if (newYear.length() > 0) {
						mModelYearData = newYear;
					}
					else {
						mModelYearData = "";
					}
				}
				mYear.clearFocus();

				if ((makeIndex == 0) || (makeIndex == -1) || (mModelYearData == null) || (mModelYearData.length() <= 0)) {
				}
				else {
					this.specData.setYear(mModelYearData);
					this.specData.setMake(makes.get(makeIndex), makeNames.get(makeIndex));
					if (modelIndex != -1) {
						if (modelIndex == 0) {
							this.specData.setModel("", "");
						}
						else {
							this.specData.setModel(models.get(modelIndex), modelNames.get(modelIndex));
						}
					}
				}

				Intent intent = getIntent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("spec", this.specData);
				intent.putExtra("params", bundle);
				setResult(Activity.RESULT_OK, intent);
				finish();
				
				return true;
			default:
				// Items other than Done and Cancel go to the default handling.
				return super.onOptionsItemSelected(item);
		}
	}
}
