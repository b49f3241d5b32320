package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the makes for the ad type in params.objects "adtypeFacet"; a row opens the search results
 * for that make.
 */
public class MakeActivity extends ActionBarActivity {

    private String adtype;
    private ArrayList names = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_main);

        HashMap objs = (HashMap) getIntent().getBundleExtra("params").getSerializable("objects");
        adtype = (String) objs.get("adtypeFacet");

        ArrayList params = new ArrayList();
        params.add(new BasicNameValuePair("adtypeFacet", adtype));
        HMNMakeList handler = new HMNMakeList(params);
        try {
            ArrayList result = handler.execute();
            // result holds [keys, names]; the names are shown and searched.
            if (result.size() == 2) {
                names = (ArrayList) result.get(1);
            }
        } catch (Exception e) {}

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String make = (String) names.get(position);
                HashMap<String, String> dataObj = new HashMap<String, String>();
                dataObj.put("adtypeFacet", adtype);
                dataObj.put("makeFacet", make);
                dataObj.put("search_title", make);
                Bundle b = new Bundle();
                b.putSerializable("objects", dataObj);
                Intent intent = new Intent(MakeActivity.this, SearchListActivity.class);
                intent.putExtra("params", b);
                startActivity(intent);
            }
        });
    }
}
