/*
 * Shows a read-only preview of a classified car listing, passed in as a serialized spec inside the
 * "params" bundle, and hands that spec back to the caller when the user leaves. onCreate reads the
 * spec and the stored user info from the "hmn" preferences. A non-empty dealer or auction id
 * relabels the next button "Publish", and its click runs saveClassified before the result is set.
 * saveClassified posts the listing fields; on success it bumps a transaction counter, triggers a
 * listings sync and removes the working draft from the saved drafts in preferences. Any failure
 * there only sets isError, which the click handler reads afterwards.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class SpecCarPreviewActivity extends ActionBarActivity {
    
    private SharedPreferences pref;
    private ClassifiedSpec specData;
    private Bundle extra = null;
    /**
     * Set only when the launching bundle carries "is_edit" equal to "1"; it hides the next button
     * and the cancel menu.
     */
    private boolean isEdit = false;
    private ImageLoader imageLoader;
    private float initialX;
    private float initialY;
    Map<String, String> objs;
    HashMap<String, String> buttonData;
    ArrayList buttons;
    String carTitle;
    private Context ctx;
    /**
     * True when the stored user info holds a non-empty dealer or auction id; it gates
     * saveClassified and the "Publish" label.
     */
    private Boolean mIsDealerAuction = false;
    private String dealerId = "";
    private String auctionId = "";
    /**
     * Set by saveClassified on any failed or rejected request, then read by the next-button
     * handler to pick the result code and bundle flag.
     */
    private Boolean isError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spec_car_preview);
    
        ctx = getApplicationContext();
        // Precondition: the launching intent must carry a "params" bundle holding a ClassifiedSpec
        // under "spec"; the following lines dereference both.
        extra = getIntent().getBundleExtra("params");
        specData = (ClassifiedSpec)extra.getSerializable("spec");
    
        // A missing key yields "", so edit mode stays off unless the value is exactly "1".
        String isEditString = extra.getString("is_edit", ""); 
        if (isEditString.length() > 0 && "1".equals(isEditString)) {
            isEdit = true;
        }
        
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        
        // User info is kept as a serialized HashMap string; an empty or absent value leaves both
        // ids empty, so the user is not treated as a dealer or auction.
        String userInfo = pref.getString("user_info_obj", "");
        HashMap<String, String> userInfoObj;
        if ((userInfo != null) && (userInfo.length() > 0)) {
            userInfoObj = (HashMap<String, String>) ObjectSerializer.deserialize(userInfo);
            dealerId = userInfoObj.get("dealer_id");
            auctionId = userInfoObj.get("auction_id");
            
            if ((dealerId != null && dealerId.length() > 0)
                    || (auctionId != null && auctionId.length() > 0)) {
                mIsDealerAuction = true;                        
            }
    
        }
        
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();
    
        // Defaults used when the spec has no images; 1024x768 gives a preview height of 768.
        int scaledWidth = 1024;
        int scaledHeight = 768;
            
        // Only the first image is previewed, and its "width" and "height" entries must be Integer
        // values for these casts.
        ArrayList imgs = specData.getSpecImage();
        HashMap img = new HashMap<String, Integer>();
        if (imgs.size() > 0) {
            img = (HashMap) imgs.get(0);
            scaledWidth = (Integer) img.get("width");
            scaledHeight = (Integer) img.get("height");
        }
        
        ImageView v = (ImageView) findViewById(R.id.image);    
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
     
        // Scales the image height to a 1024 wide frame with integer arithmetic before the float
        // cast. For example, 1600x1200 gives 1200*1024/1600 = 768, while a 600x800 portrait gives
        // 1365 and is capped to 900 below. A width of 0 would throw ArithmeticException from the
        // integer division.
        float height = (float) (scaledHeight * 1024 / scaledWidth);
        if (height > 900.0f) {
            height = 900.0f;
        }
        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = (int) height;
        v.getLayoutParams().height = layoutParams.height;
        
        // The loader is a process-wide singleton, so it is initialized with default settings only
        // if nothing has configured it yet.
        imageLoader = ImageLoader.getInstance();
        if (! imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        
        if (img.size() > 0) {
            if (img.containsKey("image_local_url")) {
                String local_url = (String) img.get("image_local_url");
                if (local_url.indexOf("file:") == -1) {
                    imageLoader.displayImage("file://" + local_url, v, options);            
                } else {
                    imageLoader.displayImage(local_url, v, options);
                }
            } else {
                imageLoader.displayImage((String) img.get("image_uri"), v, options);    
            }
        } else {
            // With no images a fixed placeholder is shown, and without the display options, so the
            // memory and disk caching flags above do not apply to it.
            imageLoader.displayImage("https://images.example/search_ad/ni.jpg", v);
        }
       
        Button nextButton = (Button) findViewById(R.id.next_button);
        if (isEdit) {
            nextButton.setVisibility(View.GONE);
        }

        // Edit mode hides the button outright; dealer and auction users keep it but see it as
        // "Publish".
        if (mIsDealerAuction) {
            nextButton.setText("Publish");
        }
        
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
    
                // saveClassified returns only after spec.execute() has produced its result, so
                // isError is settled by the time it is checked here.
                if (mIsDealerAuction) {
                    saveClassified();
                    if (isError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SpecCarPreviewActivity.this);
                        builder.setMessage("Sorry, we had trouble processing your order. Access your saved draft through the Unpublished Listings screen.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .show();

                    }
                }
    
                // The launching intent is reused as the result, but its "params" are replaced by a
                // fresh bundle holding only the spec plus one flag, so "is_edit" is not passed
                // back.
                Intent intent = getIntent();
                Bundle extra = new Bundle();    
                extra.putSerializable("spec", specData);
                // Users who are neither dealer nor auction get "step2" when isError is set and
                // "step5" otherwise. Dealer and auction users always get "done", and the result
                // code below carries success or failure.
                if (! mIsDealerAuction) { 
                
                    if (isError) {
                        extra.putString("step2", "1");
                    } else {
                        extra.putString("step5", "1");
                    }
    
                } else {
                    extra.putString("done", "1");
                }
                intent.putExtra("params", extra);
                // Any failure while saving returns RESULT_CANCELED, even though the bundle is
                // still attached, and the screen stays until the error dialog is closed.
                if (isError) {
                    setResult(Activity.RESULT_CANCELED, intent);
                } else {
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
        
        carTitle = specData.getMMYLabel();
        TextView ymm = (TextView) findViewById(R.id.ymm);
        ymm.setText(carTitle);
        
        TextView price = (TextView) findViewById(R.id.price);
        price.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        // The price label comes from the nested SpecPrice, so the spec must hold one.
        price.setText(specData.getSpecPrice().getPriceLabel());
    
        TextView location = (TextView) findViewById(R.id.location_data);
        location.setText(specData.getLocationLabel());

        TextView mileage = (TextView) findViewById(R.id.mileage_data);
        String tmp = specData.getMileage();
        // Each optional attribute hides both its title and value views when it is null or empty;
        // the next four blocks follow the same rule.
        if (tmp == null || tmp.isEmpty()) {
            TextView mileage_title = (TextView) findViewById(R.id.mileage_title);
            mileage_title.setVisibility(View.GONE);
            mileage.setVisibility(View.GONE);
        } else {
            mileage.setText(tmp);
        }
        
        TextView transmission = (TextView) findViewById(R.id.transmission_data);
        tmp = specData.getTransmissionText();
        if (tmp == null || tmp.isEmpty()) {
            TextView transmission_title = (TextView) findViewById(R.id.transmission_title);
            transmission_title.setVisibility(View.GONE);
            transmission.setVisibility(View.GONE);
        } else {
            transmission.setText(tmp);
        }
    
        TextView condition = (TextView) findViewById(R.id.condition_data);
        tmp = specData.getShortConditionText();
        if (tmp == null || tmp.isEmpty()) {
            TextView condition_title = (TextView) findViewById(R.id.condition_title);
            condition_title.setVisibility(View.GONE);
            condition.setVisibility(View.GONE);
        } else {
            condition.setText(tmp);
        }
    
        TextView ext_color = (TextView) findViewById(R.id.ext_color_data);
        tmp = specData.getExtColor();
        if (tmp == null || tmp.isEmpty()) {
            TextView ext_color_title = (TextView) findViewById(R.id.ext_color_title);
            ext_color_title.setVisibility(View.GONE);
            ext_color.setVisibility(View.GONE);
        } else {
            ext_color.setText(tmp);                     
        }
        
        TextView int_color = (TextView) findViewById(R.id.int_color_data);
        tmp = specData.getIntColor();
        if (tmp == null || tmp.isEmpty()) {
            TextView int_color_title = (TextView) findViewById(R.id.int_color_title);
            int_color_title.setVisibility(View.GONE);
            int_color.setVisibility(View.GONE);
        } else {
            int_color.setText(tmp);
        }
        
        TextView descr = (TextView) findViewById(R.id.description_data);
        descr.setText(specData.getOnLineDescription());
        
        HashMap<String, Object> contextData =  new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv"+MainActivity.VERSION_NAME);
        // The same page name is reported both as a state and as an action, with the channel and
        // app version as context.
        Analytics.trackState("HEM:Classifieds:PlaceClassified:Preview", contextData);
        Analytics.trackAction("HEM:Classifieds:PlaceClassified:Preview", contextData);

    }

    /**
     * Builds the form fields for the "placement/autoapprove" request from specData, sends it, and
     * on success updates the local draft storage. It does nothing for users who are neither dealer
     * nor auction. When both ids are present, the dealer id wins here and in the listings sync.
     */
    public void saveClassified() {
        
        if (! mIsDealerAuction) {
            return;
        }
        
        ArrayList spec_params = new ArrayList();
        
        if (dealerId != null && dealerId.length() > 0) {
            spec_params.add(new BasicNameValuePair("dealer_id", dealerId));
            spec_params.add(new BasicNameValuePair("adtype", "dealer"));
        } else if (auctionId != null && auctionId.length() > 0) {
            spec_params.add(new BasicNameValuePair("auction_id", auctionId));
            spec_params.add(new BasicNameValuePair("adtype", "auction"));
        }
        
        spec_params.add(new BasicNameValuePair("spec_contact_email", specData.getContactEmail()));
        spec_params.add(new BasicNameValuePair("spec_contact_name", specData.getContactName()));
        spec_params.add(new BasicNameValuePair("spec_contact_phone", specData.getContactPhone()));
        spec_params.add(new BasicNameValuePair("spec_category", HMNConstants.CATEGORY_CODES[specData.getCategory()-1]));
        spec_params.add(new BasicNameValuePair("spec_city", specData.getSpecLocation().getCity()));
        spec_params.add(new BasicNameValuePair("spec_zip", specData.getSpecLocation().getZip()));
        spec_params.add(new BasicNameValuePair("spec_country", specData.getSpecLocation().getCountryName()));
       
        // The state code is sent only when present.
        String stateCode = specData.getSpecLocation().getStateCode();
        if (stateCode != null && stateCode.length() > 0 ) {
            spec_params.add(new BasicNameValuePair("spec_state", stateCode));
        }
        spec_params.add(new BasicNameValuePair("spec_make", specData.getMake()));
        spec_params.add(new BasicNameValuePair("spec_make_name", specData.getMakeName()));
       
        String model = specData.getModel();
        if (model != null && model.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_model", model));
            // The model name is sent only together with a model code.
            spec_params.add(new BasicNameValuePair("spec_model_name", specData.getModelName()));
        }
        spec_params.add(new BasicNameValuePair("spec_year", specData.getModelYear()));
        spec_params.add(new BasicNameValuePair("spec_details", specData.getOnLineDescription()));
        // This runs before the try block, so the price must be set; getPrice() is dereferenced
        // here.
        spec_params.add(new BasicNameValuePair("spec_price", specData.getSpecPrice().getPrice().toString()));
        spec_params.add(new BasicNameValuePair("spec_price_text", specData.getSpecPrice().getPriceText()));
        spec_params.add(new BasicNameValuePair("spec_condition", HMNConstants.CONDITION_CODES[specData.getCondition()]));
        
        if (specData.getShowPhone()) {
            spec_params.add(new BasicNameValuePair("spec_show_phone", "1"));
        }
        
        // Each image id becomes its own repeated "photos[]" entry in list order, and every element
        // must be a String.
        ArrayList list = specData.getImageIdList();
        for (int i = 0; i < list.size();i++) {
            spec_params.add(new BasicNameValuePair("photos[]", (String) list.get(i)));
        }
          
        String body_style = specData.getBodyStyle();
        if (body_style != null && body_style.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_body_style", body_style));    
        }

        String mileage = specData.getMileage();
        if (mileage != null && mileage.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_mileage", mileage));    
        }
    
        String vin = specData.getVin();
        if (vin != null && vin.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_vin", vin));
        }
        
        // The boolean transmission flag maps true to "auto" and false to "manual", so this field
        // is always sent.
        if (specData.getTransmission()) {
            spec_params.add(new BasicNameValuePair("spec_transmission", "auto"));
        } else {
            spec_params.add(new BasicNameValuePair("spec_transmission", "manual"));
        }

        String ext_color = specData.getExtColor();
        if (ext_color != null && ext_color.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_ext_color", ext_color));
        }
 
        String int_color = specData.getIntColor();
        if (int_color != null && int_color.length() > 0) {
            spec_params.add(new BasicNameValuePair("spec_int_color", int_color));
        }
       
        HMNCarSpec spec = new HMNCarSpec("placement/autoapprove", spec_params);
        ArrayList data = new ArrayList();
        try {
            data = spec.execute();
            // Success means a non-empty result whose first map has no "status_code" key; an empty
            // result also counts as an error.
            if (data.size() > 0) {
                HashMap ret = (HashMap) data.get(0);
                if (ret.containsKey("status_code")) {
                   isError = true;
                   return;
                }   
            } else {
                isError = true;
                return;
            }
    
            int carCount = pref.getInt("car_transaction_count", 0);
            carCount++;
            Editor editor = pref.edit();
            editor.putInt("car_transaction_count", carCount);

            HashMap listings_params = new HashMap();
            if (dealerId != null && dealerId.length() > 0) {
                listings_params.put("dealer_id", dealerId);
            } else if (auctionId != null && auctionId.length() > 0) {
                listings_params.put("auction_id", auctionId);
            }
            // now update with the current set of classifieds
            HMNSyncTransaction tx = new HMNSyncTransaction(listings_params, "user/get_my_listing", ctx);
            tx.execute();
            
            // now delete the current car listing from the saved array
            int workingCarSpecIndex = pref.getInt("working_car_spec_index", -1);
            if (workingCarSpecIndex != -1) {
                ArrayList savedCarSpecs = (ArrayList) ObjectSerializer.deserialize(pref.getString("car_spec_list", ""));
                // The count is computed before removal, so it equals the list size after removal.
                // For example, 3 drafts with index 1 give a count of 2 and keep drafts 0 and 2.
                // The index must lie within the list, since remove(int) deletes by position.
                int specCarCount = savedCarSpecs.size() - 1;
                editor.putInt("car_spec_count", specCarCount);
                
                savedCarSpecs.remove(workingCarSpecIndex);
                // When the last draft is removed, the key is dropped rather than storing an empty
                // serialized list.
                if (savedCarSpecs.size() == 0) {
                    editor.remove("car_spec_list");
                } else {
                    editor.putString("car_spec_list", ObjectSerializer.serialize(savedCarSpecs));
                }
                // Resets the working index so a later save does not remove another draft.
                editor.putInt("working_car_spec_index", -1);
            }
            editor.commit();
        } catch (Exception e) {
            // Any exception from the request, the sync or the preference steps is reported only
            // through isError.
            isError = true;
        }
    }

    /**
     * Back returns RESULT_OK with just the spec and no step flag, so the caller receives the
     * unchanged listing.
     */
    @Override
    public void onBackPressed() {
    
        Intent intent = getIntent();
        Bundle extra = new Bundle();
        
        extra.putSerializable("spec", specData);
        intent.putExtra("params", extra);
        
        setResult(Activity.RESULT_OK, intent);        
        finish();
    }

    @Override 
    protected void onDestroy() {  
        // clearMemoryCache and clearDiskCache act on the shared loader singleton, so images cached
        // by other screens are cleared too.
        super.onDestroy();
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }   
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The cancel item is offered only when not editing; in edit mode back is the only way out.
        if (! isEdit) {
            getMenuInflater().inflate(R.menu.menu_cancel, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Cancel returns RESULT_OK with the spec, the same result as pressing back.
            case R.id.menu_item_cancel: {
                Intent intent = getIntent();
                Bundle extra = new Bundle();
                extra.putSerializable("spec", specData);
                intent.putExtra("params", extra);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
