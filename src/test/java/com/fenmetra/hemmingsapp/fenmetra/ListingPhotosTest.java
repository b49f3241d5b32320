/*
 * Drives the listing photo step under Robolectric against the test base's API server. Media,
 * registered under the media store authority, is the device image store that the in-app picker
 * reads. The helpers open a hub, tap its photo row, start the picker for a result, feed the
 * picker's answer back by request code, and read the spec that Done or Next returns. The hub and
 * the intent that started the photo step are kept in fields, so a test can hand the result back to
 * that hub and check which step it starts next.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Listing photos: pick from the device, upload, delete, drag to reorder, return them with the spec. */
public class ListingPhotosTest extends ApiServerTestBase {

    /** The device's image store: rows inserted through the ContentResolver, read back by query. */
    public static class Media extends ContentProvider {
        /**
         * Set on every query so a test can check which thread read the store; it is static because
         * the test keeps no reference to the provider instance, and nothing here clears it between
         * tests.
         */
        static Thread queryThread;
        /**
         * Each row is {file path, id}, where the id is the row's 1-based insertion position; rows
         * are never removed, because delete and update do nothing.
         */
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        public boolean onCreate() { return true; }
        public Uri insert(Uri uri, ContentValues v) {
            // The id is taken before the add, so the first image gets 1, the second 2, and so on,
            // matching the number that insert appends to the returned URI.
            rows.add(new Object[] { v.getAsString(MediaStore.Images.Media.DATA), rows.size() + 1 });
            return Uri.withAppendedPath(uri, "" + rows.size());
        }
        public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            queryThread = Thread.currentThread();
            // Projection, selection and sort order are ignored: every query returns all rows in
            // insertion order with only these two columns, so a newest-first order in the picker
            // comes from the picker itself.
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID });
            for (Object[] r : rows) c.addRow(r);
            return c;
        }
        /**
         * These are required by ContentProvider; the tests only insert and query.
         */
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void device() {
        // The launcher screen (MainActivity) records the screen size at start; the sell screens use it.
        DisplayMetrics m = context().getResources().getDisplayMetrics();
        // Width is stored in density-independent pixels, e.g. 480 px at density 1.5 gives 320.
        MainActivity.DEVICE_DENSITY = m.density;
        MainActivity.DEVICE_WIDTH = m.widthPixels / m.density;
        // Robolectric builds a new Media for this test, so each test starts with an empty image
        // store that the EXTERNAL_CONTENT_URI inserts and the picker's queries both reach.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    /** Writes a real PNG (or, with w 0, a file that is no image) and registers it in the image store. */
    private File addDeviceImage(String name, int w, int h) throws Exception {
        File f = new File(context().getExternalCacheDir(), name);
        // This is a blank RGB image of w by h pixels; sizes asserted later, such as 40x30, are
        // these dimensions as the server read them.
        if (w > 0) ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        else java.nio.file.Files.write(f.toPath(), "no image".getBytes());
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, f.getAbsolutePath());
        // The row keeps the absolute path, so deleting the file later leaves the row in the store
        // while the file itself is gone.
        context().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f;
    }

    /** Opens a hub's photo step by tapping its row; the hub is started as its own caller starts it. */
    private Activity hub;
    /**
     * Both are overwritten by every openPhotos call; they let a test pass the photo step's result
     * back to the same hub with the intent that hub started.
     */
    private Intent photoStep;

    private SpecPhotoActivity openPhotos(Class<? extends Activity> hubClass, Intent hubIntent) {
        // setup runs the hub through create, start and resume, so its step rows are laid out and
        // clickable.
        hub = Robolectric.buildActivity(hubClass, hubIntent).setup().get();
        hub.findViewById(R.id.step3_layout).performClick();
        // The started intent is only queued by Robolectric, not run, so the photo step is built
        // from it by hand and receives exactly the extras the hub put in.
        photoStep = shadowOf(hub).getNextStartedActivity();
        SpecPhotoActivity photos = Robolectric.buildActivity(SpecPhotoActivity.class, photoStep).setup().get();
        // idle runs any work the photo screen posted to the main looper while starting, so its
        // grid reflects the spec before the test reads it.
        idle();
        return photos;
    }

    private SpecPhotoActivity openCarPhotos() {
        SellActivity sell = Robolectric.buildActivity(SellActivity.class).setup().get();
        sell.findViewById(R.id.sell_car_layout).performClick();
        // The car hub receives the exact intent the Sell screen queued, so any extras Sell adds
        // reach the photo step.
        return openPhotos(SellCarActivity.class, shadowOf(sell).getNextStartedActivity());
    }

    /** Opens the picker from Add and returns it once it has read the device, with the intent SpecPhotoActivity sent. */
    private ShadowActivity.IntentForResult pickRequest;

    /**
     * Requires the photo screen to be showing; afterwards pickRequest holds the latest request,
     * whose request code confirm needs and whose extras carry the selection limit.
     */
    private CustomGalleryActivity openPicker(SpecPhotoActivity photos) throws Exception {
        shadowOf(photos).clickMenuItem(R.id.menu_item_addphoto);
        pickRequest = shadowOf(photos).getNextStartedActivityForResult();
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pickRequest.intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        // The picker reads the device off the main thread, so wait until either cells appear or
        // the empty-state image shows; with no device images, only the second can ever become
        // true.
        waitFor(() -> grid.getAdapter().getCount() > 0 || gallery.findViewById(R.id.imgNoMedia).getVisibility() == View.VISIBLE);
        idle();
        return gallery;
    }

    static void tap(GridView grid, int cell) {
        // getChildAt indexes on-screen children, so cell must be visible; the few images these
        // tests add always fit on screen.
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        idle();
    }

    /** Confirms the picker and hands its answer back; waits until the grid holds the given count. */
    private void confirm(CustomGalleryActivity gallery, SpecPhotoActivity photos, final int expect) throws Exception {
        // OK sets the picker's result; the shadow records the code and intent for the hand-off
        // below.
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        // receiveResult can't match the picker's implicit intent, so the answer goes in by its request code
        shadowOf(photos).callOnActivityResult(pickRequest.requestCode, shadowOf(gallery).getResultCode(),
                shadowOf(gallery).getResultIntent());
        final GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);
        // Uploads run in the background, so wait for both the grid count and the progress dialog
        // closing; expect is the grid total after the pick, not the number picked.
        waitFor(() -> grid.getAdapter().getCount() == expect && !photos.progressDialog.isShowing());
        idle();
    }

    private void pick(SpecPhotoActivity photos, int... cells) throws Exception {
        CustomGalleryActivity gallery = openPicker(photos);
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        for (int c : cells) tap(grid, c);
        // The wait target is the current count plus one per tapped cell, so this helper assumes
        // every pick uploads, e.g. an empty grid and cells 0, 1, 2 wait for 3.
        confirm(gallery, photos, ((GridView) photos.findViewById(R.id.gridPhoto)).getAdapter().getCount() + cells.length);
    }

    /** Done from the menu; the photos of the returned spec. */
    private static ArrayList<HashMap> done(SpecPhotoActivity photos) {
        shadowOf(photos).clickMenuItem(R.id.menu_item_donephoto);
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        // The spec comes back as the Serializable "spec" inside the "params" bundle, the same
        // place the Next button's result is read from.
        ClassifiedSpec spec = (ClassifiedSpec) shadowOf(photos).getResultIntent().getBundleExtra("params").getSerializable("spec");
        return spec.getSpecImage();
    }

    private static String sizes(ArrayList<HashMap> images) {
        String s = "";
        // Each photo prints as width x height in spec order, e.g. "80x60 40x30"; a missing value
        // prints as null.
        for (HashMap m : images) s += (Integer) m.get("width") + "x" + (Integer) m.get("height") + " ";
        return s.trim();
    }

    static void touch(Activity a, int action, View at) {
        int[] loc = new int[2];
        at.getLocationOnScreen(loc);
        // Down time and event time are equal, and one call per action builds the down, move, up
        // sequence the drag test sends.
        long now = SystemClock.uptimeMillis();
        // The point is the centre of the view in screen coordinates, the frame dispatchTouchEvent
        // on the activity expects.
        MotionEvent ev = MotionEvent.obtain(now, now, action, loc[0] + at.getWidth() / 2, loc[1] + at.getHeight() / 2, 0);
        a.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** The status the server gives when asked to delete this photo now. */
    private int deleteStatus(String imageId) {
        // This really asks the server to delete, so the tests call it only on ids they expect are
        // already gone and assert 404.
        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("image_id", imageId));
        ArrayList answer = new HMNHttpPostHandler("placement/deleteimage", params).execute();
        // The status is read from the first map of the handler's answer list.
        return (Integer) ((HashMap) answer.get(0)).get("status_code");
    }

    @Test
    public void addPhotosUploadsPickedImagesAndReturnsThem() throws Exception {
        // a's path is kept to check the local URL the photo screen records for it.
        String a = addDeviceImage("a.png", 40, 30).getAbsolutePath();
        addDeviceImage("b.png", 64, 48);
        addDeviceImage("c.png", 80, 60);
        SpecPhotoActivity photos = openCarPhotos();
        // The message bar is hidden while the grid has no photos, and it shows once photos are
        // added, as asserted below.
        assertEquals(View.GONE, photos.findViewById(R.id.msg_layout).getVisibility());

        CustomGalleryActivity gallery = openPicker(photos);
        assertEquals("hmn.ACTION_MULTIPLE_PICK", pickRequest.intent.getAction());
        // 35 is the limit for this car listing with no photos yet; photoLimitsHold expects 50
        // after a dealer signs in and 1 for a draft that already has 24.
        assertEquals(35, pickRequest.intent.getIntExtra("KEY_MAX_IMAGE_SELECTION", 0));
        GridView picker = (GridView) gallery.findViewById(R.id.gridGallery);
        assertEquals(3, picker.getChildCount()); // newest first: c, b, a
        // With newest first, cell 0 is c (80x60) and cell 2 is a (40x30).
        tap(picker, 0);
        tap(picker, 2);
        confirm(gallery, photos, 2);

        GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);
        assertEquals(2, grid.getChildCount());
        assertTrue(grid.getChildAt(0).findViewById(R.id.imgQueue) != null);
        assertEquals(View.VISIBLE, photos.findViewById(R.id.msg_layout).getVisibility());

        // Next returns the spec with the uploaded photos (ids and the real sizes the server read)
        // and the car hub goes on to the print ad step.
        ((Button) photos.findViewById(R.id.btnGalleryPickMul)).performClick();
        Intent result = shadowOf(photos).getResultIntent();
        ArrayList<HashMap> images = ((ClassifiedSpec) result.getBundleExtra("params").getSerializable("spec")).getSpecImage();
        // The order follows the taps: c first, then a, so a is index 1.
        assertEquals("80x60 40x30", sizes(images));
        assertEquals("file://" + a, images.get(1).get("image_local_url"));
        assertTrue(((String) images.get(0).get("image_id")).length() > 0);
        assertEquals(0, ((ClassifiedSpec) result.getBundleExtra("params").getSerializable("spec")).getWorkingIndex());
        // Handing the result to the hub with its own intent is what makes it start the next step.
        shadowOf(hub).receiveResult(photoStep, shadowOf(photos).getResultCode(), result);
        assertEquals(SpecCarPrintActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickerReadsTheDeviceOffTheUiThreadAndLetsItsThreadEnd() throws Exception {
        addDeviceImage("a.png", 40, 30);
        openPicker(openCarPhotos());
        // The store's query ran on a thread other than the main looper's.
        assertTrue(Media.queryThread != Looper.getMainLooper().getThread());
        // Wait up to 5 seconds; the picker's loading thread must end once it has read the device.
        Media.queryThread.join(5000);
        assertTrue(!Media.queryThread.isAlive());
    }

    @Test
    public void selectedPhotosAreDeletedOnTheServer() throws Exception {
        addDeviceImage("a.png", 40, 30);
        addDeviceImage("b.png", 64, 48);
        addDeviceImage("c.png", 80, 60);
        SpecPhotoActivity photos = openCarPhotos();
        pick(photos, 0, 1, 2);
        // The copy keeps the three server ids available for the delete checks at the end.
        ArrayList<HashMap> before = new ArrayList<HashMap>(done(photos));

        // back on the hub, the photo step opens again with the three photos
        shadowOf(hub).receiveResult(photoStep, Activity.RESULT_OK, shadowOf(photos).getResultIntent());
        hub.findViewById(R.id.step3_layout).performClick();
        photos = Robolectric.buildActivity(SpecPhotoActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        idle();
        GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);
        Button button = (Button) photos.findViewById(R.id.btnGalleryPickMul);
        assertEquals(3, grid.getChildCount());

        // One tap selects a photo and turns the button into Delete; tapping it again clears the
        // selection and brings back Next.
        tap(grid, 1);
        assertEquals("Delete", button.getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imgQueueMultiSelected).getVisibility());
        tap(grid, 1);
        assertEquals("Next", button.getText().toString());
        // The grid holds c, b, a (80x60, 64x48, 40x30); selecting 0 and 2 and pressing Delete
        // leaves only b.
        tap(grid, 0);
        tap(grid, 2);
        button.performClick();
        idle();

        assertEquals(1, grid.getChildCount());
        assertEquals("Next", button.getText().toString());
        assertEquals("64x48", sizes(done(photos)));
        // 404 means the photo screen already removed those images on the server.
        assertEquals(404, deleteStatus((String) before.get(0).get("image_id")));
        assertEquals(404, deleteStatus((String) before.get(2).get("image_id")));
    }

    @Test
    public void longPressDragMovesPhoto() throws Exception {
        addDeviceImage("a.png", 40, 30);
        addDeviceImage("b.png", 64, 48);
        addDeviceImage("c.png", 80, 60);
        SpecPhotoActivity photos = openCarPhotos();
        pick(photos, 0, 1, 2);
        GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);

        // The grid is c, b, a (80x60, 64x48, 40x30); dragging the first cell onto the third gives
        // b, a, c.
        touch(photos, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // Advancing the main looper past the long-press timeout lets the long press fire before
        // any move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(photos, MotionEvent.ACTION_MOVE, grid.getChildAt(1));
        touch(photos, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(photos, MotionEvent.ACTION_UP, grid.getChildAt(2));
        idle();

        assertEquals("64x48 40x30 80x60", sizes(done(photos)));
    }

    @Test
    public void emptyPicksAndFailedUploadsAddNothing() throws Exception {
        SpecPhotoActivity photos = openCarPhotos();
        GridView grid = (GridView) photos.findViewById(R.id.gridPhoto);
        CustomGalleryActivity gallery = openPicker(photos);
        // No device images were added, so the picker shows its empty state.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.imgNoMedia).getVisibility());
        confirm(gallery, photos, 0);
        // With no photos, the switcher is expected on child 1.
        assertEquals(1, ((ViewSwitcher) photos.findViewById(R.id.viewSwitcher)).getDisplayedChild());

        // a file that is no image (the server answers 400) and one gone before the upload are left out
        addDeviceImage("ok.png", 20, 10);
        File gone = addDeviceImage("gone.png", 10, 10);
        // Newest first, the picker shows bad in cell 0, gone in cell 1 and ok in cell 2, and all
        // three are tapped.
        addDeviceImage("bad.png", 0, 0);
        gallery = openPicker(photos);
        GridView picker = (GridView) gallery.findViewById(R.id.gridGallery);
        tap(picker, 0);
        tap(picker, 1);
        tap(picker, 2);
        // The file is removed after it was picked but before confirm starts the uploads.
        gone.delete();
        // Only ok.png uploads, so the grid ends with one photo, 20x10.
        confirm(gallery, photos, 1);
        assertEquals(1, grid.getChildCount());
        assertEquals("20x10", sizes(done(photos)));
    }

    @Test
    public void photoLimitsHold() throws Exception {
        String path = addDeviceImage("a.png", 40, 30).getAbsolutePath();
        addDeviceImage("b.png", 64, 48);

        // a dealer may have 50 photos, and Next takes a dealer's listing to the preview step
        SigninActivity signin = Robolectric.buildActivity(SigninActivity.class).setup().get();
        ((EditText) signin.findViewById(R.id.email_data)).setText("owner@vintagemotors.example");
        ((EditText) signin.findViewById(R.id.password_data)).setText("dealer1");
        // Signing in as the server's dealer account changes both the selection limit and the step
        // after Next.
        signin.findViewById(R.id.sign_in_button).performClick();
        SpecPhotoActivity photos = openCarPhotos();
        openPicker(photos);
        assertEquals(50, pickRequest.intent.getIntExtra("KEY_MAX_IMAGE_SELECTION", 0));
        photos.findViewById(R.id.btnGalleryPickMul).performClick();
        Bundle next = shadowOf(photos).getResultIntent().getBundleExtra("params");
        // A dealer's Next result carries the "stepp" key instead of "step4".
        assertTrue(next.containsKey("stepp") && !next.containsKey("step4"));

        // a part draft with 24 of its 25 photos, opened again from the unpublished listings
        PartSpec draft = new PartSpec();
        ArrayList images = new ArrayList();
        for (int i = 0; i < 24; i++) {
            HashMap m = new HashMap();
            m.put("image_id", "img" + i);
            m.put("image_local_url", path);
            images.add(m);
        }
        draft.setSpecImage(images);
        ArrayList drafts = new ArrayList();
        drafts.add(draft);
        // Even a part draft is saved under the car_spec_list key with its count, which is where
        // the unpublished screen reads drafts.
        prefs().edit().putString("car_spec_list", ObjectSerializer.serialize(drafts)).putInt("car_spec_count", 1).commit();
        UnpublishedActivity unpublished = Robolectric.buildActivity(UnpublishedActivity.class).setup().get();
        ListView list = (ListView) unpublished.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The draft row starts the part hub, whose photo row opens the step with the draft's 24
        // photos.
        photos = openPhotos(SellPartActivity.class, shadowOf(unpublished).getNextStartedActivity());

        CustomGalleryActivity gallery = openPicker(photos);
        // 25 allowed minus 24 already there leaves 1.
        assertEquals(1, pickRequest.intent.getIntExtra("KEY_MAX_IMAGE_SELECTION", 0));
        GridView picker = (GridView) gallery.findViewById(R.id.gridGallery);
        tap(picker, 0);
        // A second pick beyond the limit is refused with a toast.
        tap(picker, 1);
        assertEquals("maximum items selected", ShadowToast.getTextOfLatestToast());
        tap(picker, 0); // at the limit a picked image can still be put back
        assertEquals(View.GONE, picker.getChildAt(0).findViewById(R.id.imgQueueMultiSelected).getVisibility());
        // Cell 0 is picked again, so the one new photo is b (64x48), the newest image.
        tap(picker, 0);
        // 24 existing plus 1 picked gives 25.
        confirm(gallery, photos, 25);
        openPicker(photos);
        // At 25, the limit sent is 0; the default of -1 makes a missing extra fail the check.
        assertEquals(0, pickRequest.intent.getIntExtra("KEY_MAX_IMAGE_SELECTION", -1));

        // Next returns the 25 photos, and the part hub goes on to the print ad
        photos.findViewById(R.id.btnGalleryPickMul).performClick();
        Intent result = shadowOf(photos).getResultIntent();
        PartSpec spec = (PartSpec) result.getBundleExtra("params").getSerializable("spec");
        // Index 24 is the photo just added, after the draft's 24.
        assertEquals("64x48", sizes(new ArrayList<HashMap>(spec.getSpecImage().subList(24, 25))));
        shadowOf(hub).receiveResult(photoStep, Activity.RESULT_OK, result);
        assertEquals(SpecPartPrintActivity.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
    }
}
