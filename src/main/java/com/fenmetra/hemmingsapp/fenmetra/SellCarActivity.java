package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main page for the Sell A Car process, the car twin of SellPartActivity. Step 1 (description) is
 * edited here: year/make/model, details, price and location open their screens, while category,
 * condition and the online description are set on this page. Steps 2 to 5 are seller, photos,
 * print ad and payment.
 */
public class SellCarActivity extends ActionBarActivity {

    private Context ctx;

    private ClassifiedSpec specData;

    private Bundle extra;

    private Boolean mSpecComplete;

    private MenuItem previewMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sellcar_activity);
        // The car's description rows and its fifth step number, which parts don't show
        findViewById(R.id.car_description_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.step5_number).setVisibility(View.VISIBLE);
        findViewById(R.id.step5_image).setVisibility(View.GONE);

        ctx = getApplicationContext();
        extra = this.getIntent().getBundleExtra("params");
        // The "spec" entry must be present, as for SellPartActivity.
        specData = (ClassifiedSpec) extra.getSerializable("spec");
        if (specData.getAdType() == null) {
            specData.setAdtype("carsforsale");
        }

        SharedPreferences hmnPref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        String cp = hmnPref.getString("cars_pkg_price", "99.95");

        TextView title = (TextView) findViewById(R.id.sellcar_title);
        final float defSize = title.getTextSize();
        double smallSize = (0.75d * defSize);
        SpannableString spanner = new SpannableString("Begin your car listing.\n\nA listing is $" + cp
                + ". No hidden fees or percentage cut of your sale");
        // Offsets 11..22 bold "car listing"; 25 skips "Begin your car listing." and the two
        // newlines. Rewording the opening text means recomputing them.
        spanner.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, (int) defSize, null, null), 11, 22,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int[][] states = new int[][] { new int[0], new int[0] };
        int[] colors = new int[] { Color.GRAY, Color.GRAY };
        ColorStateList textColors = new ColorStateList(states, colors);
        spanner.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, (int) smallSize, textColors, null), 25,
                spanner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spanner);

        // Step 1 rows. Request codes: 7 year/make/model, 10 details, 8 price, 9 location; then 3
        // seller, 4 photo, 5 print, 11 preview, 6 payment, 12 thank-you, as in SellPartActivity.
        findViewById(R.id.mmy_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep(SpecCarMmyActivity.class, 7);
            }
        });

        findViewById(R.id.detail_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep(SpecCarDetailActivity.class, 10);
            }
        });

        findViewById(R.id.price_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SellCarActivity.this, SpecCarPriceActivity.class);
                Bundle priceBundle = new Bundle();
                priceBundle.putSerializable("spec_price", specData.getSpecPrice());
                intent.putExtra("params", priceBundle);
                startActivityForResult(intent, 8);
            }
        });

        findViewById(R.id.location_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SellCarActivity.this, SpecCarLocationActivity.class);
                Bundle locBundle = new Bundle();
                locBundle.putSerializable("spec_location", specData.getSpecLocation());
                intent.putExtra("params", locBundle);
                startActivityForResult(intent, 9);
            }
        });

        // Category is 1-based in ClassifiedSpec, so entry 0 of the spinner is a placeholder and
        // position p is category p (CATEGORY_CODES[p - 1], which are readable names).
        ArrayList<String> categories = new ArrayList<String>();
        categories.add("Select a category");
        for (String code : HMNConstants.CATEGORY_CODES) {
            categories.add(code);
        }
        Spinner categorySpinner = (Spinner) findViewById(R.id.category_spinner);
        ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, categories);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryAdapter);
        categorySpinner.setSelection(specData.getCategory());
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first call reports the current value, which changes nothing.
                if (position != specData.getCategory()) {
                    specData.setCategory(position);
                    saveSpec();
                    setScreen();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Condition index 0 (unset) is CONDITION_NAMES[0], so the positions match the index.
        Spinner conditionSpinner = (Spinner) findViewById(R.id.condition_spinner);
        ArrayAdapter<String> conditionAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, HMNConstants.CONDITION_NAMES);
        conditionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        conditionSpinner.setAdapter(conditionAdapter);
        conditionSpinner.setSelection(specData.getCondition());
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != specData.getCondition()) {
                    specData.setCondition(position);
                    saveSpec();
                    setScreen();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The description goes into the spec as it is typed, so every step started from here
        // gets it; the draft is saved when the field loses focus and when leaving this page.
        final EditText description = (EditText) findViewById(R.id.description_data);
        if (specData.getOnLineDescription() != null) {
            description.setText(specData.getOnLineDescription());
        }
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                specData.setDescription(s.toString());
                setScreen();
            }
        });
        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    saveSpec();
                }
            }
        });

        // Step 2
        findViewById(R.id.step2_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep(SpecCarSellerActivity.class, 3);
            }
        });

        // Step 3
        findViewById(R.id.step3_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep(SpecPhotoActivity.class, 4);
            }
        });

        // Step 4
        findViewById(R.id.step4_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startStep(SpecCarPrintActivity.class, 5);
            }
        });

        // Step 5. Payment posts the category, price and print word count unguarded, so it opens
        // only once those steps are done.
        findViewById(R.id.step5_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSpecComplete || !specData.isSpecPrintDone())
                    return;
                startStep(SpecPaymentActivity.class, 6);
            }
        });

        setScreen();

        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("Channel", "Classifieds");
        context.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

        Analytics.trackState("HEM:Classifieds:PlaceClassified::SellCar", context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (resultCode != RESULT_OK) {
            // Cancelled or failed steps (payment and preview errors come back cancelled) only
            // redraw.
            setScreen();
            return;
        }

        // Price and location come back on their own, and are taken only when complete, as on the
        // part description screen. Neither screen saves the draft, so it is saved here.
        if (requestCode == 8) {
            SpecPrice priceData = (SpecPrice) resultIntent.getBundleExtra("params").getSerializable("spec_price");
            if (priceData.isPrice()) {
                specData.setSpecPrice(priceData);
            }
            saveSpec();
            setScreen();
            return;
        }
        if (requestCode == 9) {
            SpecLocation locationData = (SpecLocation) resultIntent.getBundleExtra("params").getSerializable("spec_location");
            if (locationData.isLocation()) {
                specData.setSpecLocation(locationData);
            }
            saveSpec();
            setScreen();
            return;
        }

        // Every other step returns the whole spec, which replaces extra and specData.
        extra = resultIntent.getBundleExtra("params");
        specData = (ClassifiedSpec) extra.getSerializable("spec");

        // Markers chain straight into the next step, and are removed before forwarding.
        if (requestCode == 7 || requestCode == 10) {
            saveSpec();
            setScreen();
        } else if (requestCode == 3 && extra.get("step3") != null) {
            extra.remove("step3");
            startStep(SpecPhotoActivity.class, 4);
        } else if (requestCode == 4 && extra.get("step4") != null) {
            // Private sellers go on to the print ad
            extra.remove("step4");
            startStep(SpecCarPrintActivity.class, 5);
        } else if ((requestCode == 4 || requestCode == 5) && extra.get("stepp") != null) {
            // Dealers and auctions come straight from the photos. The preview publishes their
            // listing and reads the category and price unguarded, so it waits for step 1 and 2.
            extra.remove("stepp");
            setScreen();
            if (mSpecComplete) {
                startStep(SpecCarPreviewActivity.class, 11);
            }
        } else if (requestCode == 11 && extra.get("step5") != null) {
            extra.remove("step5");
            if (specData.isSpecPrintDone()) {
                startStep(SpecPaymentActivity.class, 6);
            } else {
                // Preview was opened from the menu before the print ad was written
                startStep(SpecCarPrintActivity.class, 5);
            }
        } else if ((requestCode == 11 && extra.get("done") != null) || requestCode == 12) {
            // Published by the preview (dealer/auction), or paid and thanked: the draft is gone,
            // and this screen finishes with RESULT_OK and its own launch intent.
            Intent intent = this.getIntent();
            this.setResult(RESULT_OK, intent);
            finish();
        } else if (requestCode == 6 && extra.get("steptc") != null) {
            extra.remove("steptc");
            startStep(SpecCarThankyouActivity.class, 12);
        } else {
            setScreen();
        }
    }

    /**
     * Redraws the step rows and marks from specData. Step 1 also needs a category, which
     * isSpecDescriptionDone does not check but payment and publishing read.
     */
    public void setScreen() {
        ((TextView) findViewById(R.id.mmy_data)).setText(specData.getMMYLabel());
        ((TextView) findViewById(R.id.detail_data)).setText(specData.getDetailsLabel());
        ((TextView) findViewById(R.id.price_data)).setText(specData.getSpecPrice().getPriceLabel());
        ((TextView) findViewById(R.id.location_data)).setText(specData.getLocationLabel());

        // Step 1
        ImageView step1Image = (ImageView) findViewById(R.id.step1_image);
        if (specData.isSpecDescriptionDone() && specData.getCategory() > 0) {
            step1Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
        } else {
            step1Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_1));
        }

        // Step 2
        ImageView step2Image = (ImageView) findViewById(R.id.step2_image);
        if (specData.isSpecSellerDone()) {
            step2Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
        } else {
            step2Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_2));
        }

        // Step 3
        ImageView step3Image = (ImageView) findViewById(R.id.step3_image);
        if (specData.isSpecImage()) {
            step3Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
        } else {
            step3Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_3));
        }

        // Step 4
        ImageView step4Image = (ImageView) findViewById(R.id.step4_image);
        if (specData.isSpecPrintDone()) {
            step4Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
        } else {
            step4Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_4));
        }

        // The listing counts as complete once description (with a category) and seller are done;
        // this gates Preview. Payment also needs the print ad.
        mSpecComplete = specData.isSpecDescriptionDone() && specData.getCategory() > 0 && specData.isSpecSellerDone();

        // Step 5
        int step5Color;
        if (mSpecComplete && specData.isSpecPrintDone()) {
            step5Color = getResources().getColor(R.color.black);
        } else {
            step5Color = getResources().getColor(R.color.light_gray);
        }
        ((TextView) findViewById(R.id.step5_number)).setTextColor(step5Color);
        ((TextView) findViewById(R.id.step5_text)).setTextColor(step5Color);

        if (previewMenu != null) {
            previewMenu.setEnabled(mSpecComplete);
        }
    }

    /**
     * Writes specData into "car_spec_list" as the step screens do: working index -1 appends it
     * and makes its position the working index, any other index replaces that entry. An untouched
     * spec is not stored.
     */
    private void saveSpec() {
        if (!specData.isTouched()) {
            return;
        }
        SharedPreferences pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        specData.setTitle();

        ArrayList carSpecList = new ArrayList();
        String listString = pref.getString("car_spec_list", "");
        if (listString.length() > 0) {
            carSpecList.addAll((ArrayList) ObjectSerializer.deserialize(listString));
        }
        int index = pref.getInt("working_car_spec_index", -1);
        if (index == -1) {
            carSpecList.add(specData);
            index = carSpecList.size() - 1;
            specData.setWorkingIndex(index);
        } else {
            carSpecList.set(index, specData);
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("car_spec_count", carSpecList.size());
        editor.putString("car_spec_list", ObjectSerializer.serialize(carSpecList));
        editor.putInt("working_car_spec_index", index);
        editor.commit();
    }

    /**
     * Starts a step screen with the current params bundle.
     */
    private void startStep(Class<?> step, int requestCode) {
        Intent intent = new Intent(SellCarActivity.this, step);
        intent.putExtra("params", extra);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        // Back keeps the draft and returns the latest params bundle with RESULT_OK.
        saveSpec();
        Intent intent = this.getIntent();
        intent.putExtra("params", extra);
        this.setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sell_car, menu);

        previewMenu = menu.findItem(R.id.menu_preview);
        if (mSpecComplete) {
            previewMenu.setEnabled(true);
        } else {
            previewMenu.setTitle(Html.fromHtml("<font color=\"#808080\">Preview</font>"));
            previewMenu.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_sell_done:
            onDone();
            return true;
        case R.id.menu_preview:
            onPreview();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /*
     * User is done
     */
    protected void onDone() {
        saveSpec();
        Intent intent = this.getIntent();
        this.setResult(RESULT_OK, intent);
        finish();
    }

    protected void onPreview() {
        if (!mSpecComplete)
            return;
        startStep(SpecCarPreviewActivity.class, 11);
    }
}
