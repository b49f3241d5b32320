/*
 * Decodes the saved-search list stored in the "hmn" preferences with ObjectSerializer and shows
 * each entry's search_title in a ListView. Tapping a row rebuilds that entry's search parameters
 * and starts SearchListActivity with them.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the saved searches stored under "savedsearches"; a row reruns that search in
 * SearchListActivity.
 */
public class SavedSearchActivity extends ActionBarActivity {

    private ArrayList<HashMap> listData = new ArrayList<HashMap>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_main);

        Context ctx = getApplicationContext();
        String searches = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE).getString("savedsearches", "");
        // An empty stored value means nothing was saved, and listData stays empty.
        if (searches.length() > 0) {
            listData.addAll((ArrayList<HashMap>) ObjectSerializer.deserialize(searches));
        }

        ArrayList<String> titles = new ArrayList<String>();
        for (HashMap search : listData) {
            // Titles are added in listData order, so a row's position is also the index of its map
            // in listData.
            titles.add((String) search.get("search_title"));
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(ctx, R.layout.list_saved_search, R.id.saved_search, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap obj = listData.get(position);
                // The shape the home screen's Find button sends.
                HashMap<String, String> dataObj = new HashMap<String, String>();
                // Only these three keys are copied from the stored map. Any other entries in it
                // are not passed on.
                dataObj.put("adtypeFacet", (String) obj.get("adtypeFacet"));
                dataObj.put("query_string", (String) obj.get("query_string"));
                dataObj.put("search_title", (String) obj.get("search_title"));
                Bundle b = new Bundle();
                // The map is nested under "objects" inside a bundle sent as the "params" extra.
                b.putSerializable("objects", dataObj);
                Intent intent = new Intent(SavedSearchActivity.this, SearchListActivity.class);
                intent.putExtra("params", b);
                startActivity(intent);
            }
        });
    }
}
