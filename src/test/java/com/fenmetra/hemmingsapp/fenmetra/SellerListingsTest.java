/*
 * Robolectric tests drive the sell tab through the drafts screen, the published-listings screen
 * and the seller tool screens for traffic, correspondence and photos. They check each screen
 * against shared preferences and the HTTP server that ApiServerTestBase provides. Data gets in
 * three ways: serialized drafts written straight under "car_spec_list" and "car_spec_count", guest
 * purchases written under "transactions", or a real sign-in that fills "car_transactions". Screens
 * are chained: a click records an Intent, and next takes it from the launching activity's shadow,
 * checks its target class and starts that activity with it. idle and waitFor let the main looper
 * and background requests settle before any assertion.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sell tab's drafts and published listings, with the seller tools, traffic and correspondence. */
public class SellerListingsTest extends ApiServerTestBase {

    /** Starts the screen that the given activity started last, checking its class. */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Comparing class names before starting means a wrong target fails here, showing both
        // names, rather than later inside start.
        Intent intent = next(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /** Clicks one of the sell tab's entries and starts the screen it opens. */
    private static <T extends Activity> T fromSell(int entry, Class<T> cls) {
        // A fresh SellActivity is built on each call; setup runs create, start and resume so its
        // entries exist and respond to clicks.
        SellActivity sell = Robolectric.buildActivity(SellActivity.class).setup().get();
        sell.findViewById(entry).performClick();
        return next(sell, cls);
    }

    /**
     * Builds the row for the position afresh through the adapter, passing no recycled view, so the
     * text comes from the adapter's data and not from whatever rows the ListView has laid out; the
     * id must name a TextView in the row layout.
     */
    private static String rowText(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Signs in through the sign-in screen and waits for the listings sync that follows. */
    private void signIn(String email, String password) throws Exception {
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((TextView) signin.findViewById(R.id.email_data)).setText(email);
        ((TextView) signin.findViewById(R.id.password_data)).setText(password);
        signin.findViewById(R.id.sign_in_button).performClick();
        // The sync counts as done once "car_transactions" appears in preferences; asserting before
        // then would find the published list not yet filled.
        waitFor(() -> prefs().contains("car_transactions"));
    }

    /** Opens a car's page as the home screen's lists do; the stand-in counts a view. */
    private static CarDetailActivity openCarPage(String id) {
        // The map mirrors a search-result row: id and adtypeFacet travel as a Serializable under
        // "objects" inside the "params" bundle, which is the shape the detail screen is given.
        HashMap objects = new HashMap();
        objects.put("id", id);
        objects.put("adtypeFacet", "Vehicles for Sale");
        Bundle b = new Bundle();
        b.putSerializable("objects", objects);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarDetailActivity.class).putExtra("params", b);
        return Robolectric.buildActivity(CarDetailActivity.class, intent).setup().get();
    }

    /** Signs in as the seller of car 2001001 and opens its seller tool from the published listings. */
    private CarSellerToolActivity sellerTool() throws Exception {
        // Row 0 of this account's published list is car 2001001, as
        // publishedListingsOpenTheSellerTools checks.
        signIn("ann.private@example.com", "classic1");
        PublishedActivity published = fromSell(R.id.published_layout, PublishedActivity.class);
        shadowOf((ListView) published.findViewById(R.id.listView)).performItemClick(0);
        return next(published, CarSellerToolActivity.class);
    }

    /** The stand-in's answer to a GET, as text. */
    private String answer(String uri) throws Exception {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole body
        // as one token; an empty body makes next() throw.
        Scanner in = new Scanner(new URL(server.url() + uri).openStream(), "UTF-8").useDelimiter("\\A");
        return in.next();
    }

    /**
     * Listings bought while signed out, as the thank-you screens record them; the next start of
     * the home screen fetches them. Opens the seller tool of the row at the position.
     */
    private <T extends Activity> T guestTool(int position, Class<T> tool) {
        // Each row pairs obj_type with id; position 0 ("Classified") opens the car tool and
        // position 1 ("Listing") the part tool, as the tests that call this check through next.
        ArrayList bought = new ArrayList();
        for (String[] t : new String[][] {{"Classified", "2001007"}, {"Listing", "5001003"}}) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("obj_type", t[0]);
            row.put("id", t[1]);
            bought.add(row);
        }
        // commit writes synchronously, so the list is stored before the home screen is started on
        // the next line.
        prefs().edit().putString("transactions", ObjectSerializer.serialize(bought)).commit();
        // Started only so that it fetches the guest listings; the activity itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup();
        PublishedActivity published = fromSell(R.id.published_layout, PublishedActivity.class);
        // Two rows show that both ids came back from the fetch, so positions 0 and 1 are valid for
        // the callers.
        assertEquals(2, ((ListView) published.findViewById(R.id.listView)).getAdapter().getCount());
        shadowOf((ListView) published.findViewById(R.id.listView)).performItemClick(position);
        return next(published, tool);
    }

    @Test
    public void unpublishedDraftsResumeAndDelete() {
        ClassifiedSpec car = new ClassifiedSpec();
        car.setAdtype("carsforsale");
        car.setMMY("1967", "ford", "Ford", "mustang", "Mustang");
        car.setTitle();
        PartSpec part = new PartSpec();
        part.setPartTitle("Holley carburetor");
        part.setTitle();
        ArrayList drafts = new ArrayList();
        drafts.add(car);
        drafts.add(part);
        // The count is kept in step with the list's size here; the delete later in this test is
        // expected to lower it from 2 to 1.
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(drafts)).putInt("car_spec_count", 2).commit();

        UnpublishedActivity screen = fromSell(R.id.unpublished_layout, UnpublishedActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals(car.getTitle(), rowText(list, 0, R.id.unpublished_text));
        assertEquals(part.getTitle(), rowText(list, 1, R.id.unpublished_text));

        // Clicking the part draft opens the part editor with the draft under params.spec and
        // records its list index in working_car_spec_index.
        shadowOf(list).performItemClick(1);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(SellPartActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(part.getTitle(), ((PartSpec) edit.getBundleExtra("params").getSerializable("spec")).getTitle());
        assertEquals(1, prefs().getInt("working_car_spec_index", -1));
        shadowOf(list).performItemClick(0);
        SellCarActivity resumed = next(screen, SellCarActivity.class);
        assertEquals(car.getMMYLabel(), ((TextView) resumed.findViewById(R.id.mmy_data)).getText().toString());
        assertEquals(0, prefs().getInt("working_car_spec_index", -1));

        // Edit mode adds a checkbox to each row; idle lets the list lay its rows out again so that
        // getChildAt returns an edit-mode row.
        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        idle();
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete);
        // Ticking row 0 and deleting leaves only the part draft, both in the stored count and in
        // the adapter.
        assertEquals(1, prefs().getInt("car_spec_count", 0));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(part.getTitle(), rowText(list, 0, R.id.unpublished_text));
    }

    @Test
    public void draftRowsKeepTheStoredPositionsAndTicks() {
        ArrayList drafts = new ArrayList();
        // A null sits at index 0: the list shows it as "delete me!" and ignores clicks on it, and
        // the other drafts keep their stored indices (1 and 2) instead of moving up.
        drafts.add(null);
        for (String title : new String[] {"Holley carburetor", "Edelbrock intake"}) {
            PartSpec part = new PartSpec();
            part.setPartTitle(title);
            part.setTitle();
            drafts.add(part);
        }
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(drafts)).putInt("car_spec_count", 3).commit();

        UnpublishedActivity screen = fromSell(R.id.unpublished_layout, UnpublishedActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        assertEquals("delete me!", rowText(list, 0, R.id.unpublished_text));
        assertEquals(((PartSpec) drafts.get(2)).getTitle(), rowText(list, 2, R.id.unpublished_text));
        shadowOf(list).performItemClick(0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        shadowOf(list).performItemClick(2);
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(((PartSpec) drafts.get(2)).getTitle(), ((PartSpec) edit.getBundleExtra("params").getSerializable("spec")).getTitle());
        assertEquals(2, prefs().getInt("working_car_spec_index", -1));
        // coming back to the screen reloads the list, null entry and all
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        idle();
        assertEquals("delete me!", rowText(list, 0, R.id.unpublished_text));

        // a ticked row's view, reused for another draft, shows that draft's own tick
        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        idle();
        View ticked = list.getChildAt(1);
        ticked.findViewById(R.id.checkBox).performClick();
        // Rebinding the ticked view for position 2 must clear its box, because the tick belongs to
        // position 1 and not to the reused view; the delete then removes only position 1.
        list.getAdapter().getView(2, ticked, list);
        assertFalse(((CheckBox) ticked.findViewById(R.id.checkBox)).isChecked());
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete);
        // Of the three stored entries, deleting position 1 leaves two: the null at 0 and the
        // intake draft, which is now at 1.
        ArrayList kept = (ArrayList) ObjectSerializer.deserialize(prefs().getString("car_spec_list", ""));
        assertEquals(2, kept.size());
        assertEquals(((PartSpec) drafts.get(2)).getTitle(), ((PartSpec) kept.get(1)).getTitle());
    }

    @Test
    public void publishedListingsOpenTheSellerTools() throws Exception {
        signIn("ann.private@example.com", "classic1");
        PublishedActivity screen = fromSell(R.id.published_layout, PublishedActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // The signed-in account holds five listings; row 0 is the car with 14 views and no
        // messages, and row 3 is the first parts listing.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("1967 Ford Mustang Fastback", rowText(list, 0, R.id.ymm));
        assertEquals("2001001", rowText(list, 0, R.id.adno_data));
        assertEquals("14", rowText(list, 0, R.id.view_data));
        assertEquals("0", rowText(list, 0, R.id.email_data));
        assertEquals("5001001", rowText(list, 3, R.id.adno_data));

        shadowOf(list).performItemClick(0);
        CarSellerToolActivity carTool = next(screen, CarSellerToolActivity.class);
        // The car tool's summary puts the title and the ad number on two lines.
        assertEquals("1967 Ford Mustang Fastback\nAd No. 2001001",
                ((TextView) carTool.findViewById(R.id.summary)).getText().toString());
        ListView tools = (ListView) carTool.findViewById(R.id.listView);
        assertEquals("Views: 14", tools.getAdapter().getItem(0));
        assertEquals("Messages: 0", tools.getAdapter().getItem(1));

        // The car tool's intent was already taken by next, so the next recorded intent is the part
        // tool's.
        shadowOf(list).performItemClick(3);
        PartSellerToolActivity partTool = next(screen, PartSellerToolActivity.class);
        ListView partTools = (ListView) partTool.findViewById(R.id.listView);
        shadowOf(partTools).performItemClick(0);
        Intent traffic = shadowOf(partTool).getNextStartedActivity();
        assertEquals(TrafficActivity.class.getName(), traffic.getComponent().getClassName());
        // The part tool hands its row on unchanged: traffic and correspondence both get the same
        // map under params.objects, with obj_type "Listing" for a part.
        HashMap row = (HashMap) traffic.getBundleExtra("params").getSerializable("objects");
        assertEquals("5001001", row.get("id"));
        assertEquals("Listing", row.get("obj_type"));
        shadowOf(partTools).performItemClick(1);
        Intent mail = shadowOf(partTool).getNextStartedActivity();
        assertEquals(CorrespondenceActivity.class.getName(), mail.getComponent().getClassName());
        assertEquals(row, mail.getBundleExtra("params").getSerializable("objects"));
    }

    @Test
    public void trafficCountsTheListingsPageViews() throws Exception {
        // The server counts each opening of the car page as one view, so the 14 seen in the
        // listing test becomes 16.
        openCarPage("2001001");
        openCarPage("2001001");
        CarSellerToolActivity tool = sellerTool();
        ListView tools = (ListView) tool.findViewById(R.id.listView);
        assertEquals("Views: 16", tools.getAdapter().getItem(0));
        shadowOf(tools).performItemClick(0);
        TrafficActivity traffic = next(tool, TrafficActivity.class);
        assertEquals("Viewed 16 times in last six months", ((TextView) traffic.findViewById(R.id.summary)).getText().toString());
        ListView days = (ListView) traffic.findViewById(R.id.listView);
        int today = days.getAdapter().getCount() - 1;
        // The last row is today's; its title is a bullet, two spaces, the ISO date from
        // LocalDate.toString, then a colon and a space.
        assertEquals("\u2022  " + LocalDate.now() + ": ", rowText(days, today, R.id.traffic_title));
        // Today's 3 views include the two openings above, so the server's data already holds one
        // view for today.
        assertEquals("3 views", rowText(days, today, R.id.traffic_data));
    }

    @Test
    public void correspondenceShowsTheMessagesSentToTheSeller() throws Exception {
        CarDetailActivity page = openCarPage("2001001");
        page.findViewById(R.id.contact_button).performClick();
        ContactSellerActivity contact = next(page, ContactSellerActivity.class);
        ((TextView) contact.findViewById(R.id.name_data)).setText("Joe Buyer");
        ((TextView) contact.findViewById(R.id.email_data)).setText("joe@example.com");
        ((TextView) contact.findViewById(R.id.phone_data)).setText("555-0100");
        ((TextView) contact.findViewById(R.id.message)).setText("Is it still for sale?");
        shadowOf(contact).clickMenuItem(R.id.menu_item_send);
        // The message is sent in the background, so the test polls the correspondence endpoint
        // until the name appears instead of asserting at once.
        waitFor(() -> answer("user/get_my_correspondence?id=2001001").contains("Joe Buyer"));

        CarSellerToolActivity tool = sellerTool();
        ListView tools = (ListView) tool.findViewById(R.id.listView);
        // The count of 1 is only the message sent above; the same listing showed 0 in the listing
        // test.
        assertEquals("Messages: 1", tools.getAdapter().getItem(1));
        shadowOf(tools).performItemClick(1);
        CorrespondenceActivity mail = next(tool, CorrespondenceActivity.class);
        ListView list = (ListView) mail.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Joe Buyer", rowText(list, 0, R.id.name_data));
        assertEquals("joe@example.com", rowText(list, 0, R.id.email_data));
        assertEquals("555-0100", rowText(list, 0, R.id.phone_data));
        assertEquals("Is it still for sale?", rowText(list, 0, R.id.message));
        assertEquals(LocalDate.now().toString(), rowText(list, 0, R.id.date_data));

        // idle lays the rows out so that getChildAt(0) exists when the respond button is clicked.
        idle();
        list.getChildAt(0).findViewById(R.id.respond_button).performClick();
        // The respond button starts a chooser; the mail intent it wraps sits under EXTRA_INTENT,
        // with the sender's address first in EXTRA_EMAIL.
        Intent reply = (Intent) shadowOf(mail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("joe@example.com", reply.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("General Question", reply.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void photosRowEditsThePublishedListingsPhotosAtOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup(); // the launcher records the screen size the grid uses
        CarSellerToolActivity tool = sellerTool();
        ListView tools = (ListView) tool.findViewById(R.id.listView);
        assertEquals("Photos", tools.getAdapter().getItem(2));
        shadowOf(tools).performItemClick(2);
        SpecPhotoActivity photos = next(tool, SpecPhotoActivity.class);
        idle();
        GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);
        // The car has three photos; the third item's path is a server image URL, so a published
        // listing's photos are loaded from the server.
        assertEquals(3, grid.getChildCount());
        assertEquals(server.url() + "images/2001001-3-770-0.png", ((CustomGallery) grid.getAdapter().getItem(2)).sdcardPath);
        // The button is hidden while no photo is selected; after the tap below, a click on it
        // deletes the selected photo.
        assertEquals(View.GONE, photos.findViewById(R.id.btnGalleryPickMul).getVisibility());

        // delete the second photo, then drag the last one to the front
        ListingPhotosTest.tap(grid, 1);
        photos.findViewById(R.id.btnGalleryPickMul).performClick();
        idle();
        ListingPhotosTest.touch(photos, MotionEvent.ACTION_DOWN, grid.getChildAt(1));
        // Advancing the looper 200 ms past the long-press timeout turns the press into a long
        // press, so the move that follows drags the photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        ListingPhotosTest.touch(photos, MotionEvent.ACTION_MOVE, grid.getChildAt(0));
        ListingPhotosTest.touch(photos, MotionEvent.ACTION_UP, grid.getChildAt(0));
        idle();
        String detail = answer("search/detail?id=2001001&adtypeFacet=Vehicles%20for%20Sale");
        // The server's detail record already has the new order without any save step: photo 3
        // first, photo 2 gone, photo 1 after it.
        assertEquals("[\"2001001-3\",\"2001001-1\"]", new JSONObject(detail).getJSONArray("image_ids").toString());

        // back just returns; no draft is kept
        photos.onBackPressed();
        assertTrue(photos.isFinishing());
        // Editing a published listing's photos leaves no draft list in preferences.
        assertFalse(prefs().contains("car_spec_list"));
    }

    @Test
    public void partPhotosRowOpensThePhotoStepOnTheListing() {
        // Position 1 is guest Listing 5001003; the photos entry is third in the part tool's list,
        // as it is in the car tool's.
        PartSellerToolActivity tool = guestTool(1, PartSellerToolActivity.class);
        shadowOf((ListView) tool.findViewById(R.id.listView)).performItemClick(2);
        SpecPhotoActivity photos = next(tool, SpecPhotoActivity.class);
        Bundle params = photos.getIntent().getBundleExtra("params");
        assertEquals("Listing", params.getString("obj_type"));
        assertEquals("5001003", params.getString("obj_id"));
        // The spec given to the photo step is built from the listing and already carries its two
        // images.
        assertEquals(2, ((PartSpec) params.getSerializable("spec")).getSpecImage().size());
    }

    @Test
    public void signedOutSellerUsesTheToolsOfListingsMadeOnTheDevice() {
        PartSellerToolActivity tool = guestTool(1, PartSellerToolActivity.class);
        ListView tools = (ListView) tool.findViewById(R.id.listView);
        shadowOf(tools).performItemClick(0);
        TrafficActivity traffic = next(tool, TrafficActivity.class);
        // A guest listing still gets its traffic from the server by id: 9 views for 5001003.
        assertEquals("Viewed 9 times in last six months", ((TextView) traffic.findViewById(R.id.summary)).getText().toString());
        shadowOf(tools).performItemClick(1);
        CorrespondenceActivity mail = next(tool, CorrespondenceActivity.class);
        // With no messages the correspondence list gets no adapter at all, and the screen stays
        // open.
        assertNull(((ListView) mail.findViewById(R.id.listView)).getAdapter());
        assertFalse(mail.isFinishing());
    }

    @Test
    public void toolScreensReportAFailedRequest() {
        CarSellerToolActivity tool = guestTool(0, CarSellerToolActivity.class);
        ListView tools = (ListView) tool.findViewById(R.id.listView);
        // Stopping the server after the tool has opened makes the next request fail; each tool
        // screen then shows an alert, and its positive button finishes that screen.
        server.stop();
        shadowOf(tools).performItemClick(0);
        TrafficActivity traffic = next(tool, TrafficActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, your listing views cannot be displayed. Please check your internet connection, and try later.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(traffic.isFinishing());

        // The tool screen stays usable after the traffic screen closes, and the correspondence
        // screen fails the same way.
        shadowOf(tools).performItemClick(1);
        CorrespondenceActivity mail = next(tool, CorrespondenceActivity.class);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry, your correspondence cannot be displayed. Please check your internet connection, and try later.",
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mail.isFinishing());
    }

    @Test
    public void draftEditingCancelAndDeletingTheLast() {
        SellActivity sell = Robolectric.buildActivity(SellActivity.class).setup().get();
        // With no drafts stored, the sell tab hides the unpublished entry; the draft is written
        // afterwards, and the fresh SellActivity built in fromSell can open it.
        assertEquals(View.GONE, sell.findViewById(R.id.unpublished_layout).getVisibility());
        ArrayList drafts = new ArrayList();
        drafts.add(new PartSpec());
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(drafts)).putInt("car_spec_count", 1).commit();

        UnpublishedActivity screen = fromSell(R.id.unpublished_layout, UnpublishedActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.listView);
        // An empty PartSpec is shown as "Delete me", unlike the null entry's "delete me!".
        assertEquals("Delete me", rowText(list, 0, R.id.unpublished_text));
        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        idle();
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        // Cancel leaves edit mode and drops the tick, so the delete after edit mode is entered
        // again removes nothing and the count stays 1.
        shadowOf(screen).clickMenuItem(R.id.menu_item_cancel);
        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete);
        assertEquals(1, prefs().getInt("car_spec_count", 0));

        shadowOf(screen).clickMenuItem(R.id.menu_item_edit);
        idle();
        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        shadowOf(screen).clickMenuItem(R.id.menu_item_delete);
        // Deleting the last draft brings the count to 0; on the next resume the screen finishes
        // itself with RESULT_OK instead of showing an empty list.
        assertEquals(0, prefs().getInt("car_spec_count", -1));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }
}
