/*
 * Lists the seller's unpublished part and car listings, kept in the "hmn" preferences as one
 * serialized ArrayList under "car_spec_list" with its size under "car_spec_count". The adapter's
 * constructor loads that list into unpublishedObjs and builds listData with one
 * "name"/"is_checked" map per entry, so row i always stands for entry i. A tap opens the matching
 * sell screen, and onResume rebuilds both lists on return. The menu switches between view mode
 * (Edit, Done) and edit mode (Delete, Cancel), where checkboxes mark rows and Delete removes them
 * and writes the list back.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UnpublishedActivity extends ActionBarActivity {

	private Map<String, String> objs;
	UnpublishedAdapter adapter;
	Context ctx;
	private ListView listView;
	/**
	 * Deserialized specs, index-aligned with listData; stays null if nothing is stored.
	 */
	private ArrayList unpublishedObjs;
	private ArrayList<HashMap> listData = new ArrayList<HashMap>();
    /**
     * Assigned in the adapter's constructor, not in onCreate, so it can be used only once the
     * adapter exists.
     */
    SharedPreferences pref;
    /**
     * True while checkboxes are shown; getView reads it each time it binds a row.
     */
    private Boolean isEdit = false;
    private Boolean isFirst = true;
    private Menu mMenu;
    
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.unpublished_main);
		
		// ctx must be set before the adapter is built, because its constructor opens the
		// preferences through it.
		ctx=getApplicationContext();
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setItemsCanFocus(false);
        adapter = new UnpublishedAdapter(ctx);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

            	// A null entry's "delete me!" row has nothing to open.
            	if (unpublishedObjs.get(position) == null) return;
            	SharedPreferences.Editor e = pref.edit();
				// The tapped position is committed to preferences before the sell screen is
				// started, so the value is already stored when that screen runs.
				e.putInt("working_car_spec_index", position);
				e.commit();
        		
				Object unpItem=unpublishedObjs.get(position);
				// Any class whose name contains "PartSpec" goes to the part screen, and every
				// other entry is cast to ClassifiedSpec.
				if(unpItem.getClass().getName().contains("PartSpec")) {
					
					PartSpec spec = (PartSpec) unpItem;
			    	Intent intent = new Intent(UnpublishedActivity.this, SellPartActivity.class);
			        Bundle b = new Bundle();
			        b.putSerializable("spec", spec);
			        intent.putExtra("params", b);
				    startActivity(intent);
				    
				} else {
					
					ClassifiedSpec spec = (ClassifiedSpec) unpItem;
					spec.setWorkingIndex(position);
			    	Intent intent = new Intent(UnpublishedActivity.this, SellCarActivity.class);
			        Bundle b = new Bundle();
			        b.putSerializable("spec", spec);
			        intent.putExtra("params", b);
				    startActivity(intent);
				    
			    }
			    
            }
        });
		
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("Channel", "Classifieds");
        data.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
            
        Analytics.trackState("HEM:Classifieds:PlaceClassified:Unpublished", data);

	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_edit_only, menu);
		mMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		  case R.id.menu_item_edit:
		
			// Entering edit mode swaps Edit and Done for Delete and Cancel, then rebinds the rows
			// so their checkboxes appear.
			hideOption(R.id.menu_item_done);
			hideOption(R.id.menu_item_edit);
			showOption(R.id.menu_item_delete);
			showOption(R.id.menu_item_cancel);
			isEdit = true;
			adapter.notifyDataSetChanged();
			return true;
		
		  case R.id.menu_item_delete:

			  showOption(R.id.menu_item_edit);
			  showOption(R.id.menu_item_done);
			  hideOption(R.id.menu_item_delete);
			  hideOption(R.id.menu_item_cancel);
			  isEdit = false;
			  
			  // The loop runs from the end so removals don't shift indexes it has yet to visit.
			  // With rows 1 and 3 of 5 checked, removing 3 and then 1 takes both, whereas going
			  // forward would move row 3 to index 2 before it is reached.
			  for (int i = listData.size() - 1; i >= 0; i--) {
				  if ((Boolean) listData.get(i).get("is_checked")) {
					  unpublishedObjs.remove(i);
					  listData.remove(i);
				  }
			  }
			  // The shrunk list replaces the stored one and the count is updated with it; onResume
			  // closes the screen once that count is 0.
			  String saveString = ObjectSerializer.serialize(unpublishedObjs);
			  
			  SharedPreferences.Editor e = pref.edit();
			  e.putString("car_spec_list", saveString);
			  e.putInt("car_spec_count", unpublishedObjs.size());
			  e.commit();
			  
			  listView.clearChoices();
			  
			  // Only rows on screen exist as child views, so only their checkboxes are cleared
			  // here; off-screen rows take their state from listData when bound.
			  for (int i = 0; i < listView.getChildCount(); i++){
				  ((CheckBox)listView.getChildAt(i).findViewById(R.id.checkBox)).setChecked(false);
			  }

			  adapter.notifyDataSetChanged();
			  
			  break;
		  case R.id.menu_item_cancel:
 			  
			showOption(R.id.menu_item_edit);
			showOption(R.id.menu_item_done);
			hideOption(R.id.menu_item_delete);
			hideOption(R.id.menu_item_cancel);
			isEdit = false;
			listView.clearChoices();
			
		    for (int i = 0; i < listView.getChildCount(); i++){
		        ((CheckBox)listView.getChildAt(i).findViewById(R.id.checkBox)).setChecked(false);
		    }
		    // Cancel unticks the rows too, or the next Delete would remove them.
		    for (HashMap row : listData) row.put("is_checked", false);
			 
			adapter.notifyDataSetChanged(); 
			break;
			
		  case R.id.menu_item_done:
 			  // The launching intent is returned as the result data.
 			  setResult(RESULT_OK, getIntent());
			  finish();
			  return true;
		  default:
			  return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		// Each time the menu is prepared, Delete and Cancel are hidden, leaving the view-mode
		// items.
		hideOption(R.id.menu_item_delete);
		hideOption(R.id.menu_item_cancel);
		
		return true;  
	}
	
	/**
	 * Both helpers use mMenu, so they work only after onCreateOptionsMenu has run.
	 */
	private void hideOption(int id) {
		MenuItem item = mMenu.findItem(id);
		item.setVisible(false);
	}
	
	private void showOption(int id) {
		MenuItem item = mMenu.findItem(id);
        item.setVisible(true);
	}

	
    @Override
    public void onResume() {  // After a pause OR at startup
        super.onResume();
        
    	// skip the first call, the adapter has already loaded the list
    	if (isFirst) {
	        isFirst = false;		
    	} else {
	        
	    	// A stored count of 0 means nothing is left to show, so the screen closes with
	    	// RESULT_OK instead of reloading.
	    	if (pref.getInt("car_spec_count", 0) > 0) {
			  //Get the stored String
			  String unpublished = pref.getString("car_spec_list", "");
			  
			  // reload temp array
			  if (unpublished != null && unpublished.length() > 0) { 
				  // Reloading from preferences picks up whatever was stored while this screen was
				  // paused.
				  unpublishedObjs =((ArrayList)ObjectSerializer.deserialize(unpublished));
			  
				  listData.clear();
				  
				  for (int i = 0; i < unpublishedObjs.size(); i++) {
		  			  Object unpItem=unpublishedObjs.get(i);
		  			  
					  HashMap<String, Object> dataItem = new HashMap<String, Object>();
					  dataItem.put("is_checked", false);
					  
					  // Here an item of any other type gets no "name" entry, whereas the
					  // constructor labels it "delete me!". A null entry is labelled "delete me!"
					  // in both, so row i is always entry i.
					  if (unpItem == null) {
						 dataItem.put("name", "delete me!");
					  } else if(unpItem.getClass().getName().contains("PartSpec")) {
						 dataItem.put("name", ((PartSpec) unpublishedObjs.get(i)).getTitle());    
					  } else if(unpItem.getClass().getName().contains("ClassifiedSpec")) {
						 dataItem.put("name", ((ClassifiedSpec) unpublishedObjs.get(i)).getTitle());    
					  }
					  
					  listData.add(dataItem);
				  }
			  }
	    	  adapter.notifyDataSetChanged();
	    	  
    		} else {
			  setResult(RESULT_OK, getIntent());
			  finish();
			    	   
    		}
    	}
    }
    
    @Override
    public void onBackPressed() {
  	    setResult(RESULT_OK, getIntent());
  	    finish();   		
    }
    

    class UnpublishedAdapter extends BaseAdapter {
		
		private final Context context;
		/**
		 * Resolves the platform's own drawable by name once per adapter, and edit-mode checkboxes
		 * use it as their button.
		 */
		private int cbResourceId = Resources.getSystem().getIdentifier("btn_check_holo_light", "drawable", "android");

		UnpublishedAdapter(Context context) {
			  this.context = context;
			  
			  // Sets the activity's pref field, which the click listener and onResume both depend
			  // on.
			  pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);

			  //Get the stored String
			  String unpublished = pref.getString("car_spec_list", "");
			  
			  // reload temp array
			  if (unpublished != null && unpublished.length() > 0) { 
				  unpublishedObjs =((ArrayList)ObjectSerializer.deserialize(unpublished));
			  }
			  
			  if (unpublishedObjs != null) {
				  for (int i = 0; i < unpublishedObjs.size(); i++) {
					  Object unpItem=unpublishedObjs.get(i);
					  // A null entry gets a "delete me!" row too (the else below), so row i is always
					  // entry i of unpublishedObjs for the click and delete code.
					  if (unpItem != null) { 
						  HashMap<String, Object> dataItem = new HashMap<String, Object>();
						  dataItem.put("is_checked", false);
						  
						  if(unpItem.getClass().getName().contains("PartSpec")) {
		
							  // A part with an empty title is labelled "Delete me" so its row
							  // still shows text.
							  if (((PartSpec) unpItem).getTitle().length() == 0) { 
								  dataItem.put("name", "Delete me");    
							  } else {
								  dataItem.put("name", ((PartSpec) unpItem).getTitle());    
							  }
						  } else if(unpItem.getClass().getName().contains("ClassifiedSpec")) {
							  dataItem.put("name", ((ClassifiedSpec) unpItem).getTitle());    
						  } else { 
							  dataItem.put("name", "delete me!");    
						  }
						  
						  listData.add(dataItem);
		
					  } else {
						  HashMap<String, Object> dataItem = new HashMap<String, Object>();
						  dataItem.put("is_checked", false);
						  dataItem.put("name", "delete me!");
						  listData.add(dataItem);
					  }
				  }
			  }
			  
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
		
			// convertView is reused when one is given, but there is no holder, so both views are
			// looked up on every bind.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView;
			rowView = convertView;
			
			if (rowView == null) {
	         rowView = inflater.inflate(R.layout.list_unpublished, parent, false);
			}

			TextView textView = (TextView) rowView.findViewById(R.id.unpublished_text);
			final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
			
			// The checkbox is set to GONE rather than INVISIBLE, so it takes no space outside edit
			// mode.
			if (!isEdit) { 
				checkBox.setVisibility(View.GONE);
			} else { 
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setButtonDrawable(cbResourceId);
				// A recycled row shows the tick of the position it is bound to now.
				checkBox.setChecked((Boolean) listData.get(position).get("is_checked"));
				// The listener captures this bind's position and flips is_checked in listData,
				// which Delete reads later. A recycled row gets a new listener for its new
				// position at its next edit-mode bind.
				checkBox.setOnClickListener(new View.OnClickListener() {
				    public void onClick(View v) {
				        HashMap listItem = listData.get(position);
				        listItem.put("is_checked", !(Boolean) listItem.get("is_checked"));   
				    }
				});
			}
			
			if ( position < listData.size() ) {
				textView.setText((String) listData.get(position).get("name"));
			}
			
				return rowView;
			
	    }
    }
		
}
