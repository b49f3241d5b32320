/*
 * Lets the user pick a make, a model and a start and end year, starting from a map passed in under
 * "spec_mmy" inside the "params" bundle, and hands the edited map back as the activity result.
 * onCreate reads the carried-in values and fetches the make list. It then builds the make spinner
 * with a hidden placeholder at index 0, followed by the model spinner, which retrieveModel fills
 * for the chosen make. makeIndex and modelIndex are shared by the listeners and saveData and hold
 * the current positions. saveData turns those positions and the year fields into map entries and a
 * label. Done and Back both save and return RESULT_OK, while Cancel returns RESULT_CANCELED
 * without saving.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SpecPartMMYActivity extends ActionBarActivity {

    private Context context;
    /**
     * Parallel lists: makes[i] and makeNames[i] describe the same entry, as do models[i] and
     * modelNames[i], so one index reads both the code and the display name.
     */
    private ArrayList<String> makes, models;
    private ArrayList<String> makeNames, modelNames;
    private Spinner makeSpinner, modelSpinner;
    private EditText startYear, endYear;
    /**
     * Keys read and written here are start_year, end_year, make, make_name, model, model_name and
     * mmy_label; saveData rebuilds it from scratch each time.
     */
    private HashMap mmyData;
    /**
     * 0 is the "Select Make" placeholder, so 0 means no make chosen; -1 for the model means no
     * model chosen yet.
     */
    int makeIndex=0;
    int modelIndex=-1;
    private String mMakeData = "";
    private String mMakeNameData = "";
    private String mModelData = "";
    private String mModelNameData = "";
    private String mStartYearData = "";
    private String mEndYearData = "";
    /**
     * True until the first selection callback of each spinner; that first callback is treated as
     * the initial display, not a user choice.
     */
    private Boolean isFirstMake = true;
    private Boolean isFirstModel = true;

    private float initialX, initialY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_part_mmy);
        context = getApplicationContext();

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("params");
        // An absent map is replaced by an empty one, so every field below keeps its empty-string
        // default.
        mmyData = (HashMap) bundle.getSerializable("spec_mmy");
        if(mmyData == null)
            mmyData = new HashMap();
        if (mmyData.containsKey("start_year")) {
            mStartYearData = (String) mmyData.get("start_year");
        }
        if (mmyData.containsKey("end_year")) {
            mEndYearData = (String) mmyData.get("end_year");
        }
        if (mmyData.containsKey("make")) {
            mMakeData = (String) mmyData.get("make");
            mMakeNameData = (String) mmyData.get("make_name");
            // A model is read only alongside a non-empty make, so a model without a make is
            // ignored.
            if(mMakeData.length()>0 && mmyData.containsKey("model")) {
                mModelData = (String) mmyData.get("model");
                mModelNameData = (String) mmyData.get("model_name");
            }
        }
        HMNMakeList makeList = new HMNMakeList(new ArrayList<NameValuePair>());
        try {
            ArrayList returnParams = makeList.execute();
            // The result is used only when it holds exactly two lists, codes then names; any other
            // shape or an exception leaves makeNames null, which triggers the branch below.
            if (returnParams.size() == 2) {
                makes = (ArrayList<String>) returnParams.get(0);
                makeNames = (ArrayList<String>) returnParams.get(1);
                // Add empty option for pre-loaded selected text
                makes.add(0,"");
                makeNames.add(0,"Select Make");
                if (mMakeData.length()>0) {
                    // The search starts at 1 to skip the placeholder; if the carried-in code is
                    // not found, makeIndex stays 0 and nothing is preselected.
                    for (int x=1;x<makes.size();x++) {
                        if(mMakeData.equals(makes.get(x))) {
                            makeIndex = x;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // no internet error: the editor closes with no result, so the list keeps what it had.
        if (makeNames == null) {
            HMNUtil.noInternet(this, true);
            return;
        }

        makeSpinner = (Spinner)findViewById(R.id.make_spinner);
        ArrayAdapter<String> makeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, makeNames) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = null;
                if (position == 0) {
                    // Hide the very first item from drop down list
                    TextView tv = new TextView(getContext());
                    tv.setHeight(0);
                    tv.setVisibility(View.GONE);
                    view = tv;
                } else {
                    view = super.getDropDownView(position, null, parent);
                }
                return view;
            }
        };
        // API levels above Lollipop use the spinner drop-down row; older ones use the
        // single-choice list row; the model adapters repeat this choice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            makeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            makeAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        makeSpinner.setAdapter(makeAdapter);
        if(makeIndex!=0)
            makeSpinner.setSelection(makeIndex);
        makeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                ((TextView) parent.getChildAt(0)).setTextSize(16);
                // On the first callback the spinner shows the carried-in make name, or "Select
                // Make" when there is none, instead of reloading models.
                if (isFirstMake) {
                    if (mMakeNameData.length() > 0) {
                        ((TextView) parent.getChildAt(0)).setText(mMakeNameData);
                    } else {
                        ((TextView)parent.getChildAt(0)).setText("Select Make");
                    }
                    isFirstMake = false;
                } else {
                    // Any later make pick closes the keyboard on both year fields before the
                    // models are reloaded.
                    startYear.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(startYear.getWindowToken(), 0);
                    endYear.clearFocus();
                    imm.hideSoftInputFromWindow(endYear.getWindowToken(), 0);
                    // Models are reloaded only when the position really changes, so reselecting
                    // the same make keeps the chosen model.
                    if (makeIndex != parent.getSelectedItemPosition()) {
                        makeIndex = parent.getSelectedItemPosition();
                        retrieveModel();
                        modelSpinner.setEnabled(true);
                        modelSpinner.setClickable(true);
                        // Reset after retrieveModel, so any match retrieveModel finds for the
                        // carried-in model is discarded and a new make always starts with no model
                        // chosen.
                        modelIndex = -1;
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(SpecPartMMYActivity.this, android.R.layout.simple_spinner_item, modelNames);
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        } else {
                            adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
                        }
                        modelSpinner.setAdapter(adapter);
                    }
                    // Two-digit years are expanded here too, for example "67" becomes "1967", so a
                    // pending entry is normalised even if its field never lost focus.
                    if (startYear.getText().length() == 2) {
                        startYear.setText("19" + startYear.getText());
                    }
                    if (endYear.getText().length() == 2) {
                        endYear.setText("19" + endYear.getText());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        modelSpinner = (Spinner)findViewById(R.id.model_spinner);
        // With a carried-in make, models are fetched now for makeIndex; without one, the spinner
        // is disabled and shows only the "Select Make First" placeholder until a make is picked.
        if(mMakeData.length()>0)
            retrieveModel();
        else {
            modelSpinner.setEnabled(false);
            modelSpinner.setClickable(false);
            modelNames = new ArrayList<>();
            modelNames.add("Select Make First");
        }
        ArrayAdapter<String> modelAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, modelNames);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            modelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            modelAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        modelSpinner.setAdapter(modelAdapter);
        // modelIndex is only set when retrieveModel matched the carried-in model code, which
        // restores that selection.
        if(modelIndex!=-1)
            modelSpinner.setSelection(modelIndex);
        modelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                startYear.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(startYear.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                endYear.clearFocus();
                imm.hideSoftInputFromWindow(endYear.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // On the first callback the carried-in model name is shown, if any; only later
                // picks update modelIndex.
                if (isFirstModel) {
                    if (mModelNameData.length() > 0) {
                        ((TextView)parent.getChildAt(0)).setText(mModelNameData);
                    }
                    isFirstModel = false;
                } else {
                    ((TextView) parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.dark_gray));
                    ((TextView) parent.getChildAt(0)).setTextSize(16);
                    // The model list has no added placeholder, so position 0 is a real entry, but
                    // saveData never stores index 0.
                    modelIndex = parent.getSelectedItemPosition();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        startYear = (EditText)findViewById(R.id.startyear_data);
        if (mStartYearData.length() > 0) {
            startYear.setText(mStartYearData);
        }
        startYear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On losing focus the typed text is kept in mStartYearData and a two-digit value
                // gets the "19" prefix; on gaining focus the keyboard is forced open.
                if (!hasFocus) {
                    mStartYearData = startYear.getText().toString();
                    if (mStartYearData.length() == 2) {
                        mStartYearData = "19" + mStartYearData;
                        startYear.setText(mStartYearData);
                    }
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                }
            }
        });
        startYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence startYearChar = v.getText();
                    // Lengths 0, 2 and 4 pass, for example "" or "67" or "1967"; lengths 1, 3 or 5
                    // and more show an error and keep focus, because returning true consumes the
                    // action.
                    if (startYearChar.length() == 1 || startYearChar.length() == 3 || startYearChar.length() > 4) {
                        startYear.setError("Invalid start model year.");
                        handled = true;
                    } else {
                        if (startYearChar.length() == 2) {
                            startYear.setText("19" + startYearChar);
                        }
                        startYear.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(startYear.getWindowToken(), 0);
                    }
                }

                return handled;
            }
        });

        endYear = (EditText)findViewById(R.id.endyear_data);
        // The end year field is assigned after both spinner listeners, which read it only on later
        // callbacks, not on the first one.
        if (mEndYearData.length() > 0) {
            endYear.setText(mEndYearData);
            // A carried-in end year starts without focus or keyboard; it can still be edited.
            endYear.clearFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(endYear.getWindowToken(), 0);
        }
        endYear.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CharSequence endYearChar = v.getText();
                    // Same length rule as the start year: a 2-digit value is expanded to 19xx, and
                    // lengths 1, 3 or more than 4 are rejected with an error.
                    if (endYearChar.length() == 1 || endYearChar.length() == 3 || endYearChar.length() > 4) {
                        endYear.setError("Invalid end model year.");
                        handled = true;
                    } else {
                        if (endYearChar.length() == 2) {
                            endYear.setText("19" + endYearChar);
                        }
                        endYear.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(startYear.getWindowToken(), 0);
                    }
                }
                return handled;
            }
        });
    }

    @Override
    public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(startYear.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(endYear.getWindowToken(), 0);
        saveData();
        // The launching intent is reused as the result, with its "params" extra replaced by a
        // bundle holding the rebuilt map.
        final Intent returnIntent = getIntent();
        Bundle extras = new Bundle();
        extras.putSerializable("spec_mmy", mmyData);
        returnIntent.putExtra("params", extras);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(startYear.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(endYear.getWindowToken(), 0);
        switch (item.getItemId()) {
            case R.id.menu_item_cancel:
                // Cancel returns the launching intent unchanged, so the caller gets back its own
                // "params" and not the edits.
                final Intent cancelIntent = getIntent();
                setResult(Activity.RESULT_CANCELED, cancelIntent);
                finish();
                return true;
            case R.id.menu_item_done:
                saveData();
                final Intent returnIntent = getIntent();
                Bundle extras = new Bundle();
                extras.putSerializable("spec_mmy", mmyData);
                returnIntent.putExtra("params", extras);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void saveData() {
        // The map is emptied first; with no make chosen (makeIndex 0) it is returned empty,
        // dropping any years or model.
        mmyData.clear();

        if (makeIndex != 0 ) {
            String label = "";
            if (startYear.getText() != null) {
                mStartYearData = startYear.getText().toString().trim();
                if (mStartYearData.length() == 2) {
                    mStartYearData = "19" + mStartYearData;
                }
                // Years are stored only when the start year has 4 characters after expansion; an
                // end year that is not 4 characters falls back to the start year. For example,
                // start "65" and end "" give start_year "1965", end_year "1965" and a label
                // starting "1965 - 1965".
                if (mStartYearData.length() == 4) {
                    mmyData.put("start_year", mStartYearData);
                    label = label + mStartYearData;
                    if (endYear.getText() != null) {
                        mEndYearData = endYear.getText().toString().trim();
                        if (mEndYearData.length() == 2) {
                            mEndYearData = "19" + mEndYearData;
                        }
                        if (mEndYearData.length() != 4) {
                            mEndYearData = mStartYearData;
                        }
                    } else {
                        mEndYearData = mStartYearData;
                    }
                    mmyData.put("end_year", mEndYearData);
                    label = label + " - " + mEndYearData;
                }
            }
            // The label ends as "<start> - <end> <make name> <model name>"; without valid years it
            // is " <make name>", with a leading space.
            mMakeData = makes.get(makeIndex);
            mMakeNameData = makeNames.get(makeIndex);
            mmyData.put("make", mMakeData);
            mmyData.put("make_name", mMakeNameData);
            label = label + " " + mMakeNameData;
            // Index 0 is excluded along with -1, so the first model in the list is never saved.
            if (modelIndex != -1 && modelIndex != 0) {
                mModelData = models.get(modelIndex);
                mModelNameData = modelNames.get(modelIndex);
                mmyData.put("model", mModelData);
                mmyData.put("model_name", mModelNameData);
                label = label + " " + mModelNameData;
            }
            mmyData.put("mmy_label",label);
        }
    }
    private void retrieveModel() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The request sends the code of the current makeIndex as the "make" parameter.
        params.add(new BasicNameValuePair("make",makes.get(makeIndex)));
        HMNModelList modelList = new HMNModelList(params);
        // Emptied first, so a failed request leaves no model of an earlier make to pick.
        models = new ArrayList<String>();
        modelNames = new ArrayList<String>();
        try {
            ArrayList returnParams = modelList.execute();
            // As with makes, only a two-list result is used; otherwise both lists stay empty.
            if (returnParams.size() == 2) {
                models = (ArrayList<String>) returnParams.get(0);
                modelNames = (ArrayList<String>) returnParams.get(1);
                if (mModelData.length()>0) {
                    // Starting at 1 means a carried-in model that sits at index 0 is never
                    // matched, which fits saveData never storing index 0.
                    for (int x=1;x<models.size();x++) {
                        if(mModelData.equals(models.get(x))) {
                            modelIndex = x;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // no internet error: the make can still be saved, without a model.
        if (modelNames.size() == 0) {
            HMNUtil.noInternet(this, false);
        }
    }
}
