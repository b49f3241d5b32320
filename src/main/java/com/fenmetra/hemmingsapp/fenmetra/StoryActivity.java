/*
 * Lists recent stories, asking HMNStory once in onCreate for 30 items from mobile content sorted
 * newest first, and holds them in listData, which both StoryAdapter and the row click listener
 * index by position. Images are fetched by the shared Universal Image Loader singleton. onResume
 * records "story" as the active tab and "StoryActivity" as "story_task", the value SellActivity
 * later reads back when returning to this tab. The menu handlers switch tabs, each writing
 * "active_task" first.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * Root of the story tab: the recent stories from search/listcontent. A row opens the story in
 * StoryViewActivity.
 */
public class StoryActivity extends ActionBarActivity {

    /**
     * Filled once in onCreate and never refreshed; each map is read for "href", "headline",
     * "display_date" and "image", all cast to String.
     */
    private ArrayList<HashMap> listData = new ArrayList<HashMap>();
    private Context ctx;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    private ImageLoader imageLoader;
    /**
     * Images are cached in memory, and each image view is cleared before loading, so a recycled
     * row does not show the previous row's picture while the new one arrives.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_main);

        ctx = getApplicationContext();
        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();

        imageLoader = ImageLoader.getInstance();
        // The loader may already have been set up by another screen, so it is initialised with the
        // library defaults only when it is not yet initialised.
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("count", "30"));
        params.add(new BasicNameValuePair("is_mobile", "1"));
        params.add(new BasicNameValuePair("sort", "c_time_desc"));
        HMNStory handler = new HMNStory(params);
        // execute runs inside onCreate itself; if it throws, the exception is dropped and listData
        // stays empty, so the list shows no rows.
        try {
            listData.addAll(handler.execute());
        } catch (Exception e) {}

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new StoryAdapter(ctx));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(StoryActivity.this, StoryViewActivity.class);
                // The clicked position indexes listData directly, so the adapter and the data must
                // keep the same order; no title or no_sharing extra is passed, so the story view
                // keeps its default title and its share menu.
                intent.putExtra("href", (String) listData.get(position).get("href"));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        editor.putString("active_task", "story");
        // This value is what other tabs pass back into HMNUtil.taskIntent through "story_task".
        editor.putString("story_task", "StoryActivity");
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_story, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_home:
                onHome();
                return true;
            case R.id.action_browse:
                onBrowse();
                return true;
            case R.id.action_sell:
                onSell();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected void onHome() {
        editor.putString("active_task", "home");
        editor.commit();
        startActivity(HMNUtil.taskIntent(this, pref.getString("home_task", ""), MainActivity.class, 0));
    }

    protected void onBrowse() {
        editor.putString("active_task", "browse");
        editor.commit();
        startActivity(HMNUtil.taskIntent(this, pref.getString("browse_task", ""), BrowseActivity.class, 0));
    }

    protected void onSell() {
        editor.putString("active_task", "sell");
        editor.commit();
        Intent intent = new Intent(this, SellActivity.class);
        // REORDER_TO_FRONT brings an existing SellActivity forward rather than stacking a new one,
        // and its onResume writes "sell" again.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * The adapter has no data of its own: it reads the outer listData, imageLoader and options.
     */
    class StoryAdapter extends BaseAdapter {
        private final Context context;

        StoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem returns the position rather than the map; the click listener reads listData
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused as they are, and a new row is inflated against the parent
            // without being attached, as ListView requires.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_story, parent, false);
            }
            HashMap item = listData.get(position);
            ((TextView) rowView.findViewById(R.id.headline)).setText((String) item.get("headline"));
            ((TextView) rowView.findViewById(R.id.hl_date)).setText((String) item.get("display_date"));
            // Every row rewrites its headline, date and image, so a recycled row keeps nothing
            // from its previous position.
            imageLoader.displayImage((String) item.get("image"), (ImageView) rowView.findViewById(R.id.contentImage), options);
            return rowView;
        }
    }
}
