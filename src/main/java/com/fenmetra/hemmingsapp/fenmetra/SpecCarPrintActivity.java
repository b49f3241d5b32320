/*
 * Edits the print version of a classified car spec: it shows the spec's title and contact line,
 * lets the user write a description, and lets them toggle whether name, email and phone are
 * printed, all against a shared 35-word budget. onCreate reads the spec from the launching intent
 * and wires listeners that share the fields mmyCount, contactCount and descriptionCount, each
 * recomputing the remaining-words label from them. Next, Done and Back copy the toggle states and
 * the trimmed description into the spec, may persist it through saveSpec, and return it with
 * RESULT_OK in a new "params" bundle; Cancel returns RESULT_CANCELED.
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
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Needed because saveSpec casts the deserialized preference value to ArrayList<Object>.
 */
@SuppressWarnings("unchecked")
public class SpecCarPrintActivity extends ActionBarActivity {
	
	private Context context;
	private Bundle extra;
	private ClassifiedSpec specData;
	private EditText printDescription;
	private TextView carTitle;
	private TextView secondTitle;
	private String mPrintDescription;
	private TextView wordCountView;
	private Boolean isShowName;
	private Boolean isShowEmail;
	private Boolean isShowPhone;
	private ToggleButton showNameToggle;
	private ToggleButton showEmailToggle;
	private ToggleButton showPhoneToggle;
	/**
	 * Word counts of the car title, the contact line and the description; the label always shows
	 * totalWords minus their sum, e.g. 35 - 4 - 6 - 10 = 15 words remaining.
	 */
	private int mmyCount;
	private int contactCount;
	private int descriptionCount;
	private int totalWords = 35;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.spec_car_print);
		context = getApplicationContext();
		extra   = getIntent().getBundleExtra("params");
		// The launching intent must carry a "params" bundle holding the spec under "spec"; nothing
		// here handles its absence.
		specData = (ClassifiedSpec) extra.getSerializable("spec");
		isShowName = specData.getShowPrintName();
		// Toggles are set here, before their listeners are attached below, so restoring saved
		// state runs none of the budget checks.
		showNameToggle = (ToggleButton) findViewById(R.id.show_name_toggle);
		if (isShowName) {
			showNameToggle.setChecked(true);
		}
		isShowEmail = specData.getShowPrintEmail();
		showEmailToggle = (ToggleButton) findViewById(R.id.show_email_toggle);
		if (isShowEmail) {
			showEmailToggle.setChecked(true);
		}
		isShowPhone = specData.getShowPrintPhone();
		showPhoneToggle = (ToggleButton) findViewById(R.id.show_phone_toggle);
		if (isShowPhone) {
			showPhoneToggle.setChecked(true);
		}
		carTitle = (TextView) findViewById(R.id.car_title);
		mmyCount = countWords(specData.getPrintCarTitle());
		carTitle.setText(specData.getPrintCarTitle());
		secondTitle = (TextView) findViewById(R.id.second_title);
		secondTitle.setText(specData.getPrintSecondTitle());
		contactCount = countWords(specData.getPrintSecondTitle());
		mPrintDescription = specData.getPrintDescription();
		printDescription = (ActionEditText) findViewById(R.id.print_description);
		// An existing description is shown with the keyboard hidden; an empty one forces the
		// keyboard up so the user can start typing.
		if (mPrintDescription.length() > 0) {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);
			printDescription.setText(mPrintDescription);
			descriptionCount = countWords(mPrintDescription);
		} else {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			descriptionCount = 0;
		}
		printDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);
		wordCountView = (TextView) findViewById(R.id.word_count);
		// This can go negative when the saved title, contact line and description already exceed
		// the budget.
		int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
		wordCountView.setText(remainingWords + " words remaining");
		printDescription.setMovementMethod(new ScrollingMovementMethod());
		// Runs on every text change: empty text flags an error, text over the budget left after
		// title and contact line is cut, and otherwise only the counter is refreshed.
		printDescription.addTextChangedListener(new HMNValidator(printDescription) {
            @Override
            public void validate(final TextView view, final String text) {
                if (TextUtils.isEmpty(text)) {
                	printDescription.setError("Description is required.");
                } else if (countWords(text) > totalWords - mmyCount - contactCount) {
                	printDescription.setError("Description is too long.");
                	// Cuts the text back to its last whitespace (to nothing for a single word), so
                	// one trailing word is dropped per pass rather than cutting to the exact limit.
                	view.setText(text.replaceFirst("\\s*\\S*$", ""));
                } else {
                	descriptionCount = countWords(text.trim());
                	int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
            		wordCountView.setText(remainingWords + " words remaining");
                }
            }
        });
		// Stops the parent from intercepting drags while the finger is down, so the field scrolls
		// its own text, and gives control back on ACTION_UP. Returning false leaves the touch to
		// the EditText.
		printDescription.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		        // Tell the parent view we want this event
		        if (v.getId() == R.id.print_description) {
		            v.getParent().requestDisallowInterceptTouchEvent(true);
		            switch (event.getAction() & MotionEvent.ACTION_MASK) {
		            case MotionEvent.ACTION_UP:
		                v.getParent().requestDisallowInterceptTouchEvent(false);
		                break;
		            }
		        }
		        return false;
		    }
		});
		printDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
		    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
		        // && binds tighter than ||, so Enter on key-down is one alternative beside the
		        // Search and Done actions.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
		        	actionId == EditorInfo.IME_ACTION_DONE ||
		        	event.getAction() == KeyEvent.ACTION_DOWN &&
		        	event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
		            if (TextUtils.isEmpty(textView.getText())) {
		            	printDescription.setError("Description is required.");
		            	return true;
		            }
		            // Only this path and the exits below store the description in the spec;
		            // ordinary typing updates just the counter.
		            mPrintDescription = printDescription.getText().toString().trim();
		            descriptionCount = countWords(mPrintDescription);
		            int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
		            wordCountView.setText(remainingWords + " words remaining");
		            specData.setPrintDescription(mPrintDescription, descriptionCount);
		            printDescription.setError(null);
		            printDescription.clearFocus();
		        }
		        // Returns false even after handling, so the action is not marked consumed and
		        // default handling still runs.
		        return false;
		    }
		});
		// After the spec changes, the contact line is recounted. If the total then exceeds the
		// budget, the toggle is unchecked, which re-enters this listener with false; e.g. 5 + 8 +
		// 25 = 38 words over 35 gets rolled back.
		showNameToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				specData.setPrintShowName(isChecked);
				if (isChecked) {
					contactCount = countWords(specData.getPrintSecondTitle());
					if ((mmyCount + contactCount + descriptionCount) > totalWords) {
						showNameToggle.setError("Over " + totalWords + " words.");
						showNameToggle.setChecked(false);
						specData.setPrintShowName(false);
					}
				}
				secondTitle.setText(specData.getPrintSecondTitle());
				contactCount = countWords(specData.getPrintSecondTitle());
				int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
        		wordCountView.setText(remainingWords + " words remaining");
			}
		});
		showEmailToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				specData.setPrintShowEmail(isChecked);
				// Switching email off checks the phone toggle, which runs the phone listener and
				// its budget check.
				if (!isChecked) {
					showPhoneToggle.setChecked(true);
					// The phone listener may roll the toggle back, so the spec follows the toggle.
					specData.setPrintShowPhone(showPhoneToggle.isChecked());
				} else {
					contactCount = countWords(specData.getPrintSecondTitle());
					if ((mmyCount + contactCount + descriptionCount) > totalWords) {
						showEmailToggle.setError("Over " + totalWords + " words.");
						showEmailToggle.setChecked(false);
						specData.setPrintShowEmail(false);
					}
				}
				secondTitle.setText(specData.getPrintSecondTitle());
				contactCount = countWords(specData.getPrintSecondTitle());
				int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
        		wordCountView.setText(remainingWords + " words remaining");
			}
		});
		showPhoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirrors the email listener: switching phone off checks email, and switching it
				// on is undone when the budget is exceeded.
				specData.setPrintShowPhone(isChecked);
				if (!isChecked) {
					showEmailToggle.setChecked(true);
					specData.setPrintShowEmail(showEmailToggle.isChecked());
				} else {
					contactCount = countWords(specData.getPrintSecondTitle());
					if ((mmyCount + contactCount + descriptionCount) > totalWords) {
						showPhoneToggle.setError("Over " + totalWords + " words.");
						showPhoneToggle.setChecked(false);
						specData.setPrintShowPhone(false);
					}
				}
				secondTitle.setText(specData.getPrintSecondTitle());
				contactCount = countWords(specData.getPrintSecondTitle());
				int remainingWords = totalWords - mmyCount - contactCount - descriptionCount;
				wordCountView.setText(remainingWords + " words remaining");
			}
		});
		Button nextButton = (Button) findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
		    	// Toggle states are copied again here, since a listener's rollback may leave the
		    	// spec and the toggles out of step.
		    	specData.setPrintShowName(showNameToggle.isChecked());
		    	specData.setPrintShowPhone(showPhoneToggle.isChecked());
		    	specData.setPrintShowEmail(showEmailToggle.isChecked());
		    	mPrintDescription = printDescription.getText().toString().trim();
		    	// A blank description blocks leaving through Next; the dialog refocuses the field
		    	// and asks for the keyboard to stay visible.
		    	if (mPrintDescription == null || mPrintDescription.length() == 0) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(SpecCarPrintActivity.this);
		    		builder.setMessage("Description is required.")
	                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                	dialog.dismiss();
		                	printDescription.requestFocus();
		            		SpecCarPrintActivity.this.getWindow().setSoftInputMode(
		            		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		                }
		            })
		            .show();
		    		return;
		    	}
		    	// Next always saves, unlike Back and Done, and is the only exit that adds "stepp"
		    	// to the result bundle.
		    	specData.setPrintDescription(mPrintDescription, countWords(mPrintDescription));
		    	saveSpec();
		    	InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);
				// The launching intent is reused as the result, its "params" extra replaced by a
				// bundle holding the edited spec.
				Intent data  = getIntent();
                Bundle extra = new Bundle();
                extra.putSerializable("spec", specData);
        		extra.putString ("stepp","1");
                data.putExtra("params", extra);
                setResult(RESULT_OK, data);
                finish();
		    }
        });
		// Reports this screen as both a state and an action, tagged with the channel and the app
		// version.
		Map<String, Object> stateParams = new HashMap<String, Object>();
		stateParams.put("Channel", "Classifieds");
		stateParams.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);	
		Analytics.trackState("HEM:Classifieds:PlaceClassified:Print", stateParams);
		Analytics.trackAction("HEM:Classifieds:PlaceClassified:Print", stateParams);
	}
	
	/**
	 * Back keeps the edits: it syncs the spec, saves only when isSpecPrint is true, and returns
	 * RESULT_OK even if the description is blank.
	 */
	@Override 
    public void onBackPressed() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);
		specData.setPrintShowName(showNameToggle.isChecked());
    	specData.setPrintShowPhone(showPhoneToggle.isChecked());
    	specData.setPrintShowEmail(showEmailToggle.isChecked());
    	mPrintDescription = printDescription.getText().toString().trim();
    	specData.setPrintDescription(mPrintDescription, countWords(mPrintDescription));
    	if (specData.isSpecPrint()) {
    		saveSpec();
    	}
    	Intent data  = getIntent();
        Bundle extra = new Bundle();
        extra.putSerializable("spec", specData);
        data.putExtra("params", extra);
        setResult(RESULT_OK, data);
        finish();
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_item_cancel:
            	// Cancel hands back the launching intent as it came, with no new bundle holding
            	// the edited spec.
            	setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;
            case R.id.menu_item_done:
            	// Done follows the same steps as Back, including the isSpecPrint check before
            	// saving.
            	specData.setPrintShowName(showNameToggle.isChecked());
            	specData.setPrintShowPhone(showPhoneToggle.isChecked());
            	specData.setPrintShowEmail(showEmailToggle.isChecked());
            	mPrintDescription = printDescription.getText().toString().trim();
            	specData.setPrintDescription(mPrintDescription, countWords(mPrintDescription));
            	if (specData.isSpecPrint()) {
            		saveSpec();
            	}
                Intent data  = getIntent();
                Bundle extra = new Bundle();
                extra.putSerializable("spec", specData);
                data.putExtra("params", extra);
                setResult(RESULT_OK, data);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}
	
	/**
	 * Keeps a serialized list of specs in the "hmn" preferences along with its size and the index
	 * of the spec being worked on. Each call reads the whole list, changes one entry and writes
	 * everything back. For example, with three stored specs and no working index, this spec is
	 * added at index 3, the count becomes 4, and 3 becomes the working index.
	 */
	private void saveSpec() {
		Context appContext = getApplicationContext();
		SharedPreferences sp = appContext.getSharedPreferences("hmn", Context.MODE_PRIVATE);
		ArrayList<Object> carList = new ArrayList<Object>();
		int currentWorkingCarSpecIndex = sp.getInt("working_car_spec_index", -1);
		int index = 0;
		// With no working index, this spec is appended to the stored list (or starts one), and its
		// position becomes the working one.
		if (currentWorkingCarSpecIndex == -1) {
			if (sp.getString("car_spec_list", "").length() > 0)
				carList.addAll((ArrayList<Object>) ObjectSerializer.deserialize(sp.getString("car_spec_list", "")));
			carList.add(specData);
			index = carList.size() - 1;
		} else {
			// This branch needs a stored list longer than the working index; otherwise set throws
			// IndexOutOfBoundsException.
			ArrayList<Object> carSpecList = (ArrayList<Object>) ObjectSerializer.deserialize(sp.getString("car_spec_list", ""));
			for (Object obj : carSpecList) {
				carList.add(obj);
			}
			carList.set(currentWorkingCarSpecIndex, specData);
			index = currentWorkingCarSpecIndex;
		}
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt("car_spec_count", carList.size());
		spe.putString("car_spec_list", ObjectSerializer.serialize(carList));
		spe.putInt("working_car_spec_index", index);
		// commit writes synchronously, so the list is on disk before the activity finishes.
		spe.commit();
	}
	
	/**
	 * Trims first so surrounding spaces don't add empty pieces; "  a  b " counts 2. Blank input
	 * returns 0 because splitting an empty string would give one empty element, and a null
	 * argument throws.
	 */
	public static int countWords(String s) {
  		s = s.trim();
  		if (s.isEmpty())
  			return 0;
  		return s.split("\\s+").length; // separate string around whitespace
	}
	
}
