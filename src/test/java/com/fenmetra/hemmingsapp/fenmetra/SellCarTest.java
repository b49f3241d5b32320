/*
 * Drives the car side of the sell flow under Robolectric against the API server from the base
 * class. It covers the sell tab's counts and prices, the hub's steps from make/model/year through
 * seller, photo, print ad, preview and payment, and the receipt. Drafts live in preferences under
 * car_spec_list as a serialized list of ClassifiedSpec. car_spec_count and working_car_spec_index
 * say how many drafts exist and which one the hub edits. openDraft seeds one complete draft and
 * resumes it through UnpublishedActivity, so most tests start from that hub. The static
 * PaidPayment.nonce decides whether a payment goes through, and the @After method clears it.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.braintreepayments.api.PaidPayment;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.view.CardForm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The sell tab, the car listing's steps, its payment and receipt, dealer publishing, package prices. */
@Config(shadows = {PaidPayment.Card.class, PaidPayment.PayPal.class}, instrumentedPackages = "com.braintreepayments.api")
public class SellCarTest extends ApiServerTestBase {

    // Runs after every test because the nonce is static: a paid nonce left by one test would let
    // the next test's card or PayPal step succeed.
    @After
    public void unpaid() {
        PaidPayment.nonce = null;
    }

    // Presses the latest alert's positive button and then lets queued work run, so the screen's
    // reaction to the dismissal is finished before the next assertion.
    private static void clickDialogOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private ClassifiedSpec draft() {
        // Expects car_spec_list to be present and its first entry to be a ClassifiedSpec; the
        // casts fail otherwise.
        return (ClassifiedSpec) ((List) ObjectSerializer.deserialize(prefs().getString("car_spec_list", ""))).get(0);
    }

    /** Keeps a whole car draft (seller contact optional) and resumes it from the unpublished list. */
    private Activity openDraft(boolean withSeller) throws Exception {
        // Fills every field the hub's first step needs, so step 1 opens already checked;
        // stepsWaitForWhatPaymentAndPreviewRead later sets category to 0 to uncheck it.
        ClassifiedSpec s = new ClassifiedSpec();
        s.setAdtype("carsforsale");
        s.setMMY("1969", "chevrolet", "Chevrolet", "camaro", "Camaro");
        s.getSpecPrice().setPrice("18500");
        s.getSpecLocation().setCountry("United States", "US");
        s.getSpecLocation().setState("New York", "NY");
        s.getSpecLocation().setCity("Albany");
        s.getSpecLocation().setZip("12207");
        s.setCategory(3);
        s.setCondition(2);
        s.setDescription("Rally Sport, 350 V8.");
        // Without contact details the draft still opens; the dealer test relies on this to fill
        // the seller step only after signing in.
        if (withSeller) {
            s.setContactName("Ann Private");
            s.setContactPhone("518-555-0100");
            s.setContactEmail("ann.private@example.com");
        }
        s.setPrintDescription("Rally Sport, 350 V8, 4-speed.", 5);
        ArrayList list = new ArrayList();
        list.add(s);
        // Count 1 matches the one-entry list, so the unpublished screen and the sell tab agree;
        // commit writes synchronously, so the activity built next already sees the draft.
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(list)).putInt("car_spec_count", 1).commit();
        Activity unpublished = Robolectric.buildActivity(UnpublishedActivity.class).setup().get();
        idle();
        ListView lv = unpublished.findViewById(R.id.listView);
        // Clicking row 0 resumes that draft, and the screen it starts is returned as the car hub.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        return open(unpublished);
    }

    private Activity openCardForm(Activity pay) throws Exception {
        // The card button on the payment screen starts the card form, which is what the caller
        // gets back.
        touch(pay, R.id.cc_payment);
        return open(pay);
    }

    // Relies on the form's first four children being number, expiry, CVV and postal code, in that
    // order; the GO action from the fourth field submits the form the way the keyboard would.
    private static void submitCard(Activity cc, String number, String expiry, String cvv, String zip) {
        CardForm form = cc.findViewById(R.id.card_form);
        String[] values = { number, expiry, cvv, zip };
        for (int i = 0; i < 4; i++) {
            ((EditText) form.getChildAt(i)).setText(values[i]);
        }
        ((EditText) form.getChildAt(3)).onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    @Test
    public void sellTabStartsListingsAndOpensDraftsAndPublished() throws Exception {
        // One unpublished draft, and car and part transaction counts of 2 and 1, which the tab
        // shows added together as 3 published; the working index of 2 lets the test see it being
        // reset.
        prefs().edit().putInt("working_car_spec_index", 2).putInt("car_spec_count", 1)
                .putInt("car_transaction_count", 2).putInt("part_transaction_count", 1).commit();
        Activity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
        shadowOf(browse).clickMenuItem(R.id.action_sell);
        Activity sell = open(browse);
        assertEquals("sell", prefs().getString("active_task", ""));
        // The stored package prices are plain numbers, and the tab adds the dollar sign: 99.95 is
        // shown as $99.95.
        assertEquals("$99.95", text(sell, R.id.sell_car_price));
        assertEquals("$4.99", text(sell, R.id.sell_part_price));
        assertEquals("1", text(sell, R.id.unpublished_number));
        assertEquals("3", text(sell, R.id.published_number));

        sell.findViewById(R.id.sell_car_layout).performClick();
        Intent car = shadowOf(sell).getNextStartedActivity();
        assertEquals(SellCarActivity.class.getName(), car.getComponent().getClassName());
        assertEquals("carsforsale", ((ClassifiedSpec) car.getBundleExtra("params").getSerializable("spec")).getAdType());
        // Starting a new car listing resets working_car_spec_index to -1, so the hub makes a new
        // draft instead of editing the one at index 2.
        assertEquals(-1, prefs().getInt("working_car_spec_index", 0));

        // Put back to 2 so the part button's own reset to -1 can be seen.
        prefs().edit().putInt("working_car_spec_index", 2).commit();
        sell.findViewById(R.id.sell_part_layout).performClick();
        Intent part = shadowOf(sell).getNextStartedActivity();
        assertEquals(SellPartActivity.class.getName(), part.getComponent().getClassName());
        assertTrue(part.getBundleExtra("params").getSerializable("spec") instanceof PartSpec);
        assertEquals(-1, prefs().getInt("working_car_spec_index", 0));

        sell.findViewById(R.id.unpublished_layout).performClick();
        assertEquals(UnpublishedActivity.class.getName(), shadowOf(sell).getNextStartedActivity().getComponent().getClassName());
        sell.findViewById(R.id.published_layout).performClick();
        assertEquals(PublishedActivity.class.getName(), shadowOf(sell).getNextStartedActivity().getComponent().getClassName());

        // Switching to the story tab also moves active_task from sell to story.
        shadowOf(sell).clickMenuItem(R.id.action_story);
        assertEquals(StoryActivity.class.getName(), shadowOf(sell).getNextStartedActivity().getComponent().getClassName());
        assertEquals("story", prefs().getString("active_task", ""));
    }

    @Test
    public void carStepsChainFromDescriptionToPayment() throws Exception {
        Activity sell = Robolectric.buildActivity(SellActivity.class).setup().get();
        sell.findViewById(R.id.sell_car_layout).performClick();
        Activity hub = open(sell);
        // A new draft shows the dark_1 mark on step 1 until all of its fields are filled.
        assertEquals(R.drawable.dark_1, mark(hub, R.id.step1_image));

        hub.findViewById(R.id.mmy_layout).performClick();
        Activity mmy = open(hub);
        // A two-digit year is widened: 67 becomes 1967, and position 1 in the make and model lists
        // gives Ford and Mustang here.
        type(mmy, R.id.year_data, "67");
        ((Spinner) mmy.findViewById(R.id.make_spinner)).setSelection(1);
        idle();
        ((Spinner) mmy.findViewById(R.id.model_spinner)).setSelection(1);
        idle();
        shadowOf(mmy).clickMenuItem(R.id.menu_item_done);
        close(mmy);
        assertEquals("1967 Ford Mustang", text(hub, R.id.mmy_data));

        hub.findViewById(R.id.detail_layout).performClick();
        Activity detail = open(hub);
        type(detail, R.id.mileage_data, "52000");
        type(detail, R.id.extcolor_data, "Red");
        shadowOf(detail).clickMenuItem(R.id.menu_item_done);
        close(detail);
        // The summary joins transmission, mileage and exterior colour; Automatic appears even
        // though no transmission was chosen.
        assertEquals("Automatic 52000 Red", text(hub, R.id.detail_data));

        hub.findViewById(R.id.price_layout).performClick();
        Activity price = open(hub);
        type(price, R.id.price_data, "25000");
        price.findViewById(R.id.price_obo).performClick();
        shadowOf(price).clickMenuItem(R.id.menu_item_done);
        close(price);
        // 25000 is shown with a thousands separator, and the OBO toggle appends OBO.
        assertEquals("$25,000 OBO", text(hub, R.id.price_data));

        hub.findViewById(R.id.location_layout).performClick();
        Activity location = open(hub);
        ((Spinner) location.findViewById(R.id.state_spinner)).setSelection(Arrays.asList(HMNConstants.US_STATE_CODES).indexOf("NY"));
        idle();
        type(location, R.id.city_data, "Albany");
        type(location, R.id.zip_data, "12207");
        shadowOf(location).clickMenuItem(R.id.menu_item_done);
        close(location);
        assertEquals("Albany, NY", text(hub, R.id.location_data));

        ((Spinner) hub.findViewById(R.id.category_spinner)).setSelection(3);
        idle();
        ((Spinner) hub.findViewById(R.id.condition_spinner)).setSelection(2);
        idle();
        type(hub, R.id.description_data, "Numbers-matching 289, new paint.");
        // Category, condition and description complete step 1, so its mark changes from dark_1 to
        // check.
        assertEquals(R.drawable.check, mark(hub, R.id.step1_image));
        // The hub writes the draft to preferences as the fields change, so it can be read back
        // while the hub is still open.
        ClassifiedSpec kept = draft();
        assertEquals("1967 Ford Mustang", kept.getMMYLabel());
        assertEquals(3, kept.getCategory());
        assertEquals(2, kept.getCondition());

        // From step 2 on, the steps chain: each Next finishes its screen, and the hub opens the
        // following step, in the order seller, photo, print ad, preview, payment.
        hub.findViewById(R.id.step2_layout).performClick();
        Activity seller = open(hub);
        type(seller, R.id.name_data, "Ann Private");
        type(seller, R.id.phone_data, "518-555-0100");
        type(seller, R.id.email_data, "ann.private@example.com");
        seller.findViewById(R.id.next_button).performClick();
        close(seller);
        Activity photo = open(hub);
        photo.findViewById(R.id.btnGalleryPickMul).performClick();
        close(photo);
        Activity print = open(hub);
        type(print, R.id.print_description, "Red, 4-speed, runs great.");
        print.findViewById(R.id.next_button).performClick();
        close(print);
        Activity preview = open(hub);
        assertEquals("1967 Ford Mustang", text(preview, R.id.ymm));
        assertEquals("Numbers-matching 289, new paint.", text(preview, R.id.description_data));
        preview.findViewById(R.id.next_button).performClick();
        close(preview);

        // A private seller's preview leads to payment, whereas in the dealer test the preview
        // publishes directly.
        Activity pay = open(hub);
        assertTrue(pay instanceof SpecPaymentActivity);
        assertEquals("Classified Ad deluxe Package", text(pay, R.id.listing_title));
        assertEquals("99.95", text(pay, R.id.listing_price));
        // Reaching payment creates a cart id; a later attempt on the same draft reuses it, as
        // unpaidAnswersLeaveTheListingUnpaid checks.
        assertTrue(prefs().getString("car_spec_cart_uid", "").length() > 0);
        assertEquals("Red, 4-speed, runs great.", draft().getPrintDescription());
        assertEquals("ann.private@example.com", draft().getContactEmail());
        // The count is still one, so the chain changed the existing draft without adding a new
        // one.
        assertEquals(1, prefs().getInt("car_spec_count", 0));
    }

    @Test
    public void newCarsPrintAdFirstKeepsTheOtherDrafts() throws Exception {
        // With one draft stored, a new car listing starts and writes its print ad from step 4
        // before any other step.
        openDraft(true);
        Activity sell = Robolectric.buildActivity(SellActivity.class).setup().get();
        sell.findViewById(R.id.sell_car_layout).performClick();
        Activity hub = open(sell);
        hub.findViewById(R.id.step4_layout).performClick();
        Activity print = open(hub);
        type(print, R.id.print_description, "Red, 4-speed, runs great.");
        print.findViewById(R.id.next_button).performClick();
        close(print);

        Activity unpublished = Robolectric.buildActivity(UnpublishedActivity.class).setup().get();
        // The new listing is added after the stored one: the list has two rows, and the working
        // index points at the new draft at position 1.
        assertEquals(2, ((ListView) unpublished.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals(1, prefs().getInt("working_car_spec_index", -1));
    }

    @Test
    public void paidCardPaymentShowsReceiptAndPublishes() throws Exception {
        Activity hub = openDraft(true);
        hub.findViewById(R.id.step5_layout).performClick();
        Activity pay = open(hub);
        Activity cc = openCardForm(pay);
        // Set before the card is submitted, so the card shadow reports a completed payment.
        PaidPayment.nonce = new PaymentMethodNonce("nonce-paid-1");
        submitCard(cc, "4111 1111 1111 1111", "12/40", "123", "12207");
        close(cc);
        close(pay);

        // The receipt survives a rotation without recording the order twice
        Intent receiptIntent = next(hub);
        // Builds the receipt from the intent the hub started and recreates it; the transactions
        // list below must still hold exactly one order.
        ActivityController<SpecCarThankyouActivity> receiptScreen = Robolectric.buildActivity(SpecCarThankyouActivity.class, receiptIntent).setup();
        receiptScreen.recreate();
        Activity thanks = receiptScreen.get();
        String receipt = text(thanks, R.id.receipt);
        assertTrue(receipt, receipt.startsWith("Dear Ann Private,"));
        // T1 is the order number the server returns for the first order.
        assertTrue(receipt.contains("Your order number is T1"));
        assertTrue(receipt.contains("your email address ann.private@example.com"));
        assertEquals(1, ((List) ObjectSerializer.deserialize(prefs().getString("transactions", ""))).size());
        HashMap tx = (HashMap) ((List) ObjectSerializer.deserialize(prefs().getString("transactions", ""))).get(0);
        assertEquals("Classified", tx.get("obj_type"));
        // The published listing is stored asynchronously, so the test waits for car_transactions
        // and then checks it has the same id as the order.
        waitFor(() -> prefs().getString("car_transactions", "").length() > 0);
        HashMap live = (HashMap) ((List) ObjectSerializer.deserialize(prefs().getString("car_transactions", ""))).get(0);
        assertEquals(tx.get("id"), live.get("id"));
        assertEquals("1", live.get("is_web"));

        shadowOf(thanks).clickMenuItem(R.id.menu_item_done);
        // Done sends back no payment id, and it removes the draft list and the cart id and resets
        // the working index.
        assertNull(shadowOf(thanks).getResultIntent().getBundleExtra("params").getString("payment_id"));
        assertFalse(prefs().contains("car_spec_list"));
        assertFalse(prefs().contains("car_spec_cart_uid"));
        assertEquals(-1, prefs().getInt("working_car_spec_index", 0));
        // Passing the receipt's result to the hub makes the hub finish too.
        shadowOf(hub).receiveResult(receiptIntent, shadowOf(thanks).getResultCode(), shadowOf(thanks).getResultIntent());
        idle();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void dealerPublishesFromPreviewAndSyncsListings() throws Exception {
        // This draft has no seller contact; signing in from the seller step turns the preview's
        // button into Publish.
        Activity hub = openDraft(false);
        hub.findViewById(R.id.step2_layout).performClick();
        Activity seller = open(hub);
        seller.findViewById(R.id.login_button).performClick();
        Activity signin = open(seller);
        type(signin, R.id.email_data, "owner@vintagemotors.example");
        type(signin, R.id.password_data, "dealer1");
        signin.findViewById(R.id.sign_in_button).performClick();
        idle();
        // The sign-in screen finishes on success, leaving the seller screen underneath to be
        // filled.
        assertTrue(signin.isFinishing());
        type(seller, R.id.name_data, "Bob Grant");
        type(seller, R.id.phone_data, "518-555-0177");
        type(seller, R.id.email_data, "sales@vintagemotors.example");
        seller.findViewById(R.id.next_button).performClick();
        close(seller);
        Activity photo = open(hub);
        photo.findViewById(R.id.btnGalleryPickMul).performClick();
        close(photo);

        Activity preview = open(hub);
        assertTrue(preview instanceof SpecCarPreviewActivity);
        assertEquals("Publish", text(preview, R.id.next_button));
        preview.findViewById(R.id.next_button).performClick();
        // Publishing removes the draft list right away, before the preview closes.
        assertFalse(prefs().contains("car_spec_list"));
        close(preview);
        assertTrue(hub.isFinishing());
        // Waits until the synced listings include one whose ymmb shows the draft's year, make and
        // model.
        waitFor(() -> String.valueOf(ObjectSerializer.deserialize(prefs().getString("car_transactions", ""))).contains("ymmb=1969 Chevrolet Camaro"));
        assertEquals(5, prefs().getInt("car_transaction_count", 0));
    }

    @Test
    public void packagePricesSyncAtStartAndShowOnSellScreens() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity fetches both package prices at start; waiting for both keys avoids reading
        // one before the other has arrived.
        waitFor(() -> prefs().contains("cars_pkg_price") && prefs().contains("parts_pkg_price"));
        assertEquals("99.95", prefs().getString("cars_pkg_price", ""));
        assertEquals("4.99", prefs().getString("parts_pkg_price", ""));
        shadowOf(main).clickMenuItem(R.id.action_sell);
        Activity sell = open(main);
        assertEquals("$99.95", text(sell, R.id.sell_car_price));
        sell.findViewById(R.id.sell_car_layout).performClick();
        Activity hub = open(sell);
        // The car hub's title includes the car package price as well.
        assertTrue(text(hub, R.id.sellcar_title).contains("A listing is $99.95."));
    }

    @Test
    public void stepsWaitForWhatPaymentAndPreviewRead() throws Exception {
        // Category 0 counts as unset: step 1 goes back to dark_1, and the stored draft follows it.
        Activity hub = openDraft(true);
        ((Spinner) hub.findViewById(R.id.category_spinner)).setSelection(0);
        idle();
        assertEquals(R.drawable.dark_1, mark(hub, R.id.step1_image));
        assertEquals(0, draft().getCategory());
        hub.findViewById(R.id.step5_layout).performClick();
        // With step 1 incomplete, neither the payment step nor the preview menu starts anything.
        assertNull(shadowOf(hub).getNextStartedActivity());
        shadowOf(hub).clickMenuItem(R.id.menu_preview);
        assertNull(shadowOf(hub).getNextStartedActivity());

        hub.findViewById(R.id.step2_layout).performClick();
        Activity seller = open(hub);
        type(seller, R.id.name_data, "");
        seller.findViewById(R.id.next_button).performClick();
        // The name is checked before the e-mail; each refusal is an alert that has to be dismissed
        // before the next try.
        assertEquals("Name is required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialogOk();
        type(seller, R.id.name_data, "Ann Private");
        type(seller, R.id.email_data, "");
        seller.findViewById(R.id.next_button).performClick();
        assertEquals("Valid email address is required.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialogOk();
        // After both refusals the seller screen is still open.
        assertFalse(seller.isFinishing());
    }

    @Test
    public void unpaidAnswersLeaveTheListingUnpaid() throws Exception {
        Activity hub = openDraft(true);
        hub.findViewById(R.id.step5_layout).performClick();
        Activity pay = open(hub);
        Activity cc = openCardForm(pay);
        // A refused card keeps the card screen open and sends nothing back
        submitCard(cc, "4111 1111 1111 1112", "12/20", "12", "");
        assertFalse(cc.isFinishing());
        assertNull(shadowOf(cc).getResultIntent());

        // A valid card with no nonce set is accepted by the form but not paid, so the receipt
        // shows the error and no transaction is recorded.
        submitCard(cc, "4111111111111111", "12/40", "123", "12207");
        close(cc);
        close(pay);
        Activity thanks = open(hub);
        assertTrue(text(thanks, R.id.receipt).startsWith("Sorry, there is an error to process your request."));
        assertFalse(prefs().contains("transactions"));
        // Backing out of the error receipt returns to a hub that is still open, with the draft
        // unchanged.
        thanks.onBackPressed();
        close(thanks);
        assertFalse(hub.isFinishing());
        assertEquals(1, prefs().getInt("car_spec_count", 0));
        assertEquals("Rally Sport, 350 V8.", draft().getOnLineDescription());

        // Paying again resumes the same unpaid cart; PayPal is cancelled.
        String cart = prefs().getString("car_spec_cart_uid", "");
        hub.findViewById(R.id.step5_layout).performClick();
        pay = open(hub);
        // The cart id from the first attempt is still the one in use.
        assertEquals(cart, prefs().getString("car_spec_cart_uid", ""));
        touch(pay, R.id.paypal_payment);
        // PayPal with no nonce finishes the payment screen as cancelled, and the hub stays open.
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        close(pay);
        assertFalse(hub.isFinishing());
    }

    @Test
    public void failedSavesKeepTheDraft() throws Exception {
        // Signs in first and then stops the server, so saving the order fails when payment or
        // publishing is tried.
        Activity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        type(signin, R.id.email_data, "desk@ridgeauctions.example");
        type(signin, R.id.password_data, "auction1");
        signin.findViewById(R.id.sign_in_button).performClick();
        idle();
        Activity hub = openDraft(true);
        server.stop();

        hub.findViewById(R.id.step5_layout).performClick();
        Activity pay = open(hub);
        assertEquals("Sorry, we had trouble processing your order. Access your saved draft through the Unpublished Listings screen.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        clickDialogOk();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
        // The cancelled payment result carries step2 set to 1 in its params.
        assertEquals("1", shadowOf(pay).getResultIntent().getBundleExtra("params").getString("step2"));
        close(pay);

        shadowOf(hub).clickMenuItem(R.id.menu_preview);
        Activity preview = open(hub);
        preview.findViewById(R.id.next_button).performClick();
        assertEquals("Sorry, we had trouble processing your order. Access your saved draft through the Unpublished Listings screen.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The preview stays open while the error alert shows, and it is cancelled only after OK.
        assertFalse(preview.isFinishing());
        clickDialogOk();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
        close(preview);
        assertFalse(hub.isFinishing());
        assertEquals(1, prefs().getInt("car_spec_count", 0));
        // Both failures leave the single draft stored at working index 0.
        assertEquals(0, prefs().getInt("working_car_spec_index", -1));
        // Starts the server again, because later tests use the shared server field.
        server = stubs.api.ApiServer.start(0);
    }

    @Test
    public void failedReceiptsMenuKeepsTheListing() throws Exception {
        // Without a nonce the card is not charged, and Done on the error receipt answers
        // RESULT_CANCELED, so the hub and its draft remain.
        Activity hub = openDraft(true);
        hub.findViewById(R.id.step5_layout).performClick();
        Activity pay = open(hub);
        Activity cc = openCardForm(pay);
        submitCard(cc, "4111111111111111", "12/40", "123", "12207");
        close(cc);
        close(pay);
        Activity thanks = open(hub);
        shadowOf(thanks).clickMenuItem(R.id.menu_item_done);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(thanks).getResultCode());
        close(thanks);
        assertFalse(hub.isFinishing());
        assertEquals(1, prefs().getInt("car_spec_count", 0));
    }

    @Test
    public void makeAndModelListsThatFailToLoadKeepNoOldModel() throws Exception {
        Activity hub = openDraft(true);
        hub.findViewById(R.id.mmy_layout).performClick();
        Activity mmy = open(hub);
        // The server is stopped only after the make/model screen has opened, so just the lists
        // loaded after a new make choice fail.
        server.stop();
        ((Spinner) mmy.findViewById(R.id.make_spinner)).setSelection(1);
        idle();
        // When the models fail to load the spinner is empty; it does not keep the draft's old
        // Camaro.
        assertEquals(0, ((Spinner) mmy.findViewById(R.id.model_spinner)).getCount());
        shadowOf(mmy).clickMenuItem(R.id.menu_item_done);
        close(mmy);
        // Done keeps the year and the new make with no model, which gives 1969 Ford.
        assertEquals("1969 Ford", text(hub, R.id.mmy_data));

        hub.findViewById(R.id.mmy_layout).performClick();
        mmy = open(hub);
        // Reopened while the server is still stopped, the make list is empty, and Done leaves the
        // saved label as it was.
        assertEquals(0, ((Spinner) mmy.findViewById(R.id.make_spinner)).getCount());
        shadowOf(mmy).clickMenuItem(R.id.menu_item_done);
        close(mmy);
        assertEquals("1969 Ford", text(hub, R.id.mmy_data));
        server = stubs.api.ApiServer.start(0);
    }

    @Test
    public void clearedPriceAndLineSplitPrintAdCanBeEdited() throws Exception {
        Activity hub = openDraft(true);
        hub.findViewById(R.id.price_layout).performClick();
        Activity price = open(hub);
        EditText field = price.findViewById(R.id.price_data);
        field.requestFocus();
        // Clearing the field and sending DONE must not stop the screen from taking a new amount;
        // 21000 then shows as $21,000 without OBO.
        field.setText("");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.requestFocus();
        field.setText("21000");
        shadowOf(price).clickMenuItem(R.id.menu_item_done);
        close(price);
        assertEquals("$21,000", text(hub, R.id.price_data));

        hub.findViewById(R.id.step4_layout).performClick();
        Activity print = open(hub);
        // Forty one-word lines use up the word budget, so line breaks count as word separators and
        // the counter reaches 0.
        type(print, R.id.print_description, String.join("\n", Collections.nCopies(40, "Red")));
        assertEquals("0 words remaining", text(print, R.id.word_count));
    }

    // Starts the location screen directly, with the SpecLocation under spec_location inside the
    // params bundle.
    private static Activity openLocation(SpecLocation where) {
        Bundle b = new Bundle();
        b.putSerializable("spec_location", where);
        Activity loc = start(SpecCarLocationActivity.class, new Intent().putExtra("params", b));
        idle();
        return loc;
    }

    private static String country(Activity loc) {
        // The country spinner holds names, so the selected item is the country's name.
        return (String) ((Spinner) loc.findViewById(R.id.country_spinner)).getSelectedItem();
    }

    @Test
    public void locationFollowsTheChosenAndStoredCountry() throws Exception {
        SpecLocation abroad = new SpecLocation();
        abroad.setCountry("Germany", "DE");
        Activity loc = openLocation(abroad);
        ((Spinner) loc.findViewById(R.id.country_spinner)).setSelection(0);
        idle();
        assertEquals(View.VISIBLE, loc.findViewById(R.id.state_layout).getVisibility());
        ((Spinner) loc.findViewById(R.id.state_spinner)).setSelection(Arrays.asList(HMNConstants.US_STATE_CODES).indexOf("NY"));
        idle();
        shadowOf(loc).clickMenuItem(R.id.menu_item_done);
        SpecLocation back = (SpecLocation) shadowOf(loc).getResultIntent().getBundleExtra("params").getSerializable("spec_location");
        assertEquals("US NY", back.getCountryCode() + " " + back.getStateCode());

        // The account's country has no states but the account holds one
        HashMap user = new HashMap();
        user.put("user_country_name", "Germany");
        user.put("user_country_code", "DE");
        user.put("user_state_name", "Bavaria");
        user.put("user_state_code", "BY");
        prefs().edit().putString("user_info_obj", ObjectSerializer.serialize(user)).commit();
        // With Germany as the account's country, an empty location opens on Germany.
        assertEquals("Germany", country(openLocation(new SpecLocation())));

        // The device's location, in a country other than the first
        prefs().edit().remove("user_info_obj").putBoolean("is_current_location", true).putString("user_location_country", "Canada")
                .putString("user_location_state", "Ontario").putString("user_location_city", "Toronto").putString("user_location_zip", "M5V 2T6").commit();
        // With no account and the current-location flag set, the country follows the device's
        // country.
        assertEquals("Canada", country(openLocation(new SpecLocation())));
    }
}
