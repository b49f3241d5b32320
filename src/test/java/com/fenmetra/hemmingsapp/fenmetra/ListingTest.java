/*
 * Checks car and part listing pages against the test base's API server. Each test reaches a page
 * the way a user does, through a Browse search or the parts make list and then a result row, or
 * starts it directly with the params intent that detail builds. Assertions read the page's views,
 * the share text held by the support library's chooser model, and the server's own records of
 * views, favorites and messages, polling with waitFor where the app writes in the background. The
 * last test covers listings that are gone, a listing without photos, an empty slide show and a
 * stopped server.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static com.fenmetra.hemmingsapp.fenmetra.BrowseTest.clickRow;
import static com.fenmetra.hemmingsapp.fenmetra.BrowseTest.list;
import static com.fenmetra.hemmingsapp.fenmetra.BrowseTest.objects;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Car and part pages, their photos, contacting the seller and the web page view. */
public class ListingTest extends ApiServerTestBase {

    /**
     * The pages read the listing id and ad type from an "objects" map inside the "params" bundle;
     * this builds that intent without going through a search.
     */
    static Intent detail(String id, String adtype) {
        HashMap<String, String> objs = new HashMap<String, String>();
        objs.put("id", id);
        objs.put("adtypeFacet", adtype);
        Bundle b = new Bundle();
        b.putSerializable("objects", objs);
        return new Intent().putExtra("params", b);
    }

    /** The page of the first row of the Browse screen's search. */
    CarDetailActivity firstCar(String query) {
        BrowseActivity browse = start(BrowseActivity.class, null);
        ((SearchView) browse.findViewById(R.id.search)).setQuery(query, true);
        SearchListActivity results = start(SearchListActivity.class, next(browse));
        clickRow(results, 0);
        return start(CarDetailActivity.class, next(results));
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static String dialogMessage() {
        // This throws if no dialog has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The text the action bar's share button hands to the chosen app. */
    String shared() throws Exception {
        // The chooser model is reached by reflection with setAccessible; get returns the model for
        // ShareActionProvider's default history file, and getIntent returns the share intent the
        // page last set.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        Method get = model.getMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        Object m = get.invoke(null, context(), ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method intent = model.getMethod("getIntent");
        intent.setAccessible(true);
        return ((Intent) intent.invoke(m)).getStringExtra(Intent.EXTRA_TEXT);
    }

    String favoritesOnServer() {
        // The favorites stored on the server for this install's UIN.
        return (String) HMNUtil.fetch("user/sync_favorite", "uin=" + HMNUtil.getUIN(context()), false);
    }

    @Test
    public void carPageShowsTheListingAndActsOnIt() throws Exception {
        CarDetailActivity car = firstCar("mustang");
        assertEquals("1965 Ford Mustang Convertible", text(car, R.id.ymm));
        assertEquals("$38,500", text(car, R.id.price));
        assertEquals("Albany, NY", text(car, R.id.location_data));
        assertEquals("91,200", text(car, R.id.mileage_data));
        assertEquals("Good", text(car, R.id.condition_data));
        assertEquals("Vintage Motor Cars", text(car, R.id.offer_by_data));
        assertEquals("VM-115", text(car, R.id.stock_no_data));
        assertEquals("Power top, C4 automatic, driven weekly.", text(car, R.id.description_data));
        assertEquals("http://www.carclassifieds.example/classifieds/ford/mustang/2001002.html", shared());
        // The server records views per day, and its last entry is expected to be today.
        JSONArray traffic = new JSONObject((String) HMNUtil.fetch("user/get_my_traffic",
                "objType=Classified&listing_id=2001002", false)).getJSONArray("traffic");
        JSONObject today = traffic.getJSONObject(traffic.length() - 1);
        assertEquals(LocalDate.now().toString(), today.getString("view_date"));
        assertEquals("2", today.getString("view_count"));

        assertEquals("Seller's website", text(car, R.id.button1));
        // This listing has one link, so only the first button shows, labelled for the seller's
        // site.
        assertEquals(View.GONE, visibility(car, R.id.button2));
        car.findViewById(R.id.button1).performClick();
        Intent link = next(car);
        assertEquals(StoryViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.vintagemotors.example/", link.getStringExtra("href"));
        assertEquals("Vintage Motor Cars", link.getStringExtra("title"));
        // The flag "1" makes the web page hide its share item, as storyViewLoadsThePage asserts.
        assertEquals("1", link.getStringExtra("no_sharing"));

        car.findViewById(R.id.image).performClick();
        PageSlideShowActivity slides = start(PageSlideShowActivity.class, next(car));
        assertEquals("1965 Ford Mustang Convertible", slides.getSupportActionBar().getTitle().toString());
        // This listing has two photos, one slide each.
        assertEquals(2, ((ViewPager) slides.findViewById(R.id.slide_pager)).getAdapter().getCount());

        shadowOf(car).clickMenuItem(R.id.menu_item_favorite);
        assertEquals("1965 Ford Mustang Convertible is added to your favorite list.", dialogMessage());
        assertEquals(1, prefs().getInt("favorite_count", 0));
        assertTrue(prefs().getString("favorites", "").length() > 0);
        // The favorite reaches the server in the background, so poll until the quoted listing id
        // appears.
        waitFor(() -> favoritesOnServer().contains("\"2001002\""));

        car.findViewById(R.id.contact_button).performClick();
        Intent contact = next(car);
        assertEquals(ContactSellerActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen gets the listing id in the same objects map.
        assertEquals("2001002", objects(contact).get("id"));
    }

    @Test
    public void partPageShowsApplicationsAndShipping() throws Exception {
        BrowseActivity browse = start(BrowseActivity.class, null);
        browse.findViewById(R.id.parts_layout).performClick();
        MakeActivity makes = start(MakeActivity.class, next(browse));
        clickRow(makes, 0);
        SearchListActivity results = start(SearchListActivity.class, next(makes));
        clickRow(results, 0);
        PartDetailActivity part = start(PartDetailActivity.class, next(results));

        assertEquals("Holley 4-barrel carburetor for 289 Mustang", text(part, R.id.ymm));
        assertEquals("$350", text(part, R.id.price));
        assertEquals("Bennington, VT", text(part, R.id.location_data));
        assertEquals("Used", text(part, R.id.condition_data));
        assertEquals("Shipping cost", text(part, R.id.shipping_data));
        assertEquals("Rebuilt, bench tested & ready to bolt on.", text(part, R.id.description_data));
        assertEquals("1965-1968 Ford Mustang", ((TextView) list(part).getAdapter()
                .getView(0, null, list(part)).findViewById(R.id.application_view)).getText().toString());
        assertEquals("http://www.carclassifieds.example/parts/item/5001001.html", shared());

        part.findViewById(R.id.image).performClick();
        PageSlideShowActivity slides = start(PageSlideShowActivity.class, next(part));
        assertEquals(2, ((ViewPager) slides.findViewById(R.id.slide_pager)).getAdapter().getCount());

        shadowOf(part).clickMenuItem(R.id.menu_item_favorite);
        assertEquals(1, prefs().getInt("favorite_count", 0));
        // The part favorite is checked by the quoted word Listing on the server, not by its id.
        waitFor(() -> favoritesOnServer().contains("\"Listing\""));
    }

    @Test
    public void contactSellerValidatesAndSends() throws Exception {
        CarDetailActivity car = firstCar("mustang");
        car.findViewById(R.id.contact_button).performClick();
        ContactSellerActivity contact = start(ContactSellerActivity.class, next(car));
        assertEquals("1965 Ford Mustang Convertible", text(contact, R.id.subject_data));

        shadowOf(contact).clickMenuItem(R.id.menu_item_send);
        // Sending with empty fields puts an error on the name, phone and message fields.
        assertEquals("Name is required.", ((EditText) contact.findViewById(R.id.name_data)).getError().toString());
        assertEquals("Phone number is required.", ((EditText) contact.findViewById(R.id.phone_data)).getError().toString());
        assertEquals("Message is required.", ((EditText) contact.findViewById(R.id.message)).getError().toString());
        ((EditText) contact.findViewById(R.id.name_data)).setText("Pat Buyer");
        ((EditText) contact.findViewById(R.id.email_data)).setText("pat@example");
        ((EditText) contact.findViewById(R.id.phone_data)).setText("555-0100");
        ((EditText) contact.findViewById(R.id.message)).setText("Is it still for sale?");
        shadowOf(contact).clickMenuItem(R.id.menu_item_send);
        // The rest now pass, but an address without a domain suffix is still refused, and no
        // dialog opens.
        assertEquals("Valid Email is required.", ((EditText) contact.findViewById(R.id.email_data)).getError().toString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((EditText) contact.findViewById(R.id.email_data)).setText("pat@example.com");
        shadowOf(contact).clickMenuItem(R.id.menu_item_send);
        AlertDialog sent = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogMessage().startsWith("Your message will be reviewed"));
        // Confirming the review notice closes the contact screen, and the message then reaches the
        // server.
        sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(contact.isFinishing());
        // String.valueOf turns a null answer into text, so the poll keeps trying instead of
        // throwing.
        waitFor(() -> String.valueOf(HMNUtil.fetch("user/get_my_correspondence", "listing_ids[]=2001002", false))
                .contains("Is it still for sale?"));
    }

    @Test
    public void storyViewLoadsThePage() {
        CarDetailActivity car = firstCar("mustang");
        car.findViewById(R.id.button1).performClick();
        StoryViewActivity page = start(StoryViewActivity.class, next(car));
        assertEquals("Vintage Motor Cars", page.getSupportActionBar().getTitle().toString());
        assertEquals("http://www.vintagemotors.example/",
                shadowOf((WebView) page.findViewById(R.id.story_webview)).getLastLoadedUrl());
        Menu menu = shadowOf(page).getOptionsMenu();
        // The seller link was opened with no_sharing, so there is no share item, or no menu at
        // all.
        assertTrue(menu == null || menu.findItem(R.id.menu_item_share) == null);

        Intent blog = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/blog/?p=302"));
        // A blog link opened on MainActivity is routed to the web page with the blog's mobile
        // layout, and the post number carries over.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, blog).create().get();
        StoryViewActivity story = start(StoryViewActivity.class, next(main));
        assertEquals("http://blog.carclassifieds.example/?layout=mobileview&p=302",
                shadowOf((WebView) story.findViewById(R.id.story_webview)).getLastLoadedUrl());
        // Blog stories offer share but not favorite.
        assertTrue(shadowOf(story).getOptionsMenu().findItem(R.id.menu_item_share).isVisible());
        assertFalse(shadowOf(story).getOptionsMenu().findItem(R.id.menu_item_favorite).isVisible());
    }

    @Test
    public void goneListingsMissingPhotosAndNoServer() {
        // An unknown car id, an unknown part id and a listing URL with no id all end in the same
        // not-available dialog.
        start(CarDetailActivity.class, detail("2009999", "Vehicles for Sale"));
        assertEquals("Sorry, the classified you're looking for is no longer available.", dialogMessage());
        start(PartDetailActivity.class, detail("5009999", "Parts for Sale"));
        assertEquals("Sorry, the classified you're looking for is no longer available.", dialogMessage());
        start(CarDetailActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.carclassifieds.example/classifieds/ford?")));
        assertEquals("Sorry, the classified you're looking for is no longer available.", dialogMessage());

        CarDetailActivity modelA = start(CarDetailActivity.class, detail("2001004", "Vehicles for Sale"));
        // Listing 2001004 has no photos, no mileage and no seller link, so those views are hidden.
        assertEquals(View.GONE, visibility(modelA, R.id.slideshow_image));
        assertEquals(View.GONE, visibility(modelA, R.id.mileage_title));
        assertEquals(View.GONE, visibility(modelA, R.id.button1));

        HashMap<String, Object> objs = new HashMap<String, Object>();
        objs.put("title", "1930 Ford Model A Coupe");
        // A null images entry must give an empty slide show rather than a crash.
        objs.put("images", null);
        Bundle b = new Bundle();
        b.putSerializable("objects", objs);
        PageSlideShowActivity empty = start(PageSlideShowActivity.class, new Intent().putExtra("params", b));
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.slide_pager)).getAdapter().getCount());

        // With the server stopped, the page shows an error, and its OK button goes back to
        // MainActivity.
        server.stop();
        CarDetailActivity offline = start(CarDetailActivity.class, detail("2001001", "Vehicles for Sale"));
        assertTrue(dialogMessage().contains("cannot be displayed"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), next(offline).getComponent().getClassName());
    }
}
