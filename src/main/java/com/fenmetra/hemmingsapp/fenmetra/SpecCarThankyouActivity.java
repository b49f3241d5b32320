/*
 * Shows the confirmation screen after a classified car ad is paid for. On first creation it posts
 * the cart, payment and email values to "placement/savetransaction". It appends the order to the
 * "transactions" list in the "hmn" preferences and starts a listing sync. The order fields or the
 * error flag it sets then choose the receipt text. Those fields are kept across recreation so the
 * transaction is not posted twice. Leaving by Back or by any menu item clears the pending
 * car_spec_ keys and drops the spec at working_car_spec_index from the saved list, if one is set.
 * It then returns RESULT_OK with the spec, or RESULT_CANCELED after an error.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SpecCarThankyouActivity extends ActionBarActivity {

	/**
	 * Application context, handed to HMNSyncTransaction and HMNSelfPublish in saveTransaction.
	 */
	private Context context;
	private ProgressBar mProgressBar;
    private ClassifiedSpec specData;
    
    /**
     * The "params" bundle from the launching intent; onCreate reads the spec and payment keys from
     * it without a null check, so the caller must supply it.
     */
    private Bundle extra;
    /**
     * Filled from the first row of the savetransaction reply; all but classifiedId are also
     * written in onSaveInstanceState and read back in onCreate.
     */
    private String paymentId,paymentType,cartUid,userEmail,orderNumber,userName,tuid,issueMonth,mailDate,classifiedId;
    
    /**
     * Set by saveTransaction on an empty reply, a missing order number or any exception; it picks
     * the error text and decides whether exiting clears saved data and returns RESULT_OK.
     */
    private Boolean isError = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();

        extra = getIntent().getBundleExtra("params");
        specData = (ClassifiedSpec) extra.getSerializable("spec");
        paymentId = extra.getString("payment_id");
        paymentType = extra.getString("payment_type");
        cartUid = extra.getString("cart_uid");
        userEmail = extra.getString("user_email");

		setContentView(R.layout.spec_car_thankyou);

        mProgressBar = (ProgressBar)findViewById(R.id.pBar);
        mProgressBar.setVisibility(ProgressBar.VISIBLE);
        TextView receipt = (TextView)findViewById(R.id.receipt);
        receipt.setVisibility(TextView.GONE);
        // saveTransaction returns only after the transaction call has finished and isError is set,
        // so the message below must be built after it. A recreated screen (e.g. rotated) takes the
        // outcome it saved instead of recording the transaction again.
        if (savedInstanceState == null) {
            saveTransaction();
        } else {
            isError = savedInstanceState.getBoolean("is_error");
            orderNumber = savedInstanceState.getString("order_number");
            userName = savedInstanceState.getString("user_name");
            tuid = savedInstanceState.getString("tuid");
            issueMonth = savedInstanceState.getString("issue_month");
            mailDate = savedInstanceState.getString("mail_date");
        }
        mProgressBar.setVisibility(ProgressBar.GONE);
        receipt.setVisibility(TextView.VISIBLE);
        receipt.setMovementMethod(new ScrollingMovementMethod());
        String body = "";
        if(isError) {
        	body = "Sorry, there is an error to process your request. Please call Example Auto Customer Support at 1 800 555 0100 ext. 100 M-F 8am-5pm ET or  contact us by email classified@exampleauto.example.";
        } else {
        	// Example: with userName "Ann" and orderNumber "1234" the text opens "Dear Ann," and
        	// says "Your order number is 1234"; tuid becomes the query value of the receipt link.
        	body = "Dear "+userName+", \n\n" +
                    "Thank you for your recent order from Example Auto. We appreciate your business. Your order number is "+orderNumber+" \n\n" +
                    "For a printable receipt, please use the following link:\r\n https://secure.exampleauto.example/secure/receipt/?tuid="+tuid+"\n\n" +
                    "Important Information:\n\n\u2022  Your ad will appear in site search as soon as one of our classified coordinators approves it. This can take up to one business day but we can usually get to it within an few hours. You will receive an email from us once it is approved.\n\n\u2022  Educate yourself about online scams! Protecting yourself from the most common scams on the internet takes awareness and common sense.  http://www.exampleauto.example/complaints/scam.html -- Learn about common automotive scams\n\n\u2022  Need to change anything with your online ad? You can always edit your ad any time by https://secure.exampleauto.example/account/my_classifieds/ logging in to Example Auto with your email address "+userEmail+"\n\n\u2022  Your print ad will appear in the "+issueMonth+" issue of Example Auto Weekly that ships on "+mailDate+". If you need any changes made to your magazine ad you must email us at classifieds@exampleauto.example \n\n" +
                    "We really appreciate your business and we are glad you have picked Example Auto.\n\n" +
                    "If you have any concerns or questions, please call us at 1 800 555 0100 ext. 100 M-F 8am-5pm ET or  contact us by email classified@exampleauto.example.\n\n" ;
       }
       receipt.setText(body);
        
      // Analytics tracking
 		HashMap<String, Object> ctxData = new HashMap<String, Object>();
 		// The same page name and context data are sent as both a state and an action;
 		// MobileDesktop is "Androidv" followed by MainActivity.VERSION_NAME.
 		ctxData.put("Channel","Classifieds");
 		ctxData.put("MobileDesktop","Androidv" + MainActivity.VERSION_NAME);
 		Analytics.trackState("HEM:Classifieds:PlaceClassified:ThankYou",ctxData);
 		Analytics.trackAction("HEM:Classifieds:PlaceClassified:ThankYou",ctxData);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys must match those onCreate reads when savedInstanceState is not null.
        super.onSaveInstanceState(outState);
        outState.putBoolean("is_error", isError);
        outState.putString("order_number", orderNumber);
        outState.putString("user_name", userName);
        outState.putString("tuid", tuid);
        outState.putString("issue_month", issueMonth);
        outState.putString("mail_date", mailDate);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items come from R.menu.menu_transaction.
        getMenuInflater().inflate(R.menu.menu_transaction, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, whatever its id, ends the screen here, with doDone's result.
        doDone();
        return true;
    }

    /**
     * Same steps as doDone; the two must change together so Back and the menu end the screen
     * alike.
     */
    @Override
    public void onBackPressed() {
        // Clear Save Item Data
        if(!isError) {
	        SharedPreferences pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.remove("car_spec_cart_uid");
	        editor.remove("car_spec_transaction_uid");
	        editor.remove("car_spec_transaction_name");
	        editor.remove("car_spec_transaction_tuid");
	        editor.remove("car_spec_transaction_issuemonth");
	        editor.remove("car_spec_transaction_maildate");

            // Delete car spec item from saved list
            int workingIndex = pref.getInt("working_car_spec_index", -1);
            // -1 means no saved spec is being worked on, so the list is left as it is.
            if(workingIndex != -1) {
                String itemList = pref.getString("car_spec_list","");
                ArrayList<ClassifiedSpec> itemArrayList = (ArrayList<ClassifiedSpec>) ObjectSerializer.deserialize(itemList);

                // The count is taken before the removal: a list of 3 stores 2.
                int specCarCount = itemArrayList.size() - 1;
                editor.putInt("car_spec_count",specCarCount);
                // ArrayList.remove(int) removes by position, so workingIndex must lie inside the
                // deserialized list.
                itemArrayList.remove(workingIndex);

                // An emptied list deletes the key rather than storing an empty serialized list.
                if(itemArrayList.size() == 0) {
                    editor.remove("car_spec_list");
                } else {
                    itemList = ObjectSerializer.serialize(itemArrayList);
                    editor.putString("car_spec_list",itemList);
                }
                // Reset so a later exit does not remove another item.
                editor.putInt("working_car_spec_index",-1);
            }
	        // commit writes synchronously, so the preferences are updated before the result is set
	        // and the screen finishes.
	        editor.commit();
	        
	        // Reuses the launching intent, replacing its "params" with a bundle that holds only
	        // the spec.
	        Intent intent = getIntent();
	        Bundle params = new Bundle();
	        params.putSerializable("spec",specData);
	        intent.putExtra("params", params);
	
	        setResult(RESULT_OK,intent);
        } else {
        	// On error the saved data is kept and the launching intent goes back unchanged.
        	setResult(RESULT_CANCELED,getIntent());
        }

        finish();
    }
    
    /**
     * Only the first row of the reply is read. A missing car_spec_transaction_uid sets isError
     * before anything is stored; otherwise the order is recorded and one of two syncs is started.
     */
    private void saveTransaction() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cart_uid",cartUid));
		params.add(new BasicNameValuePair("btpaykey",paymentId));
		params.add(new BasicNameValuePair("btpayType",paymentType));
		params.add(new BasicNameValuePair("email",userEmail));
		HMNCarTransaction  transactionTask = new HMNCarTransaction ("placement/savetransaction",params);
		try {
			ArrayList<HashMap<String,String>> result = transactionTask.execute();
			// An empty reply falls through to the else branch and sets isError.
			if(result.size() > 0) {
				HashMap<String, String> data = result.get(0);
			    
			    // Save transaction Info
			    orderNumber = data.get("car_spec_transaction_uid");
			    // Returning here skips every preference write and sync.
			    if(orderNumber == null) {
			    	isError = true;
			    	return;
			    }
			    userName = data.get("car_spec_transaction_name");
			    tuid = data.get("car_spec_transaction_tuid");
			    
			    issueMonth = data.get("car_spec_transaction_issuemonth");
			    mailDate = data.get("car_spec_transaction_maildate");
					
		    	classifiedId = data.get("car_spec_transaction_classified_id");
				// Save to Shared Preference
	        	SharedPreferences prefs = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
	        	// An absent or empty "transactions" string starts a new list; otherwise the old
	        	// entries are copied first, so the new order is appended last.
	        	String transactionObjInfo = prefs.getString("transactions","");
	        	ArrayList<Object> transactionObjInfoArr = new ArrayList<Object>();
	            if(transactionObjInfo.length() > 0) {
	            	ArrayList<Object> oldTransactionObjInfoArr = (ArrayList<Object>) ObjectSerializer.deserialize(transactionObjInfo);
					for (Object obj : oldTransactionObjInfoArr) {
					   transactionObjInfoArr.add(obj);
					}
				}

		    	// Each stored entry uses these four keys; the self-publish loop below reads
		    	// obj_type and id back from them.
		    	HashMap<String,String> objInfo = new HashMap<String,String>();
		    	objInfo.put("adtype", "carsforsale");
		    	objInfo.put("obj_type", "Classified");
		    	objInfo.put("transaction_uid", orderNumber);
		    	objInfo.put("id", classifiedId);
		    	transactionObjInfoArr.add(objInfo);
				
				transactionObjInfo = ObjectSerializer.serialize(transactionObjInfoArr);
	        	editor.putString("transactions", transactionObjInfo);
	        	// Holds the list length after the append; 2 old entries give 3.
	        	editor.putInt("transaction_count", transactionObjInfoArr.size());
	        	editor.commit();
	        	
	        	// Logged-in users refresh their listings by the user_id read from the serialized
	        	// user_info_obj; other users send every stored transaction for a self-publish
	        	// lookup.
	        	Boolean isLoggedIn =  prefs.getBoolean("is_logged_in", false);
		    	if(isLoggedIn) {
		    		String userId = "";
		    		String userObjInfo = prefs.getString("user_info_obj","");
		        	HashMap<String, String> userObj = (HashMap<String, String>) ObjectSerializer.deserialize(userObjInfo);
		        	userId = userObj.get("user_id");
		    		HashMap<String, String> objData = new HashMap<String, String>();
		    		objData.put("user_id", userId);
		    		HMNSyncTransaction myListingService = new HMNSyncTransaction(objData,"user/get_my_listing",context);
		    		myListingService.execute();
		    	} else {
		    		// Sync Transaction
		 		    List<NameValuePair> selfParams = new ArrayList<NameValuePair>();
		 		   // Each entry adds one obj_type[] pair and one obj_id[] pair in list order, so
		 		   // the two arrays line up by position; the cast expects every stored entry to be
		 		   // a HashMap<String,String>.
		 		   for(int i=0; i < transactionObjInfoArr.size(); i++) {
		 	    	    HashMap<String,String> objItemInfo = (HashMap<String,String>) transactionObjInfoArr.get(i);
		 		    	selfParams.add(new BasicNameValuePair("obj_type[]",objItemInfo.get("obj_type")));
		 		    	selfParams.add(new BasicNameValuePair("obj_id[]",objItemInfo.get("id")));			    	
		 	   }
		 		  HMNSelfPublish  selfPublishTask = new HMNSelfPublish  ("user/fetch_self_publish",selfParams);
		 		  selfPublishTask.setContext(context);
		 		  selfPublishTask.execute();
		    	}
			} else {
				isError = true;
			}
		} catch (Exception e) {
			isError = true;
		}
	}
    
    /**
     * Mirrors onBackPressed; every menu item reaches it.
     */
    private void doDone() {
    	if(!isError) {
	        SharedPreferences pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = pref.edit();
	        editor.remove("car_spec_cart_uid");
	        editor.remove("car_spec_transaction_uid");
	        editor.remove("car_spec_transaction_name");
	        editor.remove("car_spec_transaction_tuid");
	        editor.remove("car_spec_transaction_issuemonth");
	        editor.remove("car_spec_transaction_maildate");
	        
            // Delete car spec item from saved list
            int workingIndex = pref.getInt("working_car_spec_index", -1);
            if(workingIndex != -1) {
                String itemList = pref.getString("car_spec_list","");
                ArrayList<ClassifiedSpec> itemArrayList = (ArrayList<ClassifiedSpec>) ObjectSerializer.deserialize(itemList);

                // Counted before the removal below, as in onBackPressed.
                int specCarCount = itemArrayList.size() - 1;
                editor.putInt("car_spec_count",specCarCount);
                itemArrayList.remove(workingIndex);

                if(itemArrayList.size() == 0) {
                    editor.remove("car_spec_list");
                } else {
                    itemList = ObjectSerializer.serialize(itemArrayList);
                    editor.putString("car_spec_list",itemList);
                }
                editor.putInt("working_car_spec_index",-1);
            }
	        editor.commit();
	        
	        Intent intent = getIntent();
	        Bundle params = new Bundle();
	        params.putSerializable("spec",specData);
	        intent.putExtra("params", params);
	
	        // The caller gets the spec back under "params" in the reused intent.
	        setResult(RESULT_OK,intent);
        } else {
        	setResult(RESULT_CANCELED,getIntent());
        }

        finish();
    }

}
