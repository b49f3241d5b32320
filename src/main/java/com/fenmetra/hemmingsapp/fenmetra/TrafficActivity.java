/*
 * Shows a seller how many times one listing was viewed. onCreate reads the listing's "id" and
 * "obj_type" from the "objects" map in the intent's "params" bundle, pairs them with the user id,
 * and fetches rows through HMNTraffic's "user/get_my_traffic" call. The "view_count" strings of
 * the rows are summed into the summary line, and the inner TrafficAdapter shows one row per map
 * from the shared listData list. A failed fetch shows a dialog that closes the screen instead.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrafficActivity extends ActionBarActivity {
	
	protected Context ctx;
	private SharedPreferences pref;
    private Bundle extra;
    HashMap objs;
    private String userId;
    protected TrafficAdapter adapter;
	private ListView listView;
	private ArrayList<Object> items = new ArrayList<Object>();
	private ArrayList<Object> listData = new ArrayList<Object>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.seller_tool_main);
		
		ctx=getApplicationContext();
		
		// The launching intent must carry a "params" bundle holding "objects", or the next line
		// has nothing to read the listing from.
		extra = this.getIntent().getBundleExtra("params");
	    objs = (HashMap<?, ?>)extra.getSerializable("objects");
		
		pref = getApplicationContext().getSharedPreferences("hmn", Context.MODE_PRIVATE); 
		// The user id comes from the serialized user map saved under "user_info_obj" in the "hmn"
		// preferences; a seller signed out (listings made on this device) has none.
		userId = (String) HMNUtil.getUserInfo(ctx).get("user_id");
		
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("user_id", userId));
        params.add(new BasicNameValuePair("listing_id", (String) objs.get("id")));
        params.add(new BasicNameValuePair("objType", (String) objs.get("obj_type")));
    	
		HMNTraffic oTraffic = new HMNTraffic("user/get_my_traffic", params);
		
		try{
	    	// execute() runs here on the calling thread, and any exception it throws is handled by
	    	// the catch below.
	    	Object[] rows = oTraffic.execute();
	    	for(Object row : rows) {
	    		items.add(row);
	    	}
		} catch (Exception e) {
			// The dialog is built on the activity, not on ctx, because a dialog needs an activity
			// window. OK closes it and finishes the screen, and the early return leaves the
			// summary unset and sends no analytics.
			new AlertDialog.Builder(TrafficActivity.this)
			.setMessage("Sorry, your listing views cannot be displayed. Please check your internet connection, and try later.")
			.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}				})
			.show();
			return;
		}
	    int viewsTotal = 0;
		// With no rows the list gets no adapter and the summary reads 0.
		if ( items.size() > 0 ) {
		
			for (int ind=0; ind < items.size(); ind++){
				// view_count arrives as a string: rows of "3" and "5" give viewsTotal 8 and the
				// text "Viewed 8 times in last six months".
				viewsTotal += Integer.parseInt((String) (((HashMap) items.get(ind)).get("view_count")));
			}
			// The adapter reads listData, not items, so listData must be filled before setAdapter.
			listData.addAll(items);
			
		    listView = (ListView) findViewById(R.id.listView);
			
		    listView.setItemsCanFocus(false);
	        adapter = new TrafficAdapter(ctx);
		    listView.setAdapter(adapter);
		}
		
		TextView valueTV = (TextView) findViewById(R.id.summary);
	    valueTV.setText("Viewed " + viewsTotal + " times in last six months");
	    
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
            
        // Both calls report the same page name with the channel and app-version context data.
        Analytics.trackState("HEM:Classifieds:SellerToolTraffic:Preview", data);
        Analytics.trackAction("HEM:Classifieds:SellerToolTraffic:Preview", data);
        

	}

	
	/**
	 * An inner class, so it reads the activity's listData directly; each row shows the view_date
	 * and view_count of one map.
	 */
	class TrafficAdapter extends BaseAdapter {
		
		private final Context context;
		HMNCorrespondence handler;
	    List<NameValuePair> params;
		
		TrafficAdapter(Context context) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			ViewHolder holder = null;
			
			// A row is inflated only when there is no recycled view, and the holder stored in its
			// tag spares the two lookups on reuse.
			if (convertView == null) {
	         LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         convertView = inflater.inflate(R.layout.list_traffic, parent, false);
	         
	         holder = new ViewHolder();
		     holder.titleView = (TextView) convertView.findViewById(R.id.traffic_title);
		     holder.dataView = (TextView) convertView.findViewById(R.id.traffic_data);
		     convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();
			}
							
			if ( position < listData.size() ) {
				
				HashMap trafficItem = (HashMap) listData.get(position);
				
				holder.titleView.setText("\u2022  " + (String) trafficItem.get("view_date") + ": ");
				holder.dataView.setText((String) trafficItem.get("view_count") + " views");
				}

			return convertView;
		}
		
	}
		
	/**
	 * Holds a row's two text views so getView can reach them through the tag.
	 */
	static class ViewHolder {
		TextView titleView;
		TextView dataView;
	}
}
