/*
 * Exercises the browsing screens against the API server of ApiServerTestBase: the Browse screen's
 * search box and make lists, the results list with its paging, sorting and filter, web view links,
 * and favourites and saved searches after sign-in. The screens pass their arguments as a
 * serializable map under "objects" inside the "params" bundle, which objects reads back, so most
 * tests check what the next screen will receive before starting it. The list helpers measure the
 * ListView and lay it out on a fixed 480 by 8000 box so that rows exist without a window, and they
 * read row text through the adapter. Page loads that finish in the background are awaited with
 * waitFor.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Browse, makes, search results and their filter, favourites and saved searches. */
public class BrowseTest extends ApiServerTestBase {

    /**
     * Every screen intent checked here carries its arguments as this map inside the "params"
     * bundle.
     */
    static HashMap objects(Intent i) {
        return (HashMap) i.getBundleExtra("params").getSerializable("objects");
    }

    static ListView list(Activity a) {
        // The list is measured and laid out again on every call, so rows added by a late page load
        // also become child views.
        ListView list = (ListView) a.findViewById(R.id.listView);
        list.measure(0, 0);
        list.layout(0, 0, 480, 8000);
        return list;
    }

    static String rowText(Activity a, int position, int id) {
        ListView list = list(a);
        // Building the row from the adapter without a recycled view works for any position, even
        // one that is not laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static void clickRow(Activity a, int position) {
        ListView list = list(a);
        // getChildAt(position) matches the adapter position only while the list shows from row 0,
        // which is why the tests scroll back to the top before clicking a row.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    /** Scrolls the results to their last row and gives the row count. */
    static int scrollToEnd(Activity a) {
        ListView list = list(a);
        // Selecting the last row triggers the scroll handling that asks for the next page.
        list.setSelection(list.getCount() - 1);
        return list(a).getAdapter().getCount();
    }

    /** After late pages could arrive: n rows, each once, by rising price. */
    void assertRowsInPriceOrder(Activity a, int n) throws Exception {
        // The sleep and idle give any late page time to arrive; the exact count then rules out a
        // page added twice, and the adjacent comparisons check that prices never fall.
        Thread.sleep(200);
        idle();
        assertEquals(n, list(a).getAdapter().getCount());
        for (int i = 1; i < n; i++) {
            assertTrue("row " + i, price(a, i - 1) <= price(a, i));
        }
    }

    static int price(Activity a, int position) {
        // Keeps only the digits, so "$20,000" becomes 20000.
        return Integer.parseInt(rowText(a, position, R.id.price).replaceAll("[^0-9]", ""));
    }

    static String subtitle(SearchListActivity a) {
        return a.getSupportActionBar().getSubtitle().toString();
    }

    void signIn(String email, String pass) throws Exception {
        SigninActivity signin = start(SigninActivity.class, null);
        ((EditText) signin.findViewById(R.id.email_data)).setText(email);
        ((EditText) signin.findViewById(R.id.password_data)).setText(pass);
        signin.findViewById(R.id.sign_in_button).performClick();
        // Sign-in is driven directly, without the settings screen, and the test waits until the
        // sync has stored positive favourite and saved-search counts.
        waitFor(() -> prefs().getInt("favorite_count", 0) > 0 && prefs().getInt("savedsearch_count", 0) > 0);
    }

    /** Opens the results of the Browse screen's search box. */
    SearchListActivity search(String query) {
        BrowseActivity browse = start(BrowseActivity.class, null);
        ((SearchView) browse.findViewById(R.id.search)).setQuery(query, true);
        return start(SearchListActivity.class, next(browse));
    }

    /** An auction house (no ad limit) publishes n more cars through placement/autoapprove. */
    void publishChargers(int n) {
        // Prices run from 20000 for i = 0 up in steps of 1000, so 65 cars reach 84000. Auction id
        // 12 matches the auction account, which has no ad limit.
        for (int i = 0; i < n; i++) {
            ArrayList params = new ArrayList();
            params.add(new BasicNameValuePair("adtype", "auction"));
            params.add(new BasicNameValuePair("auction_id", "12"));
            params.add(new BasicNameValuePair("spec_make", "dodge"));
            params.add(new BasicNameValuePair("spec_model", "charger"));
            params.add(new BasicNameValuePair("spec_year", "1969"));
            params.add(new BasicNameValuePair("spec_price", String.valueOf(20000 + 1000 * i)));
            params.add(new BasicNameValuePair("spec_contact_email", "bids@ridgeauctions.example"));
            new HMNHttpPostHandler("placement/autoapprove", params).execute();
        }
    }

    @Test
    public void browseSearchesAndOpensMakes() {
        BrowseActivity browse = start(BrowseActivity.class, null);
        ((SearchView) browse.findViewById(R.id.search)).setQuery("corvette", true);
        Intent search = next(browse);
        assertEquals(SearchListActivity.class.getName(), search.getComponent().getClassName());
        // The search box passes its text to the results screen as "q".
        assertEquals("corvette", objects(search).get("q"));
        SearchListActivity results = start(SearchListActivity.class, search);
        assertEquals("2 items found", subtitle(results));
        assertEquals("corvette", results.getSupportActionBar().getTitle().toString());

        browse.findViewById(R.id.car_layout).performClick();
        MakeActivity cars = start(MakeActivity.class, next(browse));
        // The car list shows 4 makes, and its first row, Ford, opens results faceted on that make.
        assertEquals(4, list(cars).getAdapter().getCount());
        clickRow(cars, 0);
        Intent fords = next(cars);
        assertEquals("Ford", objects(fords).get("makeFacet"));
        assertEquals("4 items found", subtitle(start(SearchListActivity.class, fords)));

        browse.findViewById(R.id.parts_layout).performClick();
        MakeActivity parts = start(MakeActivity.class, next(browse));
        clickRow(parts, 0);
        Intent fordParts = next(parts);
        // A make opened from the parts list also carries the parts ad type, so the results hold
        // only parts and a row opens the part detail screen.
        assertEquals("Parts for Sale", objects(fordParts).get("adtypeFacet"));
        SearchListActivity partList = start(SearchListActivity.class, fordParts);
        assertEquals("2 items found", subtitle(partList));
        clickRow(partList, 0);
        Intent part = next(partList);
        assertEquals(PartDetailActivity.class.getName(), part.getComponent().getClassName());
        assertEquals("5001001", objects(part).get("id"));
    }

    @Test
    public void browseRowsFollowSyncedFavoritesAndSavedSearches() throws Exception {
        ActivityController<BrowseActivity> controller = Robolectric.buildActivity(BrowseActivity.class).setup();
        BrowseActivity browse = controller.get();
        assertEquals(View.GONE, browse.findViewById(R.id.favorite_layout).getVisibility());
        assertEquals(View.GONE, browse.findViewById(R.id.save_search_layout).getVisibility());

        signIn("ann.private@example.com", "classic1");
        // The Browse rows stay hidden while signed out; the resume after sign-in reads the synced
        // counts and shows them, with the count text keeping its two leading spaces.
        controller.pause().resume();
        assertEquals(View.VISIBLE, browse.findViewById(R.id.favorite_layout).getVisibility());
        assertEquals("  2", ((TextView) browse.findViewById(R.id.favorite_number)).getText().toString());
        assertEquals(View.VISIBLE, browse.findViewById(R.id.save_search_layout).getVisibility());

        browse.findViewById(R.id.favorite_layout).performClick();
        FavoriteActivity favorites = start(FavoriteActivity.class, next(browse));
        assertEquals(2, list(favorites).getAdapter().getCount());
        assertEquals("1963 Chevrolet Corvette Split-Window Coupe", rowText(favorites, 0, R.id.ymm));
        // Row 1 is a part and row 0 a car, so one favourite list opens two kinds of detail screen,
        // each marked as a favourite.
        clickRow(favorites, 1);
        Intent part = next(favorites);
        assertEquals(PartDetailActivity.class.getName(), part.getComponent().getClassName());
        assertEquals("5001002", objects(part).get("id"));
        assertTrue(objects(part).containsKey("is_favorite"));
        clickRow(favorites, 0);
        Intent car = next(favorites);
        assertEquals(CarDetailActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("Vehicles for Sale", objects(car).get("adtypeFacet"));
        CarDetailActivity favorite = start(CarDetailActivity.class, car);
        assertEquals("1963 Chevrolet Corvette Split-Window Coupe", ((TextView) favorite.findViewById(R.id.ymm)).getText().toString());
        // The favourite action is hidden on a car that is already a favourite.
        assertFalse(shadowOf(favorite).getOptionsMenu().findItem(R.id.menu_item_favorite).isVisible());

        browse.findViewById(R.id.save_search_layout).performClick();
        SavedSearchActivity saved = start(SavedSearchActivity.class, next(browse));
        assertEquals("Ford Mustang", rowText(saved, 0, R.id.saved_search));
        assertEquals("Engine", rowText(saved, 1, R.id.saved_search));
        // A saved search reopens the results with its own title and finds the same 2 parts.
        clickRow(saved, 1);
        SearchListActivity engine = start(SearchListActivity.class, next(saved));
        assertEquals("Engine", engine.getSupportActionBar().getTitle().toString());
        assertEquals("2 items found", subtitle(engine));
        clickRow(engine, 0);
        assertEquals(PartDetailActivity.class.getName(), next(engine).getComponent().getClassName());
    }

    @Test
    public void searchListPagesSortsAndOpensRows() throws Exception {
        // 65 published cars plus one already on the server give 66 results, and the first two
        // pages fill 60 rows without any scrolling.
        publishChargers(65);
        SearchListActivity results = search("charger");
        assertEquals("66 items found", subtitle(results));
        final ListView list = (ListView) results.findViewById(R.id.listView);
        // The second page loads by itself; scrolling to the end of the list loads the third.
        waitFor(() -> list.getAdapter().getCount() == 60);
        waitFor(() -> scrollToEnd(results) == 66);
        // Scrolling at the end asks for no page past the last result.
        assertNull(results.getLoaderManager().getLoader(2));

        // Back at the top, the sort refetches the first two pages; scrolling loads the third.
        list.setSelection(0);
        idle();
        Spinner sort = (Spinner) results.findViewById(R.id.sort_spinner);
        // Position 1 is the low-to-high price sort, which the screen confirms with a toast.
        sort.setSelection(1);
        idle();
        assertEquals("Sort By: Price Low to High", ShadowToast.getTextOfLatestToast());
        waitFor(() -> list.getAdapter().getCount() == 60);
        // >= tolerates a page still arriving; assertRowsInPriceOrder then insists on exactly 66
        // rows once loading settles.
        waitFor(() -> scrollToEnd(results) >= 66);
        // The cheapest row is the first published car, at $20,000.
        assertEquals("$20,000", rowText(results, 0, R.id.price));
        assertRowsInPriceOrder(results, 66);

        // A new search pages through its own results, still in price order.
        list.setSelection(0);
        idle();
        ((SearchView) results.findViewById(R.id.search)).setQuery("dodge", true);
        waitFor(() -> list.getAdapter().getCount() == 60);
        waitFor(() -> scrollToEnd(results) >= 67);
        assertRowsInPriceOrder(results, 67);

        clickRow(results, 0);
        Intent detail = next(results);
        assertEquals(CarDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Vehicles for Sale", objects(detail).get("adtypeFacet"));

        // Back to the most recent after two price orders: newest first, the 1968 seed car last.
        list.setSelection(0);
        // Picking another price order and then position 0 brings back newest first. Row 11 is the
        // car published at i = 64 - 11 = 53, priced 20000 + 1000 * 53 = $73,000.
        sort.setSelection(2);
        idle();
        sort.setSelection(0);
        idle();
        assertEquals("$73,000", rowText(results, 11, R.id.price));
    }

    @Test
    public void searchListFollowsViewLinks() {
        // The manifest routes this link to exactly one activity, whose name is then used to start
        // it.
        Intent item = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/parts/item/5001003.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<ResolveInfo> handlers = context().getPackageManager().queryIntentActivities(item, 0);
        assertEquals(1, handlers.size());
        item.setClassName(context(), handlers.get(0).activityInfo.name);
        // create alone is enough, because the screen forwards an item link to the detail screen as
        // it is created, taking the id from the file name in the path.
        SearchListActivity a = Robolectric.buildActivity(SearchListActivity.class, item).create().get();
        Intent part = next(a);
        assertEquals(PartDetailActivity.class.getName(), part.getComponent().getClassName());
        assertEquals("5001003", objects(part).get("id"));
        assertNull(shadowOf(a).getNextStartedActivity());

        Intent car = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/a/ford/mustang/2001001.html"));
        a = Robolectric.buildActivity(SearchListActivity.class, car).create().get();
        assertEquals("2001001", objects(next(a)).get("id"));
        assertNull(shadowOf(a).getNextStartedActivity());
        // With a car link the results list never gets an adapter, since the screen only forwards.
        assertNull(((ListView) a.findViewById(R.id.listView)).getAdapter());

        Intent parts = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/parts"));
        SearchListActivity partList = start(SearchListActivity.class, parts);
        // The bare parts path lists every part under the title "Parts".
        assertEquals("Parts", partList.getSupportActionBar().getTitle().toString());
        assertEquals("6 items found", subtitle(partList));
        clickRow(partList, 0);
        assertEquals(PartDetailActivity.class.getName(), next(partList).getComponent().getClassName());

        // A classifieds link passes its query parameter through as a facet.
        Intent query = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/classifieds?adtypeFacet=Parts for Sale"));
        SearchListActivity queried = start(SearchListActivity.class, query);
        clickRow(queried, 0);
        assertEquals(PartDetailActivity.class.getName(), next(queried).getComponent().getClassName());
    }

    @Test
    public void filterRefinesTheResults() {
        SearchListActivity results = search("mustang");
        assertEquals("2 items found", subtitle(results));
        shadowOf(results).clickMenuItem(R.id.menu_filter);
        Intent intent = next(results);
        CarFilterActivity filter = start(CarFilterActivity.class, intent);
        // The filter screen is prefilled with the current keyword.
        assertEquals("mustang", ((EditText) filter.findViewById(R.id.filter_keyword)).getText().toString());
        ((CheckBox) filter.findViewById(R.id.filter_commercial)).setChecked(true);

        filter.findViewById(R.id.filter_distance).performClick();
        Intent distanceIntent = next(filter);
        DistanceFilterActivity distance = start(DistanceFilterActivity.class, distanceIntent);
        ((EditText) distance.findViewById(R.id.zip_filter_data)).setText("12207");
        ((Spinner) distance.findViewById(R.id.distance_spinner)).setSelection(1);
        idle();
        shadowOf(distance).clickMenuItem(R.id.menu_item_done);
        // The distance screen's result is handed to the filter screen as the system would, which
        // updates the distance label.
        shadowOf(filter).receiveResult(distanceIntent, Activity.RESULT_OK, shadowOf(distance).getResultIntent());
        assertEquals("25 Miles from 12207", ((TextView) filter.findViewById(R.id.filter_distance)).getText().toString());

        shadowOf(filter).clickMenuItem(R.id.menu_item_done);
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        // The filter result makes the results screen search again, leaving 1 car, and builds the
        // title from the keyword, seller type, distance and zip.
        shadowOf(results).receiveResult(intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        assertEquals("1 items found", subtitle(results));
        assertEquals("mustang Commercial Seller 25 mi from 12207", results.getSupportActionBar().getTitle().toString());
        assertEquals("1965 Ford Mustang Convertible", rowText(results, 0, R.id.ymm));
    }

    @Test
    public void emptyCanceledAndUnansweredSearches() {
        SearchListActivity none = search("tucker");
        assertEquals("0 items found", subtitle(none));
        // With no matches the adapter exists but is empty.
        assertEquals(0, list(none).getAdapter().getCount());

        SearchListActivity results = search("mustang");
        shadowOf(results).clickMenuItem(R.id.menu_filter);
        Intent intent = next(results);
        CarFilterActivity filter = start(CarFilterActivity.class, intent);
        ((EditText) filter.findViewById(R.id.filter_year_min)).setText("1966");
        shadowOf(filter).clickMenuItem(R.id.menu_item_cancel);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        // A canceled filter leaves the earlier results untouched, although a year was typed.
        shadowOf(results).receiveResult(intent, Activity.RESULT_CANCELED, shadowOf(filter).getResultIntent());
        assertEquals("2 items found", subtitle(results));

        HashMap<String, String> objs = new HashMap<String, String>();
        objs.put("q", "mustang");
        // An empty count is not taken as the total; the screen still fetches and shows 2 results.
        objs.put("count", "");
        Bundle b = new Bundle();
        b.putSerializable("objects", objs);
        assertEquals("2 items found", subtitle(start(SearchListActivity.class, new Intent().putExtra("params", b))));

        server.stop();
        // With the server stopped, the search shows 0 results and the connection message, and the
        // make list stays empty.
        assertEquals("0 items found", subtitle(search("mustang")));
        assertEquals("Please make sure you have an internet connection. ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        BrowseActivity browse = start(BrowseActivity.class, null);
        browse.findViewById(R.id.car_layout).performClick();
        assertEquals(0, list(start(MakeActivity.class, next(browse))).getAdapter().getCount());
    }
}
