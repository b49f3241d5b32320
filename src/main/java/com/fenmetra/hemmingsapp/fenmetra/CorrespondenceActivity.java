/*
 * Fetches correspondence for one or more of the signed-in seller's listings and shows each message
 * in a list row with a button to answer it by email. onCreate reads the request from the "objects"
 * map inside the "params" bundle extra, turns it into POST parameters and calls HMNCorrespondence
 * with "user/get_my_correspondence". The returned maps are copied into listData, which the inner
 * CorrespondenceAdapter reads for its count and its row contents. A failed fetch shows a dialog
 * whose OK closes the screen, and an empty result leaves the list without an adapter.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CorrespondenceActivity extends ActionBarActivity {
    private SharedPreferences pref;
    protected Context ctx;
    protected CorrespondenceAdapter adapter;
    private ListView listView;
    /**
     * Shared with CorrespondenceAdapter: getCount and getView read it, and it is filled only once,
     * in onCreate.
     */
    private ArrayList<HashMap> listData = new ArrayList<HashMap>();
    private Bundle extra;
    private String userId;
    private ArrayList<HashMap> items;
    HashMap objs;

    /**
     * Holds one row's views, so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        Button btnRespond;
        TextView nameView;
        TextView dateView;
        TextView emailView;
        TextView phoneView;
        TextView messageView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_main);
        ctx = getApplicationContext();

        extra = getIntent().getBundleExtra("params");
        // The caller must pass a "params" bundle holding a serializable HashMap under "objects";
        // its keys shape the request below.
        objs = (HashMap)extra.getSerializable("objects");

        pref = getApplicationContext().getSharedPreferences("hmn", MODE_PRIVATE);
        // A seller signed out (listings made on this device) has no stored user info.
        HashMap userInfo = HMNUtil.getUserInfo(ctx);
        // The user id comes from the stored user info and is sent with the request.
        userId = (String) userInfo.get("user_id");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair( "user_id", userId ));

        // A list under "ids" takes precedence over a single "id". Ids ["12", "15"] add two
        // listing_ids[] entries; with no list, an "id" of "12" adds one; with neither, no listing
        // id is sent.
        ArrayList<String> rawIds = (ArrayList<String>) objs.get("ids");
        if (rawIds != null) {
            for (int i = 0; i < rawIds.size(); i++) {
                params.add(new BasicNameValuePair( "listing_ids[]", rawIds.get(i) ));
            }
        } else {
            String rawId = (String) objs.get("id");
            if (rawId != null) {
                params.add(new BasicNameValuePair("listing_ids[]", rawId));
            }
        }
        // objType is added whether or not the map holds "obj_type"; the date, name and email
        // filters are added only when their keys are present.
        params.add(new BasicNameValuePair( "objType", (String)objs.get("obj_type") ));
        if (objs.containsKey("start_date")) {
            params.add(new BasicNameValuePair("start_date", (String) objs.get("start_date")));
        }
        if (objs.containsKey("end_date")) {
            params.add(new BasicNameValuePair("end_date", (String) objs.get("end_date")));
        }
        if (objs.containsKey("name")) {
            params.add(new BasicNameValuePair("name", (String) objs.get("name")));
        }
        if (objs.containsKey("email")) {
            params.add(new BasicNameValuePair("email", (String) objs.get("email")));
        }
        HMNCorrespondence handler = new HMNCorrespondence("user/get_my_correspondence", params);
        try {
            // Any exception from the fetch shows the dialog and returns before the list and
            // analytics are set up; OK then finishes the activity.
            items = handler.execute();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("Sorry, your correspondence cannot be displayed. Please check your internet connection, and try later.")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            CorrespondenceActivity.this.finish();
                        }
                    }).show();
            return;
        }
        // With no rows the adapter is never attached, so the list stays empty.
        if (items.size() > 0) {
            listData.addAll(items);
            listView = (ListView) findViewById(R.id.listView);
            listView.setItemsCanFocus(false);
            adapter = new CorrespondenceAdapter(ctx);
            listView.setAdapter(adapter);
        }

        HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        // Both a state and an action are reported under the same name with the same context data.
        Analytics.trackState("HEM:Classifieds:SellerToolCorrespondence:Preview", contextData);
        Analytics.trackAction("HEM:Classifieds:SellerToolCorrespondence:Preview", contextData);
    }

    class CorrespondenceAdapter extends BaseAdapter {
        HMNCorrespondence handler;
        List<NameValuePair> params;
        private final Context context;

        CorrespondenceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the row's map; getView reads listData directly
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a fresh row: list_correspondence is inflated and its views
            // cached in a tag. Otherwise the holder stored on the recycled view is reused.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_correspondence, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name_data);
                holder.dateView = (TextView) convertView.findViewById(R.id.date_data);
                holder.emailView = (TextView) convertView.findViewById(R.id.email_data);
                holder.phoneView = (TextView) convertView.findViewById(R.id.phone_data);
                holder.messageView = (TextView) convertView.findViewById(R.id.message);
                holder.btnRespond = (Button) convertView.findViewById(R.id.respond_button);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // set values and initialize events
            if (position < listData.size()) {
                // Guarded by the position check, so a position past the end of listData leaves the
                // row showing its previous content.
                HashMap item = listData.get(position);
                holder.nameView.setText((String)item.get("name"));
                holder.dateView.setText((String)item.get("email_date"));
                holder.emailView.setText((String)item.get("email"));
                holder.phoneView.setText((String)item.get("phone"));
                holder.messageView.setText((String)item.get("message"));

                // respond button click
                final String subject = (String) item.get("subject");
                final String toEmail = (String) item.get("email");
                holder.btnRespond.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // let the user reply by email through a chosen client
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // EXTRA_EMAIL takes an array of recipients, so the single sender address
                        // goes in as a one-element array.
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { toEmail }); // to_email
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject); // subject
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,""); // body

                        // The rfc822 type limits the chooser to apps that handle email.
                        emailIntent.setType("message/rfc822");
                        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));
                    }
                });
            }
            return convertView;
        }
    }
}
