package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Seller tools for one published car listing. "params" holds the transaction row under "objects"
 * (keys ymmb, id, traffic_count, email_count, image, is_web, obj_type). It shows the listing with
 * its view and message counts, and opens TrafficActivity or CorrespondenceActivity with the same
 * row, or SpecPhotoActivity in edit mode on the listing's photos.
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

        // Row 0 opens the views, row 1 the messages, row 2 the photos.
        String[] tools = new String[] {
                "Views: " + objs.get("traffic_count"),
                "Messages: " + objs.get("email_count"), "Photos" };
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tools));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent;
                if (position == 2) {
                    openPhotos();
                    return;
                }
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

    /**
     * Loads the listing's detail with the request its page sends and opens the photo step on its
     * photos, where each change goes to the listing on the server at once. Without an answer
     * naming the photos nothing opens.
     */
    private void openPhotos() {
        boolean isPart = "Listing".equals(objType);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", (String) objs.get("id")));
        params.add(new BasicNameValuePair("adtypeFacet", isPart ? "Parts for Sale" : "Vehicles for Sale"));
        params.add(new BasicNameValuePair("uin", HMNUtil.getUIN(getApplicationContext())));
        ArrayList items = isPart ? new HMNPartDetail("search/detail", params).execute()
                : new HMNCarDetail("search/detail", params).execute();
        if (items.size() == 0 || !((HashMap) items.get(0)).containsKey("image_ids")) {
            return;
        }
        HashMap detail = (HashMap) items.get(0);
        ArrayList urls = (ArrayList) detail.get("images"), ids = (ArrayList) detail.get("image_ids");
        ArrayList dims = (ArrayList) detail.get("image_dimensions");
        ArrayList images = new ArrayList();
        for (int i = 0; i < ids.size(); i++) {
            // The map holds width and height; the id and URL are added to it.
            HashMap m = new HashMap((HashMap) dims.get(i));
            m.put("image_id", ids.get(i));
            m.put("image_uri", urls.get(i));
            images.add(m);
        }
        Serializable spec;
        if (isPart) {
            PartSpec part = new PartSpec();
            part.setSpecImage(images);
            spec = part;
        } else {
            ClassifiedSpec car = new ClassifiedSpec();
            car.setSpecImage(images);
            spec = car;
        }
        Bundle b = new Bundle();
        b.putSerializable("spec", spec);
        b.putString("is_edit", "1");
        b.putString("obj_id", (String) objs.get("id"));
        b.putString("obj_type", objType);
        startActivity(new Intent(this, SpecPhotoActivity.class).putExtra("params", b));
    }
}
