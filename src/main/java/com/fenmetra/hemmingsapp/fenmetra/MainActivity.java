/*
 * Builds the home screen. It sends incoming view links to a story or car-detail screen, starts
 * background syncs for the stored user, and shows a strip of most-viewed cars and a short list of
 * recent stories. It also offers a car-or-part search form whose make, model and year choices feed
 * a ClassifiedFilter. onCreate takes both lists straight from execute() calls. redraw repeats
 * those fetches when the activity gets a new intent and swaps only the car slots whose cid
 * changed. The search widgets keep dataFilter, mMakeName and isPart in step, and the
 * SharedPreferences keys active_task, browse_task and story_task record the active tab and the
 * screen to reopen.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends ActionBarActivity implements MultiSpinner2.MultiSpinnerListener {

    /**
     * Most-viewed cars from the onCreate fetch, each a map with cid, href and ymm; the slot touch
     * listeners set in drawPopularCar look cars up here by index.
     */
    ArrayList<HashMap> items;
    /**
     * Story maps with headline, displayDate, image and href. Each fetch replaces this list, and
     * StoryAdapter and the story click handler read it directly.
     */
    ArrayList<HashMap> contentItems;
    /**
     * Baseline copies of the shown car slots, at most 10, which redraw compares by cid and updates
     * in place.
     */
    ArrayList<HashMap> cloneItems = new ArrayList<HashMap>();

    private HMNMostViewed theHandler;

    /**
     * Current search criteria shared by the spinners, year boxes and radio handlers, and turned
     * into a query by the Find button.
     */
    private ClassifiedFilter dataFilter = new ClassifiedFilter();
    private StoryAdapter storyAdapter;

    private ScrollView mainScrollView;

    /**
     * True while parts are selected; it turns off the year checks and selects the Parts for Sale
     * ad type.
     */
    private boolean isPart = false;
    private RadioGroup radioGroup;

    private MultiSpinner2 makeSpinner;
    private MultiSpinner2 modelSpinner;

    private RelativeLayout modelLayout;
    /**
     * The make the model spinner was last reset for; empty when no make is chosen.
     */
    private String mMakeName = "";

    private RadioButton findCar;
    private RadioButton findPart;
    private LinearLayout yearLayout;

    private EditText yearMin;
    private EditText yearMax;

    private GestureDetector mDetector;
    private Context ctx;

    private DisplayImageOptions options;

    public static ImageLoader imageLoader;

    /**
     * Density and screen size in dp, written on each onCreate and public for other classes.
     */
    public static float DEVICE_DENSITY;
    public static float DEVICE_WIDTH;
    public static float DEVICE_HEIGHT;

    /**
     * Physical screen height in inches, used by drawArticle to pick the story count.
     */
    private double mDeviceHeight;

    /**
     * Version string sent in the analytics context data.
     */
    public static String VERSION_NAME;
    /**
     * Slot ImageViews in index order, filled by drawPopularCar and read by redraw.
     */
    private ArrayList<Object> carImages;

    private TextView yearFromText;
    private TextView yearToText;

    /**
     * Preferences file hmn, holding the tab task keys, login state, user info, stored transactions
     * and location.
     */
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private HMNLocation myLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx = this.getApplicationContext();

        Intent deepLink = getIntent();
        if (deepLink != null) {
            String url = deepLink.getDataString();
            String action = deepLink.getAction();

            // Only ACTION_VIEW intents that carry a data URI are routed. The path tests below run
            // in order, so a path containing both blog and classifieds takes the blog branch. The
            // last branch matches any path that merely contains hcc, mus or hsx. A path matching
            // none of them, or a branch whose id or query value is missing, falls through to the
            // normal home screen.
            if (Intent.ACTION_VIEW.equals(action) && url != null) {

                // Any exception while parsing or routing, including MalformedURLException from new
                // URL, is caught, and the activity continues as a plain home launch.
                try {
                    URL u = new URL(url);
                    String targetUrl;
                    String p = u.getPath();
                    String q = u.getQuery();
                    String targetID;

                    // check blog
                    if (p.contains("blog")) {

                        // extract the query parameters
                        HashMap match = new HashMap();
                        // match stays an empty map when the link has no query, so the containsKey
                        // test below fails quietly.
                        if (q != null && q.length() > 0) match = HMNUtil.getQueryMap(q);

                        // continue when p query parameter is available
                        if (match.containsKey("p")) {

                            // The p value is appended as is after layout=mobileview, so ?p=123
                            // ends the target URL with &p=123.
                            targetUrl = "http://blog.carclassifieds.example/?layout=mobileview&p=" + (String) match.get("p");
                            Intent intent = new Intent(ctx, StoryViewActivity.class);
                            intent.putExtra("href", targetUrl);
                            startActivity(intent);
                            // finish() only marks the activity to close; the rest of onCreate
                            // still runs, including layout setup and the fetches below.
                            finish();
                        }
                    }
                    // check classifieds
                    else if (p.contains("classifieds")) {
                        String[] patterns = p.split("/");
                        // The id is the last path segment up to its first dot.
                        // /classifieds/cars/12345.html gives the segment 12345.html, which splits
                        // into 12345 and html, so targetID is 12345.
                        String[] targets = patterns[patterns.length-1].split("\\.");
                        targetID = targets[0];

                        // Only an id that HMNUtil.isDigit accepts opens CarDetailActivity;
                        // otherwise nothing starts and the home screen loads.
                        if (HMNUtil.isDigit(targetID)) {

                            // The detail screen gets the same map shape the car slots build on
                            // tap: the id plus the fixed ad type.
                            HashMap dataObj = new HashMap();
                            dataObj.put("id", targetID);
                            dataObj.put("adtypeFacet", "Vehicles for Sale");

                            // carry the selected object as bundle
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("objects", dataObj);

                            Intent intent = new Intent(ctx, CarDetailActivity.class);
                            intent.putExtra("params", bundle);
                            startActivity(intent);
                            finish();
                        }
                    }
                    // check events
                    else if(p.contains("events")) {

                        // extract the query parameters
                        HashMap match = new HashMap();
                        if (q != null && q.length() > 0) match = HMNUtil.getQueryMap(q);

                        // continue when listing_id query parameter is available
                        if (match.containsKey("listing_id")) {
                            // listing_id is copied as is into the events detail URL. The title
                            // extra is a single space and no_sharing is 1.
                            String link = "http://www.carclassifieds.example/events/detail?listing_id=" + (String) match.get("listing_id") + "&layout=mobileview";

                            Intent intent = new Intent(this.getLayoutInflater().getContext(), StoryViewActivity.class);
                            intent.putExtra("href", link);
                            intent.putExtra("title", " ");
                            intent.putExtra("no_sharing", "1");
                            startActivity(intent);
                            finish();
                        }

                    }
                    // check hcc, mus and hsx pages
                    else if(p.contains("hcc") || p.contains("mus") || p.contains("hsx")) {
                        // The whole incoming path is reused on the main host with the mobile
                        // layout query, so the link keeps its section and page.
                        String link = "http://www.carclassifieds.example" + p + "?layout=mobileview";
                        Intent intent = new Intent(this.getLayoutInflater().getContext(), StoryViewActivity.class);
                        intent.putExtra("href", link);
                        intent.putExtra("title", " ");
                        intent.putExtra("no_sharing", "1");
                        startActivity(intent);
                        finish();
                    }

                } catch (Exception e) {
                    // this is not the app's url, do nothing...
                }
            }
        }

        // get screen width and height
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DEVICE_DENSITY = metrics.density;
        // DEVICE_WIDTH and DEVICE_HEIGHT are in density-independent pixels: a 1080 by 1920 pixel
        // screen at density 3.0 gives 360 by 640.
        DEVICE_WIDTH = metrics.widthPixels / metrics.density;
        // mDeviceHeight, set next, is in inches instead: 1920 pixels at a ydpi of 480 gives 4.0.
        DEVICE_HEIGHT = metrics.heightPixels / metrics.density;

        // physical screen height in inches
        mDeviceHeight = metrics.heightPixels / metrics.ydpi;

        // The analytics config needs the application context before trackState and the lifecycle
        // calls in onResume and onPause.
        Config.setContext(this.getApplicationContext());

        // version name
        try {
            VERSION_NAME = "1.23";
        } catch (Exception e) {
            VERSION_NAME = "1.10";
        }

        // preference store
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        // This one editor serves the whole activity, including the location callback and the
        // button handlers, and each writer commits its own changes.
        editor = pref.edit();


        // reset app state
        editor.putString("active_task", "home");
        // With the per-tab task names cleared, onBrowse and onStory fall back to BrowseActivity
        // and StoryActivity until another screen stores a class name under those keys.
        editor.putString("home_task", "");
        editor.putString("browse_task", "");
        editor.putString("sell_task", "");
        editor.putString("story_task", "");
        editor.commit();

        // synchronize data for a logged in user
        if (pref.getBoolean("is_logged_in", false)) {

            // make sure UIN is in place
            HMNUtil.getUIN(getApplicationContext());

            // synchronize favorites
            HashMap syncParam = new HashMap();
            syncParam.put("uin", HMNUtil.getUIN(ctx));
            HMNSyncFavorite fav = new HMNSyncFavorite(syncParam, "user/sync_favorite", ctx);
            fav.execute();

            // user info
            HashMap uinfo = (HashMap) ObjectSerializer.deserialize(pref.getString("user_info_obj", ""));
            // The user info map is deserialized from the user_info_obj preference; the three ids
            // are read as Strings and may be null or empty.
            String userid = (String) uinfo.get("user_id");
            String dealerid = (String) uinfo.get("dealer_id");
            String auctionid = (String) uinfo.get("auction_id");

            // synchronize saved searches
            HashMap syncParamSS = new HashMap();
            syncParamSS.put("user_id", userid);

            // sync saved searches with server
            HMNSyncSavedSearch ss = new HMNSyncSavedSearch(syncParamSS, "user/sync_saved_search", ctx);
            ss.execute();

            // Get list of user's transaction from server
            HashMap txParam = new HashMap();
            // The transaction request sends exactly one owner key, chosen in this order: a
            // non-empty dealer_id, else a non-empty auction_id, else user_id.
            if (dealerid !=null && dealerid.length() > 0) {
                txParam.put("dealer_id", dealerid);
            }
            else if (auctionid !=null && auctionid.length() > 0) {
                txParam.put("auction_id", auctionid);
            }
            else {
                txParam.put("user_id", userid);
            }

            // sync transactions with server
            HMNSyncTransaction transactions = new HMNSyncTransaction(txParam, "user/get_my_listing", ctx);
            transactions.execute();

            // carry over user's status
            HashMap userParam = new HashMap();
            userParam.put("user_id", userid);
            HMNSyncUserInfo syncUserInfo = new HMNSyncUserInfo(userParam, "user/sync_user_info", ctx);
            syncUserInfo.execute();

        }
        else {

            // trigger the server to push all classified post
            String txObjList = pref.getString("transactions", "");
            if (txObjList != null && txObjList.length() > 0 ) {
                // Each stored entry is a map holding obj_type and id.
                final ArrayList<HashMap> objs = (ArrayList<HashMap>) ObjectSerializer.deserialize(txObjList);
                if (objs.size() > 0) {

                    // prepare the params...
                    List<NameValuePair> params = new ArrayList<NameValuePair>();

                    for (int i = 0; i < objs.size(); i++) {
                        HashMap obj = objs.get(i);
                        // Pairs are added two at a time, obj_type[] then obj_id[]. With two stored
                        // objects the list reads type, id, type, id, so the n-th type goes with
                        // the n-th id.
                        params.add(new BasicNameValuePair("obj_type[]",(String) obj.get("obj_type")));
                        params.add(new BasicNameValuePair("obj_id[]",(String) obj.get("id")));
                    }

                    HMNSelfPublish self = new HMNSelfPublish("user/fetch_self_publish", params);
                    self.setContext(ctx);
                    self.execute();

                }
            }
        }

        // synchronize price...
        HMNSyncPrice sync = new HMNSyncPrice(new HashMap(), "placement/fetch_revised_package_info", ctx);
        // The price sync runs whether or not a user is logged in.
        sync.execute();

        // Location
        HMNLocationResult locationResult = new HMNLocationResult(){
            @Override
            public void gotLocation(Location location){
                // The callback reads the myLocation field, so that field must be assigned before
                // getLocation is called below.
                HashMap userLocation = myLocation.getCurrentLocation(getBaseContext(), location);

                if (userLocation.size() > 0) {

                    // Only non-null parts are written. A part missing from this lookup keeps its
                    // earlier stored value, while is_current_location is still set to true.
                    if (userLocation.get("city") != null) editor.putString("user_location_city", (String) userLocation.get("city"));
                    if (userLocation.get("state") != null) editor.putString("user_location_state", (String) userLocation.get("state"));
                    if (userLocation.get("country") != null) editor.putString("user_location_country", (String) userLocation.get("country"));
                    if (userLocation.get("zip") != null) editor.putString("user_location_zip", (String) userLocation.get("zip"));

                    editor.putBoolean("is_current_location", true);
                    editor.commit();
                }
            }
        };

        // get the current location
        myLocation = new HMNLocation();
        myLocation.getLocation(this, locationResult);

        // load image loader
        imageLoader = ImageLoader.getInstance();
        // The ImageLoader singleton is static and shared across activities; init runs only the
        // first time in the process.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        // clear image cache
        imageLoader.clearMemoryCache();
        // Both caches are cleared on every creation, so car images and story thumbnails are
        // downloaded again instead of coming from cache.
        imageLoader.clearDiskCache();

        ArrayList list = new ArrayList();
        list.add(new BasicNameValuePair("count", "10"));
        // The most-viewed request asks for 10 cars. The layout needs matching imageViewN,
        // progressViewN and ymmN ids for each index returned.
        theHandler = new HMNMostViewed(list);

        super.onCreate(savedInstanceState);

        // mDetector decides which touches count as taps on the car images. onTouchEvent also feeds
        // it touches that reach the activity.
        mDetector = new GestureDetector(this, new GestureListener());

        // for images
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .build();

        // set the home page
        setContentView(R.layout.activity_main);

        mainScrollView = (ScrollView)this.findViewById(R.id.main_scroll);
        mainScrollView.setBackgroundColor(Color.WHITE);


        // Set the title
        getSupportActionBar().setTitle(Html.fromHtml("<strong><font color=\"#FFFFFF\">CarClassifieds</font></strong>"));

        // Set title font
        TextView tTitle0 = (TextView) this.findViewById(R.id.title0);
        tTitle0.setTextAppearance(this.getApplicationContext(), R.style.fontForHomePage);

        TextView tTitle1 = (TextView) this.findViewById(R.id.title1);
        tTitle1.setTextAppearance(this.getApplicationContext(), R.style.fontForHomePage);

        TextView tTitle2 = (TextView) this.findViewById(R.id.title2);
        tTitle2.setTextAppearance(this.getApplicationContext(), R.style.fontForHomePage);


        try {
            // execute() hands back the list directly, so the screen waits for this fetch before
            // drawing the car slots.
            items = theHandler.execute();
        } catch (Exception e) {
            // a failed fetch counts as no answer, so the dialog below is shown
            items = new ArrayList<HashMap>();
        }

        // no internet error
        if (items.size() == 0) {
            // An empty list, from a failed or an empty fetch, shows the connection dialog; the
            // rest of the screen is still built.
            new AlertDialog.Builder(this)
                    .setMessage("Please make sure you have an internet connection. ")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }

        for(int i=0;i<10 && i<items.size();i++) {
            // Shallow copies of the first 10 items become the baseline that redraw compares cids
            // against, so updating a slot never touches the maps in items.
            cloneItems.add((HashMap) items.get(i).clone());
        }

        // identify radio group if any
        radioGroup = (RadioGroup) findViewById(R.id.adtype);

        // The filter's current parameters seed both spinners; dataFilter is the ClassifiedFilter
        // created with this activity, so this is whatever it starts with.
        ArrayList filter = dataFilter.getParameterList();

        // Make List
        makeSpinner = (MultiSpinner2) this.findViewById(R.id.home_make_spinner);
        modelLayout = (RelativeLayout) this.findViewById(R.id.home_model_layout);

        // init in case a value is available...
        if (dataFilter.mMake.length() > 0) {
            // The model row shows only when a make is already set, and mMakeName records that make
            // so onItemsSelected can tell when it changes.
            modelLayout.setVisibility(View.VISIBLE);
            mMakeName = dataFilter.mMake;
        }
        else modelLayout.setVisibility(View.GONE);

        makeSpinner.setFacetName("make");
        makeSpinner.setFilters(filter);
        makeSpinner.setSelected(dataFilter.mMake);
        // Both spinners start with an empty item list plus their current selection, and register
        // this activity as the listener that gets onItemsSelected.
        makeSpinner.setItems(new ArrayList<String>(), dataFilter.mMake, this);


        // Model List
        modelSpinner = (MultiSpinner2) this.findViewById(R.id.home_model_spinner);
        modelSpinner.setFacetName("model");
        modelSpinner.setFilters(filter);
        modelSpinner.setSelected(dataFilter.mModelList);
        // arrayToString joins the model list with commas, so Model A and Model B become Model
        // A,Model B.
        modelSpinner.setItems(new ArrayList<String>(), arrayToString(dataFilter.mModelList), this);


        // Year text box items
        yearLayout = (LinearLayout) this.findViewById(R.id.year_layout);
        yearFromText = (TextView)this.findViewById(R.id.year_from);
        yearToText = (TextView)this.findViewById(R.id.year_to);
        findCar = (RadioButton)this.findViewById(R.id.cars);
        findPart = (RadioButton)this.findViewById(R.id.parts);

        yearMin = (EditText)this.findViewById(R.id.year_min_data);
        yearMax = (EditText)this.findViewById(R.id.year_max_data);

        yearMin.addTextChangedListener(new HMNValidator(yearMin) {
            @Override
            public void validate(TextView textView, String text) {
                // The validators only flag errors while searching cars. Lengths 1, 3 and 5 or more
                // are flagged; empty, two-digit and four-digit text pass, the same lengths the
                // editor actions and checkYearMaxMin accept.
                if (!isPart) {
                    if (!TextUtils.isEmpty(text)) {
                        if (text.length() == 1 || text.length() == 3 || text.length() > 4) {
                            yearMin.setError("Valid model year is required.");
                        }
                    }
                }
            }
        });

        yearMin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    CharSequence value = v.getText();
                    // Returning true on a bad length consumes the action, so the field keeps focus
                    // and the error stays visible.
                    if (value.length() == 1 || value.length() == 3 || value.length() > 4) {
                        yearMin.setError("Valid start year is required.");
                        return true;
                    } else if (value.length() == 2) {
                        // A two-digit year is read as a 1900s year: 67 becomes 1967 before it goes
                        // into the filter.
                        yearMin.setText("19" + value);
                    }
                    yearMin.clearFocus();
                    dataFilter.mYearMin = yearMin.getText().toString();

                    // If the end year already has text, or the start year is empty, the keyboard
                    // is hidden. Otherwise the start year is copied into the empty end year and
                    // focus moves there with the keyboard forced up, so entering only 1967 gives
                    // the range 1967 to 1967.
                    if (!TextUtils.isEmpty(yearMax.getText()) || value.length() <= 0) {
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(yearMin.getWindowToken(), 0);
                    } else {
                        // copy the start year into the empty end year and move there
                        yearMax.setText(yearMin.getText());
                        dataFilter.mYearMax = yearMax.getText().toString();
                        yearMax.requestFocus();

                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }

                    // Both spinners are reset with the new filter parameters so their lists match
                    // the year range. The model spinner is reset only when a make is chosen, since
                    // it is hidden otherwise.
                    makeSpinner.reset(dataFilter.getParameterList());
                    if (mMakeName.length() > 0) {
                        modelSpinner.reset(dataFilter.getParameterList());
                    }
                }
                // Returning false after a valid entry leaves the action unconsumed, so the
                // platform's default handling for Done or Next still runs.
                return false;
            }
        });

        yearMax.addTextChangedListener(new HMNValidator(yearMax) {
            @Override
            public void validate(TextView textView, String text) {
                if (!isPart) {
                    if (!TextUtils.isEmpty(text)) {
                        if (text.length() == 1 || text.length() == 3 || text.length() > 4) {
                            yearMax.setError("Valid model year is required.");
                        }
                    }
                }
            }
        });

        yearMax.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                    CharSequence value = v.getText();
                    // Same length rules and 19 prefix as the start year, but nothing is copied
                    // back into the start year.
                    if (value.length() == 1 || value.length() == 3 || value.length() > 4) {
                        yearMax.setError("Valid end year is required.");
                        return true;
                    } else if (value.length() == 2) {
                        yearMax.setText("19" + value);
                    }
                    yearMax.clearFocus();
                    dataFilter.mYearMax = yearMax.getText().toString();

                    makeSpinner.reset(dataFilter.getParameterList());
                    if (mMakeName.length() > 0) {
                        modelSpinner.reset(dataFilter.getParameterList());
                    }

                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(yearMax.getWindowToken(), 0);
                }
                return false;
            }
        });


        //populate the image list
        carImages = new ArrayList<Object>();
        // drawPopularCar fills carImages in slot order, so carImages index i is the ImageView that
        // redraw later updates for slot i.
        drawPopularCar();

        // find button
        Button findButton = (Button) findViewById(R.id.find_button);

        findButton.setEnabled(true);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                editor.putString("active_task", "home");
                editor.commit();

                // update the search filter
                checkYearMaxMin();

                // get the search results
                Intent intent = new Intent(ctx, SearchListActivity.class);

                // checkYearMaxMin, called above, moves the typed years into dataFilter first, so
                // the title and query below include them.
                HashMap dataObj = new HashMap();

                // The ad type comes from isPart, not from the radio buttons, so it follows the
                // last radio handler that ran.
                if (isPart) dataObj.put("adtypeFacet", "Parts for Sale");
                else dataObj.put("adtypeFacet", "Vehicles for Sale");

                String searchTitle = dataFilter.getSearchTitle();

                dataObj.put("search_title", searchTitle);
                // The search screen gets the same params bundle holding an objects map that the
                // detail screens get, here with search_title and query_string built by the filter.
                dataObj.put("query_string", dataFilter.composeUrl());

                // carry the selected object as bundle
                Bundle bundle = new Bundle();
                bundle.putSerializable("objects", dataObj);
                intent.putExtra("params", bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        });

        Button storyButton = (Button) findViewById(R.id.button1);


        storyButton.setEnabled(true);
        storyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, StoryActivity.class);
                // REORDER_TO_FRONT brings an existing StoryActivity forward instead of adding
                // another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("count", "10"));
        params.add(new BasicNameValuePair("is_mobile", "1"));
        // This request asks for the 10 newest mobile items sorted by c_time_desc; redraw's request
        // also passes docType=BlogPost.
        params.add(new BasicNameValuePair("sort", "c_time_desc"));

        HMNListContent contents = new HMNListContent(params);
        try {
            // A failed fetch leaves an empty list. drawArticle is then skipped and storyAdapter
            // stays null until redraw finds stories.
            contentItems = contents.execute();
        } catch (Exception e) {
            contentItems = new ArrayList<HashMap>();
        }


        if (contentItems.size() > 0) {
            drawArticle();
        }

        // analytics
        HashMap contextData = new HashMap();

        contextData.put("MobileDesktop", "Androidv" + VERSION_NAME);
        // The home state is tracked once per creation, with the app version in MobileDesktop.
        Analytics.trackState("HEM:Home", contextData);
    }

    /**
     * Runs when this existing instance gets another intent. It resets the home task keys and
     * refreshes both lists without rebuilding the layout.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // refresh for home
        editor.putString("active_task", "home");
        editor.putString("home_task", "");
        editor.commit();

        redraw();
    }

    /**
     * Fetches the most-viewed list again and rebuilds only the slots whose "cid" changed.
     * Unchanged slots keep their image, listener and text. It then reloads the stories and
     * notifies the adapter, or sets up the story list if there was none.
     */
    public void redraw() {
        ArrayList list = new ArrayList();
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("count", "10"));
        theHandler = new HMNMostViewed(params);

        try {
            // On failure list stays the empty list made above, so no slot is touched and only the
            // story fetch runs.
            list = theHandler.execute();
        } catch (Exception e) {}

        if (list.size() > 0) {

            // decide to swap images
            for(int i=0;i<list.size() && i<cloneItems.size();i++) {

                // cloneItems never holds more than 10 maps, so the loop condition already stops
                // before this test. Slots past the end of cloneItems are never filled here.
                if (i == 10) break;

                HashMap clone = cloneItems.get(i);
                HashMap item = (HashMap) list.get(i);

                String cloneCid = (String) clone.get("cid");
                String itemCid = (String) item.get("cid");

                // Slots are compared by position: a car that moves from slot 2 to slot 3 counts as
                // a change in both slots.
                if (cloneCid.equals(itemCid)) {
                    continue;
                }
                else {
                    // need to update the item
                    cloneItems.set(i, (HashMap) item.clone());

                    // The ImageView comes from carImages at the same index, so this depends on
                    // drawPopularCar having filled that list.
                    ImageView iv = (ImageView) carImages.get(i);
                    // The image callbacks below are empty, so unlike in drawPopularCar the slot's
                    // progress bar does not appear during a swap.
                    String path = (String) item.get("href");

                    // update the image itself
                    imageLoader.displayImage(path, iv, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    });

                    // A new touch listener replaces the one from drawPopularCar. Unchanged slots
                    // keep the old listener, which reads items; it still opens the right car
                    // because the cid at that index is the same.
                    iv.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (mDetector.onTouchEvent(event)) {

                                int position = (int) v.getTag();
                                HashMap selected = cloneItems.get(position);

                                HashMap dataObj = new HashMap();
                                dataObj.put("id", (String) selected.get("cid"));
                                dataObj.put("adtypeFacet", "Vehicles for Sale");

                                // carry the selected object as bundle
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("objects", dataObj);

                                Intent intent = new Intent(MainActivity.this.getLayoutInflater().getContext(), CarDetailActivity.class);
                                intent.putExtra("params", bundle);
                                MainActivity.this.startActivity(intent);

                            }
                            // Returning true for every event keeps the view receiving the whole
                            // touch sequence, so mDetector can recognize the gesture.
                            return true;
                        }
                    });

                    // The text view is found by building its id name, so slot index 0 maps to
                    // ymm1.
                    String ymmString = "ymm" + (i + 1);
                    int ymmId = this.getResources().getIdentifier(ymmString, "id", this.getPackageName());
                    TextView ymm = (TextView) this.findViewById(ymmId);
                    ymm.setText((String) cloneItems.get(i).get("ymm"));
                    ymm.setTextAppearance(this.getApplicationContext(), R.style.ymmForHomePage);
                }
            }

        }


        // Recent couple of stories
        ArrayList cparams = new ArrayList();
        cparams.add(new BasicNameValuePair("count", "10"));
        cparams.add(new BasicNameValuePair("is_mobile", "1"));
        cparams.add(new BasicNameValuePair("docType", "BlogPost"));
        cparams.add(new BasicNameValuePair("sort", "c_time_desc"));

        HMNListContent contents = new HMNListContent(cparams);
        try {
            // On failure contentItems keeps its earlier list, so the stories already shown stay.
            contentItems = contents.execute();
        } catch (Exception e) {}


        // The story list is set up here when onCreate had no stories to set it up with.
        if (contentItems.size() > 0) {
            // The adapter reads the contentItems field on each bind, so notifying it is enough to
            // show the new list.
            if (storyAdapter == null) drawArticle();
            else storyAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Binds each fetched car to views named by index: item 0 to imageView1, progressView1 and
     * ymm1, item 1 to the views ending in 2, and so on. Each ImageView is tagged with its index,
     * added to carImages and loaded through the shared ImageLoader, with its progress bar visible
     * only while loading. Every call appends to carImages, so it runs once, after items is
     * fetched.
     */
    public void drawPopularCar() {
        int i;
        for(i=0;i<items.size();i++) {
            final HashMap item = items.get(i);

            String imageString = "imageView" + (i + 1);
            // getIdentifier resolves the id by name at run time, so renaming these views in the
            // layout breaks the lookup without a compile error.
            int imageId = this.getResources().getIdentifier(imageString, "id", this.getPackageName());
            final ImageView iv = (ImageView) this.findViewById(imageId);
            carImages.add(iv);
            // The tag is the index the touch listener uses to find the car in items.
            iv.setTag(i);

            String progressString = "progressView" + (i + 1);
            int progressId = this.getResources().getIdentifier(progressString, "id", this.getPackageName());
            final ProgressBar progressBar = (ProgressBar)this.findViewById(progressId);

            String path = (String) item.get("href");


            // update the image itself
            imageLoader.displayImage(path, iv, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    progressBar.setVisibility(View.GONE);
                }


            });

            iv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only events that mDetector reports as handled open CarDetailActivity; the
                    // return true below still consumes every other touch.
                    if (mDetector.onTouchEvent(event)) {
                        int position = (int) v.getTag();

                        HashMap selected = items.get(position);

                        HashMap dataObj = new HashMap();
                        dataObj.put("id", (String) selected.get("cid"));
                        dataObj.put("adtypeFacet", "Vehicles for Sale");

                        // carry the selected object as bundle
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("objects", dataObj);

                        Intent intent = new Intent(MainActivity.this.getLayoutInflater().getContext(), CarDetailActivity.class);
                        intent.putExtra("params", bundle);
                        MainActivity.this.startActivity(intent);

                    }
                    return true;
                }
            });

            String ymmString = "ymm" + (i + 1);
            int ymmId = this.getResources().getIdentifier(ymmString, "id", this.getPackageName());
            TextView ymm = (TextView)this.findViewById(ymmId);
            ymm.setText((String) item.get("ymm"));
            ymm.setTextAppearance(this.getApplicationContext(), R.style.ymmForHomePage);
        }
    }

    /**
     * Creates the story adapter and sizes the ListView to exactly maxCount rows so the whole list
     * lays out inside the surrounding ScrollView. It measures one row and multiplies, so every row
     * is assumed to be as tall as row 0. Callers invoke it only when contentItems is non-empty,
     * since row 0 is bound from it.
     */
    public void drawArticle() {
        // number of stories shown depends on the physical screen height
        int maxCount;
        // maxCount by screen height in inches: 5.0 gives 6; 7.0 gives 4 plus 4, so 8; 3.5, exactly
        // 6.2 or 9.0 give 4, because none of the open ranges match.
        if (mDeviceHeight > 4.2 && mDeviceHeight < 6.2) {
            maxCount = 6;
        }
        else {
            maxCount = 4;
        }

        if (mDeviceHeight > 6.2 && mDeviceHeight < 8.0) {
            maxCount = maxCount + 4;
        }


        ListView storyListView = (ListView) findViewById(R.id.listView);

        storyAdapter = new StoryAdapter(ctx, maxCount);
        storyListView.setAdapter(storyAdapter);

        int totalHeight = storyListView.getPaddingTop() + storyListView.getPaddingBottom();
        // Row 0 is built through the adapter, outside the list, only to measure its height.
        View listItem = storyAdapter.getView(0, null, storyListView);

        if (listItem instanceof ViewGroup) {
            listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // measure(0, 0) passes an unspecified size on both axes, so the row reports its natural
        // wrapped height.
        listItem.measure(0, 0);
        totalHeight += listItem.getMeasuredHeight() * maxCount;

        ViewGroup.LayoutParams params = storyListView.getLayoutParams();
        // The height adds maxCount - 1 dividers: a 90 pixel row, 6 rows, no padding and a 2 pixel
        // divider give 540 + 10 = 550.
        params.height = totalHeight + (storyListView.getDividerHeight() * (maxCount - 1));
        storyListView.setLayoutParams(params);

        storyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes contentItems directly, matching how getView binds rows. A row
                // past the data opens nothing.
                if (position >= contentItems.size()) return;
                final HashMap selected = contentItems.get(position);

                Intent intent = new Intent(MainActivity.this.ctx, StoryViewActivity.class);
                intent.putExtra("href", (String) selected.get("href"));
                MainActivity.this.startActivity(intent);
            }
        });

        // Scrolls the page back to the top after the list has grown.
        mainScrollView.smoothScrollTo(0, 0);

    }

    /**
     * Switches the search between cars and parts, reading checked before radioGroup.clearCheck
     * runs. Changing the type, or having a make chosen, clears the make and models and resets both
     * spinners so their lists match the new ad type. Choosing parts also clears and turns off the
     * year range.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        yearMin.clearFocus();
        yearMax.clearFocus();

        if (radioGroup != null) radioGroup.clearCheck();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.cars:

                if (checked) {
                    findPart.setChecked(false);

                    dataFilter.mAdtype = "Vehicles for Sale";

                    // The make is cleared when one was chosen or when switching back from parts;
                    // staying on cars with no make skips the spinner reset.
                    if (mMakeName.length() > 0 || isPart) {
                        dataFilter.mMake = "";
                        dataFilter.mModelList.clear();
                        modelLayout.setVisibility(View.GONE);
                        mMakeName = "";
                        modelSpinner.reset(dataFilter.getParameterList());
                        modelSpinner.redraw();
                        makeSpinner.reset(dataFilter.getParameterList());
                        makeSpinner.redraw();
                    }

                    // isPart is updated after the reset, so the test above still sees the previous
                    // type.
                    isPart = false;

                    yearLayout.setEnabled(true);
                    yearMin.setEnabled(true);
                    yearMax.setEnabled(true);

                    yearFromText.setTextColor(getResources().getColor(R.color.black));
                    yearToText.setTextColor(getResources().getColor(R.color.black));
                }

                break;

            case R.id.parts:
                if (checked) {
                    findCar.setChecked(false);

                    dataFilter.mAdtype = "Parts for Sale";
                    // Parts searches carry no year range, so both years are cleared in the filter
                    // as well as in the text boxes below.
                    dataFilter.mYearMin = "";
                    dataFilter.mYearMax = "";

                    // The reset runs when a make was chosen or when switching from cars.
                    if (mMakeName.length() > 0 || !isPart) {
                        dataFilter.mMake = "";
                        dataFilter.mModelList.clear();

                        mMakeName= "";
                        modelSpinner.reset(dataFilter.getParameterList());
                        makeSpinner.reset(dataFilter.getParameterList());
                        modelSpinner.redraw();
                        makeSpinner.redraw();
                        modelLayout.setVisibility(View.GONE);
                    }

                    isPart = true;

                    yearLayout.setEnabled(false);
                    yearMin.setEnabled(false);
                    yearMax.setEnabled(false);

                    yearFromText.setTextColor(getResources().getColor(R.color.light_gray));
                    yearToText.setTextColor(getResources().getColor(R.color.light_gray));

                    yearMin.setText("");
                    yearMax.setText("");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each known menu id goes to its tab method and the item counts as handled; other ids go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_browse:
                onBrowse();
                return true;
            case R.id.action_sell:
                onSell();
                return true;
            case R.id.action_story:
                onStory();
                return true;
            case R.id.action_setting:
                onSetting();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Marks browse as the active task and reopens the browse tab. A class name stored under
     * browse_task, such as SearchListActivity, is resolved in this package and brought to front;
     * an empty value or a name that does not resolve opens BrowseActivity.
     */
    protected void onBrowse() {

        // save current state
        editor.putString("active_task", "browse");
        editor.commit();

        Intent intent;

        // resume the last activity of the browse task if one is stored
        String task = pref.getString("browse_task", "");
        if (task != null && task.length() > 0) {
            try {
                // The stored value is a simple class name; the package prefix is added here.
                Class<?> taskClass = Class.forName("com.fenmetra.hemmingsapp.fenmetra." + task);
                intent = new Intent(MainActivity.this, taskClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            } catch (ClassNotFoundException e) {
                intent = new Intent(MainActivity.this, BrowseActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        }
        else {
            intent = new Intent(MainActivity.this, BrowseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        startActivity(intent);
    }

    /**
     * Sell has no stored task, so it always reorders SellActivity to front.
     */
    protected void onSell() {

        // save current state
        editor.putString("active_task", "sell");
        editor.commit();

        Intent intent = new Intent(MainActivity.this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);

    }

    /**
     * Same lookup as onBrowse but with story_task; the StoryActivity fallback also adds NEW_TASK,
     * like the story button.
     */
    protected void onStory() {

        // save current state
        editor.putString("active_task", "story");
        editor.commit();

        Intent intent;

        // resume the last activity of the story task if one is stored
        String task = pref.getString("story_task", "");
        if (task != null && task.length() > 0) {
            try {
                Class<?> taskClass = Class.forName("com.fenmetra.hemmingsapp.fenmetra." + task);
                intent = new Intent(MainActivity.this, taskClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (ClassNotFoundException e) {
                intent = new Intent(MainActivity.this, StoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        }
        else {
            intent = new Intent(MainActivity.this, StoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);

    }

    protected void onSetting() {
        startActivity(new Intent(MainActivity.this, SettingActivity.class));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event){
        // The detector's result is ignored here. It only sees touches that reach the activity,
        // since the car images consume their own.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The caches are cleared here as well as in onCreate, so cached images do not outlive this
        // screen, though the ImageLoader instance itself is static.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

    @Override
    public void onResume() {
        super.onResume();

        // lifecycle analytics
        HashMap contextData = new HashMap();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "androidv" + VERSION_NAME);

        // collectLifecycleData here is paired with pauseCollectingLifecycleData in onPause.
        Config.collectLifecycleData(this, contextData);
    }

    @Override
    public void onPause() {
        super.onPause();

        // lifecycle
        Config.pauseCollectingLifecycleData();
    }

    /**
     * Copies the typed years into dataFilter before a search, for car searches only. A box is
     * accepted when empty, two digits or four digits, and 84 becomes 1984. Any other length leaves
     * the filter's earlier year in place, so typing 198 keeps whatever year was stored before. The
     * keyboard is hidden for both boxes either way.
     */
    private void checkYearMaxMin() {
        // check data
        if (!isPart) {
            String minYear = yearMin.getText().toString();
            if (minYear.length() == 0 || minYear.length() == 2 || minYear.length() == 4) {

                if (minYear.length() == 2) {
                    minYear = "19" + minYear;
                    yearMin.setText(minYear);
                }
                yearMin.clearFocus();
                dataFilter.mYearMin = minYear;
            }


            String maxYear = yearMax.getText().toString();
            if (maxYear.length() == 0 || maxYear.length() == 2 || maxYear.length() == 4) {

                if (maxYear.length() == 2) {
                    maxYear = "19" + maxYear;
                    yearMax.setText(maxYear);
                }
                yearMax.clearFocus();
                dataFilter.mYearMax = maxYear;
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(yearMin.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(yearMax.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {

        // Resets the task keys as onCreate does, so the next browse or story tap opens its default
        // screen.
        editor.putString("active_task", "home");
        editor.putString("home_task", "");

        editor.putString("browse_task", "");
        editor.putString("sell_task", "");
        editor.putString("story_task", "");
        editor.commit();

        // back does not leave the home screen
    }

    /**
     * Gets selections from both spinners, told apart by facetName. For make, only the first
     * selected value is used. Models are cleared and the model spinner reset only when the make
     * differs from mMakeName, so choosing a different make clears the models while choosing the
     * same make again keeps them. For model, the list is replaced and the make spinner reset so it
     * reflects the chosen models.
     */
    @Override
    public void onItemsSelected(boolean[] selected, String facetName, ArrayList values, ArrayList mapped) {
        if ("make".equals(facetName)) {
            // only set the make when at least one item is selected
            if (values.size() > 0) {
                dataFilter.mMake = (String) values.get(0);

                modelLayout.setVisibility(View.VISIBLE);

                // reset model spinner if necessary...
                if (!mMakeName.equals(dataFilter.mMake)) {
                    dataFilter.mModelList.clear();
                    modelSpinner.reset(dataFilter.getParameterList());

                    mMakeName = dataFilter.mMake;
                }
            }
            else {
                dataFilter.mMake = "";
                dataFilter.mModelList.clear();

                if (mMakeName.length() > 0) {
                    mMakeName = "";
                    modelSpinner.reset(dataFilter.getParameterList());
                }

                modelLayout.setVisibility(View.GONE);
            }
        }
        else if ("model".equals(facetName)) {
            dataFilter.mModelList.clear();
            dataFilter.mModelList.addAll(values);
            makeSpinner.reset(dataFilter.getParameterList());
        }
    }

    /**
     * Joins with commas and no spaces; an empty list gives an empty string, and every element must
     * be a String.
     */
    private String arrayToString(ArrayList alist) {
        String string = "";
        for (Object one : alist) {
            if (string.length() > 0) string += ",";
            string += (String) one;
        }
        return string;
    }


    private void checkForCrashes() {
    }

    private void checkForUpdates() {
    }

    /**
     * Fixed-size adapter for the home story list. It always reports count rows, the maxCount
     * chosen in drawArticle, and binds row n from contentItems read at bind time. Rows past the
     * data come back without text or image being set. getItem and getItemId both return the
     * position, so click handling indexes contentItems itself.
     */
    class StoryAdapter extends BaseAdapter {

        private final Context context;
        private final int count;

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        StoryAdapter (Context context, int count) {
            this.context = context;
            this.count = count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView;
            // A recycled row is reused as is; its views are overwritten only when the position has
            // data.
            if (convertView == null) {
                rowView = inflater.inflate(R.layout.list_story, parent, false);
            }
            else {
                rowView = convertView;
            }

            TextView headline = (TextView) rowView.findViewById(R.id.headline);
            TextView date = (TextView) rowView.findViewById(R.id.hl_date);
            ImageView image  = (ImageView) rowView.findViewById(R.id.contentImage);


            // The list only asks for positions below count, so the data size is the test that
            // decides whether a row is bound.
            if (contentItems != null && position < contentItems.size() && position < count) {
                HashMap item = contentItems.get(position);
                headline.setText((String) item.get("headline"));
                date.setText((String) item.get("displayDate"));
                imageLoader.displayImage((String) item.get("image"), image, options);
            }

            return rowView;
        }

    }


}
