package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Seller tools for one published car listing. "params" holds the transaction row under "objects"
 * (keys ymmb, id, traffic_count, email_count, image, is_web, obj_type). It shows the listing with
 * its view and message counts, and opens TrafficActivity or CorrespondenceActivity with the same
 * row.
 */
public class CarSellerToolActivity extends ActionBarActivity {

    /** Sent as objType by the traffic and correspondence screens when the row has none. */
    protected String objType = "Classified";

    private HashMap objs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seller_tool_main);

        Bundle extra = getIntent().getBundleExtra("params");
        objs = (HashMap) extra.getSerializable("objects");
        if (objs.get("obj_type") == null) {
            objs.put("obj_type", objType);
        }

        TextView summary = (TextView) findViewById(R.id.summary);
        summary.setText(objs.get("ymmb") + "\nAd No. " + objs.get("id"));

        // Row 0 opens the views, row 1 the messages.
        String[] tools = new String[] {
                "Views: " + objs.get("traffic_count"),
                "Messages: " + objs.get("email_count") };
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tools));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent;
                if (position == 0) {
                    intent = new Intent(CarSellerToolActivity.this, TrafficActivity.class);
                } else {
                    intent = new Intent(CarSellerToolActivity.this, CorrespondenceActivity.class);
                }
                Bundle b = new Bundle();
                b.putSerializable("objects", objs);
                intent.putExtra("params", b);
                startActivity(intent);
            }
        });
    }
}
