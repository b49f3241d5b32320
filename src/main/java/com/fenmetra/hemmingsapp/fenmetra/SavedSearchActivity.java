package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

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
        String searches = ctx.getSharedPreferences("hmn", 0).getString("savedsearches", "");
        if (searches.length() > 0) {
            listData.addAll((ArrayList<HashMap>) ObjectSerializer.deserialize(searches));
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new SavedSearchAdapter(ctx));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap obj = listData.get(position);
                // The shape the home screen's Find button sends.
                HashMap<String, String> dataObj = new HashMap<String, String>();
                dataObj.put("adtypeFacet", (String) obj.get("adtypeFacet"));
                dataObj.put("query_string", (String) obj.get("query_string"));
                dataObj.put("search_title", (String) obj.get("search_title"));
                Bundle b = new Bundle();
                b.putSerializable("objects", dataObj);
                Intent intent = new Intent(SavedSearchActivity.this, SearchListActivity.class);
                intent.putExtra("params", b);
                startActivity(intent);
            }
        });
    }

    class SavedSearchAdapter extends BaseAdapter {
        private final Context context;

        SavedSearchAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_saved_search, parent, false);
            }
            ((TextView) rowView.findViewById(R.id.saved_search)).setText((String) listData.get(position).get("search_title"));
            return rowView;
        }
    }
}
