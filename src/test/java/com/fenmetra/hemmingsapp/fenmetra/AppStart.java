package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.api.ApiServer;

/**
 * The README's start command: runs the API stand-in, opens the app as the launcher does and saves
 * the home screen to target/start-screen.png. Not a test of the suite (its name keeps surefire's
 * default run from picking it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start(0);
        HMNConstants.API_URL = server.url();
        try {
            MainActivity activity = HomeTest.launcher(RuntimeEnvironment.getApplication()).setup().get();
            // let the car and story pictures arrive from the stand-in
            for (int i = 0; i < 400 && !pictures(activity); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();

            // the whole home screen, as a long screenshot: the window grown to its content's height
            View decor = activity.getWindow().getDecorView();
            ScrollView scroll = (ScrollView) activity.findViewById(R.id.main_scroll);
            int height = decor.getHeight() + scroll.getChildAt(0).getHeight() - scroll.getHeight();
            decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, decor.getMeasuredWidth(), height);
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), height, Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            assertTrue(png.length() > 0);
        } finally {
            server.stop();
        }
    }

    private static boolean pictures(MainActivity activity) {
        for (int i = 1; i <= 10; i++) {
            int id = activity.getResources().getIdentifier("imageView" + i, "id", activity.getPackageName());
            if (((ImageView) activity.findViewById(id)).getDrawable() == null) return false;
        }
        ListView stories = (ListView) activity.findViewById(R.id.listView);
        for (int i = 0; i < stories.getChildCount(); i++) {
            if (((ImageView) stories.getChildAt(i).findViewById(R.id.contentImage)).getDrawable() == null) return false;
        }
        return true;
    }
}
