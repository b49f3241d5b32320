/*
 * Hub screen for creating a parts listing. It shows one row per step (description, seller, photo,
 * payment), each marked with a check or a step number taken from the PartSpec in the "params"
 * bundle, and starts that step's activity for a result. Every step gets the same bundle and every
 * OK result replaces it, so the bundle and the spec read from it hold the running state of the
 * listing. onActivityResult either chains into the next step, when the child left a marker key, or
 * repaints through setScreen. The Preview menu item is enabled only once description and seller
 * are both done.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

/**
 * Main page for the Sell A Part process
 */
public class SellPartActivity extends ActionBarActivity {

	/**
	 * Application context, used only to open the shared preferences.
	 */
	private Context ctx;

	/**
	 * Spec read from extra; it must be read again whenever extra is replaced so that the step
	 * icons match the bundle.
	 */
	private PartSpec specData;

	/**
	 * Current parameters bundle, passed to every child step and replaced by each RESULT_OK result;
	 * onBackPressed returns it to the caller.
	 */
	private Bundle extra;

	/**
	 * True when description and seller are done; kept so onCreateOptionsMenu can style Preview
	 * when the menu is built after setScreen has run.
	 */
	private Boolean mSpecComplete;

	/**
	 * Null until onCreateOptionsMenu runs; setScreen skips menu updates while it is null.
	 */
	private MenuItem previewMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sellcar_activity);
		
		ctx = getApplicationContext();
		// The launching intent must carry a "params" bundle with a serialized PartSpec under
		// "spec"; onCreate has no fallback if either is missing.
		extra = this.getIntent().getBundleExtra("params");
		specData = (PartSpec) extra.getSerializable("spec");

		SharedPreferences hmnPref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
		// Listing price shown to the user; "4.99" is used when the preference has never been
		// written.
		String pp = hmnPref.getString("parts_pkg_price", "4.99");

		mSpecComplete = specData.isSpecDescriptionDone() && specData.isSpecSellerDone();

		TextView title = (TextView) findViewById(R.id.sellcar_title);
		final float defSize = title.getTextSize();
		// The second part of the title is drawn at three quarters of the title size, e.g. a 40 px
		// title gives 30 px.
		double smallSize = (0.75d * defSize);
		SpannableString spanner = new SpannableString("Begin your parts listing.\n\nA listing is $" + pp
				+ ". No hidden fees or percentage cut of your sale");
		// Offsets 11 to 24 cover "parts listing" in the fixed first sentence, leaving out the
		// period at index 24; they depend on that text staying the same.
		spanner.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, (int) defSize, null, null), 11, 24,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Both entries use an empty state set, which matches every view state, so the text is gray
		// whether pressed, focused or neither.
		int[][] states = new int[][] { new int[0], new int[0] };
		int[] colors = new int[] { Color.GRAY, Color.GRAY };
		ColorStateList textColors = new ColorStateList(states, colors);
		// Offset 27 skips the first sentence and the two newlines, so the smaller gray style runs
		// from "A listing" to the end, price included.
		spanner.setSpan(new TextAppearanceSpan("sans", Typeface.NORMAL, (int) smallSize, textColors, null), 27,
				spanner.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		title.setText(spanner);

		// Step 1
		ImageView step1Image = (ImageView) findViewById(R.id.step1_image);
		// Each step icon is a check when that part of the spec is done and the step number
		// otherwise; setScreen repeats this logic after results.
		if (specData.isSpecDescriptionDone()) {
			step1Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
		} else {
			step1Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_1));
		}
		RelativeLayout step1Layout = (RelativeLayout) findViewById(R.id.step1_layout);
		step1Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SellPartActivity.this, SpecPartDescriptionActivity.class);
				intent.putExtra("params", extra);
				// Request codes: 2 description, 3 seller, 4 photo, 5 print, 6 payment, 11 preview,
				// 12 thank-you. onActivityResult branches on these same values.
				startActivityForResult(intent, 2);
			}
		});

		// Step 2
		ImageView step2Image = (ImageView) findViewById(R.id.step2_image);
		if (specData.isSpecSellerDone()) {
			step2Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
		} else {
			step2Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_2));
		}
		RelativeLayout step2Layout = (RelativeLayout) findViewById(R.id.step2_layout);
		step2Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SellPartActivity.this, SpecPartSellerActivity.class);
				intent.putExtra("params", extra);
				startActivityForResult(intent, 3);
			}
		});

		// Step 3
		ImageView step3Image = (ImageView) findViewById(R.id.step3_image);
		if (specData.isSpecImage()) {
			step3Image.setImageDrawable(getResources().getDrawable(R.drawable.check));
		} else {
			step3Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_3));
		}
		RelativeLayout step3Layout = (RelativeLayout) findViewById(R.id.step3_layout);
		step3Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SellPartActivity.this, SpecPhotoActivity.class);
				intent.putExtra("params", extra);
				startActivityForResult(intent, 4);
			}
		});

		// Step 4 (print ad) has no row for parts; the photo step chains into it
		RelativeLayout step4Layout = (RelativeLayout) findViewById(R.id.step4_layout);
		step4Layout.setVisibility(View.GONE);

		// Step 5
		final TextView step5Text = (TextView) findViewById(R.id.step5_text);
		ImageView step5Image = (ImageView) findViewById(R.id.step5_image);
		// The payment row looks enabled only when description and seller are done; its click
		// listener below starts payment either way.
		if (specData.isSpecDescriptionDone() && specData.isSpecSellerDone()) {
			step5Text.setTextColor(getResources().getColor(R.color.black));
			step5Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_4));
		} else {
			step5Text.setTextColor(getResources().getColor(R.color.light_gray));
			step5Image.setImageDrawable(getResources().getDrawable(R.drawable.grey_4));
		}
		RelativeLayout step5Layout = (RelativeLayout) findViewById(R.id.step5_layout);
		step5Layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SellPartActivity.this, SpecPaymentActivity.class);
				intent.putExtra("params", extra);
				startActivityForResult(intent, 6);
			}
		});
		
		// Context data sent with the page-view state to Adobe Analytics; the version string comes
		// from MainActivity.
		HashMap<String, Object> context = new HashMap<String, Object>();
		context.put("Channel", "Classifieds");
		context.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

		Analytics.trackState("HEM:Classifieds:PlaceClassified::SellPart", context);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// Only RESULT_OK results carry an updated bundle; any other result keeps the previous
		// extra and spec and only repaints.
		if (resultCode == RESULT_OK) {
			// The child must return its bundle under "params"; replacing extra here is what lets
			// later steps and onBackPressed see its edits.
			extra = resultIntent.getBundleExtra("params");
			specData = (PartSpec) extra.getSerializable("spec");

			// Each child can set a marker key to chain straight into the next step: description,
			// then seller, photo, print ad, preview, payment and thank-you. The marker is removed before
			// forwarding so the next activity does not chain again on the same flag.
			if (requestCode == 6) {
				if (extra.get("steptp") != null) {
					Intent nextIntent = new Intent(SellPartActivity.this, SpecPartThankyouActivity.class);
					extra.remove("steptp");
					nextIntent.putExtra("params", extra);
					startActivityForResult(nextIntent, 12);
				}
			} else if (requestCode == 2) {
				if (extra.get("step2") != null) {
					Intent intent = new Intent(SellPartActivity.this, SpecPartSellerActivity.class);
					extra.remove("step2");
					intent.putExtra("params", extra);
					startActivityForResult(intent, 3);
				} else {
					setScreen();
				}
			} else if (requestCode == 3) {
				if (extra.get("step3") != null) {
					// Go to Add Photo
					extra.remove("step3");
					Intent nextIntent = new Intent(SellPartActivity.this, SpecPhotoActivity.class);
					nextIntent.putExtra("params", extra);
					startActivityForResult(nextIntent, 4);
				} else {
					setScreen();
				}
			} else if (requestCode == 4) {
				// Photo and print both signal with "stepp"; because it is removed here, the print
				// step must set it again for the request 5 branch to move on to preview.
				if (extra.get("stepp") != null) {
					// Go to the print ad; its Next comes back under request 5 and goes on to preview
					extra.remove("stepp");
					Intent nextIntent = new Intent(SellPartActivity.this, SpecPartPrintActivity.class);
					nextIntent.putExtra("params", extra);
					startActivityForResult(nextIntent, 5);
				} else {
					setScreen();
				}
			} else if (requestCode == 5) {
				if (extra.get("stepp") != null) {
					// Go to preview
					extra.remove("stepp");
					Intent nextIntent = new Intent(SellPartActivity.this, SpecPartPreviewActivity.class);
					nextIntent.putExtra("params", extra);
					startActivityForResult(nextIntent, 11);
				} else {
					setScreen();
				}
			} else if (requestCode == 11) {
				// Preview chains to payment with "step5", which puts payment back under request 6,
				// where "steptp" leads to the thank-you page.
				if (extra.get("step5") != null) {
					// Go to payment
					extra.remove("step5");
					Intent nextIntent = new Intent(SellPartActivity.this, SpecPaymentActivity.class);
					nextIntent.putExtra("params", extra);
					startActivityForResult(nextIntent, 6);
				} else {
					setScreen();
				}
			} else if (requestCode == 12) {
				// After the thank-you page the flow ends: OK is returned on the launching intent,
				// without putting the latest extra on it as onBackPressed does.
				Intent intent = this.getIntent();
				this.setResult(RESULT_OK, intent);
				finish();
			}

		} else {
			// Both branches only repaint, so cancelling any step, payment included, leaves the
			// user on this screen.
			if (requestCode == 6) {
				// canceled from payment activity
				setScreen();
			} else {
				setScreen();
			}
		}
	}

	/**
	 * Repaints the step icons, the payment row and the Preview item from the current specData;
	 * call it after specData changes.
	 */
	public void setScreen() {
		// Step 1
		ImageView step1Image = (ImageView) findViewById(R.id.step1_image);
		if (specData.isSpecDescriptionDone()) {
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

		// Step 5
		final TextView step5Text = (TextView) findViewById(R.id.step5_text);
		ImageView step5Image = (ImageView) findViewById(R.id.step5_image);
		if (specData.isSpecDescriptionDone() && specData.isSpecSellerDone()) {
			step5Text.setTextColor(getResources().getColor(R.color.black));
			step5Image.setImageDrawable(getResources().getDrawable(R.drawable.dark_4));
		} else {
			step5Text.setTextColor(getResources().getColor(R.color.light_gray));
			step5Image.setImageDrawable(getResources().getDrawable(R.drawable.grey_4));
		}

		mSpecComplete = specData.isSpecDescriptionDone() && specData.isSpecSellerDone();
		// A recreated screen can get its result before the menu exists; onCreateOptionsMenu then
		// reads mSpecComplete.
		if (previewMenu == null)
			return;
		if (mSpecComplete) {
			// Enabling puts back the plain "Preview" title in place of the greyed HTML title set
			// while the listing was incomplete.
			previewMenu.setTitle("Preview");
			previewMenu.setEnabled(true);
		} else {
			previewMenu.setTitle(Html.fromHtml("<font color=\"#808080\">Preview</font>"));
			previewMenu.setEnabled(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back returns RESULT_OK, not a cancel, with the current bundle, so the caller keeps the
		// steps done so far.
		Intent intent = this.getIntent();
		intent.putExtra("params", extra);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sell_car, menu);

		previewMenu = menu.findItem(R.id.menu_preview);
		// When the listing is complete, the title from the menu resource is left as it is.
		if (mSpecComplete) {
			previewMenu.setEnabled(true);

		} else {
			// Greying the title is the only visible cue for a disabled item here; setScreen later
			// sets the title with the enabled flag.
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
		// Done finishes with RESULT_OK on the launching intent as received, so unlike back it does
		// not attach the current extra.
		Intent intent = this.getIntent();
		this.setResult(RESULT_OK, intent);
		finish();
	}

	protected void onPreview() {
		// Same condition as mSpecComplete; it guards the call even though the item is disabled
		// while the listing is incomplete.
		if (!specData.isSpecDescriptionDone() || !specData.isSpecSellerDone())
			return;
		Intent intent = new Intent(SellPartActivity.this, SpecPartPreviewActivity.class);
		intent.putExtra("params", extra);
		// Preview returns under request 11, so a "step5" marker from it leads into payment.
		startActivityForResult(intent, 11);
	}

	@Override
	public void onResume() {
		// Nothing is refreshed on resume; the screen repaints from onActivityResult instead.
		super.onResume();
	}
}
