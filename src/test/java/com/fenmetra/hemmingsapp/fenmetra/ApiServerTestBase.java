package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.api.ApiServer;

/**
 * Starts the API stand-in with fresh data for each test and points the app at it; holds the
 * helpers that drive the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ApiServerTestBase {
    protected ApiServer server;

    /** Each screen made by open, with the screen that started it and the intent it was started with. */
    private final HashMap<Activity, Object[]> callers = new HashMap<Activity, Object[]>();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        HMNConstants.API_URL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected SharedPreferences prefs() {
        return context().getSharedPreferences("hmn", Context.MODE_PRIVATE);
    }

    /** Waits for background work (syncs, AsyncTasks) while running the main looper. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The intent of the screen that the activity started last. */
    static Intent next(Activity a) {
        idle();
        return shadowOf(a).getNextStartedActivity();
    }

    /** Creates the screen that the caller started last, as the system would. */
    @SuppressWarnings("unchecked")
    Activity open(Activity caller) throws Exception {
        Intent intent = next(caller);
        Activity child = start((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        idle();
        callers.put(child, new Object[] {caller, intent});
        return child;
    }

    /** Hands the finished screen's result to the screen that started it. */
    void close(Activity child) {
        assertTrue(child.isFinishing());
        Object[] c = callers.get(child);
        shadowOf((Activity) c[0]).receiveResult((Intent) c[1], shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** A press on a view that answers touches rather than clicks. */
    static void touch(Activity a, int id) {
        a.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The drawable resource a step's mark shows. */
    static int mark(Activity a, int id) {
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
