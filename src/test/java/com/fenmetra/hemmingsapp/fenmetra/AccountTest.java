/*
 * Drives the sign-in, registration, password reset, sign-out, settings and contact-support screens
 * against the API server that ApiServerTestBase starts fresh for each test, and checks what each
 * flow leaves in the "hmn" shared preferences and on screen. The helpers build on one another:
 * next finds the intent that a view's click or touch starts, signinScreen reaches the sign-in
 * screen through the settings screen, signin fills that screen in and submits it, and signedIn
 * skips the screens by storing a real login result directly. Background syncs are awaited with
 * waitForPref or waitFor, which keep running the main looper until a preference appears or a
 * condition holds. Tests read the stored account back through user(), which goes through
 * HMNUtil.getUserInfo.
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
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign in, register, reset password, sign out, settings, contact support and the account sync. */
public class AccountTest extends ApiServerTestBase {

    /** The intent the caller's view sends when clicked (or, for touch listeners, touched). */
    private static Intent next(Activity caller, int id) {
        View v = caller.findViewById(id);
        // performClick returns true only when a click listener ran, so a false result means the
        // view reacts to touches instead, and a single ACTION_DOWN event at 0,0 is sent to it.
        if (!v.performClick()) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        }
        // The base next idles the main looper first, so the click handler's startActivity has run,
        // and then pops the intent from the shadow's queue, which means a second call does not see
        // the same intent again.
        return next(caller);
    }

    /**
     * String.valueOf turns an unset error into the text "null", so a missing error fails the
     * equality check with a readable value instead of throwing.
     */
    private static String error(Activity a, int id) {
        return String.valueOf(((EditText) a.findViewById(id)).getError());
    }

    private static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The idle lets the work posted by the button's handler, such as finishing or starting a
     * screen, run before the caller asserts on it.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * The stored account map is read fresh on every call, so a read after a sync sees whatever the
     * sync wrote.
     */
    private HashMap user() {
        return HMNUtil.getUserInfo(context());
    }

    /**
     * Posts email and pass to user/login directly and takes the first element of the result list
     * as the account map. It is used both to seed signedIn and to prove that a newly registered
     * account can log in.
     */
    private static HashMap login(String email, String pass) {
        ArrayList<NameValuePair> p = new ArrayList<NameValuePair>();
        p.add(new BasicNameValuePair("email", email));
        p.add(new BasicNameValuePair("pass", pass));
        return (HashMap) new HMNLogin("user/login", p).execute().get(0);
    }

    /** Stores a login as the sign-in screen does. */
    private void signedIn(String email, String pass) {
        // commit writes synchronously, so a screen started on the next line already sees the
        // account and the logged-in flag.
        prefs().edit().putString("user_info_obj", ObjectSerializer.serialize(login(email, pass)))
                .putBoolean("is_logged_in", true).commit();
    }

    /** The sign-in screen as the settings screen opens it when signed out. */
    private ActivityController<SigninActivity> signinScreen() {
        // The settings screen is started without an intent; while signed out, its account row
        // leads to the sign-in screen.
        SettingActivity setting = start(SettingActivity.class, null);
        // The controller is returned rather than the activity, so registerCreatesAccountAndSignsIn
        // can pause and resume the sign-in screen afterwards.
        return Robolectric.buildActivity(SigninActivity.class, next(setting, R.id.account_layout)).setup();
    }

    private SigninActivity signin(String email, String pass) {
        SigninActivity a = signinScreen().get();
        type(a, R.id.email_data, email);
        type(a, R.id.password_data, pass);
        // click idles the looper once; the screen is returned so callers can check whether it
        // finished.
        click(a, R.id.sign_in_button);
        return a;
    }

    /**
     * Waits only for the key to exist, not for any particular value; waitFor polls every 20 ms for
     * up to 10 s and fails with "timed out" after that.
     */
    private void waitForPref(final String key) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().contains(key);
            }
        });
    }

    @Test
    public void signInStoresAccountAndSyncs() throws Exception {
        SigninActivity a = signin("ann.private@example.com", "classic1");
        assertTrue(a.isFinishing());
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertEquals("UIN-1001-ANN", user().get("UIN"));
        assertEquals("Bennington", user().get("user_city"));
        assertEquals("Ann Lee", user().get("user_full_name"));
        // The counts and transactions are written by a sync that runs after sign-in, so each key
        // is awaited before its count is read; reading them earlier would race that sync.
        waitForPref("favorite_count");
        waitForPref("savedsearch_count");
        waitForPref("car_transactions");
        assertEquals(2, prefs().getInt("savedsearch_count", 0));
        assertEquals(3, prefs().getInt("car_transaction_count", 0));
    }

    @Test
    public void dealerAndAuctionSignInKeepTheirBlock() throws Exception {
        // A dealer login stores the dealer block's id, contact email and ad limit, so the stored
        // email differs from the one that was typed.
        signin("owner@vintagemotors.example", "dealer1");
        assertEquals("7", user().get("dealer_id"));
        assertEquals("sales@vintagemotors.example", user().get("email"));
        assertEquals("50", user().get("ad_limit"));
        waitForPref("car_transactions");
        assertEquals(4, prefs().getInt("car_transaction_count", 0));

        // Preferences are cleared between the two sign-ins so that waitForPref really waits for
        // the auction sync and no dealer keys are left over.
        prefs().edit().clear().commit();
        signin("desk@ridgeauctions.example", "auction1");
        assertEquals("12", user().get("auction_id"));
        assertEquals("bids@ridgeauctions.example", user().get("email"));
        assertNull(user().get("dealer_id"));
        assertNull(user().get("ad_limit"));
        waitForPref("car_transactions");
        assertEquals(3, prefs().getInt("car_transaction_count", 0));
    }

    @Test
    public void signInRejects() {
        SigninActivity a = signinScreen().get();
        // The checks run locally in a fixed order, each stopping the attempt: the email format
        // first, then the password's minimum length of 5, then its allowed characters.
        type(a, R.id.email_data, "ann.private");
        type(a, R.id.password_data, "classic1");
        click(a, R.id.sign_in_button);
        assertEquals("Valid email is required.", error(a, R.id.email_data));
        type(a, R.id.email_data, "ann.private@example.com");
        // "abc" has 3 characters, below the minimum of 5.
        type(a, R.id.password_data, "abc");
        click(a, R.id.sign_in_button);
        assertEquals("Password must be 5 characters or longer.", error(a, R.id.password_data));
        // The hyphen is the only character outside letters, digits and underscore.
        type(a, R.id.password_data, "classic-1");
        click(a, R.id.sign_in_button);
        assertEquals("You may only use upper or lower case letters, numbers or _ (underscore) for password.",
                error(a, R.id.password_data));
        // Field errors alone never produce a dialog; a dialog appears only once a request has
        // reached the server.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // This password passes every local check, so the server's rejection is what produces the
        // dialog.
        type(a, R.id.password_data, "classic2");
        click(a, R.id.sign_in_button);
        assertEquals("Please enter valid email address and password.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);

        // For an account with no password set, the dialog's positive button sends the user on to
        // the reset screen.
        type(a, R.id.email_data, "dan.nopass@example.com");
        click(a, R.id.sign_in_button);
        assertEquals("Your password has not been set. Please setup your password.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ResetPwdActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // no answer at all: the connection message, and the screen stays
        HMNConstants.API_URL = "http://localhost:1/";
        // The URL change lasts only for this test, because startServer sets HMNConstants.API_URL
        // again before each test.
        type(a, R.id.email_data, "ann.private@example.com");
        type(a, R.id.password_data, "classic1");
        click(a, R.id.sign_in_button);
        assertEquals("Please make sure you have an internet connection. ", dialogText());
        assertFalse(a.isFinishing());
        assertFalse(prefs().getBoolean("is_logged_in", false));
    }

    @Test
    public void registerCreatesAccountAndSignsIn() {
        // The sign-in controller is kept so the test can check that the sign-in screen closes
        // itself once registration has signed the user in.
        ActivityController<SigninActivity> signin = signinScreen();
        RegisterActivity a = start(RegisterActivity.class, next(signin.get(), R.id.register_button));

        // The privacy link opens the story screen, which shows the page in its WebView under the
        // agreement title.
        StoryViewActivity privacy = start(StoryViewActivity.class, next(a, R.id.privacy));
        assertEquals("User Agreement and Privacy Policy", privacy.getSupportActionBar().getTitle());
        assertEquals("http://company.example/privacy",
                shadowOf((WebView) privacy.findViewById(R.id.story_webview)).getLastLoadedUrl());

        type(a, R.id.email_data, "new.buyer@example.com");
        // A 9-character password made of letters, digits and an underscore meets both the length
        // rules and the character rule.
        type(a, R.id.password_data, "newpass_1");
        ((ToggleButton) a.findViewById(R.id.newsletter_toggle)).setChecked(true);
        click(a, R.id.register_button);
        assertTrue(a.isFinishing());
        assertTrue(prefs().getBoolean("is_logged_in", false));
        assertEquals("new.buyer@example.com", user().get("email"));
        // Logging in with the new credentials returns the same user_id as the stored account,
        // which proves the account exists on the server.
        assertEquals(user().get("user_id"), login("new.buyer@example.com", "newpass_1").get("user_id"));
        // Resuming the sign-in screen while the user is logged in makes it finish.
        signin.pause().resume();
        assertTrue(signin.get().isFinishing());
    }

    @Test
    public void resetPasswordShowsServerMessage() {
        // The forget-password link on the sign-in screen opens the reset screen; the server's
        // answer, which names the address, is shown in a dialog whose positive button closes the
        // screen.
        ResetPwdActivity a = start(ResetPwdActivity.class, next(signinScreen().get(), R.id.forget_password));
        type(a, R.id.email_data, "ann.private@example.com");
        click(a, R.id.reset_pwd_button);
        assertEquals("We have sent an email to ann.private@example.com with a link to set your password.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void registerAndResetRejects() {
        SigninActivity signin = signinScreen().get();
        RegisterActivity r = start(RegisterActivity.class, next(signin, R.id.register_button));
        // This address without a top-level domain is rejected locally, before any request is sent.
        type(r, R.id.email_data, "someone@example");
        click(r, R.id.register_button);
        assertEquals("Valid email is required.", error(r, R.id.email_data));
        type(r, R.id.email_data, "ann.private@example.com");
        // 21 characters, one over the limit of 20.
        type(r, R.id.password_data, "abcdefghijklmnopqrstu");
        click(r, R.id.register_button);
        assertEquals("Password must be 20 characters or less.", error(r, R.id.password_data));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The address is valid but already registered, so the server refuses it; the screen stays
        // open and nothing is stored.
        type(r, R.id.password_data, "another1");
        click(r, R.id.register_button);
        assertEquals("This email is used. Please try another email address.", dialogText());
        assertFalse(r.isFinishing());
        assertFalse(prefs().getBoolean("is_logged_in", false));

        // An unknown address makes the server report a failure, yet the reset screen still closes
        // on OK.
        ResetPwdActivity a = start(ResetPwdActivity.class, next(signin, R.id.forget_password));
        type(a, R.id.email_data, "nobody@example.com");
        click(a, R.id.reset_pwd_button);
        assertEquals("There is a problem to send notification. Please try later.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void signOutClearsAccountData() {
        signedIn("ann.private@example.com", "classic1");
        prefs().edit().putString("favorites", "x").putInt("favorite_count", 3).putString("savedsearches", "x")
                .putInt("savedsearch_count", 2).putString("car_transactions", "x").commit();
        // Built through a controller so that, after signing out, a pause and resume make the
        // screen read the account again.
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        // While signed in, the account row opens the sign-out screen instead of the sign-in
        // screen.
        SignoutActivity a = start(SignoutActivity.class, next(setting.get(), R.id.account_layout));
        assertEquals("ann.private@example.com", text(a, R.id.email_data));
        click(a, R.id.sign_out_button);
        assertTrue(a.isFinishing());
        assertFalse(prefs().contains("is_logged_in"));
        assertFalse(prefs().contains("user_info_obj"));
        // Sign-out removes the account keys and the three stored lists entirely, rather than
        // storing empty values for them.
        assertFalse(prefs().contains("favorites") || prefs().contains("savedsearches") || prefs().contains("car_transactions"));
        // A missing count reads as -1, so the expected sum of 0 holds when both counts are stored
        // as 0.
        assertEquals(0, prefs().getInt("favorite_count", -1) + prefs().getInt("savedsearch_count", -1));
        setting.pause().resume();
        assertEquals("Not Logged In", text(setting.get(), R.id.account_data));
    }

    @Test
    public void settingsShowAccountEditLocationAndOpenPages() {
        signedIn("ann.private@example.com", "classic1");
        ActivityController<SettingActivity> ctl = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity a = ctl.get();
        assertEquals("ann.private@example.com", text(a, R.id.account_data));
        assertEquals("Bennington, VT", text(a, R.id.location_data));

        Intent edit = next(a, R.id.location_layout);
        // The location screen is prefilled from the stored account's city.
        SpecCarLocationActivity loc = start(SpecCarLocationActivity.class, edit);
        assertEquals("Bennington", text(loc, R.id.city_data));
        type(loc, R.id.city_data, "Rutland");
        type(loc, R.id.zip_data, "05701");
        shadowOf(loc).clickMenuItem(R.id.menu_item_done);
        // The result is delivered between pause and resume, matching the system's order of
        // onActivityResult before onResume, so the settings screen redraws the new location on
        // resume.
        ctl.pause();
        shadowOf(a).receiveResult(edit, Activity.RESULT_OK, shadowOf(loc).getResultIntent());
        ctl.resume();
        assertEquals("Rutland, VT", text(a, R.id.location_data));
        // The edit updates the zip in the stored map but keeps other fields such as UIN, so it
        // merges into the existing account.
        assertEquals("05701", user().get("user_zip"));
        assertEquals("UIN-1001-ANN", user().get("UIN"));

        Intent scam = next(a, R.id.scam_title);
        assertEquals("Scam Guide", start(StoryViewActivity.class, scam).getSupportActionBar().getTitle());
        assertEquals(ContactSupportActivity.class.getName(), next(a, R.id.support_button).getComponent().getClassName());
    }

    @Test
    public void contactSupportSendsMessage() {
        signedIn("ann.private@example.com", "classic1");
        ContactSupportActivity a = start(ContactSupportActivity.class,
                next(start(SettingActivity.class, null), R.id.support_button));
        // The contact form is prefilled with the stored account's name, email and phone.
        assertEquals("Ann Lee", text(a, R.id.name_data));
        assertEquals("ann.private@example.com", text(a, R.id.email_data));
        assertEquals("802-555-0101", text(a, R.id.phone_data));
        ((Spinner) a.findViewById(R.id.subject_spinner)).setSelection(4);
        // The idle lets the spinner's selection listener run; position 4 is sent as the subject
        // "Customer Support".
        idle();
        type(a, R.id.message, "My listing photos do not show.");
        shadowOf(a).clickMenuItem(R.id.menu_item_send);
        idle();
        assertEquals("Your message has been sent to Fenmetra Customer Support. Thank you.", dialogText());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // The server keeps every message posted to it, so the test checks that exactly one arrived
        // and what it held.
        List<JSONObject> sent = server.supportMessages();
        assertEquals(1, sent.size());
        assertEquals("Customer Support", sent.get(0).optString("subject"));
        assertEquals("Ann Lee", sent.get(0).optString("name"));
        assertEquals("My listing photos do not show.", sent.get(0).optString("message"));
    }

    @Test
    public void contactSupportValidatesAndCancels() {
        ContactSupportActivity a = start(ContactSupportActivity.class,
                next(start(SettingActivity.class, null), R.id.support_button));
        // When signed out, nothing is prefilled.
        assertEquals("", text(a, R.id.name_data));
        type(a, R.id.email_data, "ann@");
        shadowOf(a).clickMenuItem(R.id.menu_item_send);
        idle();
        // All four required-field errors are set by a single send, and no request is made.
        assertEquals("Name is required.", error(a, R.id.name_data));
        assertEquals("Valid Email is required.", error(a, R.id.email_data));
        assertEquals("Phone number is required.", error(a, R.id.phone_data));
        assertEquals("Message is required.", error(a, R.id.message));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(server.supportMessages().isEmpty());

        shadowOf(a).clickMenuItem(R.id.menu_item_cancel);
        idle();
        assertEquals("Are you sure you want to cancel?", dialogText());
        // The positive button of the cancel dialog leaves the screen open; only the negative
        // button closes it.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(R.id.menu_item_cancel);
        idle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void favoritesRemovedElsewhereLeaveTheDevice() throws Exception {
        // the device still keeps a favourite and a saved search that the seller has since removed
        // on the website
        signedIn("desk@ridgeauctions.example", "auction1");
        // A list holding one empty map stands for a single favourite and a single saved search
        // that the server no longer has.
        ArrayList kept = new ArrayList();
        kept.add(new HashMap());
        String one = ObjectSerializer.serialize(kept);
        prefs().edit().putString("favorites", one).putInt("favorite_count", 1)
                .putString("savedsearches", one).putInt("savedsearch_count", 1).commit();
        // Starting the main screen runs the sync, which empties both lists and sets both counts to
        // 0; the wait needs both conditions at once.
        start(MainActivity.class, null);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getInt("favorite_count", -1) == 0 && prefs().getInt("savedsearch_count", -1) == 0;
            }
        });
        assertTrue(((ArrayList) ObjectSerializer.deserialize(prefs().getString("favorites", ""))).isEmpty());
        assertTrue(((ArrayList) ObjectSerializer.deserialize(prefs().getString("savedsearches", ""))).isEmpty());
    }

    @Test
    public void syncOnStartRefreshesAccount() throws Exception {
        // The stale account has only a few fields, with user_id 1002 and a local city.
        HashMap stale = new HashMap();
        stale.put("user_id", "1002");
        stale.put("email", "old@example.com");
        stale.put("use_current_location", Boolean.FALSE);
        stale.put("user_city", "Rutland");
        prefs().edit().putString("user_info_obj", ObjectSerializer.serialize(stale))
                .putBoolean("is_logged_in", true).commit();
        start(MainActivity.class, null);
        // dealer_id is present only after the sync has replaced the account from the server, so
        // the test waits for it.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "7".equals(user().get("dealer_id"));
            }
        });
        assertEquals("sales@vintagemotors.example", user().get("email"));
        assertEquals("50", user().get("ad_limit"));
        assertEquals("UIN-1002-VMC", user().get("UIN"));
        // The local city survives the sync, while the server's fields such as email, ad limit and
        // UIN overwrite the stale ones.
        assertEquals("Rutland", user().get("user_city"));
    }
}
