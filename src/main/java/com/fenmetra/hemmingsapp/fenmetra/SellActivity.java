/*
 * Entry screen of the sell tab: it routes taps to the car and part listing flows and to the draft
 * and published lists, keeping all its state in the "hmn" shared preferences. onCreate wires the
 * four row listeners once, while onResume marks "sell" as the active task and redraws prices and
 * counts through setScreen, so the numbers reflect whatever the sell screens stored while this
 * screen was hidden. Both new-listing paths clear "working_car_spec_index" before launching. The
 * menu handlers record the tab being opened in "active_task" before building its intent with
 * HMNUtil.taskIntent.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Root of the sell tab. Starts a new car or part listing, and opens the unpublished drafts and the
 * published listings.
 */
public class SellActivity extends ActionBarActivity {

    private Context ctx;
    private SharedPreferences pref;
    /**
     * One editor is reused for every write here, and each put is followed by commit, which stores
     * the value synchronously before the next screen can read it.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sell_main);

        ctx = getApplicationContext();
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();

        RelativeLayout carLayout = (RelativeLayout) findViewById(R.id.sell_car_layout);
        carLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellCar();
            }
        });

        RelativeLayout partLayout = (RelativeLayout) findViewById(R.id.sell_part_layout);
        partLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSellPart();
            }
        });

        RelativeLayout unpublishedLayout = (RelativeLayout) findViewById(R.id.unpublished_layout);
        unpublishedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SellActivity.this, UnpublishedActivity.class));
            }
        });

        // Unlike the unpublished row, which setScreen may hide, the published row is always shown,
        // even with a count of zero.
        RelativeLayout publishedLayout = (RelativeLayout) findViewById(R.id.published_layout);
        publishedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SellActivity.this, PublishedActivity.class));
            }
        });
    }

    /**
     * A new listing never reuses the draft opened last, so the working index is reset to -1
     * before the flow starts; the step screens then append the new draft.
     */
    protected void onSellCar() {
        editor.putInt("working_car_spec_index", -1);
        editor.commit();

        ClassifiedSpec spec = new ClassifiedSpec();
        // The ad type is set before launch; SellCarActivity only fills it in when it arrives null.
        spec.setAdtype("carsforsale");
        Intent intent = new Intent(SellActivity.this, SellCarActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("spec", spec);
        // The spec travels in a nested Bundle under "params", the shape SellCarActivity reads back
        // with getBundleExtra("params").getSerializable("spec").
        intent.putExtra("params", b);
        startActivity(intent);
    }

    /**
     * The part flow clears the same "working_car_spec_index" key as the car flow, and passes a
     * fresh PartSpec with no ad type set.
     */
    protected void onSellPart() {
        editor.putInt("working_car_spec_index", -1);
        editor.commit();

        Intent intent = new Intent(SellActivity.this, SellPartActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("spec", new PartSpec());
        intent.putExtra("params", b);
        startActivity(intent);
    }

    /**
     * Prices and counts are read again on every resume, since the sell screens change them.
     * Unpublished listings are offered only while drafts exist, as UnpublishedActivity closes
     * itself on an empty list.
     */
    private void setScreen() {
        TextView carPrice = (TextView) findViewById(R.id.sell_car_price);
        // Package prices are stored as plain strings without the currency sign; while the key is
        // unset the defaults show, e.g. "$99.95" for cars.
        carPrice.setText("$" + pref.getString("cars_pkg_price", "99.95"));
        TextView partPrice = (TextView) findViewById(R.id.sell_part_price);
        partPrice.setText("$" + pref.getString("parts_pkg_price", "4.99"));

        // "car_spec_count" is the list size SellCarActivity.saveSpec writes: a count of 0 hides
        // the row, while 3 shows it with "3".
        int draftCount = pref.getInt("car_spec_count", 0);
        RelativeLayout unpublishedLayout = (RelativeLayout) findViewById(R.id.unpublished_layout);
        if (draftCount > 0) {
            unpublishedLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.unpublished_number)).setText(Integer.toString(draftCount));
        } else {
            unpublishedLayout.setVisibility(View.GONE);
        }

        // Missing keys count as zero, so 2 car and 1 part transactions show "3", and none at all
        // shows "0".
        int publishedCount = pref.getInt("car_transaction_count", 0) + pref.getInt("part_transaction_count", 0);
        ((TextView) findViewById(R.id.published_number)).setText(Integer.toString(publishedCount));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sell, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id falls through to the superclass.
        switch (item.getItemId()) {
        case R.id.action_browse:
            onBrowse();
            return true;
        case R.id.action_home:
            onHome();
            return true;
        case R.id.action_story:
            onStory();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    protected void onBrowse() {
        editor.putString("active_task", "browse");
        editor.commit();
        // The stored "browse_task" value, or an empty string if none was ever stored, is passed
        // with BrowseActivity and no extra flags.
        startActivity(HMNUtil.taskIntent(this, pref.getString("browse_task", ""), BrowseActivity.class, 0));
    }

    protected void onHome() {
        editor.putString("active_task", "home");
        editor.commit();
        startActivity(HMNUtil.taskIntent(this, pref.getString("home_task", ""), MainActivity.class, 0));
    }

    /**
     * As on the home screen, the StoryActivity fallback also adds NEW_TASK.
     */
    protected void onStory() {
        editor.putString("active_task", "story");
        editor.commit();
        startActivity(HMNUtil.taskIntent(this, pref.getString("story_task", ""), StoryActivity.class,
                Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Some callers (SearchListActivity, PublishedActivity) start this tab without setting it.
        editor.putString("active_task", "sell");
        editor.commit();
        // Redraw comes after the commit, so the screen reads preferences that already include this
        // resume's write.
        setScreen();
    }
}
