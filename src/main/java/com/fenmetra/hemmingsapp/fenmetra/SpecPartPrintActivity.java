/*
 * An Android screen for editing the print-ad wording of a part listing. The PartSpec arrives in
 * the "params" bundle. onCreate restores the email and phone toggles, the title and the
 * description from that spec. It then attaches listeners that share one word budget, totalWords,
 * split between contactCount (words in the print title, re-read after each toggle change) and
 * descriptionCount. The toggles keep at least one contact shown and refuse to switch one on if
 * that would exceed the budget. Next, Back and Done write the screen back into the spec and return
 * it with RESULT_OK, while Cancel returns RESULT_CANCELED without writing anything.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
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

public class SpecPartPrintActivity extends ActionBarActivity
{

    private ToggleButton showPhoneToggle;
    private ToggleButton showEmailToggle;
    private Bundle extra;
    private PartSpec specData;
    private Context context;
    private TextView partTitle;
    private EditText printDescription;
    /**
     * Word budget shared by the title and the description; every "words remaining" label is
     * totalWords minus contactCount minus descriptionCount.
     */
    private int totalWords = 15;
    private String mPrintDescription;
    private TextView wordCountView;
    /**
     * Word count of the current print title, recomputed whenever a toggle changes, since the title
     * is read again from the spec after the show flags are set.
     */
    private int contactCount;
    /**
     * Word count of the description as last accepted; the over-length branch of the validator
     * leaves it unchanged.
     */
    private int descriptionCount;
    private Boolean isShowPhone;
    private Boolean isShowEmail;
    private float initialX;
    private float initialY;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_part_print);

        context = getApplicationContext();

        // The caller must put a bundle under "params" holding a PartSpec under "spec"; otherwise
        // extra is null and the next line throws.
        extra = getIntent().getBundleExtra("params");

        specData = (PartSpec) extra.getSerializable("spec");

        Boolean showEmail = specData.getShowPrintEmail();
        showEmailToggle = (ToggleButton)findViewById(R.id.show_email_toggle);
        // The toggles are set here, before their listeners are attached further down, so restoring
        // the saved state does not trigger the toggle rules.
        if(showEmail)
        {
            showEmailToggle.setChecked(true);
        }

        Boolean showPhone = specData.getShowPrintPhone();
        showPhoneToggle = (ToggleButton)findViewById(R.id.show_phone_toggle);
        if(showPhone)
        {
            showPhoneToggle.setChecked(true);
        }

        partTitle = (TextView)findViewById(R.id.car_title);
        partTitle.setText(specData.getPrintTitle());
        contactCount = countWords(specData.getPrintTitle());

        // The stored description must be non-null, because length() is called on it directly.
        mPrintDescription = specData.getPrintDescription();
        printDescription = (ActionEditText)findViewById(R.id.print_description);
        if(mPrintDescription.length()>0) {
            printDescription.setText(mPrintDescription);
            descriptionCount = countWords(mPrintDescription);
        }
        else {
            descriptionCount = 0;
        }

        printDescription.setImeOptions(EditorInfo.IME_ACTION_DONE);

        wordCountView = (TextView)findViewById(R.id.word_count);

        // Example: a 4-word title and a 6-word description give 15 - 4 - 6 = 5 words remaining;
        // stored values over the budget show a negative number.
        int wordsLeft = totalWords - contactCount - descriptionCount;
        wordCountView.setText(wordsLeft + " words remaining");

        printDescription.setMovementMethod(new ScrollingMovementMethod());
        // Three cases on each validation: empty text resets the description count, text over the
        // words left after the title is trimmed, and anything else is counted and shown.
        printDescription.addTextChangedListener(new HMNValidator(printDescription) {
            @Override
            public void validate(TextView textView, String text) {
                if (TextUtils.isEmpty(text)) {
                    printDescription.setError("Description is required.");
                    descriptionCount = 0;
                    wordCountView.setText((totalWords - contactCount) + " words remaining");
                }
                else if(countWords(text) > (totalWords - contactCount)) {
                    printDescription.setError("Description is too long.");
                    // Cuts at the last space, tab or line break; a single word is cut whole.
                    textView.setText(text.substring(0, Math.max(0, text.replaceAll("\\s", " ").lastIndexOf(" "))));
                }
                else{
                    // Counting the trimmed text keeps leading or trailing whitespace from
                    // affecting the count.
                    text = text.trim();
                    descriptionCount = countWords(text);
                    int wordsLeft = totalWords - contactCount - descriptionCount;
                    wordCountView.setText(wordsLeft + " words remaining");
                }
            }
        });

        printDescription.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tell the parent view we want this event for ourselves
                if (v.getId() == R.id.print_description) {
                    // Stops a scrolling parent from taking the gesture so the multi-line
                    // description can scroll itself; the hold is released on ACTION_UP.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_UP:
                            // Tell the parent view we are done
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                }
                // Returning false lets the EditText still handle the touch normally, for the
                // cursor and scrolling.
                return false;
            }
        });

        printDescription.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because && binds tighter than ||, the key-event test runs only when the action
                // is neither SEARCH nor DONE.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_ACTION_DONE ||
                        event.getAction() == KeyEvent.ACTION_DOWN &&
                                event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (TextUtils.isEmpty(v.getText())) {
                        printDescription.setError("Description is required.");
                        return true;
                    }

                    // Committing with the keyboard stores the trimmed description in the spec,
                    // clears any error and drops focus.
                    mPrintDescription = printDescription.getText().toString().trim();
                    descriptionCount = countWords(mPrintDescription);
                    int wordsLeft = totalWords - contactCount - descriptionCount;
                    wordCountView.setText(wordsLeft + " words remaining");
                    specData.setPrintDescription(mPrintDescription, wordsLeft);
                    printDescription.setError(null);
                    printDescription.clearFocus();
                }
                // False is returned even after handling, so the default editor-action behaviour
                // still runs.
                return false;
            }
        });

        showEmailToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                specData.setPrintShowEmail(isChecked);
                // Switching email off forces phone on, so at least one contact always stays in the
                // ad.
                if(isChecked == false) {
                    showPhoneToggle.setChecked(true);
                    specData.setPrintShowPhone(true);
                }
                else {
                    // Counted after the new email flag is set, so the count reflects the title
                    // with email. Example: with 10 description words, a title that grows to 6
                    // words gives 16 > 15 and the switch is refused.
                    contactCount = countWords(specData.getPrintTitle());
                    if(contactCount + descriptionCount > totalWords) {
                        showEmailToggle.setError("Over " + totalWords + " words.");
                        // Unchecking here fires this listener again with false, which in turn
                        // forces phone on.
                        showEmailToggle.setChecked(false);
                        specData.setPrintShowEmail(false);
                    }
                }

                // The title text, its count and the label are refreshed on every change, including
                // a refused one.
                partTitle.setText(specData.getPrintTitle());
                contactCount = countWords(specData.getPrintTitle());
                int wordsLeft = totalWords - contactCount - descriptionCount;
                wordCountView.setText(wordsLeft + " words remaining");
            }
        });

        // Mirrors the email toggle with the roles swapped: switching phone off forces email on,
        // and switching it on is refused when over budget.
        showPhoneToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                specData.setPrintShowPhone(isChecked);
                if(isChecked == false) {
                    showEmailToggle.setChecked(true);
                    specData.setPrintShowEmail(true);
                }
                else {
                    contactCount = countWords(specData.getPrintTitle());
                    if(contactCount + descriptionCount > totalWords) {
                        showPhoneToggle.setError("Over " + totalWords + " words.");
                        showPhoneToggle.setChecked(false);
                        specData.setPrintShowPhone(false);
                    }
                }

                partTitle.setText(specData.getPrintTitle());
                contactCount = countWords(specData.getPrintTitle());
                int wordsLeft = totalWords - contactCount - descriptionCount;
                wordCountView.setText(wordsLeft + " words remaining");
            }
        });

        Button nextButton = (Button)findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the toggle states into the spec before validating, so they are stored
                // even when the description is rejected.
                specData.setPrintShowPhone(showPhoneToggle.isChecked());
                specData.setPrintShowEmail(showEmailToggle.isChecked());

                mPrintDescription = printDescription.getText().toString().trim();
                if(mPrintDescription == null || mPrintDescription.length()==0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SpecPartPrintActivity.this);
                    builder.setMessage("Description is required.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    printDescription.requestFocus();
                                    // After the dialog closes, focus returns to the description
                                    // and the soft keyboard is forced visible so the user can type
                                    // at once.
                                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                }
                            })
                            .show();
                }
                else {
                    int wordCount = countWords(mPrintDescription);
                    // Unlike the keyboard action, Next stores the description's own word count
                    // with it.
                    specData.setPrintDescription(mPrintDescription, wordCount);

                    // Next always persists the spec, whereas Back and Done persist only when
                    // isSpecPrint is true.
                    saveSpec();

                    // The launching intent is reused as the result, so its other extras go back
                    // too; only "params" is replaced.
                    Intent intent = getIntent();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("spec", specData);
                    // Only the Next path adds "stepp", which lets the caller tell it apart from
                    // Back and Done.
                    bundle.putString("stepp","1");

                    intent.putExtra("params", bundle);

                    setResult(RESULT_OK, intent);

                    finish();
                }
            }
        });

        HashMap<String,Object> contextData = new HashMap<String,Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        // Reports the same page name as both a state and an action each time the screen is
        // created.
        Analytics.trackState("HEM:Classifieds:PlacePart:Print",contextData);
        Analytics.trackAction("HEM:Classifieds:PlacePart:Print",contextData);
    }

    public void onBackPressed()  {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the keyboard before finishing so it does not stay over the calling screen.
        inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);

        // Back commits the edits and returns RESULT_OK, behaving like Done rather than Cancel.
        saveData();

        Intent intent = getIntent();

        Bundle bundle = new Bundle();
        bundle.putSerializable("spec", specData);

        intent.putExtra("params", bundle);

        setResult(RESULT_OK, intent);

        finish();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden for every menu item, before the choice is dispatched.
        inputManager.hideSoftInputFromWindow(printDescription.getWindowToken(), 0);

        switch (item.getItemId()) {
            case R.id.menu_item_done:
                saveData();

                Intent intent = getIntent();

                Bundle bundle = new Bundle();
                bundle.putSerializable("spec", specData);

                intent.putExtra("params", bundle);

                setResult(RESULT_OK, intent);

                finish();
                return true;
            case R.id.menu_item_cancel:
                // Cancel returns the launching intent unchanged, without calling saveData.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Copies the toggles and the trimmed description, with its word count, into the spec. An empty
     * description is accepted here, unlike on Next.
     */
    private void saveData() {
        specData.setPrintShowPhone(showPhoneToggle.isChecked());
        specData.setPrintShowEmail(showEmailToggle.isChecked());

        mPrintDescription = printDescription.getText().toString().trim();
        int wordCount = countWords(mPrintDescription);
        specData.setPrintDescription(mPrintDescription, wordCount);

        if(specData.isSpecPrint())
        {
            saveSpec();
        }
    }

    /**
     * A working index of -1 means a new draft, which is appended to the stored list (or starts
     * one). Otherwise the stored list is deserialized and the entry at workingIndex is
     * replaced, so that index must lie within the stored list.
     */
    private void saveSpec()
    {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        int workingIndex = prefs.getInt("working_car_spec_index", -1);

        ArrayList<PartSpec> specList;
        if(workingIndex == -1)
        {
            specList = new ArrayList<PartSpec>();
            // An empty stored string means no list exists yet, so the fresh empty list is used.
            if (prefs.getString("car_spec_list", "").length() > 0)
                specList = (ArrayList<PartSpec>)ObjectSerializer.deserialize(prefs.getString("car_spec_list", ""));
            specList.add(specData);
            // Records where the new entry went, so later saves replace it instead of appending
            // again. Example: with 2 stored specs, the new one lands at index 2.
            workingIndex = specList.size() - 1;
        }
        else {
            specList = (ArrayList<PartSpec>)ObjectSerializer.deserialize(prefs.getString("car_spec_list", ""));
            specList.set(workingIndex,specData);
        }

        SharedPreferences.Editor edit = prefs.edit();

        // The count is stored beside the serialized list and kept equal to its size.
        edit.putInt("car_spec_count", specList.size());
        edit.putString("car_spec_list", ObjectSerializer.serialize(specList));
        edit.putInt("working_car_spec_index", workingIndex);
        // commit() writes synchronously, so the preferences are updated before finish() runs.
        edit.commit();
    }

    /**
     * Trims, then splits on runs of whitespace, so "  a  b\tc " counts 3 and an empty or all-blank
     * string counts 0. Trimming first stops split from producing a leading empty token. A null
     * argument throws.
     */
    public static int countWords(String s){
        s = s.trim();
        if(s.isEmpty()) {
            return 0;
        }

        return s.split("\\s+").length; //separate string around spaces
    }
}
