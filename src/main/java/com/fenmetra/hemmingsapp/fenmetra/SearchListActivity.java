/*
 * Shows a paged list of classified ads for a search and opens an ad's detail screen when a row is
 * tapped. onCreate builds the search filter from the launching intent's extras, or from a view
 * link's URL path and query, and sends a link that names a single ad straight to the car or part
 * detail screen. The adapter fetches the first 30 results directly when it is built and whenever a
 * search, filter or sort changes them. Loaders then append later 30-row pages to the shared
 * listData as the list scrolls to its end. loadId, shouldLoad and the adapter's totalCount
 * together decide when the next page is requested, and the menu actions record the current tab
 * screen in shared preferences.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own loader callbacks, scroll listener and search-view listener, so paging, query
 * submits and closing the search box all land in this class's methods.
 */
public class SearchListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<ArrayList>, AbsListView.OnScrollListener, SearchView.OnQueryTextListener, SearchView.OnCloseListener{
    private SearchView mSearchView;
    private LinearLayout mTopViewLayout;
    private LinearLayout progressBarLayout;
    private Spinner sortSpinner;
    private ActionBar mActionBar;
    Intent intent;
    private LoaderManager loadManager;
    private SearchLoader loader;
    private ListView searchListView;
    /**
     * Rows shown by the adapter, each a map with keys such as id, ymmb, price, location and image;
     * the adapter replaces it on each first-page search and onLoadFinished appends later pages to
     * it.
     */
    private ArrayList listData;
    SearchAdapter adapter;
    Context ctx;
    /**
     * Static and shared; it is initialized in onCreate only if the library instance is not yet set
     * up, and its caches are cleared in onDestroy.
     */
    public static ImageLoader imageLoader;
    /**
     * Spinner labels; a label's position is used as the index into sortParams, so the two arrays
     * must stay in the same order.
     */
    String[] sortOptions = new String[]{"Most Recent", "Price Low to High", "Price High to Low"};
    String[] sortParams = new String[]{"", "price_asc", "price_desc", "distance_asc"};
    /**
     * True until the spinner's first selection callback, so that callback styles the text but does
     * not trigger a reload.
     */
    private Boolean firstSpinnerLoad = true;
    /**
     * Index into sortParams of the active sort; 0 is the default order and adds no sort parameter.
     */
    private int sortIndex = 0;
    /**
     * Whether more pages may be fetched on scroll; it is false when the result count is 30 or
     * fewer.
     */
    private Boolean shouldLoad = true;
    /**
     * Set when the intent carried no result count, telling the adapter constructor to show the
     * count it fetched as the subtitle.
     */
    private Boolean setSubtitle = false;
    private String searchTitle = "Cars and Trucks";
    private ClassifiedFilter dataFilter = new ClassifiedFilter();
    /**
     * Id for the next loader; onScroll also uses it to compute the expected row count, (loadId +
     * 1) * 30.
     */
    private int loadId = 0;
    /**
     * Position of the tapped row, drawn with a grey background; -1 means none, and it is restored
     * to -1 when the results change.
     */
    private int mSelectedItem = -1;
    private int mLastFirstVisibleItem = 0;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    /**
     * Parameters from the launching intent, or an empty map for links; it also receives the
     * submitted query and the selected sort.
     */
    private Map<String, String> objs;

    // On activity create
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ctx = getApplicationContext();
        // Preferences under "hmn" hold the tab keys active_task, browse_task, home_task and
        // story_task that the menu actions and lifecycle methods read and write.
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();
        //Check if the intent links directly to a vehicle ad
        Intent i = getIntent();
        if (i != null) {
            String dataString = i.getDataString();
            if (Intent.ACTION_VIEW.equals(i.getAction()) && dataString != null) {
                try {
                    URL url = new URL(dataString);
                    String path = url.getPath();
                    // Outside parts paths, a last path segment whose text before the first dot is
                    // all digits is a vehicle ad id. For example, ".../ford/12345.html" gives "12345".
                    String[] paths = path.split("/");
                    String[] urlparts = paths[paths.length - 1].split("\\.");
                    String id = urlparts[0];
                    if (HMNUtil.isDigit(id) && !path.contains("parts")) {
                        HashMap<String, String> adId = new HashMap<>();
                        adId.put("id", id);
                        adId.put("adtypeFacet", "Vehicles for Sale");
                        Bundle b = new Bundle();
                        b.putSerializable("objects", adId);
                        Intent intent = new Intent(ctx, CarDetailActivity.class);
                        intent.putExtra("params", b);
                        // finish() marks this activity as finishing, and later steps test
                        // isFinishing() to skip setting up the list.
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_search_main);

        // Take intent data
        Bundle bundle = i.getBundleExtra("params");
        if(bundle != null) {
            objs = (HashMap) bundle.getSerializable("objects");
            if (objs.get("query_string") != null) {
                // A full query string fills the filter first; the single facet keys that follow
                // then override its ad type and make, and add a model.
                dataFilter.populate(objs.get("query_string"));
            }
            if (objs.get("adtypeFacet") != null) {
                dataFilter.mAdtype = objs.get("adtypeFacet");
            }
            if (objs.get("makeFacet") != null) {
                dataFilter.mMake = objs.get("makeFacet");
            }
            if (objs.get("modelFacet") != null) {
                dataFilter.mModelList.add(objs.get("modelFacet"));
            }
            if (objs.get("search_title") != null) {
                searchTitle = objs.get("search_title");
            }
        } else {
            // An empty map keeps the later lookups of "q", "count" and "sort" working; link
            // handling below may add an ad type to it.
            objs = new HashMap<>();
            //Using the search string for the browse by URL features
            String dataString = i.getDataString();
            // The !isFinishing() test skips this block when the first block has already sent a
            // vehicle link to its detail screen.
            if (Intent.ACTION_VIEW.equals(i.getAction()) && dataString != null && !isFinishing()) {
                try {
                    URL url = new URL(dataString);
                    String path = url.getPath();
                    String query = url.getQuery();
                    Map<String, String> querymap = new HashMap<>();
                    if (query != null && query.length() > 0) {
                        querymap = HMNUtil.getQueryMap(query);
                    }
                    //id used as ad id
                    if (!querymap.containsKey("id")) {
                        //Using query string
                        if (query != null && query.length() > 0) {
                            dataFilter.populate(query);
                        } else if (path.contains("parts")) {
                            // A parts path containing "item" names one part ad: its last segment,
                            // before the first dot, must be all digits to open the part detail
                            // screen. Other parts paths list all parts.
                            if (path.contains("item")) {
                                String[] paths = path.split("/");
                                String[] urlparts = paths[paths.length - 1].split("\\.");
                                String id = urlparts[0];
                                if (HMNUtil.isDigit(id)) {
                                    HashMap<String, String> adId = new HashMap<>();
                                    adId.put("id", id);
                                    adId.put("adtypeFacet", "Parts for Sale");
                                    Bundle b = new Bundle();
                                    b.putSerializable("objects", adId);
                                    Intent intent = new Intent(ctx, PartDetailActivity.class);
                                    intent.putExtra("params", b);
                                    startActivity(intent);
                                    finish();
                                }
                            } else {
                                objs.put("adtypeFacet", "Parts for Sale");
                                dataFilter.mAdtype = "Parts for Sale";
                                searchTitle = "Parts";
                            }
                        } else if (path.contains("html")) {
                            // For a path such as "/x/ford/mustang/12345.html" the split gives ["",
                            // "x", "ford", "mustang", "12345.html"], so the make is "ford", the
                            // model "mustang", and the numeric file name opens that ad.
                            String[] paths = path.split("/");
                            dataFilter.mAdtype = "Vehicles for Sale";
                            dataFilter.pathMake =paths[paths.length-3];
                            dataFilter.pathModel = paths[paths.length-2];
                            searchTitle = dataFilter.pathMake + " " + dataFilter.pathModel;
                            String[] urlparts = paths[paths.length - 1].split("\\.");
                            String id = urlparts[0];
                            if (HMNUtil.isDigit(id)) {
                                HashMap<String, String> adId = new HashMap<>();
                                adId.put("id", id);
                                adId.put("adtypeFacet", "Vehicles for Sale");
                                Bundle b = new Bundle();
                                b.putSerializable("objects", adId);
                                Intent intent = new Intent(ctx, CarDetailActivity.class);
                                intent.putExtra("params", b);
                                startActivity(intent);
                                finish();
                            }
                        } else {
                            // The leading slash makes element 0 empty, so "/a/b/ford/mustang"
                            // splits into five elements and gives make "ford", model "mustang" and
                            // title "ford mustang"; with three or fewer elements the screen
                            // searches all vehicles.
                            String[] paths = path.split("/");
                            if(paths.length > 3) {
                                dataFilter.mAdtype = "Vehicles for Sale";
                                dataFilter.pathMake =paths[3];
                                searchTitle = paths[3];
                                if(paths.length > 4) {
                                    dataFilter.pathModel = paths[4];
                                    searchTitle += " " + paths[4];
                                }
                            } else {
                                objs.put("adtypeFacet", "Vehicles for Sale");
                                dataFilter.mAdtype = "Vehicles for Sale";
                                searchTitle = "Cars and Trucks";
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        //Set action bar parameters
        mActionBar = getSupportActionBar();
        // The title is colored by an HTML font tag parsed with Html.fromHtml.
        mActionBar.setTitle(Html.fromHtml("<font color=\"#00641D\">" + searchTitle + "</font>"));
        //Setup loading icon for first load
        progressBarLayout = (LinearLayout)findViewById(R.id.page_progress_layout);
        // The progress layout stays visible until the adapter constructor's first fetch ends.
        progressBarLayout.setVisibility(View.VISIBLE);
        //Setup the search layout view
        mTopViewLayout = (LinearLayout)findViewById(R.id.search_top_view);
        mSearchView = (SearchView)findViewById(R.id.search);
        //Search view customization
        int searchTextViewId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView textView = (TextView) mSearchView.findViewById(searchTextViewId);
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.BLACK);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);
        //Populating the query search text
        String queryString = objs.get("q");
        // A query passed in is shown in the box and copied into the filter, so the first fetch
        // uses it.
        if (queryString != null && queryString.length() > 0) {
            textView.setText(queryString);
            dataFilter.mKeyWord = queryString;
        }
        //Search results count populate
        String countString = objs.get("count");
        if (countString != null && countString.length() > 0) {
            // The count is parsed as a double and grouped with commas, so "12345" shows as "12,345
            // items found".
            double n = Double.parseDouble(countString);
            DecimalFormat df = new DecimalFormat("#,###,###");
            String newcount = df.format(n);
            mActionBar.setSubtitle(Html.fromHtml("<font color=\"#00641D\">" + newcount + " items found</font>"));
        } else {
            setSubtitle = true;
        }
        //Listview image loading setup
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));
        }
        // A view link to one ad has already opened its detail screen and finished this one.
        if (isFinishing()) {
            return;
        }
        //Set up sort option spinner
        sortSpinner = (Spinner)findViewById(R.id.sort_spinner);
        // Raw ArrayAdapter over the three sortOptions labels.
        ArrayAdapter sortAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, sortOptions);
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Above Lollipop the standard dropdown row is used; older versions get the single-choice
        // list row.
        if (currentapiVersion > Build.VERSION_CODES.LOLLIPOP){
            sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        } else {
            sortAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        }
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // The first child is the view showing the selection; without one there is nothing
                // to style and the callback does nothing.
                if(spinner != null && spinner.getChildAt(0) != null) {
                    //Reset the selected item to remove highlight
                    mSelectedItem = -1;

                    // Changing select item text styling
                    TextView itemText = null;
                    if (spinner != null) {
                        itemText = (TextView) spinner.getChildAt(0);
                    }
                    if (itemText != null) {
                        itemText.setTextColor(getResources().getColor(R.color.hmn_green));
                        itemText.setTextSize(16);
                        itemText.setTypeface(null, Typeface.BOLD);
                    }

                    //Refresh search
                    if (!firstSpinnerLoad) {
                        int spinnerPosition = spinner.getSelectedItemPosition();
                        // Reselecting the active sort does nothing. Otherwise the adapter
                        // refetches the first page in the new order and loader 0 restarts paging,
                        // leaving loadId at 1, the same state as after onCreate.
                        if (spinnerPosition != sortIndex) {
                            sortIndex = spinnerPosition;
                            adapter.sortBy(sortParams[sortIndex]);
                            if (searchListView != null) {
                                searchListView.smoothScrollToPosition(0);
                            }
                            adapter.notifyDataSetChanged();
                            // objs is cast to HashMap so the sort can be stored with it; the
                            // bundle goes to the loader, though onCreateLoader builds its
                            // parameters from dataFilter and sortIndex instead.
                            HashMap sortOb = (HashMap)objs;
                            sortOb.put("sort", sortParams[sortIndex]);
                            Bundle b = new Bundle();
                            b.putSerializable("objects", sortOb);
                            loadId = 0;
                            getLoaderManager().restartLoader(loadId, b, SearchListActivity.this).forceLoad();
                            loadId ++;
                            Toast.makeText(getBaseContext(), "Sort By: " + sortOptions[spinnerPosition], Toast.LENGTH_LONG).show();
                        }
                    } else {
                        firstSpinnerLoad = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {

            }
        });
        //Setup listview
        searchListView = (ListView)findViewById(R.id.listView);
        searchListView.setBackgroundColor(Color.WHITE);
        // An empty list must exist before the adapter is built: its constructor replaces listData
        // on success, and on failure this empty list keeps getCount() at 0.
        listData = new ArrayList();
        // The constructor fetches the first page right here and uses progressBarLayout, mActionBar
        // and setSubtitle, so those must already be set.
        adapter = new SearchAdapter(ctx, dataFilter.getParameterList());
        searchListView.setAdapter(adapter);
        searchListView.setOnScrollListener(this);
        searchListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view,
                                            int position, long id) {
                        mSearchView.clearFocus();
                        // Marking the row and refreshing draws it grey; the mark stays after
                        // returning from the detail screen until the results change.
                        mSelectedItem = position;
                        adapter.notifyDataSetChanged();
                        // The row map's "id" is the ad id passed to the detail screen.
                        HashMap<String, String> adinfo = (HashMap<String, String>) listData.get(position);
                        // The detail screen follows the ad type of the search shown, which
                        // dataFilter holds. Any ad type containing "Parts" opens the part screen.
                        String docType = dataFilter.mAdtype.length() > 0 ? dataFilter.mAdtype : "Vehicles for Sale";
                        HashMap<String, String> adItem = new HashMap<>();
                        adItem.put("id", adinfo.get("id"));
                        adItem.put("adtypeFacet", docType);
                        Bundle b = new Bundle();
                        b.putSerializable("objects", adItem);
                        Intent intent;
                        if(docType != null && docType.contains("Parts")) {
                            intent = new Intent(ctx, PartDetailActivity.class);
                        } else {
                            intent = new Intent(ctx, CarDetailActivity.class);
                        }
                        intent.putExtra("params", b);
                        startActivity(intent);
                    }
                });
        // Paging stays on only when there are more than 30 results. A passed count of "25" turns
        // it off; with no count, a totalCount of 0 after a failed first fetch turns it off too.
        if(countString != null && countString.length() > 0 && Integer.parseInt(countString) <= 30) {
            shouldLoad = false;
        } else if (adapter.totalCount <= 30) {
            shouldLoad = false;
        }
        if (shouldLoad) {
            // Later pages load from onScroll while shouldLoad holds.
            loadManager = getLoaderManager();
            // initLoader with id 0 calls onCreateLoader, forceLoad starts it at once, and loadId
            // becomes 1, so onScroll waits for 60 rows before asking again.
            loadManager.initLoader(loadId, null, this).forceLoad();
            loadId ++;
        }
        // Reports the screen view to Adobe Analytics, with the channel and app version as context
        // data.
        HashMap<String, Object> context = new HashMap<>();
        context.put("Channel", "Classifieds");
        context.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:Search:List", context);
    }

    //Loader stuff
    @Override
    public Loader<ArrayList> onCreateLoader(int id, Bundle args) {
        // Each call builds a new loader and keeps it in the loader field, so onBackPressed and
        // onDestroy stop the latest one.
        loader = new SearchLoader(ctx);
        // Parameters are rebuilt from dataFilter rather than from args, so a restarted loader
        // follows the current filter and sort; the loader id is passed along with them.
        ArrayList params = dataFilter.getParameterList();
        // Add the sort parameter when a non-default sort is selected
        if (sortIndex != 0) {
            params.add(new BasicNameValuePair("sort", sortParams[sortIndex]));
        }
        loader.setParameters(id, params);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ArrayList> loader, ArrayList data){
        // Pages are appended in arrival order. A null result adds nothing, so listData.size()
        // stays off the next multiple of 30 and onScroll requests no more.
        if(data != null) {
            listData.addAll(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList> loader) {
    }

    //Scroll view stuff
    @Override
    public void onScrollStateChanged(AbsListView listView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Records the top visible row on each scroll call.
        mLastFirstVisibleItem = firstVisibleItem;
        // Load the next page when the end of the list is reached
        if (firstVisibleItem + visibleItemCount >= totalItemCount) {
            // One page at a time: the next one only once every page asked for so far has come,
            // and none past the last result.
            if (shouldLoad && listData.size() == (loadId + 1) * 30 && listData.size() < adapter.totalCount) {
                // restartLoader drops any loader made earlier under this id, so after a sort,
                // search or filter each page is fetched with the current parameters.
                getLoaderManager().restartLoader(loadId, null, this).forceLoad();
                // For example, with loadId 1 and 60 rows loaded, 60 == (1 + 1) * 30 starts loader
                // 1 and makes loadId 2; a last page shorter than 30 leaves the size off the
                // multiple, so no further loads start.
                loadId++;
            }
        }
    }

    //Query search
    @Override
    public boolean onQueryTextSubmit(String s) {
        // An empty submit only clears focus. Otherwise make and model are dropped from both objs
        // and dataFilter, other filter fields stay, and the keyword becomes the search.
        if(s.length() > 0) {
            mSelectedItem = -1;
            objs.remove("makeFacet");
            objs.remove("modelFacet");
            objs.put("q", s);
            dataFilter.mMake = "";
            dataFilter.mModelList.clear();
            dataFilter.mKeyWord = s;
            objs.put("search_title", s);
            searchTitle = s;
            // search() refetches the first page, restarts paging and also sets the new title.
            adapter.search(dataFilter.getParameterList());
            if(searchListView != null) {
                searchListView.smoothScrollToPosition(0);
            }
            adapter.notifyDataSetChanged();
        }
        mSearchView.clearFocus();
        // Returning false lets the SearchView also run its default submit action.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the SearchView's default close behavior.
        return false;
    }

    //Stop the loading if needed
    @Override
    public void onBackPressed() {
        // Stops the current loader and drops the reference before finishing, without calling the
        // superclass.
        if(loader != null) {
            loader.stopLoading();
            loader = null;
        }
        finish();
    }

    //Menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate menu to add items to action bar if it is present.
        String active_task = pref.getString("active_task", "");
        if("home".equals(active_task)) {
            inflater.inflate(R.menu.menu_filter_home, menu);
        } else {
            inflater.inflate(R.menu.menu_filter, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other item goes to the superclass.
        switch(item.getItemId()) {
            case R.id.action_home:
                onHome();
                return true;
            case R.id.action_browse:
                onBrowse();
                return true;
            case R.id.action_sell:
                onSell();
                return true;
            case R.id.action_story:
                onStory();
                return true;
            case R.id.menu_filter:
                onFilter();
                return true;
            case R.id.menu_item_done:
                onDone();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onDone() {
        // Finishes this list, then brings an existing MainActivity forward rather than stacking a
        // new one.
        finish();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // Filter
    public void onFilter() {
        mSelectedItem = -1;
        Intent intent = new Intent(this, CarFilterActivity.class);
        // Sent filter data to filter activity
        Bundle b = new Bundle();
        // The whole filter is sent serialized under "filter"; onActivityResult reads the edited
        // one back from the same key.
        b.putSerializable("filter", dataFilter);
        intent.putExtra("params", b);
        // Request code 13 is not checked when the result comes back.
        startActivityForResult(intent, 13);
    }

    protected void onStory() {
        // Only when the home tab is active is this screen finished before leaving; in other tabs
        // it stays on the back stack.
        String active_task = pref.getString("active_task", "");
        if("home".equals(active_task)) {
            finish();
        }
        // commit() writes the new active tab synchronously, before the next screen reads it.
        editor.putString("active_task", "story");
        editor.commit();
        Intent intent;
        // story_task holds a simple class name in this package; an empty or unknown name falls
        // back to StoryActivity.
        String story_task = pref.getString("story_task", "");
        if(story_task != null && story_task.length() > 0) {
            try {
                Class taskClass = Class.forName("com.fenmetra.hemmingsapp.fenmetra."+story_task);
                intent = new Intent(this, taskClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (ClassNotFoundException e) {
                intent = new Intent(this, StoryActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        } else {
            intent = new Intent(this, StoryActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
    }

    protected void onBrowse() {
        // Finishes this list and resets browse_task, so browsing restarts at BrowseActivity.
        finish();
        editor.putString("browse_task", "BrowseActivity");
        editor.commit();
        Intent intent = new Intent(this, BrowseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    protected void onHome() {
        String active_task = pref.getString("active_task", "");
        if("home".equals(active_task)) {
            finish();
        }
        editor.putString("active_task", "home");
        editor.commit();
        Intent intent;
        // home_task holds a simple class name in this package that is reopened for the home tab;
        // an empty or unknown name opens MainActivity.
        String home_task = pref.getString("home_task", "");
        if(home_task != null && home_task.length() > 0) {
            try {
                Class taskClass = Class.forName("com.fenmetra.hemmingsapp.fenmetra."+home_task);
                intent = new Intent(this, taskClass);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            } catch (ClassNotFoundException e) {
                intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(intent);
    }

    protected void onSell() {
        String active_task = pref.getString("active_task", "");
        // Only in the home tab does this screen finish before the sell screen opens.
        if("home".equals(active_task)) {
            finish();
        }
        Intent intent = new Intent(this, SellActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // Set the back stack tab
    @Override
    public void onResume() {
        super.onResume();
        String active_task = pref.getString("active_task", "");
        // Outside the home tab, browse_task names this screen while it is showing.
        if(!"home".equals(active_task)) {
            editor.putString("browse_task", "SearchListActivity");
        }
        editor.commit();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // On destroy the tab's saved screen is reset: home_task is emptied in the home tab, and
        // otherwise browse_task goes back to BrowseActivity.
        String active_task = pref.getString("active_task", "");
        if("home".equals(active_task)) {
            editor.putString("home_task", "");
        } else {
            editor.putString("browse_task", "BrowseActivity");
        }
        editor.commit();
        // A loader that is still running is stopped.
        if(loader != null) {
            loader.stopLoading();
        }
        // Both the memory and the disk image caches are cleared, so thumbnails are downloaded
        // again on the next visit.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

    //Getting intent data: new search results and search title
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result is handled as a filter result, and the returned bundle must hold the
        // edited filter under "filter".
        if(resultCode == Activity.RESULT_OK){
            Bundle b = data.getBundleExtra("params");
            // The returned filter replaces dataFilter, so later loaders, sorts and query submits
            // all build on it.
            dataFilter = (ClassifiedFilter) b.getSerializable("filter");
            searchTitle = dataFilter.getSearchTitle();
            // The progress layout is shown for the search and hidden again at its end.
            progressBarLayout.setVisibility(View.VISIBLE);
            adapter.search(dataFilter.getParameterList());
            if(searchListView != null) {
                searchListView.smoothScrollToPosition(0);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Adapter over listData that also runs first-page searches; it keeps the current parameter
     * list so sortBy can refetch with a different sort.
     */
    class SearchAdapter extends BaseAdapter {
        private final Context context;
        List<NameValuePair> params;
        HMNSearch searchHandler;
        public int totalCount;
        /**
         * Thumbnails are cached in memory and on disk, follow EXIF orientation and decode as
         * RGB_565, which uses two bytes per pixel instead of four.
         */
        private DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        /**
         * Runs the first search while the activity is still inside onCreate.
         */
        SearchAdapter(Context context, List<NameValuePair> searchParams) {
            this.context = context;
            this.params = searchParams;
            // Adds page size 30 and offset 0 to the list it was given, so the first fetch covers
            // rows 0 to 29.
            this.params.add(new BasicNameValuePair("page_size", "30"));
            this.params.add(new BasicNameValuePair("start", "0"));
            searchHandler = new HMNSearch(this.params);
            try {
                // On success listData becomes the first page and totalCount the full result count;
                // on failure a no-internet notice is shown and totalCount stays 0.
                listData = searchHandler.execute();
                totalCount = searchHandler.totalCount;
            } catch (Exception e) {
                HMNUtil.noInternet(SearchListActivity.this, false);
            }
            progressBarLayout.setVisibility(View.GONE);
            // The fetched total becomes the subtitle only when the intent gave no count; for
            // example, 1234567 shows as "1,234,567 items found".
            if (setSubtitle) {
                DecimalFormat df = new DecimalFormat("#,###,###");
                String newcount = df.format(totalCount);
                mActionBar.setSubtitle(Html.fromHtml("<font color=\"#00641D\">" + newcount + " items found</font>"));
            }
        }
        /**
         * Clears listData and fetches page one with the new parameters plus page size, offset and
         * any active sort, then restarts paging from loader 0 when there are more than 30 results.
         */
        public void search(List<NameValuePair> searchParams) {
            //Replace the parameters and run a new first-page search
            this.params.clear();
            this.params.addAll(searchParams);
            // params then refers to the caller's list itself, so the page and sort pairs below are
            // added to that list.
            this.params = searchParams;
            listData.clear();
            try {
                this.params.add(new BasicNameValuePair("page_size", "30"));
                this.params.add(new BasicNameValuePair("start", "0"));
                if(sortIndex != 0) {
                    this.params.add(new BasicNameValuePair("sort", sortParams[sortIndex]));
                }
                searchHandler.setParameters(this.params);
                listData = searchHandler.execute();
                totalCount = searchHandler.totalCount;
                // With more than 30 results, loader 0 is restarted and loadId becomes 1, the same
                // paging state as after onCreate; otherwise scrolling loads nothing.
                if (totalCount > 30) {
                    shouldLoad = true;
                    loadId = 0;
                    getLoaderManager().restartLoader(loadId, null, SearchListActivity.this).forceLoad();
                    loadId ++;
                } else {
                    shouldLoad = false;
                }
            } catch (Exception e) {
                HMNUtil.noInternet(SearchListActivity.this, false);
            }
            progressBarLayout.setVisibility(View.GONE);
            // The title is refreshed only when it is non-empty, while the subtitle is always
            // rewritten from totalCount.
            if (searchTitle != null && searchTitle.length() > 0) {
                mActionBar.setTitle(Html.fromHtml("<font color=\"#00641D\">"+searchTitle+"</font>"));
            }
            DecimalFormat df = new DecimalFormat("#,###,###");
            String newcount = df.format(totalCount);
            mActionBar.setSubtitle(Html.fromHtml("<font color=\"#00641D\">" + newcount + " items found</font>"));
        }
        /**
         * Replaces the "sort" entry: an empty sort leaves none. totalCount is not updated here.
         */
        public void sortBy(String newSort) {
            // Only the first "sort" pair is removed; the loop stops there.
            for(int i =0;i<params.size();i++) {
                if("sort".equals(params.get(i).getName())) {
                    params.remove(i);
                    break;
                }
            }
            if(newSort.length() > 0) {
                params.add(new BasicNameValuePair("sort", newSort));
            }
            // listData is cleared first, so a failed fetch leaves an empty list; the caller then
            // refreshes the view.
            listData.clear();
            try {
                searchHandler.setParameters(params);
                listData = searchHandler.execute();
            } catch (Exception e) {
                HMNUtil.noInternet(SearchListActivity.this, false);
            }
        }
        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row map; the click handler reads
            // listData directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_search, parent, false);
                // configure view holder
                holder = new ViewHolder();
                holder.ymmbView = (TextView) rowView.findViewById(R.id.ymm);
                holder.priceView = (TextView) rowView.findViewById(R.id.price);
                holder.locationView = (TextView) rowView.findViewById(R.id.location);
                holder.itemImage = (ImageView) rowView.findViewById(R.id.image);
                holder.progressBar = (ProgressBar) rowView.findViewById(R.id.progressView);
                // The holder goes in the row's tag, so a recycled row skips the findViewById
                // lookups.
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder)rowView.getTag();
            }
            // The bounds check skips filling when the position is past listData, leaving a
            // recycled row's old content.
            if(position < listData.size()) {
                HashMap<String, String> listItem = (HashMap<String, String>) listData.get(position);
                holder.ymmbView.setText(listItem.get("ymmb"));
                holder.priceView.setText(listItem.get("price"));
                holder.locationView.setText(listItem.get("location"));
                // The image loads asynchronously; the listeners show the row's progress bar while
                // it loads and hide it on success or failure.
                imageLoader.displayImage(listItem.get("image"), holder.itemImage, options, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                holder.progressBar.setProgress(0);
                                holder.progressBar.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                holder.progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                        }, new ImageLoadingProgressListener() {
                            @Override
                            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                                // Progress is a percentage; for example, 50 of 200 gives 25.
                                holder.progressBar.setProgress(Math.round(100.0f * current / total));
                            }
                        }
                );
            }
            // Both branches set the background because rows are recycled; without the white branch
            // a reused row would keep an old grey highlight.
            if(mSelectedItem != -1 && mSelectedItem == position) {
                rowView.setBackgroundColor(Color.LTGRAY);
            } else {
                rowView.setBackgroundColor(Color.WHITE);
            }
            return rowView;
        }
    }

    /**
     * Holds one row's views and is stored in the row's tag by getView.
     */
    static class ViewHolder {
        TextView ymmbView;
        TextView priceView;
        TextView locationView;
        ImageView itemImage;
        ProgressBar progressBar;
    }

}
