/*
 * Drives the story screen under Robolectric. It starts MainActivity and follows each intent it
 * expects through HomeTest.next, building the next activity from that intent. Along the way it
 * checks the intent flags, the active_task preference, the list rows and the tab menu.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The story tab: home's "more stories" opens every story; a row opens the story's page. */
public class StoryTest extends ApiServerTestBase {

    @Test
    public void moreStoriesListsTheStoriesAndOpensOne() throws Exception {
        MainActivity home = HomeTest.launcher(context()).setup().get();
        home.findViewById(R.id.button1).performClick();
        Intent intent = HomeTest.next(home, StoryActivity.class);
        // getFlags is compared for equality, so the intent must carry exactly these two flags; any
        // extra flag fails the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, intent.getFlags());
        StoryActivity stories = Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
        assertEquals("story", prefs().getString("active_task", ""));

        ListView list = (ListView) stories.findViewById(R.id.listView);
        // Ten rows, so index 9 below is the last row.
        assertEquals(10, list.getAdapter().getCount());
        View row = list.getAdapter().getView(9, null, list);
        assertEquals("Hubcaps worth keeping", HomeTest.text(row, "headline"));
        // The expected date has the "MMM d, yyyy" form that ApiServer's listContent writes into
        // display_date.
        assertEquals("Apr 20, 2024", HomeTest.text(row, "hl_date"));
        list.performItemClick(row, 9, 9);
        // The expected href has the same form as the one listContent builds: the blog address,
        // then p= and the story id.
        assertEquals("http://blog.carclassifieds.example/?layout=mobileview&p=310",
                HomeTest.next(stories, StoryViewActivity.class).getStringExtra("href"));

        // the tab menu; home's story tab then brings this screen back to the front
        shadowOf(stories).clickMenuItem(R.id.action_browse);
        HomeTest.next(stories, BrowseActivity.class);
        shadowOf(stories).clickMenuItem(R.id.action_sell);
        HomeTest.next(stories, SellActivity.class);
        // active_task follows the tab chosen from the story screen's menu.
        assertEquals("sell", prefs().getString("active_task", ""));
        shadowOf(stories).clickMenuItem(R.id.action_home);
        HomeTest.next(stories, MainActivity.class);
        assertEquals("home", prefs().getString("active_task", ""));
        // The first MainActivity instance is reused here; no activity is built from the intent
        // that the home item produced.
        shadowOf(home).clickMenuItem(R.id.action_story);
        // From home's story tab only FLAG_ACTIVITY_REORDER_TO_FRONT is set, without the NEW_TASK
        // flag that the more-stories button adds.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, HomeTest.next(home, StoryActivity.class).getFlags());
    }
}
