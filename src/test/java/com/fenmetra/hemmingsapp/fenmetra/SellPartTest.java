/*
 * Walks a part listing through the sell flow under Robolectric. The description step covers price,
 * location, shipping costs and make/model/year applications; then come seller, photos, print ad,
 * preview, payment and receipt. The test checks what the server then stores for the part. Part
 * drafts share the car_spec_list and working_car_spec_index keys with car drafts, and draft()
 * seeds one PartSpec there and resumes it from the unpublished list. Other tests cover each step's
 * required-field refusals, ticking and deleting list rows, offline behaviour by pointing
 * HMNConstants.API_URL at an address that does not answer, and refused, unpaid or unsaved
 * payments. The static PaidPayment.nonce decides whether a payment goes through and is cleared
 * after each test.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.PaidPayment;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The part listing from the sell tab through every step to the receipt, and a resumed draft. */
@Config(shadows = {PaidPayment.Card.class, PaidPayment.PayPal.class}, instrumentedPackages = "com.braintreepayments.api")
public class SellPartTest extends ApiServerTestBase {

    // The nonce is static, so it is cleared after each test; otherwise a later test would find its
    // payments already paid.
    @After
    public void unpay() {
        PaidPayment.nonce = null;
    }

    // Lets queued work run after the click, so whatever the item starts or saves is in place
    // before the test asserts.
    private static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }

    private static void pick(Activity a, int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        idle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Next refuses with this message and the screen stays. */
    private static void refused(Activity a, String message) {
        click(a, R.id.next_button);
        assertEquals(message, message());
        assertFalse(a.isFinishing());
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Gives null once car_spec_list has been removed; the receipt check relies on this.
    private ArrayList drafts() {
        return (ArrayList) ObjectSerializer.deserialize(prefs().getString("car_spec_list", ""));
    }

    // The part button on the sell tab starts a new part draft, and the screen it opens is that
    // draft's hub.
    private Activity newPart(Activity sell) throws Exception {
        click(sell, R.id.sell_part_layout);
        return open(sell);
    }

    // Fills the three fields the seller step requires: name, phone and e-mail.
    private void fillSeller(Activity seller) {
        type(seller, R.id.name_data, "Ann Private");
        type(seller, R.id.phone_data, "802-555-0100");
        type(seller, R.id.email_data, "ann.private@example.com");
    }

    // Expects the price screen to have been started already, by a click on the price row or by OK
    // on the missing-price alert.
    private void setPrice(Activity desc, String amount) throws Exception {
        Activity price = open(desc);
        type(price, R.id.price_data, amount);
        menu(price, R.id.menu_item_done);
        close(price);
    }

    // Vermont is found by its index in US_STATE_CODES, the order the state spinner uses.
    private void setLocation(Activity desc) throws Exception {
        Activity loc = open(desc);
        type(loc, R.id.city_data, "Bennington");
        type(loc, R.id.zip_data, "05201");
        pick(loc, R.id.state_spinner, Arrays.asList(HMNConstants.US_STATE_CODES).indexOf("VT"));
        menu(loc, R.id.menu_item_done);
        close(loc);
    }

    @Test
    public void sellPartFromSellTabToReceipt() throws Exception {
        Activity hub = newPart(Robolectric.buildActivity(SellActivity.class).setup().get());

        click(hub, R.id.step1_layout);
        Activity desc = open(hub);
        type(desc, R.id.title_data, "Chrome front bumper");
        type(desc, R.id.quantity_data, "2");
        // Category 2, subcategory 1 and condition 2 come back from the server below as Body &
        // Trim, Bumpers and Used.
        pick(desc, R.id.category_spinner, 2);
        pick(desc, R.id.subcategory_spinner, 1);
        pick(desc, R.id.condition_spinner, 2);
        click(desc, R.id.price_layout);
        setPrice(desc, "250");
        click(desc, R.id.location_layout);
        setLocation(desc);

        click(desc, R.id.shipping_layout);
        Activity ship = open(desc);
        // Ticking cost opens the cost editor; a cost of 25 with service 3 shows in the preview as
        // $25 Domestic UPS Ground.
        click(ship, R.id.cost_check);
        Activity cost = open(ship);
        type(cost, R.id.cost_data, "25");
        pick(cost, R.id.service_spinner, 3);
        menu(cost, R.id.menu_item_done);
        close(cost);
        menu(ship, R.id.menu_item_done);
        close(ship);

        click(desc, R.id.ymm_layout);
        Activity mmyList = open(desc);
        // On a new list the entry editor is opened straight from the list screen, without clicking
        // a row.
        Activity mmy = open(mmyList);
        pick(mmy, R.id.make_spinner, 1);
        pick(mmy, R.id.model_spinner, 1);
        // Start year 65 is widened to 1965 and 1968 is kept, so the applications read 1965 - 1968
        // Ford Mustang.
        type(mmy, R.id.startyear_data, "65");
        type(mmy, R.id.endyear_data, "1968");
        menu(mmy, R.id.menu_item_done);
        close(mmy);
        menu(mmyList, R.id.menu_item_done);
        close(mmyList);

        // Turning PayPal on requires an e-mail; this e-mail, a handling time of 2 and buy-now 1
        // appear in the stored part.
        click(desc, R.id.paypal_toggle);
        type(desc, R.id.paypal_email_data, "pay@example.com");
        type(desc, R.id.handletime_data, "2");
        type(desc, R.id.message, "Rechromed, straight, no pitting.");
        assertEquals("$250 Bennington, VT Shipping cost 1965 - 1968 Ford Mustang", text(desc, R.id.price_data) + " "
                + text(desc, R.id.location_data) + " " + text(desc, R.id.shipping_data) + " " + text(desc, R.id.mmy_data));
        click(desc, R.id.next_button);
        close(desc);
        // Next on the description saves the first draft.
        assertEquals(1, drafts().size());

        Activity seller = open(hub);
        fillSeller(seller);
        click(seller, R.id.next_button);
        close(seller);
        final Activity photo = open(hub);
        menu(photo, R.id.menu_item_addphoto);
        // Add photo starts the gallery picker for a result, with at most 25 images allowed.
        ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(25, gallery.intent.getIntExtra("KEY_MAX_IMAGE_SELECTION", 0));
        File png = File.createTempFile("bumper", ".png");
        png.deleteOnExit();
        // Writes a real 40 by 30 PNG so the server's stored image width can be checked as 40.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // Returns the file path under all_path as the picker would; the grid fills asynchronously,
        // so the test waits for one cell.
        shadowOf(photo).callOnActivityResult(gallery.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("all_path", new String[] {png.getPath()}));
        waitFor(() -> ((GridView) photo.findViewById(R.id.gridPhoto)).getAdapter().getCount() == 1);
        click(photo, R.id.btnGalleryPickMul);
        close(photo);

        Activity print = open(hub);
        // The print ad header joins title, price, e-mail and phone.
        assertEquals("Chrome front bumper, $250, ann.private@example.com; 802-555-0100", text(print, R.id.car_title));
        type(print, R.id.print_description, "Rechromed Mustang bumper");
        // Three typed words leave 6 remaining, so the print budget here is nine words.
        assertEquals("6 words remaining", text(print, R.id.word_count));
        click(print, R.id.next_button);
        close(print);

        Activity preview = open(hub);
        assertEquals("Chrome front bumper|$250|Bennington, VT|Used|Private Seller|$25 Domestic UPS Ground",
                text(preview, R.id.ymm) + "|" + text(preview, R.id.price) + "|" + text(preview, R.id.location_data)
                + "|" + text(preview, R.id.condition_data) + "|" + text(preview, R.id.offer_by_data) + "|"
                + text(preview, R.id.shipping_data));
        // The preview sizes its image view to a height of 768.
        assertEquals(768, preview.findViewById(R.id.image).getLayoutParams().height);
        click(preview, R.id.next_button);
        close(preview);

        Activity pay = open(hub);
        // A part listing is charged the parts package price, 4.99.
        assertEquals("4.99", text(pay, R.id.listing_price));
        PaidPayment.nonce = new PaymentMethodNonce("nonce-paid");
        touch(pay, R.id.paypal_payment);
        close(pay);

        assertTrue(prefs().getString("part_spec_cart_uid", "").length() > 0);
        Activity thanks = open(hub);
        // Opening the successful receipt clears the cart id, the draft list and the working index.
        assertTrue(text(thanks, R.id.receipt).startsWith("Thank You! Your order has been processed."));
        assertFalse(prefs().contains("part_spec_cart_uid"));
        assertNull(drafts());
        assertEquals(-1, prefs().getInt("working_car_spec_index", 0));
        HashMap published = (HashMap) ((ArrayList) ObjectSerializer.deserialize(
                prefs().getString("part_transactions", ""))).get(0);
        assertEquals("Chrome front bumper", published.get("ymmb"));

        // Fetches the part's stored detail by its published id, with the Parts for Sale facet, to
        // check every field the steps set.
        ArrayList<NameValuePair> q = new ArrayList<NameValuePair>();
        q.add(new BasicNameValuePair("id", (String) published.get("id")));
        q.add(new BasicNameValuePair("adtypeFacet", "Parts for Sale"));
        HashMap part = (HashMap) new HMNPartDetail("search/detail", q).execute().get(0);
        // Quantity 2, handling time 2 and buy-now 1 come from the description step, and the
        // applications hold the range entered earlier.
        assertEquals("Body & Trim/Bumpers/Used/2/2/1/pay@example.com/[1965-1968 Ford Mustang]", part.get("category_label")
                + "/" + part.get("sub_category_label") + "/" + part.get("condition") + "/" + part.get("classified_quantity")
                + "/" + part.get("classified_handle_time") + "/" + part.get("classified_is_buynow") + "/"
                + part.get("classified_paypal_email") + "/" + part.get("applications"));
        assertEquals("40", ((HashMap) ((ArrayList) part.get("image_dimensions")).get(0)).get("width"));
        assertEquals("25", ((HashMap) ((ArrayList) part.get("shipping_cost")).get(0)).get("cost"));

        menu(thanks, R.id.menu_item_done);
        close(thanks);
        // Done on the receipt also finishes the hub, with RESULT_OK.
        assertTrue(hub.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(hub).getResultCode());
    }

    @Test
    public void resumePartDraftFromUnpublished() throws Exception {
        // Keeps the tab's controller so that pausing and resuming it can refresh its counts later.
        ActivityController<SellActivity> tab = Robolectric.buildActivity(SellActivity.class).setup();
        Activity hub = newPart(tab.get());
        click(hub, R.id.step2_layout);
        Activity seller = open(hub);
        fillSeller(seller);
        click(seller, R.id.next_button);
        close(seller);
        Activity photo = open(hub);
        // Backing out of photos still leaves step 2 checked.
        photo.onBackPressed();
        close(photo);
        assertEquals(R.drawable.check, mark(hub, R.id.step2_image));

        // A second new part goes from its photo step through its print ad, beside the first draft
        hub = newPart(tab.get());
        click(hub, R.id.step3_layout);
        photo = open(hub);
        click(photo, R.id.btnGalleryPickMul);
        close(photo);
        Activity print = open(hub);
        type(print, R.id.print_description, "Hubcaps");
        click(print, R.id.next_button);
        close(print);
        // The second part's print ad adds a second draft next to the first.
        assertEquals(2, drafts().size());

        // Pausing and resuming the tab refreshes its unpublished count to 2.
        tab.pause().resume();
        assertEquals("2", text(tab.get(), R.id.unpublished_number));
        click(tab.get(), R.id.unpublished_layout);
        Activity unpublished = open(tab.get());
        ListView list = (ListView) unpublished.findViewById(R.id.listView);
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.unpublished_text);
        // Part drafts are labelled in the unpublished list starting with "Part ".
        assertTrue(row.getText().toString().startsWith("Part "));
        list.performItemClick(null, 0, 0);

        hub = open(unpublished);
        // Row 0 resumes the first draft and sets the working index to 0; that draft's step 1 is
        // still unmarked.
        assertEquals(0, prefs().getInt("working_car_spec_index", -1));
        assertEquals(R.drawable.check, mark(hub, R.id.step2_image));
        assertEquals(R.drawable.dark_1, mark(hub, R.id.step1_image));
        click(hub, R.id.step2_layout);
        seller = open(hub);
        assertEquals("Ann Private", text(seller, R.id.name_data));
        type(seller, R.id.phone_data, "802-555-0199");
        // Done saves the new phone into draft 0 and leaves draft 1's print ad untouched.
        menu(seller, R.id.menu_item_done);
        close(seller);
        assertEquals(2, drafts().size());
        assertEquals("802-555-0199", ((PartSpec) drafts().get(0)).getContactPhone());
        assertEquals("Hubcaps", ((PartSpec) drafts().get(1)).getPrintDescription());
    }
    @Test
    public void stepsRefuseMissingRequiredFields() throws Exception {
        Activity hub = newPart(Robolectric.buildActivity(SellActivity.class).setup().get());
        // Preview stays disabled until step 1 is complete.
        assertFalse(shadowOf(hub).getOptionsMenu().findItem(R.id.menu_preview).isEnabled());

        click(hub, R.id.step1_layout);
        Activity desc = open(hub);
        // The description checks run in order: title, category, condition, price, location, PayPal
        // e-mail, shipping, description.
        refused(desc, "Title is required.");
        type(desc, R.id.title_data, "Hubcap set");
        refused(desc, "Category is required.");
        pick(desc, R.id.category_spinner, 3);
        refused(desc, "Condition is required.");
        pick(desc, R.id.condition_spinner, 1);
        refused(desc, "Price is required.");
        // OK on the missing-price alert opens the price screen, so setPrice can pick it up without
        // a click on the price row.
        ok();
        setPrice(desc, "80");
        refused(desc, "Location is required.");
        ok();
        setLocation(desc);
        click(desc, R.id.paypal_toggle);
        refused(desc, "Valid email address is required.");
        // An address without @ is refused the same way as a missing one.
        type(desc, R.id.paypal_email_data, "pay.example.com");
        refused(desc, "Valid email address is required.");
        type(desc, R.id.paypal_email_data, "pay@example.com");
        refused(desc, "Shipping is required.");
        ok();
        // OK on the missing-shipping alert likewise opened the shipping screen.
        Activity ship = open(desc);
        click(ship, R.id.cost_check);
        Activity cost = open(ship);
        type(cost, R.id.cost_data, "12");
        menu(cost, R.id.menu_item_done);
        // The cost editor requires a service and stays open without one.
        assertEquals("Service is required.", message());
        assertFalse(cost.isFinishing());
        pick(cost, R.id.service_spinner, 1);
        menu(cost, R.id.menu_item_done);
        close(cost);
        // Saving the cost adds one row to the shipping list.
        assertEquals(1, ((ListView) ship.findViewById(R.id.listView)).getAdapter().getCount());
        menu(ship, R.id.menu_item_done);
        close(ship);
        refused(desc, "Description is required.");
        type(desc, R.id.message, "Set of four.");
        click(desc, R.id.next_button);
        close(desc);

        Activity seller = open(hub);
        type(seller, R.id.name_data, "");
        // The seller checks run in order: name, phone, e-mail.
        refused(seller, "Name is required.");
        type(seller, R.id.name_data, "Ann Private");
        refused(seller, "Phone is required.");
        type(seller, R.id.phone_data, "802-555-0100");
        refused(seller, "Valid email address is required.");
        type(seller, R.id.email_data, "ann.private@example.com");
        click(seller, R.id.next_button);
        close(seller);
        Activity photo = open(hub);
        click(photo, R.id.btnGalleryPickMul);
        close(photo);
        Activity print = open(hub);
        // An empty print description is refused.
        refused(print, "Description is required.");
        print.onBackPressed();
        close(print);
        // After backing out, step 1 is checked and Preview is enabled.
        assertEquals(R.drawable.check, mark(hub, R.id.step1_image));
        assertTrue(shadowOf(hub).getOptionsMenu().findItem(R.id.menu_preview).isEnabled());
    }
    @Test
    public void refusedFailedOrUnpaidPaymentKeepsTheDraft() throws Exception {
        // A complete part draft with no seller contact, so the first payment attempt has no e-mail
        // to send.
        PartSpec spec = new PartSpec();
        spec.setPartTitle("Spinner hubcaps");
        spec.setCategoryName("Wheels & Tires");
        spec.setCategoryID("14");
        spec.setCondition(2);
        spec.getSpecPrice().setPrice("80");
        spec.getSpecLocation().setCity("Bennington");
        spec.getSpecLocation().setZip("05201");
        spec.getSpecLocation().setCountry("United States", "US");
        spec.setShipping(2);
        spec.setDescription("Set of four.");
        spec.setTitle();
        ArrayList<PartSpec> stored = new ArrayList<PartSpec>();
        stored.add(spec);
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(stored)).putInt("car_spec_count", 1).commit();
        Activity unpublished = Robolectric.buildActivity(UnpublishedActivity.class).setup().get();
        ((ListView) unpublished.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity hub = open(unpublished);

        // Payment before the seller step: the server refuses the part (no contact e-mail)
        click(hub, R.id.step5_layout);
        Activity pay = open(hub);
        assertTrue(message().startsWith("Sorry, we had trouble processing your order."));
        ok();
        close(pay);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // After the refusal the hub starts no further screen.
        assertNull(shadowOf(hub).getNextStartedActivity());

        click(hub, R.id.step2_layout);
        Activity seller = open(hub);
        fillSeller(seller);
        menu(seller, R.id.menu_item_done);
        close(seller);

        // The payment stand-in takes no payment: PayPal answers cancelled and nothing goes live
        click(hub, R.id.step5_layout);
        pay = open(hub);
        touch(pay, R.id.paypal_payment);
        close(pay);
        assertNull(shadowOf(hub).getNextStartedActivity());
        // A search for the title finds nothing, so the unpaid attempt published nothing.
        ArrayList<NameValuePair> q = new ArrayList<NameValuePair>();
        q.add(new BasicNameValuePair("adtypeFacet", "Parts for Sale"));
        q.add(new BasicNameValuePair("q", "spinner"));
        HMNSearch search = new HMNSearch(q);
        search.execute();
        assertEquals(0, search.totalCount);

        // Paid, but the server does not answer when the transaction is saved
        click(hub, R.id.step5_layout);
        pay = open(hub);
        PaidPayment.nonce = new PaymentMethodNonce("nonce-paid");
        touch(pay, R.id.paypal_payment);
        close(pay);
        String url = HMNConstants.API_URL;
        // Points API_URL at an address that does not answer only while the receipt opens, and
        // restores it right after.
        HMNConstants.API_URL = "http://localhost:1/";
        Activity thanks = open(hub);
        HMNConstants.API_URL = url;
        assertTrue(text(thanks, R.id.receipt).startsWith("Sorry, there is an error to process your request."));
        // The failed save keeps the draft, and back returns to a hub that is still open.
        assertEquals(1, drafts().size());
        thanks.onBackPressed();
        close(thanks);
        assertFalse(hub.isFinishing());
    }

    /** The part's hub for a stored draft, opened from the unpublished list. */
    private Activity draft(PartSpec spec) throws Exception {
        ArrayList<PartSpec> stored = new ArrayList<PartSpec>();
        stored.add(spec);
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(stored)).putInt("car_spec_count", 1).commit();
        Activity unpublished = Robolectric.buildActivity(UnpublishedActivity.class).setup().get();
        ((ListView) unpublished.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        return open(unpublished);
    }

    // Takes arguments in key, value pairs and needs an even count, since an odd count makes i + 1
    // run past the array.
    private static HashMap map(String... keysAndValues) {
        HashMap m = new HashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    // An applications entry with its make, display name and label set.
    private static HashMap make(String make, String name) {
        return map("make", make, "make_name", name, "mmy_label", name);
    }

    /** Ticks row 0 and binds its view to row 1, cancels, ticks row 2 and deletes; gives the rows left. */
    private static int tickCancelDelete(Activity a) {
        ListView rows = (ListView) a.findViewById(R.id.listView);
        menu(a, R.id.menu_item_edit);
        View view = rows.getAdapter().getView(0, null, rows);
        view.findViewById(R.id.checkBox).performClick();
        // Row 1 is drawn into row 0's recycled view and must not show row 0's tick.
        assertFalse(((CheckBox) rows.getAdapter().getView(1, view, rows).findViewById(R.id.checkBox)).isChecked());
        // Cancel drops the tick on row 0, so only row 2 is deleted and 2 of the 3 rows remain.
        menu(a, R.id.menu_item_cancel);
        menu(a, R.id.menu_item_edit);
        rows.getAdapter().getView(2, null, rows).findViewById(R.id.checkBox).performClick();
        menu(a, R.id.menu_item_delete);
        return rows.getAdapter().getCount();
    }

    @Test
    public void rowTicksAndOfflineMakeModelYear() throws Exception {
        PartSpec spec = new PartSpec();
        spec.setShipping(3);
        // Three costs and three makes give each list the three rows tickCancelDelete needs.
        spec.setShippingCost(new ArrayList(Arrays.asList(map("cost", "10"), map("cost", "20"), map("cost", "30"))));
        spec.setMMYList(new ArrayList(Arrays.asList(make("ford", "Ford"), make("dodge", "Dodge"), make("pontiac", "Pontiac"))));
        ((HashMap) spec.getMMYList().get(0)).put("end_year", "1968");
        Activity hub = draft(spec);
        click(hub, R.id.step1_layout);
        Activity desc = open(hub);
        click(desc, R.id.shipping_layout);
        Activity ship = open(desc);
        // Ticks follow their own rows and Cancel drops them; a cost without a service stays on back
        assertEquals(2, tickCancelDelete(ship));
        // Back with a cost but no service is refused; Cancel then discards the new cost.
        click(ship, R.id.add_more_button);
        Activity cost = open(ship);
        type(cost, R.id.cost_data, "15");
        cost.onBackPressed();
        assertEquals("Service is required.", message());
        assertFalse(cost.isFinishing());
        menu(cost, R.id.menu_item_cancel);
        close(cost);
        menu(ship, R.id.menu_item_done);
        close(ship);

        click(desc, R.id.ymm_layout);
        Activity list = open(desc);
        assertEquals(2, tickCancelDelete(list));
        // A saved end year can still be changed
        ListView rows = (ListView) list.findViewById(R.id.listView);
        rows.performItemClick(null, 0, 0);
        Activity mmy = open(list);
        // The end year field can still take focus, so it can be edited.
        assertTrue(mmy.findViewById(R.id.endyear_data).requestFocus());
        menu(mmy, R.id.menu_item_cancel);
        close(mmy);

        // Without the server an entry's editor closes and leaves the entry, and a new make offers
        // none of the previous make's models
        String url = HMNConstants.API_URL;
        HMNConstants.API_URL = "http://localhost:1/";
        // Opening an entry while offline shows the connection message and closes the editor,
        // leaving the entry as it was.
        rows.performItemClick(null, 0, 0);
        mmy = open(list);
        assertEquals("Please make sure you have an internet connection. ", message());
        ok();
        close(mmy);
        HMNConstants.API_URL = url;
        click(list, R.id.add_more_button);
        mmy = open(list);
        // Make 1 loads its models online; switching to make 2 offline fails, and the model list is
        // emptied instead of keeping make 1's models.
        pick(mmy, R.id.make_spinner, 1);
        HMNConstants.API_URL = "http://localhost:1/";
        pick(mmy, R.id.make_spinner, 2);
        HMNConstants.API_URL = url;
        assertEquals("Please make sure you have an internet connection. ", message());
        ok();
        assertEquals(0, ((Spinner) mmy.findViewById(R.id.model_spinner)).getAdapter().getCount());
        menu(mmy, R.id.menu_item_done);
        close(mmy);
        menu(list, R.id.menu_item_done);
        close(list);
        // Pontiac was deleted, so Ford and Dodge remain, and the new entry adds the make at
        // position 2 with no model.
        assertEquals("Ford, Dodge, Chevrolet", text(desc, R.id.mmy_data));
    }

    @Test
    public void offlineDescriptionRecreatedHubAndReceipt() throws Exception {
        PartSpec spec = new PartSpec();
        spec.setPartTitle("Spinner hubcaps");
        spec.setCategoryName("Wheels & Tires");
        spec.setCategoryID("14");
        spec.setCondition(2);
        spec.getSpecPrice().setPrice("80");
        spec.getSpecLocation().setCity("Bennington");
        spec.getSpecLocation().setZip("05201");
        spec.getSpecLocation().setCountry("United States", "US");
        spec.setShipping(2);
        spec.setDescription("Set of four.");
        Activity hub = draft(spec);

        // Without the server the description step says so and closes unsaved
        String url = HMNConstants.API_URL;
        // The description step needs the server when it opens; offline it shows the message and
        // closes without saving.
        HMNConstants.API_URL = "http://localhost:1/";
        click(hub, R.id.step1_layout);
        Activity desc = open(hub);
        HMNConstants.API_URL = url;
        assertEquals("Please make sure you have an internet connection. ", message());
        ok();
        close(desc);

        // The hub is recreated while the seller step is open and gets its result before its menu
        click(hub, R.id.step2_layout);
        Activity seller = open(hub);
        fillSeller(seller);
        menu(seller, R.id.menu_item_done);
        // A new hub built from the same intent is created and started, gets the seller result for
        // request code 3 before it resumes, and then stands in for the old hub.
        ActivityController<SellPartActivity> again = Robolectric.buildActivity(SellPartActivity.class, hub.getIntent()).create().start();
        shadowOf(again.get()).callOnActivityResult(3, Activity.RESULT_OK, shadowOf(seller).getResultIntent());
        again.resume().visible();
        hub = again.get();
        assertTrue(shadowOf(hub).getOptionsMenu().findItem(R.id.menu_preview).isEnabled());

        // A print ad in lines, each one word, is cut to the word budget
        click(hub, R.id.step3_layout);
        Activity photo = open(hub);
        click(photo, R.id.btnGalleryPickMul);
        close(photo);
        Activity print = open(hub);
        // Seventeen one-word lines go over the budget, so the counter shows 0.
        type(print, R.id.print_description, "Set\nof\nfour\nspinner\nhubcaps\nfor\nfifties\nFords\nand\nMercurys,\nall\nstraight\nwith\nno\ndents\nat\nall");
        assertEquals("0 words remaining", text(print, R.id.word_count));
        print.onBackPressed();
        close(print);

        // The receipt survives a rotation without recording the order twice
        click(hub, R.id.step5_layout);
        Activity pay = open(hub);
        PaidPayment.nonce = new PaymentMethodNonce("nonce-paid");
        touch(pay, R.id.paypal_payment);
        close(pay);
        // The receipt is built from the hub's next intent and recreated as on rotation;
        // transaction_count must still be 1.
        ActivityController<SpecPartThankyouActivity> thanks = Robolectric.buildActivity(SpecPartThankyouActivity.class, next(hub)).setup();
        thanks.recreate();
        assertTrue(text(thanks.get(), R.id.receipt).startsWith("Thank You! Your order has been processed."));
        assertEquals(1, prefs().getInt("transaction_count", 0));
    }
}
