/*
 * Shows one classified vehicle listing and lets the user open its photos, contact the seller,
 * follow listing links, share it and save it as a favorite. onCreate builds the request parameters
 * from the launching intent, either a "params" bundle or a view URI's query string, and calls
 * HMNCarDetail once. It then fills the layout from the first returned map, or shows a dialog and
 * returns to MainActivity when the fetch fails or the listing is gone. Title, price, image URL,
 * location and the request map objs are kept in fields for later use by the menu. The menu reads
 * them to build the share intent and to store a favorite, and onDestroy removes the temporary
 * share file and the cached main image.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Screen for one listing; most work happens once in onCreate, and later callbacks read the fields
 * that onCreate filled.
 */
public class CarDetailActivity extends ActionBarActivity {
    /**
     * Request object for "search/detail"; it is created and run once in onCreate.
     */
    private HMNCarDetail handler;
    private Context ctx;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private ShareActionProvider mShareActionProvider;
    /**
     * Seller e-mail from the result; the contact button is shown only when this is non-null.
     */
    String contactEmail;
    private Uri bmpUri;
    /**
     * Result list from handler.execute(); only element 0 is read, and an empty list counts as a
     * failed load.
     */
    ArrayList<HashMap> items;
    ArrayList images;
    /**
     * Set to each button map in turn while labelling buttons; click handlers read from the buttons
     * list, not this field.
     */
    HashMap<String,String> buttonData;
    /**
     * Request parameters for the detail call; the contact button puts "car_title" into this same
     * map, and the favorite menu reads its "id" entry.
     */
    Map<String,String> objs;
    ArrayList buttons;
    private ImageView smallImageView;
    private String imageUrl;
    private ImageLoader imageLoader;
    /**
     * Finger position at ACTION_DOWN on the main image, used to measure how far later events have
     * moved.
     */
    private float initialX;
    private float initialY;
    /**
     * Number of link button slots in the layout, with ids button1 to button4; slots past the
     * server's list are hidden.
     */
    private static final int MAX_BUTTON = 4;
    /**
     * Set by the loader callback once the small share image is in smallImageView;
     * onCreateOptionsMenu and onDestroy both check it.
     */
    Boolean isSmallImageLoaded = false;
    String webUrl;
    String carTitle = "";
    String carPrice = "";
    String carImageUrl = "";
    String carLocation = "";
    /**
     * True when the listing is already a favorite, taken from the intent or the server reply; it
     * hides the favorite menu item.
     */
    private Boolean isFavorite = false;
    private MenuItem favoriteMenu;
    /**
     * Stops the swipe and click handlers from starting the slide show twice; onResume clears it so
     * it can open again after coming back.
     */
    private boolean isAction = false;

    /**
     * Steps run in order: read parameters, fetch, check for errors, then bind views, so every view
     * binding needs a successful result. Each failure path shows a dialog and returns early,
     * leaving the remaining fields at their defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_detail);

        // Set background as white
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.car_detail_view);
        layout.setBackgroundColor(Color.WHITE);

        Intent intent = getIntent();
        // A "params" bundle comes from in-app screens; without it the activity must have been
        // opened by a URI or with no data.
        Bundle params = intent.getBundleExtra("params");
        if (params != null) {
            objs = (HashMap<String, String>) params.getSerializable("objects");
            // The "is_favorite" flag only marks where the screen was opened from; it is removed so
            // it is not sent to the server. Only requests without it get the user's "uin".
            if (objs.containsKey("is_favorite")) {
                isFavorite = true;
                objs.remove("is_favorite");
            }
            else {
                String uin = HMNUtil.getUIN(getApplicationContext());
                objs.put("uin", uin);
            }
        }
        else {
            // For a VIEW intent the query string after the last '?' becomes the parameter map,
            // e.g. "...detail?id=42" gives {id=42}.
            String params_str = intent.getDataString();
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && params_str != null && params_str.length() > 0) {
                // If there is no '?', lastIndexOf gives -1, so the whole data string is parsed as
                // the query. An empty query leaves only the ad type facet.
                String pathData = params_str.substring(params_str.lastIndexOf('?')+1);
                objs = new HashMap<String, String>();
                if (pathData != null && pathData.length()>0) {
                    objs = HMNUtil.getQueryMap(pathData);
                }
                // Both non-bundle paths always add the ad type facet, so even an empty URI sends
                // one parameter.
                objs.put("adtypeFacet", "Vehicles for Sale");
            } else {
                objs = new HashMap<String, String>();
                objs.put("adtypeFacet", "Vehicles for Sale");
            }
        }

        // The "hmn" preferences file holds the saved favorites list that onOptionsItemSelected
        // updates.
        ctx = getApplicationContext();
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();

        ArrayList<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry_param: objs.entrySet()) {
            // The "count" key is dropped from the request, while every other entry of objs is sent
            // as a name/value pair.
            if ("count".equals(entry_param.getKey()))
                continue;
            nameValuePairs.add(new BasicNameValuePair(entry_param.getKey(), entry_param.getValue()));
        }
        handler = new HMNCarDetail("search/detail", nameValuePairs);
        try {
            // Runs the detail request; any exception shows the connection dialog, and OK calls
            // onHome, which finishes this screen.
            items = handler.execute();
        }
        catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    dialog.dismiss();
                                    onHome();
                                }
                            }).show();
            return;
        }
        // An empty result is treated like a connection failure; see the else branch at the end of
        // onCreate.
        if (items.size() > 0) {
            HashMap<String,Object> item = items.get(0);
            // A "status_code" key in the first result marks a listing that is no longer available,
            // so nothing is bound.
            if (item.containsKey("status_code")) {
                new AlertDialog.Builder(this)
                        .setMessage("Sorry, the classified you're looking for is no longer available.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        dialog.dismiss();
                                        onHome();
                                    }
                                }).show();
                return;
            }

            // A favorite flag from the intent wins; otherwise the server's boolean "is_favorite"
            // decides.
            if (!isFavorite)
                if (item.containsKey("is_favorite"))
                    isFavorite = (Boolean) item.get("is_favorite");

            // Image
            ImageView image = (ImageView) findViewById(R.id.image);
            imageUrl = (String) item.get("main_image");

            // Car title
            carTitle = (String) item.get("car_title");

            // Image
            float image_height = 768;
            // Height is scaled so the image fills the screen width at its stated aspect ratio,
            // using integer math. Example: width 1080, image 800x600 gives 1080*600/800 = 810 px;
            // with no image URL the default of 768 is kept.
            if (imageUrl != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                image_height = metrics.widthPixels * (Integer)item.get("main_image_height")/(Integer)item.get("main_image_width");
            }
            // Height is capped at 900 px; a 1440 px wide screen with the same 800x600 image would
            // give 1080, which becomes 900.
            image_height = (image_height > 900) ? 900:image_height;
            image.getLayoutParams().height = (int)image_height;

            // The shared ImageLoader is initialised with default settings only if no earlier
            // screen did so.
            imageLoader = ImageLoader.getInstance();
            if (!imageLoader.isInited()) {
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            }
            if (imageUrl != null) {
                // The favorites thumbnail URL is the main URL with "-770-0" replaced by "-170-0",
                // e.g. "car-770-0.jpg" becomes "car-170-0.jpg"; URLs without that text are kept as
                // they are.
                carImageUrl = imageUrl.replace("-770-0", "-170-0");
                imageLoader.displayImage(imageUrl, image);
                // A horizontal drag opens the slide show. Every branch returns false, so the view
                // still handles the touch and a plain tap reaches the click listener below.
                image.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent m) {
                        switch (m.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // Records the start point that the ACTION_MOVE and ACTION_UP
                                // checks below measure from.
                                initialX = m.getX();
                                initialY = m.getY();
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE: {
                                float currentX = m.getX();
                                float currentY = m.getY();
                                // More than 10 px of vertical movement counts as scrolling, so no
                                // slide show opens.
                                if (Math.abs(currentY - initialY) > 10) {
                                    return false;
                                }
                                // Less than 10 px sideways is too small for a swipe; a tap like
                                // this is left to the click listener.
                                if (Math.abs(currentX - initialX) < 10)
                                    return false;

                                // A horizontal swipe opens the slide show
                                if (!isAction) {
                                    // Sets the flag before starting the activity so later move
                                    // events in the same gesture do not start it again.
                                    isAction = true;
                                    Intent intent = new Intent(CarDetailActivity.this, PageSlideShowActivity.class);
                                    Bundle bundle = new Bundle();
                                    HashMap<String, Object> obj = new HashMap<String, Object>();
                                    obj.put("title", carTitle);
                                    obj.put("images", images);
                                    bundle.putSerializable("objects", obj);
                                    intent.putExtra("params", bundle);
                                    startActivity(intent);
                                }
                                return false;
                            }
                        }
                        return false;
                    }
                });
                // A tap opens the same slide show with the title and image list; the shared
                // isAction flag stops a swipe and a tap from both starting it.
                image.setOnClickListener(new View.OnClickListener() {
                             @Override
                             public void onClick(View view) {
                                 if (!isAction) {
                                     isAction = true;
                                     Intent intent = new Intent(CarDetailActivity.this, PageSlideShowActivity.class);
                                     Bundle bundle = new Bundle();
                                     HashMap<String, Object> obj = new HashMap<String, Object>();
                                     obj.put("title", carTitle);
                                     obj.put("images", images);
                                     bundle.putSerializable("objects", obj);
                                     intent.putExtra("params", bundle);
                                     startActivity(intent);
                                 }
                             }
                         }

                );
                // Small image for sharing
                smallImageView = new ImageView(CarDetailActivity.this);
                // Loads the small image into an off-screen ImageView; the share menu can attach it
                // only after this callback has set isSmallImageLoaded.
                imageLoader.loadImage((String)item.get("main_image_small"), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        smallImageView.setImageBitmap(loadedImage);
                        isSmallImageLoaded = true;
                    }
                });
                // Image slide show
                images = (ArrayList) item.get("images");
            }
            else {
                // With no main image, a placeholder URL is shown and also stored for favorites,
                // the slideshow indicator is hidden, and images stays null.
                carImageUrl = "https://images.example/search_ad/ni.jpg";
                imageLoader.displayImage("https://images.example/search_ad/ni.jpg", image);
                ImageView slideShow = (ImageView) findViewById(R.id.slideshow_image);
                slideShow.setVisibility(View.GONE);
            }

            // Contact button
            contactEmail = (String) item.get("classified_email");
            Button contact = (Button) findViewById(R.id.contact_button);

            // Without a seller e-mail the contact button is hidden rather than left inactive.
            if (contactEmail != null) {
                contact.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CarDetailActivity.this, ContactSellerActivity.class);
                        // This cast refers to objs itself, so "car_title" stays in objs after the
                        // click, and ContactSellerActivity gets the listing's request parameters
                        // plus the title.
                        HashMap<String, String> obj = (HashMap<String, String>) objs;
                        obj.put("car_title", carTitle);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("objects", obj);
                        intent.putExtra("params", bundle);
                        startActivity(intent);
                    }
                });
            }
            else {
                contact.setVisibility(View.GONE);
            }
            // Listing web address, used as the share text in onCreateOptionsMenu.
            webUrl = (String) item.get("classified_uri");

            // Car title
            if (carTitle == null || carTitle.length() == 0) {
                // A missing or empty title means the result cannot be shown, so the connection
                // dialog is used even though the fetch succeeded.
                new AlertDialog.Builder(this)
                        .setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.")
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton){
                                        dialog.dismiss();
                                        onHome();
                                    }
                                }).show();
                return;
            }
            final TextView ymm = (TextView) findViewById(R.id.ymm);
            ymm.setText(carTitle);
            // Titles longer than 63 characters are shown at 80% of the current pixel size, e.g. 40
            // px becomes 32 px.
            if (carTitle != null && carTitle.length() > 63) {
                ymm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(0.8*ymm.getTextSize()));
            }

            // Price
            TextView price = (TextView) findViewById(R.id.price);
            price.setBackgroundColor(getResources().getColor(R.color.dark_gray));
            String price_text = (String) item.get("classified_price_text");
            // The server may send the literal string "null"; it is handled like a missing value.
            // Otherwise the price and its text are joined by a space, e.g. "$25,000" and "OBO"
            // give "$25,000 OBO".
            if (price_text == null || "null".equals(price_text)) {
                carPrice = (String) item.get("classified_price");
                price.setText(carPrice);
            } else {
                carPrice = (String) item.get("classified_price") + " " + price_text;
                price.setText(carPrice);
            }

            TextView location = (TextView) findViewById(R.id.location_data);
            location.setText((String) item.get("classified_short_location"));
            // Kept for the favorites entry as well as being shown.
            carLocation = (String) item.get("classified_short_location");

            // Mileage
            TextView mileage = (TextView) findViewById(R.id.mileage_data);
            String mString = (String) item.get("classified_mileage");
            // Mileage and each detail row that follows work the same way: a null or empty value
            // hides both the label and the value view, so no blank row is left.
            if (mString != null && !mString.isEmpty()) {
                mileage.setText(mString);
            }
            else {
                TextView mTitle = (TextView) findViewById(R.id.mileage_title);
                mTitle.setVisibility(View.GONE);
                mileage.setVisibility(View.GONE);
            }

            // Transmission
            TextView trans = (TextView) findViewById(R.id.transmission_data);
            String tString = (String) item.get("classified_transmission");
            if (tString != null && !tString.isEmpty()) {
                trans.setText(tString);
            }
            else {
                TextView tTitle = (TextView) findViewById(R.id.transmission_title);
                tTitle.setVisibility(View.GONE);
                trans.setVisibility(View.GONE);
            }
            // Condition
            TextView condition = (TextView) findViewById(R.id.condition_data);
            String cString = (String) item.get("classified_condition");
            if (cString != null && !cString.isEmpty()) {
                condition.setText(cString);
            }
            else {
                TextView cTitle = (TextView) findViewById(R.id.condition_title);
                cTitle.setVisibility(View.GONE);
                condition.setVisibility(View.GONE);
            }

            // Exterior color
            TextView exColor = (TextView) findViewById(R.id.ext_color_data);
            String yString = (String) item.get("classified_ext_color");
            if (yString != null && !yString.isEmpty()) {
                exColor.setText(yString);
            }
            else {
                TextView yTitle = (TextView) findViewById(R.id.ext_color_title);
                yTitle.setVisibility(View.GONE);
                exColor.setVisibility(View.GONE);
            }

            // Interior color
            TextView iColor = (TextView) findViewById(R.id.int_color_data);
            String iString = (String) item.get("classified_int_color");
            if (iString != null && !iString.isEmpty()) {
                iColor.setText(iString);
            }
            else {
                TextView iTitle = (TextView) findViewById(R.id.int_color_title);
                iTitle.setVisibility(View.GONE);
                iColor.setVisibility(View.GONE);
            }

            // Offered by
            TextView offeredBy = (TextView) findViewById(R.id.offer_by_data);
            String oString = (String) item.get("classified_offer_by");
            if (oString != null && !oString.isEmpty()) {
                offeredBy.setText(oString);
            }
            else {
                TextView oTitle = (TextView) findViewById(R.id.offer_by_title);
                oTitle.setVisibility(View.GONE);
                offeredBy.setVisibility(View.GONE);
            }

            // Stock no
            TextView stockNo = (TextView) findViewById(R.id.stock_no_data);
            String sString = (String) item.get("classified_stock_no");
            if (sString != null && !sString.isEmpty()) {
                stockNo.setText(sString);
            }
            else {
                TextView sTitle = (TextView) findViewById(R.id.stock_no_title);
                sTitle.setVisibility(View.GONE);
                stockNo.setVisibility(View.GONE);
            }

            // Phone no
            TextView phoneNo = (TextView) findViewById(R.id.phone_no_data);
            String pString = (String) item.get("classified_phone");
            if (pString != null && !pString.isEmpty()) {
                phoneNo.setText(pString);
            }
            else {
                TextView pTitle = (TextView) findViewById(R.id.phone_no_title);
                pTitle.setVisibility(View.GONE);
                phoneNo.setVisibility(View.GONE);
            }

            // Description
            TextView description = (TextView) findViewById(R.id.description_data);
            String dString = (String) item.get("classified_details");
            // Description HTML entities are unescaped by HMNUtil before display.
            dString = HMNUtil.unescapeHTML(dString);
            description.setText(dString);

            // Buttons
            buttons = (ArrayList) item.get("buttons");

            // With no "buttons" entry, the layout's buttons are left as they are.
            if (buttons != null) {
                int i = buttons.size();
                // Hides the unused slots first, e.g. 2 server buttons hide button3 and button4.
                while (i < MAX_BUTTON) {
                    int id = i+1;
                    String button_name = "button" + id;
                    int button_id = getResources().getIdentifier(button_name, "id", getPackageName());
                    Button new_button = (Button) findViewById(button_id);

                    new_button.setVisibility(View.GONE);
                    ++i;
                }
                i = 0;
                // Gives button i+1 the i-th title and stores i as its tag, so one shared listener
                // shape can find its data when clicked.
                while (i < buttons.size()) {
                    buttonData = (HashMap<String, String>) buttons.get(i);
                    String button_title = buttonData.get("button_title");
                    int id = i+1;
                    String button_name = "button" + id;
                    int button_id = getResources().getIdentifier(button_name, "id", getPackageName());
                    Button new_button = (Button) findViewById(button_id);
                    new_button.setText(button_title);
                    new_button.setTag(i);
                    new_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looks up the button's map by its tag index in the buttons field and
                            // opens its "link" in StoryViewActivity with sharing turned off.
                            int i = (Integer) v.getTag();
                            HashMap<String, String> buttonData = (HashMap<String, String>) buttons.get(i);
                            Intent intent = new Intent(getLayoutInflater().getContext(), StoryViewActivity.class);
                            intent.putExtra("href", buttonData.get("link"));
                            intent.putExtra("title", buttonData.get("webview_title"));
                            intent.putExtra("no_sharing", "1");
                            startActivity(intent);
                        }
                    });
                    ++i;
                }
            }

            // Adobe analytics
            Map<String, Object> map_data = new HashMap<String, Object>();
            // The analytics state is sent only after a successful bind, tagged with the app
            // version.
            map_data.put("Channel", "Classifieds");
            map_data.put("MobileDesktop", "Androidv"+ MainActivity.VERSION_NAME);
            Analytics.trackState("HEM:Classifieds:Search:CarDetail", map_data);
        }
        else {
            // No result at all: same dialog and exit as a failed fetch.
            new AlertDialog.Builder(this)
                    .setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    dialog.dismiss();
                                    onHome();
                                }
                            }).show();
            return;
        }
    }
    /**
     * The share intent is built once, when the menu is created, so it carries the image only if
     * the small image had loaded by then; otherwise it shares title and link as plain text.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu resource file.
        getMenuInflater().inflate(R.menu.share_actions, menu);

        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);
        // An already-saved listing has its favorite action hidden and disabled.
        favoriteMenu = menu.findItem(R.id.menu_item_favorite);
        if (isFavorite) {
            favoriteMenu.setVisible(false);
            favoriteMenu.setEnabled(false);
        }

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        // Subject is the title and text is the listing URL; both may still be empty or null if
        // onCreate returned early.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, carTitle);
        shareIntent.putExtra(Intent.EXTRA_TEXT, webUrl);
        // Writes the loaded small image to a file and attaches it as an image stream.
        if (isSmallImageLoaded) {
            bmpUri = getLocalBitmapUri(smallImageView);
            if (bmpUri != null) {
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
                shareIntent.setType("image/*");
            } else {
                // If the file could not be written, the flag is cleared so the plain-text type is
                // used and onDestroy does not try to delete a file.
                isSmallImageLoaded = false;
            }
        }
        // Reached when no image was attached, either because it was not loaded or because writing
        // it failed.
        if (!isSmallImageLoaded)
            shareIntent.setType("text/plain");

        // Has no effect if the menu item has no ShareActionProvider.
        setShareIntent(shareIntent);

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Only passes the new intent to the base class; the screen keeps the listing from its first
     * intent.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // The provider is null until onCreateOptionsMenu has looked it up.
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Saves the view's bitmap as a PNG in the public Downloads folder and returns a file URI for
     * it, or null on failure.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        // Only bitmap drawables can be saved; any other drawable, or none, returns null.
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image in the public Downloads directory
        Uri bmpUri = null;
        try {
            // The millisecond timestamp in the name gives each share file a separate name, e.g.
            // "share_image_<millis>.png".
            File file =  new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
            // Creates the Downloads folder if it is missing, before the stream is opened.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // PNG is lossless, so the quality value 90 does not change the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.close();
            // Any exception while writing is caught and bmpUri stays null, which the caller takes
            // as "send text only".
            bmpUri = Uri.fromFile(file);
        } catch (Exception e) {
        }

        return bmpUri;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Adds the listing to the stored favorites list, asks the server to do the same, then
        // hides the menu item.
        if (item.getItemId() == R.id.menu_item_favorite) {
            // Saving favorites
            String favorites = pref.getString("favorites", "");
            ArrayList<HashMap<String, String>> fa = null;
            // An empty stored string means no favorites yet; otherwise the list is read back from
            // its serialized form.
            if (favorites.length()==0) {
                fa= new ArrayList<HashMap<String, String>>();
            }
            else {
                fa= (ArrayList<HashMap<String, String>>) ObjectSerializer.deserialize(favorites);
            }
            HashMap<String, String> new_fav = new HashMap<String,String>();
            new_fav.put("id", objs.get("id"));
            new_fav.put("ymmb", carTitle);
            new_fav.put("price", carPrice);
            new_fav.put("image", carImageUrl);
            new_fav.put("location", carLocation);
            new_fav.put("obj_type", "Classified");
            // Inserting at index 0 keeps the newest favorite first.
            fa.add(0, new_fav);
            favorites = ObjectSerializer.serialize(fa);
            editor.putString("favorites", favorites);
            // The stored count is updated together with the list, so it always equals the list
            // size written here.
            editor.putInt("favorite_count", fa.size());
            // commit writes synchronously, so the list is saved before the server sync starts.
            editor.commit();

            // Sync to server
            String uin = HMNUtil.getUIN(getApplicationContext());
            // The server call sends the user's UIN with the listing id and type "Classified".
            HashMap<String, String> params = new HashMap<String, String>();
            HMNSyncHandler favorites_sync = new HMNSyncHandler();
            favorites_sync.setUri("user/add_favorite");
            params.put("uin", uin);
            params.put("obj_id", objs.get("id"));
            params.put("obj_type", "Classified");
            favorites_sync.setParams(params);
            favorites_sync.execute();

            // Popup message
            new AlertDialog.Builder(this)
                    .setMessage(carTitle + " is added to your favorite list.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                    dialog.dismiss();
                                }
                            }).show();
            // Hidden after saving, so the same favorite is not offered again while this screen is
            // open.
            favoriteMenu.setVisible(false);
            favoriteMenu.setEnabled(false);
            return true;
        }
        // "Done" only closes this screen, unlike onHome, which also brings MainActivity forward.
        if (item.getItemId() == R.id.menu_item_done) {
            onDone();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onDone() {
        this.finish();
    }

    /**
     * Clears the slide-show guard each time the screen becomes visible, so swipes and taps work
     * again after returning.
     */
    @Override
    public void onResume() {
        isAction = false;
        super.onResume();
    }

    /**
     * Cleans up after the screen: releases the share bitmap, deletes the temporary share file, and
     * evicts the main image from the loader caches.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting resource 0 clears the off-screen view's image.
        if (smallImageView != null) {
            smallImageView.setImageResource(0);
        }
        // A file exists only if the image loaded and getLocalBitmapUri returned a URI; both are
        // checked before deleting.
        if (isSmallImageLoaded && bmpUri != null) {
            File file = new File(bmpUri.getPath());
            if (file.exists())
                file.delete();
            bmpUri = null;
        }
        // Removes the main image from both the memory and disk caches, so another opening of a
        // listing with this URL loads it again.
        if (imageUrl != null) {
            MemoryCacheUtils.removeFromCache(imageUrl, imageLoader.getMemoryCache());
            DiskCacheUtils.removeFromCache(imageUrl, imageLoader.getDiskCache());
        }
    }
    protected void onHome() {
        this.finish();
        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT reuses an existing MainActivity if one is on the back stack instead of
        // starting another.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }
}
