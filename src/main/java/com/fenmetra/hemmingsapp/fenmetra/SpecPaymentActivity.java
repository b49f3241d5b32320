/*
 * Saves a car or parts classified draft to the server, then collects payment through Braintree by
 * card or PayPal and returns the outcome to the caller. onCreate picks the branch from the class
 * of the "spec" extra and runs savePart or saveClassified. Those methods fill the cart, user and
 * paymentToken fields from the server reply, and only after that is the screen built. The card
 * path goes out to SpecCCPaymentActivity and comes back through onActivityResult, where the card
 * is tokenized; the PayPal path authorizes in place. Success finishes with RESULT_OK and a
 * "params" bundle holding the spec, the Braintree nonce and the saved ids; cancels and failures
 * finish with RESULT_CANCELED.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the draft and the server reply for one checkout. The save runs inside onCreate before the
 * payment buttons get their listeners, so the fields those listeners read are already set when
 * either button can be touched.
 */
public class SpecPaymentActivity extends ActionBarActivity
{
    private static final String TAG = "SpecPayment";
    private Context ctx;
    /**
     * Kept because every result is sent back on this same launch intent; success paths replace its
     * "params" extra, and cancel paths return it unchanged.
     */
    private Intent inputIntent;
    /**
     * Set by savePart or saveClassified when the request throws, returns no rows, or returns a
     * first row holding status_code. onCreate reads it right after the save to choose between the
     * error dialog and the payment screen.
     */
    private Boolean isError = false;
    private Boolean isFirst = true;
    /**
     * True when the runtime class name of the "spec" extra contains PartSpec. It decides which of
     * partData or specData is filled, which save runs, and which keys go into the result bundle.
     */
    private boolean isPart = false; //parts or classified activity
    /**
     * Set once a PayPal or card payment starts, so that onResume keeps the progress bar shown when
     * the activity returns to the front.
     */
    private Boolean isProcessing = false;
    private ProgressBar mProgressBar;
    private TextView mListingPrice;
    private TextView mListingTitle;
    /**
     * Only one of partData and specData is non-null, matching isPart.
     */
    private PartSpec partData; // from inputIntent
    private ClassifiedSpec specData;
    /**
     * Taken from the save reply and passed to BraintreeFragment.newInstance as its authorization,
     * and also to the card entry screen. It stays null if the save did not reach the reply-reading
     * step.
     */
    private String paymentToken;
    /**
     * Starts as the cart uid stored in prefs and is then replaced by the uid the server returns,
     * so a later save reuses the same cart.
     */
    private String cartUid;
    /**
     * cartItemId through userName are filled only by savePart, from the server reply, and are sent
     * back only in part results. The classified path sets only userId and userEmail among them.
     */
    private String cartItemId;
    private String listingId;
    private String sessionId;
    private String uin;
    private String userId;
    private String userName;
    private String userEmail;
    private final static int REQUEST_CODE_PAYMENT = 1;
    private final static int REQUEST_CODE_FUTURE_PAYMENT = 2;
    private final static int REQUEST_CODE_PROFILE_SHARING = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ctx = getApplicationContext();
        inputIntent = getIntent();
        // The caller must supply a "params" bundle with a Serializable "spec"; if either is
        // missing, these lines fail with a null reference.
        Bundle params = inputIntent.getBundleExtra("params");
        Serializable spec = params.getSerializable("spec");
        // The branch is chosen by a substring of the runtime class name. Any class whose name
        // contains PartSpec counts as a part, and everything else is cast to ClassifiedSpec.
        if (spec.getClass().getName().contains("PartSpec")) {
            isPart = true;
            partData = (PartSpec) spec;
        } else
            specData = (ClassifiedSpec) spec;

        //save data first before payment
        if (isPart) {
            // The save happens before setContentView, so the draft is stored and paymentToken is
            // known before either payment option is offered.
            savePart();
        } else {
            saveClassified();
        }

        if (isError == true) {
            new AlertDialog.Builder(this).
                    setMessage("Sorry, we had trouble processing your order. Access your saved draft through the " +
                            "Unpublished Listings screen.").
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //return to spec draft screen
                            dialog.dismiss();
                            // The error result reuses the launch intent and sends the spec back
                            // with "step2" set to "1" and RESULT_CANCELED. This marks the return
                            // as coming from this failed-save path rather than from a payment
                            // cancel.
                            Intent returnIntent = getIntent();
                            Bundle bundle = new Bundle();
                            if (isPart) {
                                bundle.putSerializable("spec", partData);
                            } else {
                                bundle.putSerializable("spec", specData);
                            }
                            bundle.putString("step2", "1");
                            returnIntent.putExtra("params", bundle);
                            setResult(RESULT_CANCELED, returnIntent);
                            finish();
                        }
                    }).
                    show();
        } else {


            setContentView(R.layout.spec_payment);
            mListingTitle = (TextView) findViewById(R.id.listing_title);
            mListingPrice = (TextView) findViewById(R.id.listing_price);
            mProgressBar = (ProgressBar) findViewById(R.id.pBar);
            SharedPreferences prefs = ctx.getSharedPreferences("hmn", MODE_PRIVATE);

            if (isPart) {
                // Prices come from the shared "hmn" prefs, falling back to 4.99 for parts and
                // 99.95 for cars. The save methods send the same pref values as total_purchase, so
                // the amount shown matches the amount posted.
                mListingPrice.setText(prefs.getString("parts_pkg_price", "4.99"));
                mListingTitle.setText("Parts For Sale Classified Ad");
            } else {
                mListingPrice.setText(prefs.getString("cars_pkg_price", "99.95"));
                mListingTitle.setText("Classified Ad " + specData.getAdPackage() + " Package");
            }

            TextView cc_payment = (TextView) findViewById(R.id.cc_payment);
            // The card screen is launched with request code 30, and its reply is handled in
            // onActivityResult. Returning false leaves the touch event unconsumed.
            cc_payment.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent e)
                {
                    //go to the credit card page
                    Intent intent = new Intent(SpecPaymentActivity.this, SpecCCPaymentActivity.class);
                    Bundle bundle = new Bundle();
                    // The token travels to the card screen under "payment_token"; the card fields
                    // come back in that screen's "params" result bundle.
                    bundle.putSerializable("payment_token", paymentToken);
                    intent.putExtra("params", bundle);
                    startActivityForResult(intent, 30);
                    return false;
                }
            });

            TextView paypal_payment = (TextView) findViewById(R.id.paypal_payment);
            paypal_payment.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent e)
                {
                    try {
                        // isProcessing is set before the fragment is created, so onResume keeps
                        // the spinner visible when control comes back from the PayPal flow.
                        isProcessing = true;
                        mProgressBar.setVisibility(View.VISIBLE);
                        // paymentToken is the Braintree authorization here. If newInstance rejects
                        // it, it throws InvalidArgumentException, which the catch below takes, and
                        // no listener is added.
                        final BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(SpecPaymentActivity.this, paymentToken);
                        PayPal.authorizeAccount(braintreeFragment);
                        braintreeFragment.addListener(new PaymentMethodNonceCreatedListener()
                        {
                            @Override
                            public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce)
                            {
                                // The nonce is the single-use reference Braintree returns for the
                                // approved PayPal account. It goes back as payment_id, with
                                // payment_type set to "pp".
                                String nonce = paymentMethodNonce.getNonce();

                                //save form data and nonce in intent
                                Intent intent = inputIntent;
                                Bundle bundle = new Bundle();
                                // The part result carries more ids than the classified one because
                                // savePart keeps the whole server reply. The "steptp" key marks a
                                // finished part flow, and "steptc" marks a finished classified
                                // flow.
                                if (isPart) {
                                    bundle.putSerializable("spec", partData);
                                    bundle.putString("payment_id", nonce);
                                    bundle.putString("payment_type", "pp");
                                    bundle.putString("cart_uid", cartUid);
                                    bundle.putString("user_email", userEmail);
                                    bundle.putString("cart_item_id", cartItemId);
                                    bundle.putString("listing_id", listingId);
                                    bundle.putString("session_id", sessionId);
                                    bundle.putString("user_id", userId);
                                    bundle.putString("uin", uin);
                                    bundle.putString("user_name", userName);
                                    bundle.putString("steptp", "1");
                                } else {
                                    bundle.putSerializable("spec", specData);
                                    bundle.putString("payment_id", nonce);
                                    bundle.putString("payment_type", "pp");
                                    bundle.putString("cart_uid", cartUid);
                                    bundle.putString("user_email", userEmail);
                                    bundle.putString("steptc", "1");
                                }
                                // Putting the new bundle on the launch intent replaces the
                                // original "params" and keeps any other extras the intent arrived
                                // with.
                                intent.putExtra("params", bundle);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

                        braintreeFragment.addListener(new BraintreeCancelListener()
                        {
                            @Override
                            public void onCancel(int requestCode)
                            {
                                //payment cancelled, go back
                                // Cancel and error both return RESULT_CANCELED with the original
                                // extras, so the result alone does not tell them apart.
                                setResult(RESULT_CANCELED, inputIntent);
                                finish();
                            }
                        });

                        braintreeFragment.addListener(new BraintreeErrorListener()
                        {
                            @Override
                            public void onError(Exception error)
                            {
                                //payment failed, go back
                                setResult(RESULT_CANCELED, inputIntent);
                                finish();
                            }
                        });
                    }
                    catch (InvalidArgumentException exception) {
                    }
                    return false;
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK is read as card data from SpecCCPaymentActivity, whatever the request
        // code. Every other result cancels this screen as well, sending the launch intent back
        // unchanged.
        if (resultCode == RESULT_OK) {
            //tokenize the cc data here
            isProcessing = true;
            mProgressBar.setVisibility(View.VISIBLE);
            View v = findViewById(R.id.spec_payment);
            v.invalidate();
            // Card fields are read from the returned "params" bundle as Serializable strings. A
            // missing key yields null, which is passed straight into the CardBuilder.
            Bundle bundle = data.getBundleExtra("params");
            String card_number = (String) bundle.getSerializable("card_number");
            String exp_month = (String) bundle.getSerializable("exp_month");
            String exp_year = (String) bundle.getSerializable("exp_year");
            String cvv = (String) bundle.getSerializable("cvv");
            String zip = (String) bundle.getSerializable("zip");

            try {
                // A new fragment is created for each card attempt, using the same paymentToken as
                // its authorization.
                BraintreeFragment braintreeFragment = BraintreeFragment.newInstance(SpecPaymentActivity.this, paymentToken);
                CardBuilder cardBuilder = new CardBuilder()
                        .cardNumber(card_number)
                        .cvv(cvv)
                        .expirationMonth(exp_month)
                        .expirationYear(exp_year)
                        .postalCode(zip);

                // Tokenizing sends the card details to Braintree. Only the resulting nonce is put
                // into the result bundle below; the raw number and cvv are not.
                Card.tokenize(braintreeFragment, cardBuilder);
                braintreeFragment.addListener(new PaymentMethodNonceCreatedListener()
                {
                    @Override
                    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce)
                    {
                        // The payment_type "cc" distinguishes this result from the PayPal one; the
                        // other keys match the PayPal bundle for the same branch.
                        String nonce = paymentMethodNonce.getNonce();

                        //save form data and nonce in intent
                        Intent intent = inputIntent;
                        Bundle bundle = new Bundle();
                        if (isPart) {
                            bundle.putSerializable("spec", partData);
                            bundle.putString("payment_id", nonce);
                            bundle.putString("payment_type", "cc");
                            bundle.putString("cart_uid", cartUid);
                            bundle.putString("user_email", userEmail);
                            bundle.putString("cart_item_id", cartItemId);
                            bundle.putString("listing_id", listingId);
                            bundle.putString("session_id", sessionId);
                            bundle.putString("user_id", userId);
                            bundle.putString("uin", uin);
                            bundle.putString("user_name", userName);
                            bundle.putString("steptp", "1");
                        } else {
                            bundle.putSerializable("spec", specData);
                            bundle.putString("payment_id", nonce);
                            bundle.putString("payment_type", "cc");
                            bundle.putString("cart_uid", cartUid);
                            bundle.putString("user_email", userEmail);
                            bundle.putString("steptc", "1");
                        }
                        intent.putExtra("params", bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } catch (InvalidArgumentException exception) {
            }
        } else {
            // A cancelled or failed card entry screen also ends this activity, so the caller sees
            // RESULT_CANCELED with the original extras.
            setResult(RESULT_CANCELED, inputIntent);
            finish();
        }
        // mProgressBar is null only when onCreate took the error path and never built the layout,
        // hence the check.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Posts the classified draft to placement/uploadclassified as name-value pairs and stores the
     * cart uid, email and paymentToken from the reply. It sets isError when the request throws,
     * returns no rows, or returns status_code.
     */
    public void saveClassified()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("hmn", MODE_PRIVATE);

        //check if user is logged in
        Boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);

        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

        //try to get user ID obj
        String userInfo = prefs.getString("user_info_obj", "");
        userId = "";
        // User info is read when logged in or when a stored object exists. user_id and uin are
        // sent only if that object has a non-empty user_id; otherwise the request goes out without
        // them, and the reply's ids are saved below as a new user object.
        if (isLoggedIn || userInfo.length() > 0) {
            //preset data from user info object
            HashMap<String, String> uObj = (HashMap<String, String>) ObjectSerializer.deserialize(userInfo);
            userId = uObj.get("user_id");
            if (userId != null && userId.length() > 0) {
                requestParams.add(new BasicNameValuePair("user_id", userId));
                requestParams.add(new BasicNameValuePair("uin", uObj.get("UIN")));
            }
        }

        //get cart uid from prefs
        cartUid = prefs.getString("car_spec_cart_uid", "");
        if (cartUid.length() > 0) {
            requestParams.add(new BasicNameValuePair("cart_uid", cartUid));
        }

        //contact
        requestParams.add(new BasicNameValuePair("adtype", specData.getAdType()));
        requestParams.add(new BasicNameValuePair("adpackage", specData.getAdPackage()));
        requestParams.add(new BasicNameValuePair("total_purchase", prefs.getString("cars_pkg_price", "99.95")));
        requestParams.add(new BasicNameValuePair("spec_contact_email", specData.getContactEmail()));
        requestParams.add(new BasicNameValuePair("spec_contact_name", specData.getContactName()));
        requestParams.add(new BasicNameValuePair("spec_contact_phone", specData.getContactPhone()));

        //vehicle info
        requestParams.add(new BasicNameValuePair("spec_category", HMNConstants.CATEGORY_CODES[specData.getCategory() - 1]));
        requestParams.add(new BasicNameValuePair("spec_city", specData.getSpecLocation().getCity()));
        requestParams.add(new BasicNameValuePair("spec_zip", specData.getSpecLocation().getZip()));
        requestParams.add(new BasicNameValuePair("spec_country", specData.getSpecLocation().getCountryName()));
        String pStateCode = specData.getSpecLocation().getStateCode();
        // The state is sent only when a non-empty state code exists, since some locations have
        // none.
        if (pStateCode != null && pStateCode.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_state", specData.getSpecLocation().getStateCode()));
        }
        requestParams.add(new BasicNameValuePair("spec_make", specData.getMake()));
        requestParams.add(new BasicNameValuePair("spec_make_name", specData.getMakeName()));
        String pModel = specData.getModel();
        // Model name is sent only together with a non-empty model id; a draft with only a make
        // sends neither.
        if (pModel != null && pModel.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_model", pModel));
            requestParams.add(new BasicNameValuePair("spec_model_name", specData.getModelName()));
        }
        requestParams.add(new BasicNameValuePair("spec_year", specData.getModelYear()));

        //ad info
        requestParams.add(new BasicNameValuePair("spec_details", specData.getOnLineDescription()));
        requestParams.add(new BasicNameValuePair("spec_price", specData.getSpecPrice().getPrice().toString()));
        requestParams.add(new BasicNameValuePair("spec_price_text", specData.getSpecPrice().getPriceText()));
        // Unlike category, condition indexes CONDITION_CODES directly, so a condition of 0 picks
        // the first code.
        requestParams.add(new BasicNameValuePair("spec_condition", HMNConstants.CONDITION_CODES[specData.getCondition()]));
        // The flag is sent only when it is true; when it is false, spec_show_phone is absent
        // rather than "0".
        if (specData.getShowPhone()) {
            requestParams.add(new BasicNameValuePair("spec_show_phone", "1"));
        }

        //print ad info
        requestParams.add(new BasicNameValuePair("printad_word_count", specData.getPrintWordCount().toString()));
        requestParams.add(new BasicNameValuePair("printad_print_details", specData.getPrintDescription()));
        requestParams.add(new BasicNameValuePair("printad_contact", specData.getPrintSecondTitle()));

        //now handle images
        ArrayList<String> idList = specData.getImageIdList();
        // Each image id becomes its own "photos[]" pair in list order, so three ids send three
        // values under one key. An empty list sends none.
        for (int n = 0; n < idList.size(); n++) {
            requestParams.add(new BasicNameValuePair("photos[]", idList.get(n)));
        }

        //more advanced info
        String bodyStyle = specData.getBodyStyle();
        if (bodyStyle != null && bodyStyle.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_body_style", bodyStyle));
        }

        String mileage = specData.getMileage();
        if (mileage != null && mileage.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_mileage", mileage));
        }

        String vin = specData.getVin();
        if (vin != null && vin.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_vin", vin));
        }

        // Exactly one transmission value is always sent: true maps to "auto" and false to
        // "manual".
        if (specData.getTransmission()) {
            requestParams.add(new BasicNameValuePair("spec_transmission", "auto"));
        } else {
            requestParams.add(new BasicNameValuePair("spec_transmission", "manual"));
        }

        String extColor = specData.getExtColor();
        if (extColor != null && extColor.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_ext_color", extColor));
        }

        String intColor = specData.getIntColor();
        if (intColor != null && intColor.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_int_color", intColor));
        }

        //do http request
        HMNCarSpec hmnCarSpec = new HMNCarSpec("placement/uploadclassified", requestParams);
        try {
            ArrayList<HashMap<String, Object>> data =
                    (ArrayList) hmnCarSpec.execute();
            if (data.size() > 0) {
                //save response
                SharedPreferences.Editor editor = prefs.edit();
                HashMap<String, Object> map = data.get(0);
                // A status_code key in the first map signals a server-side failure, even though
                // rows were returned.
                if (map.containsKey("status_code")) //request failed
                {
                    isError = true;
                    return;
                }
                // The classified reply names its cart id "class_cart_uid", unlike the part reply's
                // "cart_uid"; it is stored back under the car key read above.
                cartUid = (String) map.get("class_cart_uid");
                userEmail = (String) map.get("email");
                paymentToken = (String) map.get("payment_token");
                editor.putString("car_spec_cart_uid", cartUid);

                //in the case of new user, has to save user obj
                if (!isLoggedIn || userId == null || userId.length() == 0) {
                    HashMap<String, String> uObj = new HashMap<String, String>();
                    uObj.put("UIN", (String) map.get("uin"));
                    uObj.put("user_id", (String) map.get("user_id"));
                    uObj.put("email", userEmail);
                    uObj.put("first_name", specData.getContactName());
                    uObj.put("user_city", specData.getSpecLocation().getCity());
                    uObj.put("user_zip", specData.getSpecLocation().getZip());
                    uObj.put("user_country_name",
                            specData.getSpecLocation().getCountryName());
                    uObj.put("user_country_code",
                            specData.getSpecLocation().getCountryCode());
                    if (pStateCode != null && pStateCode.length() > 0) {
                        uObj.put("user_state_code", pStateCode);
                        uObj.put("user_state_name",
                                specData.getSpecLocation().getStateName());
                    }
                    uObj.put("phone", specData.getContactPhone());
                    editor.putString("user_info_obj", ObjectSerializer.serialize(uObj));
                }
                // commit writes the prefs before returning, so the new cart uid and user object
                // are stored by the time onCreate continues.
                editor.commit();
            } else if (data.size() <= 0) {
                isError = true;
                return;
            }
        } catch (Exception e) {
            //flag error, shown by onCreate
            isError = true;
            return;
        }
    }

    /**
     * Posts the part draft to placement/uploadparts. Unlike saveClassified, it keeps every id from
     * the reply, because the part result bundle returns them all to the caller.
     */
    public void savePart()
    {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("hmn", MODE_PRIVATE);

        //check if user is logged in
        Boolean isLoggedIn = prefs.getBoolean("is_logged_in", false);

        List<NameValuePair> requestParams = new ArrayList<NameValuePair>();

        //try to get user ID obj
        String userInfo = prefs.getString("user_info_obj", "");
        userId = "";
        if (isLoggedIn || userInfo.length() > 0) {
            //preset data from user info object
            HashMap<String, String> uObj = (HashMap<String, String>) ObjectSerializer.deserialize(userInfo);
            userId = uObj.get("user_id");
            if (userId != null && userId.length() > 0) {
                requestParams.add(new BasicNameValuePair("user_id", userId));
                requestParams.add(new BasicNameValuePair("uin", uObj.get("UIN")));
            }
        }

        //get cart uid from prefs
        cartUid = prefs.getString("part_spec_cart_uid", "");
        if (cartUid.length() > 0) {
            requestParams.add(new BasicNameValuePair("cart_uid", cartUid));
        }

        //seller
        if ("v".equals(partData.getStoreTypeCode())) {
            requestParams.add(new BasicNameValuePair("seller", "v"));
            requestParams.add(new BasicNameValuePair("business_name", partData.getBusinessName()));
            requestParams.add(new BasicNameValuePair("url", partData.getBusinessUrl()));
        } else {
            requestParams.add(new BasicNameValuePair("seller", "s"));
        }

        String pSubCatName = partData.getSubCategoryName();
        // The sub category id is sent only when its name is non-empty; the name is the test, not
        // the id.
        if (pSubCatName != null && pSubCatName.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_sub_category_id", partData.getSubCategoryID()));
        }

        //price
        requestParams.add(new BasicNameValuePair("spec_price_text", partData.getSpecPrice().getPriceText()));

        String pPartNumber = partData.getPartNumber();
        if (pPartNumber != null && pPartNumber.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_part_number", pPartNumber));
        }

        String paypalEmail = partData.getPayPalEmail();
        // Buy-now needs both the allow flag and a non-empty PayPal email; if either is missing,
        // neither pair is sent.
        if (partData.getAllowPaypal() && paypalEmail != null && paypalEmail.length() > 0) {
            requestParams.add(new BasicNameValuePair("spec_is_buynow", "1"));
            requestParams.add(new BasicNameValuePair("paypal_email", paypalEmail));
        }

        requestParams.add(new BasicNameValuePair("adtype", partData.getAdType()));
        requestParams.add(new BasicNameValuePair("total_purchase", prefs.getString("parts_pkg_price", "4.99")));
        requestParams.add(new BasicNameValuePair("spec_contact_email", partData.getContactEmail()));

        //location
        requestParams.add(new BasicNameValuePair("city", partData.getSpecLocation().getCity()));
        requestParams.add(new BasicNameValuePair("zip", partData.getSpecLocation().getZip()));
        // The part request sends the country code, while the classified request sends the country
        // name.
        requestParams.add(new BasicNameValuePair("country", partData.getSpecLocation().getCountryCode()));
        String pStateCode = partData.getSpecLocation().getStateCode();
        if (pStateCode != null && pStateCode.length() > 0) {
            requestParams.add(new BasicNameValuePair("state", pStateCode));
        }

        requestParams.add(new BasicNameValuePair("user_name", partData.getUserName()));
        requestParams.add(new BasicNameValuePair("phone", partData.getContactPhone()));

        //ad info
        requestParams.add(new BasicNameValuePair("spec_title", partData.getPartTitle()));
        requestParams.add(new BasicNameValuePair("spec_details", partData.getOnLineDescription()));
        requestParams.add(new BasicNameValuePair("spec_category_id", partData.getCategoryID()));
        requestParams.add(new BasicNameValuePair("spec_price", partData.getSpecPrice().getPrice().toString()));
        // The condition indexes PART_CONDITION_CODES directly, zero-based, the same as the
        // classified condition.
        requestParams.add(new BasicNameValuePair("spec_listing_condition", HMNConstants.PART_CONDITION_CODES[partData.getCondition()]));
        requestParams.add(new BasicNameValuePair("spec_quantity", partData.getNumberAvailable()));
        requestParams.add(new BasicNameValuePair("spec_ship_option", partData.getShippingCode()));
        requestParams.add(new BasicNameValuePair("spec_handle_time", partData.getHandleTime()));

        //shipping
        ArrayList<String> shipList = partData.getShippingCost();
        // Indices come from the size of getShippingCost, but each row's text comes from
        // getSpecShippingRow(n), and empty rows are skipped. For example, three entries whose
        // second row is empty send two "spec_shipping[]" values.
        for (int n = 0; n < shipList.size(); n++) {
            String shipstr = partData.getSpecShippingRow(n);
            if (shipstr.length() > 0) {
                requestParams.add(new BasicNameValuePair("spec_shipping[]", shipstr));
            }
        }

        //MMY list
        ArrayList<String> mmyList = partData.getMMYList();
        // Make-model-year rows follow the same rule: the size comes from getMMYList, the text from
        // getSpecMMYRow, and empty strings are dropped.
        for (int n = 0; n < mmyList.size(); n++) {
            String mmystr = partData.getSpecMMYRow(n);
            if (mmystr.length() > 0) {
                requestParams.add(new BasicNameValuePair("spec_mmy[]", mmystr));
            }
        }

        //now handle images
        ArrayList<String> idList = partData.getImageIdList();
        // Part photos use the key "spec_photo[]", whereas classified photos use "photos[]".
        for (int n = 0; n < idList.size(); n++) {
            requestParams.add(new BasicNameValuePair("spec_photo[]", idList.get(n)));
        }

        //do http request
        HMNPartSpec hmnPartSpec = new HMNPartSpec("placement/uploadparts", requestParams);
        try {
            ArrayList<HashMap<String, Object>> data =
                    (ArrayList) hmnPartSpec.execute();
            if (data.size() > 0) {
                //save response
                SharedPreferences.Editor editor = prefs.edit();
                HashMap<String, Object> map = data.get(0);
                if (map.containsKey("status_code")) //request failed
                {
                    isError = true;
                    return;
                }
                // The part reply fills every field that the part result bundle later sends,
                // including paymentToken for Braintree.
                cartUid = (String) map.get("cart_uid");
                userEmail = (String) map.get("email");
                cartItemId = (String) map.get("cart_item_uid");
                listingId = (String) map.get("listing_id");
                sessionId = (String) map.get("session_id");
                // userId is overwritten by the reply here, so the new-user test below checks the
                // returned id, not the one read from prefs.
                userId = (String) map.get("user_id");
                uin = (String) map.get("uin");
                userName = (String) map.get("user_name");
                paymentToken = (String) map.get("payment_token");
                editor.putString("part_spec_cart_uid", cartUid);

                //in the case of new user, has to save user obj
                if (!isLoggedIn || userId == null || userId.length() == 0) {
                    HashMap<String, String> uObj = new HashMap<String, String>();
                    uObj.put("UIN", (String) map.get("uin"));
                    uObj.put("user_id", (String) map.get("user_id"));
                    uObj.put("email", userEmail);
                    uObj.put("user_city", partData.getSpecLocation().getCity());
                    uObj.put("user_zip", partData.getSpecLocation().getZip());
                    uObj.put("user_country_name", partData.getSpecLocation().getCountryName());
                    uObj.put("user_country_code", partData.getSpecLocation().getCountryCode());
                    if (pStateCode != null && pStateCode.length() > 0) {
                        uObj.put("user_state_code", pStateCode);
                        uObj.put("user_state_name", partData.getSpecLocation().getStateName());
                    }
                    uObj.put("phone", partData.getContactPhone());
                    editor.putString("user_info_obj", ObjectSerializer.serialize(uObj));
                }
                editor.commit();
            } else if (data.size() <= 0) {
                isError = true;
                return;
            }
        } catch (Exception e) {
            //flag error, shown by onCreate
            isError = true;
            return;
        }
    }

    @Override
    public void onBackPressed()
    {
        // The bar is hidden before leaving; mProgressBar is null when the error-dialog path
        // skipped the layout.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        // isProcessing decides the bar: once a payment has started, it is shown on each resume;
        // before that, it is hidden.
        if (mProgressBar != null && isProcessing == false) {
            mProgressBar.setVisibility(View.GONE);
        } else if (mProgressBar != null && isProcessing == true) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }
}
