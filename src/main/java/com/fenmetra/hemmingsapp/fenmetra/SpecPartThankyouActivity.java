/*
 * Shows the outcome of paying for a parts listing. On first creation saveTransaction submits the
 * payment, cart and user details from the launching intent and reads the order fields from the
 * reply. It adds the order to the transaction list in shared preferences, then either requests
 * self-publish data or resyncs the user's listings. onCreate then picks an error or thank-you text
 * from isError, and on success clears the cart keys and drops the finished spec from the saved
 * list. onSaveInstanceState keeps the outcome, so a recreated screen shows the same text without
 * submitting again.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SpecPartThankyouActivity extends ActionBarActivity {

    private EditText name;
    private EditText email;
    private ToggleButton showPhoneToggle;
    private EditText phone;
    private ToggleButton dealerToggle;
    private PartSpec specData;
    private String paymentId;
    private String paymentType;
    private String cartUid;
    private String cartItemId;
    private String listingId;
    private String sessionId;
    private String userId;
    private String userName;
    private String uin;
    private String userEmail;
    /**
     * Starts false and becomes true only in saveTransaction or when restored from saved state; it
     * decides both the message shown and the result code returned to the caller.
     */
    private Boolean isError = false;
    private Boolean isShowPhone;
    private String mName;
    private Boolean isDealer;
    private String mEmail;
    private String mPhone;
    /**
     * These four values come from the first map in the server reply, or from the saved instance
     * state, and are placed into the success text as they are.
     */
    private String orderNumber;
    private String tuid;
    private String issueMonth;
    private String mailDate;
    private Context context;
    private SharedPreferences pref;
    private Bundle extra;
    private ProgressBar mProgressBar;
    private float initialX;
    private float initialY;
    private SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        setContentView(R.layout.spec_car_thankyou);

        mProgressBar = (ProgressBar) findViewById(R.id.pBar);
        mProgressBar.setVisibility(View.VISIBLE);
        TextView tvResult = (TextView) findViewById(R.id.receipt);
        tvResult.setVisibility(View.GONE);

        // The launching intent must carry a "params" bundle holding the spec and the payment, cart
        // and user strings read below; without it the next line throws before anything is shown.
        extra = getIntent().getBundleExtra("params");
        specData = (PartSpec) extra.getSerializable("spec");

        paymentId = extra.getString("payment_id");
        paymentType = extra.getString("payment_type");
        cartUid = extra.getString("cart_uid");
        userEmail = extra.getString("user_email");
        cartItemId = extra.getString("cart_item_id");
        listingId = extra.getString("listing_id");
        sessionId = extra.getString("session_id");
        userId = extra.getString("user_id");
        uin = extra.getString("uin");
        userName = extra.getString("user_name");

        // Every value this screen reads or writes lives in the private preferences file "hmn"; the
        // single editor is shared by saveTransaction and the cleanup below, and each commits its
        // own batch.
        pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();

        // This runs synchronously before any text is chosen, because the message and the cart
        // cleanup below both depend on isError and the fields it fills in. A recreated screen (e.g.
        // rotated) takes the outcome it saved instead of recording the transaction again.
        if (savedInstanceState == null) {
            saveTransaction();
        } else {
            isError = savedInstanceState.getBoolean("is_error");
            orderNumber = savedInstanceState.getString("order_number");
            tuid = savedInstanceState.getString("tuid");
            issueMonth = savedInstanceState.getString("issue_month");
            mailDate = savedInstanceState.getString("mail_date");
        }
        // The progress bar is hidden only after saveTransaction has returned, so it covers the
        // whole request.
        mProgressBar.setVisibility(View.GONE);
        tvResult.setVisibility(View.VISIBLE);

        tvResult.setMovementMethod(new ScrollingMovementMethod());

        String output;

        if (isError) {
            output = "Sorry, there is an error to process your request. Please call Roadster Customer Support at 1 800 555 0100 ext. 10000 M-F 8am-5pm ET" +
                    " or  contact us by email classified@roadster.example.";
        }
        else {

            // The charged amount is fixed text; only the order number, receipt id, email, issue
            // month and mail date vary.
            output = "Thank You! Your order has been processed.\n\nWe've successfully charged $4.99. Your order number is " + orderNumber + " \n\nFor a printable " +
                    "receipt, please use the following link:\r\n https://secure.roadster.example/secure/receipt/?tuid=" + tuid + "\n\nImportant Information:\n\n•  Your ad will appear in site search as soon " +
                    "as one of our classified coordinators approves it. This can take up to one business day but we can usually get to it within an few hours. You will receive an " +
                    "email from us once it is approved.\n\n•  Educate yourself about online scams! Protecting yourself from the most common scams on the internet takes awareness and " +
                    "common sense.  http://www.roadster.example/complaints/scam.html -- Learn about common automotive scams\n\n•  Need to change anything with your online ad? You can " +
                    "always edit your ad any time by https://secure.roadster.example/placeparts/ logging in to Roadster with your email address " + userEmail + "\n\n•  Your print ad will appear " +
                    "in the " + issueMonth + " issue of Roadster Gazette that ships on " + mailDate + ". If you need any changes made to your magazine ad you must email us" +
                    " at classifieds@roadster.example \n\nWe really appreciate your business and we are glad you have picked Roadster.\n\nIf you have any concerns or questions, please " +
                    "call us at 1 800 555 0100 ext. 10000 M-F 8am-5pm ET" +
                    " or  contact us by email classified@roadster.example.\n\n";

            // The cart and transaction keys are cleared only on success, so after an error they
            // stay in preferences.
            editor.remove("part_spec_cart_uid");
            editor.remove("car_spec_transaction_uid");
            editor.remove("car_spec_transaction_name");
            editor.remove("car_spec_transaction_tuid");
            editor.remove("car_spec_transaction_issuemonth");
            editor.remove("car_spec_transaction_maildate");

            // -1 means no saved spec is being worked on, so the draft list is left untouched.
            int workingIndex = pref.getInt("working_car_spec_index", -1);
            if (workingIndex != -1) {
                ArrayList<PartSpec> list = (ArrayList)ObjectSerializer.deserialize(pref.getString("car_spec_list", ""));
                // The count is taken before the removal, so it already equals the size afterwards.
                // For example, three saved specs with workingIndex 1 store a count of 2.
                int count = list.size() - 1;
                editor.putInt("car_spec_count", count);

                list.remove(workingIndex);
                // An emptied list removes the key instead of storing a serialized empty list.
                if (list.size() == 0) {
                    editor.remove("car_spec_list");
                }
                else {
                    editor.putString("car_spec_list", ObjectSerializer.serialize(list));
                }

                // Resetting the index keeps a later success from removing another entry at the
                // same position.
                editor.putInt("working_car_spec_index", -1);
            }

            // commit writes the removals and the list updates together before the text is shown.
            editor.commit();
        }

        tvResult.setText(output);

        Map<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);

        // State and action are both tracked under the same name on every creation, including a
        // recreated screen.
        Analytics.trackState("HEM:Classifieds:PlacePart:ThankYou", contextData);
        Analytics.trackAction("HEM:Classifieds:PlacePart:ThankYou", contextData);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_error", isError);
        outState.putString("order_number", orderNumber);
        outState.putString("tuid", tuid);
        outState.putString("issue_month", issueMonth);
        outState.putString("mail_date", mailDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_transaction, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any item, whatever its id, closes the screen through doDone; the setResult that follows
     * replaces the result doDone set, so the caller gets RESULT_OK with the original params
     * bundle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        doDone();
        Intent intent = getIntent();
        intent.putExtra("params", extra);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }


    @Override
    public void onBackPressed() {
        if (!isError) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            args.putSerializable("spec", specData);
            intent.putExtra("params", args);
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, getIntent());
        }

        finish();
    }

    /**
     * Fills orderNumber, userName, tuid, issueMonth and mailDate from the reply, or sets isError
     * when the reply is empty, has no transaction uid, or any step throws.
     */
    private void saveTransaction() {

        List<NameValuePair> nvpParts = new ArrayList<NameValuePair>();
        nvpParts.add(new BasicNameValuePair("cart_uid", cartUid));
        // The payment id and type go out under the btpaykey and btpayType names the service
        // expects.
        nvpParts.add(new BasicNameValuePair("btpaykey", paymentId));
        nvpParts.add(new BasicNameValuePair("btpayType", paymentType));
        nvpParts.add(new BasicNameValuePair("email", userEmail));
        nvpParts.add(new BasicNameValuePair("cart_item_uid", cartItemId));
        nvpParts.add(new BasicNameValuePair("listing_id", listingId));
        nvpParts.add(new BasicNameValuePair("session_id", sessionId));
        nvpParts.add(new BasicNameValuePair("user_id", userId));
        nvpParts.add(new BasicNameValuePair("uin", uin));
        nvpParts.add(new BasicNameValuePair("user_name", userName));

        HMNCarTransaction task = new HMNCarTransaction("placement/savepartstransaction", nvpParts);

        try {
            // Only the first map of the reply is used; any later entries are ignored.
            ArrayList<HashMap<String,String>> jsonList = (ArrayList<HashMap<String,String>>) task.execute();

            if (jsonList.size() > 0) {
                HashMap<String,String> thisItem = jsonList.get(0);

                orderNumber = thisItem.get("car_spec_transaction_uid");

                // A reply without a transaction uid counts as a failure, and nothing is written to
                // preferences.
                if (orderNumber == null) {
                    isError = true;
                    return;
                }

                userName = thisItem.get("car_spec_transaction_name");
                tuid = thisItem.get("car_spec_transaction_tuid");
                issueMonth = thisItem.get("car_spec_transaction_issuemonth");
                mailDate = thisItem.get("car_spec_transaction_maildate");

                // Earlier transactions are copied and the new one appended, with no check for
                // duplicates, so saving the same listing twice stores two entries.
                String json = pref.getString("transactions", "");
                ArrayList<HashMap<String,String>> transactions = new ArrayList<HashMap<String,String>>();

                // add anything that's already there.
                if (json.length() > 0) {
                    ArrayList<HashMap<String, String>> prevTrans = (ArrayList<HashMap<String,String>>)ObjectSerializer.deserialize(json);
                    for (HashMap<String,String> oneTrans : prevTrans) {
                        transactions.add(oneTrans);
                    }
                }

                HashMap<String,String> obj = new HashMap<String,String>();

                obj.put("adtype", "partsforsale");
                obj.put("obj_type", "Listing");
                obj.put("transaction_uid", orderNumber);
                obj.put("id", listingId);
                transactions.add(obj);

                String jsonString = ObjectSerializer.serialize(transactions);

                editor.putString("transactions", jsonString);
                // For example, two stored entries plus this one give a transaction_count of 3.
                editor.putInt("transaction_count", transactions.size());

                editor.commit();

                // Guests get a self-publish request covering every stored transaction; logged-in
                // users get a resync of their listings instead.
                Boolean isLoggedIn = pref.getBoolean("is_logged_in", false);

                if (!isLoggedIn) {

                    // build self publish request from transactions data
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                    // Each transaction adds one obj_type[] and one obj_id[] pair in stored order,
                    // so three entries send six pairs, matched by position.
                    for (int i = 0; i < transactions.size(); i++) {
                        obj = transactions.get(i);
                        nameValuePairs.add(new BasicNameValuePair("obj_type[]", obj.get("obj_type")));
                        nameValuePairs.add(new BasicNameValuePair("obj_id[]", obj.get("id")));
                    }

                    HMNSelfPublish publishTask = new HMNSelfPublish("user/fetch_self_publish", nameValuePairs);
                    publishTask.setContext(context);
                    publishTask.execute();

                }
                else {
                    // The user id sent here comes from the stored user_info_obj, not from the
                    // user_id extra sent with the transaction.
                    HashMap<String,String> userInfo = (HashMap)ObjectSerializer.deserialize(pref.getString("user_info_obj", ""));
                    String userId = userInfo.get("user_id");

                    HashMap<String,Object> params = new HashMap<String,Object>();
                    params.put("user_id", userId);

                    // call the service request to resync the transactions
                    HMNSyncTransaction syncTask = new HMNSyncTransaction(params, "user/get_my_listing", context);
                    syncTask.execute();
                }
            } else {
                isError = true;
            }


        } catch (Exception e) {
            isError = true;
        }
    }

    /**
     * Returns the same result as onBackPressed and finishes the screen.
     */
    private void doDone() {
        if (!isError) {
            Intent intent = getIntent();
            Bundle args = new Bundle();
            args.putSerializable("spec", specData);
            intent.putExtra("params", args);
            setResult(Activity.RESULT_OK, intent);
        }
        else {
            setResult(Activity.RESULT_CANCELED, getIntent());
        }

        finish();
    }

}
