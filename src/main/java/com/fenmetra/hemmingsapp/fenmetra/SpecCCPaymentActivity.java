package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.adobe.mobile.Analytics;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.view.CardForm;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects card details and returns them to the caller as a result. The payment token is read from
 * the caller's bundle.
 */
public class SpecCCPaymentActivity extends ActionBarActivity implements OnCardFormSubmitListener {

    private CardForm mCardForm;
    private String paymentToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_cc_payment);

        Intent i = getIntent();
        // The caller must supply a "params" bundle. Without it, onCreate fails.
        Bundle bundle = i.getBundleExtra("params");
        paymentToken = (String) bundle.getSerializable("payment_token");

        mCardForm = (CardForm) findViewById(R.id.card_form);
        // Card number, expiry, CVV and postal code are all required.
        mCardForm.setRequiredFields(this, true, true, true, true, "Submit Payment");

        mCardForm.setOnCardFormSubmitListener(this);

        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

        Analytics.trackState("HEM:Classifieds:PlaceClassified:AddPrice", contextData);

    }

    @Override
    public void onCardFormSubmit(){
        // Invalid input produces no result, and the screen stays open.
        if(mCardForm.isValid()) {

            // The launching intent is reused, so the caller's other extras return with the result.
            // Its "params" extra is replaced by the card fields.
            Intent i = getIntent();

            Bundle bundle = new Bundle();
            bundle.putSerializable("card_number", mCardForm.getCardNumber());
            bundle.putSerializable("exp_month", mCardForm.getExpirationMonth());
            bundle.putSerializable("exp_year", mCardForm.getExpirationYear());
            bundle.putSerializable("cvv", mCardForm.getCvv());
            bundle.putSerializable("zip", mCardForm.getPostalCode());


            i.putExtra("params", bundle);

            setResult(Activity.RESULT_OK, i);
            finish();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The scan menu appears only when card scanning is available.
        if (mCardForm.isCardScanningAvailable()) {
            getMenuInflater().inflate(R.menu.card_io, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.card_io_item) {
            mCardForm.scanCard(this);
            return true;
        }
        // Returns false for every other menu item.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the card scanner is started for a result here; its answer fills the form.
        mCardForm.handleCardIOResponse(data);
    }

    @Override
    public void onBackPressed() {

        // Back sends RESULT_CANCELED with no card data.
        setResult(Activity.RESULT_CANCELED, getIntent());
        finish();

    }
}
