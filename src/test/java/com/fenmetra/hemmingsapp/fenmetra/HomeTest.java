/*
 * Drives MainActivity under Robolectric against the test API server. Each test builds the activity
 * from a launcher or browser intent and lets setup() run the start. It then reads views, shared
 * preferences and the next started activity. The Geocoder shadow answers every reverse lookup with
 * one place, so the location check has fixed values. The helpers share the work: launcher resolves
 * the launcher entry, text reads views by id name, objects unpacks the map handed to the next
 * screen, touch fakes taps and drags, pick drives the picker dialogs and next checks which screen
 * was started.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.api.ApiServer;

/** The home screen as the launcher opens it: most-viewed cars, stories, the syncs and the fix. */
@Config(shadows = HomeTest.GeocoderAtBennington.class)
public class HomeTest extends ApiServerTestBase {

    /** The device's geocoder: every fix is in Bennington, Vermont. */
    @Implements(Geocoder.class)
    public static class GeocoderAtBennington {
        /**
         * Ignores the coordinates and max and returns one US address. Any fix therefore yields the
         * same city, state and ZIP that the first test asserts.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address a = new Address(Locale.US);
            a.setLocality("Bennington");
            a.setAdminArea("Vermont");
            a.setCountryName("United States");
            a.setPostalCode("05201");
            return Collections.singletonList(a);
        }
    }

    /** MainActivity with the intent Android's launcher sends, before its start. */
    static ActivityController<MainActivity> launcher(Context context) {
        // Asks the package manager which activity is declared for MAIN/LAUNCHER. It then names
        // that class explicitly, drops the package and adds a launcher's task flags. get(0) throws
        // if no launcher activity is declared.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name).setPackage(null)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return Robolectric.buildActivity(MainActivity.class, launch);
    }

    static String text(View root, String id) {
        // Resolves the id from its resource name, so numbered views such as ymm1 to ymm10 can be
        // reached by string. An unknown name makes getIdentifier return 0.
        int res = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        return ((TextView) root.findViewById(res)).getText().toString();
    }

    static HashMap objects(Intent intent) {
        // Screens receive their data as a serializable map named objects inside the params bundle.
        return (HashMap) intent.getBundleExtra("params").getSerializable("objects");
    }

    /**
     * Sends down, an optional move and up, 30 ms apart. A dy of 0 is a tap. A nonzero dy drags
     * that many pixels, which the car images must not treat as a tap.
     */
    private static void touch(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (dy != 0) v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }

    @Test
    public void launcherStartShowsCarsAndStoriesAndSyncsTheSignedInUser() throws Exception {
        HashMap info = new HashMap();
        info.put("user_id", "1001");
        info.put("UIN", "UIN-1001-ANN");
        // The signed-in flag and the serialized user info go into preferences before launch, so
        // the start sees user 1001 as signed in.
        prefs().edit().putBoolean("is_logged_in", true).putString("user_info_obj", ObjectSerializer.serialize(info)).commit();

        // the device knows where it is (the fallback should the wait for a fresh fix run out)
        ActivityController<MainActivity> start = launcher(context());
        // Set on the created activity's service before setup() runs the lifecycle, so the last
        // known fix is already there when the start asks for it.
        LocationManager lm = (LocationManager) start.get().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.88);
        fix.setLongitude(-73.2);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity home = start.setup().get();
        View root = home.getWindow().getDecorView();
        // The ten car slots ymm1 to ymm10 show the server's most-viewed cars in rank order.
        assertEquals("1963 Chevrolet Corvette", text(root, "ymm1"));
        assertEquals("1969 Chevrolet Camaro", text(root, "ymm2"));
        assertEquals("1965 Ford Mustang", text(root, "ymm10"));
        ListView stories = (ListView) home.findViewById(R.id.listView);
        View row = stories.getAdapter().getView(0, null, stories);
        assertEquals("Five muscle cars under $40,000", text(row, "headline"));
        // The story date is shown as month name, day and year.
        assertEquals("May 14, 2024", text(row, "hl_date"));

        // a tap on a car opens its page; a story row opens the story
        touch(home.findViewById(R.id.imageView2), 0);
        // The tap on the first car image starts CarDetailActivity with that car's id and its ad
        // type.
        HashMap car = objects(next(home, CarDetailActivity.class));
        assertEquals("2001006", car.get("id"));
        assertEquals("Vehicles for Sale", car.get("adtypeFacet"));
        // Clicks position 2, passing the view built for row 0. The story expected is p=303, opened
        // through StoryViewActivity in its mobile layout.
        stories.performItemClick(row, 2, 2);
        assertEquals("http://blog.carclassifieds.example/?layout=mobileview&p=303",
                next(home, StoryViewActivity.class).getStringExtra("href"));

        // the device's fix gives the user's place
        shadowOf(lm).simulateLocation(fix);
        // The place arrives asynchronously, so the test polls for is_current_location before
        // reading city, state and ZIP.
        waitFor(() -> prefs().getBoolean("is_current_location", false));
        assertEquals("Bennington", prefs().getString("user_location_city", ""));
        assertEquals("Vermont", prefs().getString("user_location_state", ""));
        assertEquals("05201", prefs().getString("user_location_zip", ""));

        // favourites, saved searches, listings, the account and the prices arrive in the background
        waitFor(() -> prefs().getInt("savedsearch_count", 0) == 2 && prefs().getInt("car_transaction_count", 0) == 3
                && HMNUtil.getUserInfo(context()).get("email") != null && prefs().contains("favorites")
                && prefs().contains("parts_pkg_price"));
        // The syncs finish in no fixed order, so all of them are awaited together. The counts,
        // e-mail and prices are then the server's data for user 1001.
        assertEquals(2, prefs().getInt("favorite_count", 0));
        assertEquals("ann.private@example.com", HMNUtil.getUserInfo(context()).get("email"));
        assertEquals("99.95", prefs().getString("cars_pkg_price", ""));
        assertEquals("4.99", prefs().getString("parts_pkg_price", ""));
    }

    static Intent next(android.app.Activity from, Class<?> to) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens a picker, checks the items it offers, ticks one and presses OK. */
    private static void pick(MainActivity home, int spinner, String expected, int index) {
        // Clicking the spinner opens an AlertDialog list. idle() runs after each click, so the
        // dialog and the chosen value are in place before they are read.
        home.findViewById(spinner).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        // The offered items are compared as one string, so both their order and their set must
        // match.
        assertEquals(expected, items.toString());
        // Ticks the item at index, then confirms with the OK button.
        list.performItemClick(list.getChildAt(index), index, index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String shown(MainActivity home, int spinner) {
        return ((Spinner) home.findViewById(spinner)).getSelectedItem().toString();
    }

    @Test
    public void quickSearchNarrowsMakesAndModelsByTheFilterAndFinds() throws Exception {
        MainActivity home = launcher(context()).setup().get();
        EditText from = (EditText) home.findViewById(R.id.year_min_data);
        EditText to = (EditText) home.findViewById(R.id.year_max_data);
        // A two-digit year expands when the field is left: 70 becomes 1970, and the empty end year
        // takes the same value.
        from.setText("70");
        from.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("1970", from.getText().toString());
        assertEquals("1970", to.getText().toString());
        to.setText("79");
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The end year 79 left with DONE likewise becomes 1979.
        assertEquals("1979", to.getText().toString());

        // 1970s cars: no Ford; the Chevrolet of those years is the Corvette
        assertEquals(View.GONE, home.findViewById(R.id.home_model_layout).getVisibility());
        // The makes offered follow the year range. The model row stays hidden until a make is
        // chosen.
        pick(home, R.id.home_make_spinner, "[Chevrolet, Dodge, Pontiac]", 0);
        assertEquals("Chevrolet", shown(home, R.id.home_make_spinner));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_model_layout).getVisibility());
        pick(home, R.id.home_model_spinner, "[Corvette]", 0);
        assertEquals("Corvette", shown(home, R.id.home_model_spinner));

        home.findViewById(R.id.find_button).performClick();
        HashMap search = objects(next(home, SearchListActivity.class));
        assertEquals("Vehicles for Sale", search.get("adtypeFacet"));
        // The query joins make, model and years, each led by &. The title reads "make model from
        // start to end".
        assertEquals("&makeFacet=Chevrolet&modelFacet[]=Corvette&year_min=1970&year_max=1979", search.get("query_string"));
        assertEquals("Chevrolet Corvette from 1970 to 1979", search.get("search_title"));
    }

    @Test
    public void yearChecksAndThePartsSwitch() throws Exception {
        MainActivity home = launcher(context()).setup().get();
        EditText from = (EditText) home.findViewById(R.id.year_min_data);
        EditText to = (EditText) home.findViewById(R.id.year_max_data);
        // A three-digit year is flagged while typing. On leaving the field, the message names
        // which year is wrong.
        from.setText("196");
        assertEquals("Valid model year is required.", from.getError().toString());
        from.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("Valid start year is required.", from.getError().toString());
        to.setText("7");
        assertEquals("Valid model year is required.", to.getError().toString());
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Valid end year is required.", to.getError().toString());
        // wrong lengths are not searched for
        pick(home, R.id.home_make_spinner, "[Ford, Chevrolet, Dodge, Pontiac]", 0);
        // Years of the wrong length are left out, so only the make reaches the query.
        home.findViewById(R.id.find_button).performClick();
        assertEquals("&makeFacet=Ford", objects(next(home, SearchListActivity.class)).get("query_string"));

        // parts: the years go and the make is cleared; a make's models are those parts fit
        home.findViewById(R.id.parts).performClick();
        // Switching to parts empties and disables the year fields, resets the make to Any make and
        // hides the model row.
        assertEquals("", from.getText().toString());
        assertFalse(from.isEnabled());
        assertEquals("Any make", shown(home, R.id.home_make_spinner));
        assertEquals(View.GONE, home.findViewById(R.id.home_model_layout).getVisibility());
        // Index 1 is Chevrolet. For parts, its models are Corvette and Bel Air, a different list
        // from the one offered for cars.
        pick(home, R.id.home_make_spinner, "[Ford, Chevrolet, Dodge, Pontiac]", 1);
        pick(home, R.id.home_model_spinner, "[Corvette, Bel Air]", 0);
        home.findViewById(R.id.find_button).performClick();
        HashMap search = objects(next(home, SearchListActivity.class));
        assertEquals("Parts for Sale", search.get("adtypeFacet"));
        // Parts queries name their ad type in the query string, before the make and model.
        assertEquals("&adtypeFacet=Parts for Sale&makeFacet=Chevrolet&modelFacet[]=Corvette", search.get("query_string"));

        // back to cars: the part's make and model do not carry over
        home.findViewById(R.id.cars).performClick();
        assertTrue(from.isEnabled());
        assertEquals("Any make", shown(home, R.id.home_make_spinner));
        home.findViewById(R.id.find_button).performClick();
        // With no make chosen, the car search carries only its ad type.
        assertEquals("&adtypeFacet=Vehicles for Sale", objects(next(home, SearchListActivity.class)).get("query_string"));
    }

    @Test
    public void viewLinksOpenTheirScreens() throws Exception {
        // Each pair maps a browser URL to the expected outcome. An http value is the href
        // StoryViewActivity should get, and a bare number is the car id CarDetailActivity should
        // get. null means home stays open with its cars shown and nothing started.
        String[][] links = {
                {"http://www.carclassifieds.example/blog/2024/05/?p=42", "http://blog.carclassifieds.example/?layout=mobileview&p=42"},
                {"http://www.carclassifieds.example/events/detail?listing_id=9", "http://www.carclassifieds.example/events/detail?listing_id=9&layout=mobileview"},
                {"http://www.carclassifieds.example/hcc/club-news.html?ref=mail", "http://www.carclassifieds.example/hcc/club-news.html?layout=mobileview"},
                {"http://www.carclassifieds.example/classifieds/cars/2001003.html", "2001003"},
                {"http://www.carclassifieds.example/classifieds/", null},
                {"http://www.carclassifieds.example/blog/", null}};
        for (String[] link : links) {
            // a browser's link, resolved through the app's intent filters
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])).addCategory(Intent.CATEGORY_BROWSABLE);
            // The URL must resolve to MainActivity through the manifest's filters before the
            // activity is built with that intent.
            ResolveInfo info = context().getPackageManager().resolveActivity(view, 0);
            assertEquals(MainActivity.class.getName(), info.activityInfo.name);
            MainActivity home = Robolectric.buildActivity(MainActivity.class, view).setup().get();
            Intent started = shadowOf(home).getNextStartedActivity();
            if (link[1] == null) {
                assertNull(link[0], started);
                assertFalse(home.isFinishing());
                assertEquals("1963 Chevrolet Corvette", text(home.getWindow().getDecorView(), "ymm1"));
            } else if (link[1].startsWith("http")) {
                assertEquals(StoryViewActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(link[1], started.getStringExtra("href"));
                // After passing the link on, home finishes itself, so Back does not return to it.
                assertTrue(home.isFinishing());
            } else {
                assertEquals(CarDetailActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(link[1], objects(started).get("id"));
                assertTrue(home.isFinishing());
            }
        }
    }

    @Test
    public void tabsOpenTheirScreensAndResumeTheLastOne() throws Exception {
        ActivityController<MainActivity> start = launcher(context()).setup();
        MainActivity home = start.get();
        // The sell, browse, home and story menu items act as tabs. Each one records its tab in
        // active_task and starts that tab's screen.
        shadowOf(home).clickMenuItem(R.id.action_setting);
        next(home, SettingActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_sell);
        assertEquals("sell", prefs().getString("active_task", ""));
        SellActivity sell = Robolectric.buildActivity(SellActivity.class, next(home, SellActivity.class)).setup().get();
        shadowOf(sell).clickMenuItem(R.id.action_browse);
        Intent toBrowse = next(sell, BrowseActivity.class);
        // The tabs set REORDER_TO_FRONT, so an existing screen is brought forward instead of a new
        // one being stacked.
        assertTrue((toBrowse.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // browse, then a search: the results become the browse tab's last screen
        BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, toBrowse).setup().get();
        // browse_task holds the simple class name of the browse tab's latest screen.
        assertEquals("BrowseActivity", prefs().getString("browse_task", ""));
        ((SearchView) browse.findViewById(R.id.search)).setQuery("mustang", true);
        SearchListActivity results = Robolectric.buildActivity(SearchListActivity.class, next(browse, SearchListActivity.class)).setup().get();
        assertEquals("SearchListActivity", prefs().getString("browse_task", ""));
        shadowOf(results).clickMenuItem(R.id.action_home);
        // newIntent delivers the home intent to the existing MainActivity, as a reorder to the
        // front would.
        start.newIntent(next(results, MainActivity.class));
        assertEquals("home", prefs().getString("active_task", ""));

        // home's browse goes back to the results; its story tab opens the stories
        shadowOf(home).clickMenuItem(R.id.action_browse);
        // Since browse_task now names SearchListActivity, browse from home resumes the results
        // rather than BrowseActivity.
        assertTrue((next(home, SearchListActivity.class).getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertEquals("browse", prefs().getString("active_task", ""));
        shadowOf(home).clickMenuItem(R.id.action_story);
        next(home, StoryActivity.class);
        assertEquals("story", prefs().getString("active_task", ""));
        // The remaining clicks check that each tab can be reached from browse and from sell.
        shadowOf(browse).clickMenuItem(R.id.action_story);
        next(browse, StoryActivity.class);
        shadowOf(browse).clickMenuItem(R.id.action_sell);
        next(browse, SellActivity.class);
        shadowOf(browse).clickMenuItem(R.id.action_home);
        next(browse, MainActivity.class);
        shadowOf(sell).clickMenuItem(R.id.action_story);
        next(sell, StoryActivity.class);
        shadowOf(sell).clickMenuItem(R.id.action_home);
        next(sell, MainActivity.class);
    }

    @Test
    public void homeComingBackShowsTheNewMostViewedAndOpensThem() throws Exception {
        ActivityController<MainActivity> start = launcher(context()).setup();
        MainActivity home = start.get();
        View root = home.getWindow().getDecorView();
        // The 1967 Mustang is seventh before the extra views.
        assertEquals("1967 Ford Mustang", text(root, "ymm7"));
        // ten people open the Model A (3 views): it moves into the eighth place
        for (int i = 0; i < 10; i++)
            new URL(server.url() + "search/detail?adtypeFacet=Vehicles+for+Sale&id=2001004").openStream().close();
        // Coming back to the front refetches the most-viewed list, so the ranks change in the same
        // activity and the Model A moves into eighth place.
        start.newIntent(new Intent(home, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        assertEquals("1967 Ford Mustang", text(root, "ymm7"));
        assertEquals("1930 Ford Model A", text(root, "ymm8"));
        assertEquals("1972 Chevrolet Corvette", text(root, "ymm9"));
        // imageView8 now opens the car in eighth place, so the click follows the refreshed list.
        touch(home.findViewById(R.id.imageView8), 0);
        assertEquals("2001004", objects(next(home, CarDetailActivity.class)).get("id"));
        // a scroll that starts on a car opens nothing
        touch(home.findViewById(R.id.imageView9), 200);
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void signedOutStartSendsTheListingsKeptOnTheDevice() throws Exception {
        ArrayList kept = new ArrayList();
        HashMap car = new HashMap();
        car.put("obj_type", "Classified");
        car.put("id", "2001010");
        HashMap part = new HashMap();
        part.put("obj_type", "Listing");
        part.put("id", "5001004");
        kept.add(car);
        kept.add(part);
        // Signed out, the kept listings are sent at start and counted by obj_type: Classified as a
        // car and Listing as a part, one each here.
        prefs().edit().putString("transactions", ObjectSerializer.serialize(kept)).commit();
        launcher(context()).setup();
        assertEquals(1, prefs().getInt("car_transaction_count", 0));
        assertEquals(1, prefs().getInt("part_transaction_count", 0));
        assertTrue(prefs().getString("car_transactions", "").length() > 0);
        // Favourites are not fetched when no user is signed in.
        assertFalse(prefs().contains("favorites"));
    }

    @Test
    public void noAnswerShowsTheConnectionDialog() throws Exception {
        // API_URL is a static field changed in place. At this address the start shows the
        // connection dialog, leaves the car slots empty and sets no story adapter.
        HMNConstants.API_URL = "http://localhost:9/";
        ActivityController<MainActivity> start = launcher(context()).setup();
        MainActivity home = start.get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please make sure you have an internet connection. ", shadowOf(dialog).getMessage().toString());
        assertEquals("", text(home.getWindow().getDecorView(), "ymm1"));
        ListView stories = (ListView) home.findViewById(R.id.listView);
        assertNull(stories.getAdapter());

        // the connection is back when home comes to the front again: the blog posts show
        HMNConstants.API_URL = server.url();
        // Bringing home forward again fetches once more with the restored URL, and the stories
        // appear.
        start.newIntent(new Intent(home, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        assertEquals("Five muscle cars under $40,000", text(stories.getAdapter().getView(0, null, stories), "headline"));
    }

    @Test
    public void fewerStoriesThanRowsLeaveTheLastRowsEmpty() throws Exception {
        // the server has three stories; the home screen has four rows
        Field field = ApiServer.class.getDeclaredField("stories");
        field.setAccessible(true);
        List kept = (List) field.get(server);
        kept.subList(3, kept.size()).clear();
        MainActivity home = launcher(context()).setup().get();
        ListView stories = (ListView) home.findViewById(R.id.listView);
        // The adapter still reports four rows. The fourth has an empty headline, and a click on it
        // starts nothing.
        assertEquals(4, stories.getAdapter().getCount());
        assertEquals("Spring auction results", text(stories.getAdapter().getView(2, null, stories), "headline"));
        View empty = stories.getAdapter().getView(3, null, stories);
        assertEquals("", text(empty, "headline"));
        stories.performItemClick(empty, 3, 3);
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
