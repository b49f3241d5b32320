/*
 * Shows the classifieds browse screen: a search box plus rows for vehicles, parts, favorites and
 * saved searches, where the favorites and saved-search rows appear only while their counts in the
 * "hmn" preferences are above zero. onCreate builds the rows and pins one to the parent's bottom,
 * and onResume re-reads the counts and moves that pin, with mBottom recording which row holds it.
 * Row taps and search submissions open other activities with a HashMap of parameters in a Bundle.
 * Menu items record the active task in preferences and switch screens.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

public class BrowseActivity extends ActionBarActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

	private Context ctx;
	private SearchView mSearchView;
	private RelativeLayout favoriteLayout;
	private RelativeLayout savedSearchLayout;
	private RelativeLayout partLayout;
	/**
	 * Counts as of the last layout pass; onResume compares fresh preference values with these to
	 * decide whether any row must change.
	 */
	private int mSavedSearchCount;
	private int mFavoriteCount;
	/**
	 * Which row the code treats as pinned to the parent's bottom: 0 parts, 1 saved searches, 2
	 * favorites.
	 */
	private int mBottom = 0;
	private SharedPreferences pref;
	/**
	 * Every write through this editor is followed by commit, which saves synchronously before the
	 * next screen starts.
	 */
	private SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse_activity);

		ctx = getApplicationContext();

        TextView titleText = (TextView) findViewById(R.id.browse_title);
        SpannableString title = new SpannableString("What are you looking for?");
        float size = titleText.getTextSize();
        
        // Chars 13 to 20 (end exclusive) of the title are "looking", drawn bold at the view's own
        // pixel size so only the weight changes.
        title.setSpan(new TextAppearanceSpan("sans", Typeface.BOLD, (int) size, null, null), 13, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setText(title);

		mSearchView = (SearchView) findViewById(R.id.search); 
        // Finds the SearchView's inner query field by its framework resource name so its
        // background and text colour can be set directly.
        int searchTextViewId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView searchTextView = (TextView) mSearchView.findViewById(searchTextViewId);
        searchTextView.setBackgroundColor(Color.WHITE);
        searchTextView.setTextColor(Color.BLACK);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this); 
        boolean hasFavorites = false;

        favoriteLayout = (RelativeLayout) findViewById(R.id.favorite_layout);
        favoriteLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BrowseActivity.this, FavoriteActivity.class);
				BrowseActivity.this.startActivity(i);
			}
		});

        pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
        editor = pref.edit();
        mFavoriteCount = pref.getInt("favorite_count", 0);
        // The favorites row shows only with a positive stored count; 7 displays as "  7" because
        // %3d pads to three chars, while 1234 stays whole.
        if (mFavoriteCount > 0) {
        	TextView favoriteNumText = (TextView) findViewById(R.id.favorite_number);
        	favoriteNumText.setText(String.format("%3d", mFavoriteCount));
        	hasFavorites = true;
        	// Favorites hold the bottom pin here, so the saved-search and parts checks below see
        	// hasFavorites and add no rule of their own.
        	mBottom = 2;
        } 
        else {
        	favoriteLayout.setVisibility(View.GONE);
        }

        boolean hasSavedSearches = false;
        savedSearchLayout = (RelativeLayout) findViewById(R.id.save_search_layout);
        savedSearchLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(BrowseActivity.this, SavedSearchActivity.class);
				BrowseActivity.this.startActivity(i);
			}
		});

        mSavedSearchCount = pref.getInt("savedsearch_count", 0); 
        if (mSavedSearchCount > 0) {
        	hasSavedSearches = true;
        	// With saved searches but no favorites, the saved-search row takes the bottom pin and
        	// mBottom becomes 1.
        	if (!hasFavorites) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) savedSearchLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		savedSearchLayout.setLayoutParams(params);
        		mBottom = 1;
        	}
        }
        else {
        	savedSearchLayout.setVisibility(View.GONE);
        }

        partLayout = (RelativeLayout) findViewById(R.id.parts_layout);
        // Parts is pinned only when both optional rows are hidden; mBottom keeps its initial 0.
        if (!hasFavorites && !hasSavedSearches) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) partLayout.getLayoutParams();
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		partLayout.setLayoutParams(params);
        }

        RelativeLayout carLayout = (RelativeLayout) findViewById(R.id.car_layout);
        carLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Car and part rows differ only in adtypeFacet; both wrap the map under "objects"
				// in a Bundle sent as the "params" extra to MakeActivity.
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("adtypeFacet", "Vehicles for Sale");
	            Bundle b = new Bundle();
	            b.putSerializable("objects", params);
				Intent i = new Intent(BrowseActivity.this, MakeActivity.class);
				i.putExtra("params", b);
				BrowseActivity.this.startActivity(i);
			}
		});

        partLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("adtypeFacet", "Parts for Sale");
	            Bundle b = new Bundle();
	            b.putSerializable("objects", params);
				Intent i = new Intent(BrowseActivity.this, MakeActivity.class);
				i.putExtra("params", b);
				BrowseActivity.this.startActivity(i);
			}
		});
		// Reports this screen's state to analytics, tagged with the channel and the app version
		// from MainActivity.VERSION_NAME.
		HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);
        Analytics.trackState("HEM:Classifieds:Search", contextData);
	}

    /**
     * Every submitted query searches vehicles for sale, sending the text as both q and
     * search_title in the same Bundle shape as the row taps.
     */
    public boolean onQueryTextSubmit(String query) {
    	
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("adtypeFacet", "Vehicles for Sale");
            params.put("q", query);
            params.put("search_title", query);
            Bundle b = new Bundle();
            b.putSerializable("objects", params);
            Intent i = new Intent(ctx, SearchListActivity.class);
            i.putExtra("params", b);
            startActivity(i);
            mSearchView.clearFocus();

        // Returning false lets SearchView carry on with its default submit handling after this
        // listener.
        return false;
    }

    public boolean onQueryTextChange(String newText) {
    	//newText is text entered by user to SearchView

        return false;
    }

    public boolean onClose() {
        return false;
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_browse, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true to consume the selection; others fall through to the
		// superclass.
		switch (item.getItemId()) {
		case R.id.action_home:		
			onHome();
			return true;
		case R.id.action_sell:
			onSell();
			return true;
		case R.id.action_story:
			onStory();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Records "story" as the active task, then reopens the screen named by story_task: a stored
	 * name X resolves to com.fenmetra.hemmingsapp.fenmetra.X and REORDER_TO_FRONT reuses an
	 * existing instance.
	 */
	protected void onStory() {
		editor.putString("active_task", "story");
		editor.commit();
		String story = pref.getString("story_task", "");
		Intent i;
		if (story != null && story.length() > 0) {
			try {
				Class<?> cls = Class.forName("com.fenmetra.hemmingsapp.fenmetra." + story);
			    i = new Intent(this, cls);
			    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
			} catch(ClassNotFoundException e) {
				// An unknown or empty name starts StoryActivity with CLEAR_TASK and NEW_TASK,
				// which wipes the current task, this screen included.
				i = new Intent(this, StoryActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		}
		else {
			i = new Intent(this, StoryActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);	
		}
		
		startActivity(i);
	}
	
	/**
	 * Sell has no stored screen name; it always brings SellActivity forward after recording the
	 * active task.
	 */
	protected void onSell() {	
		this.editor.putString("active_task", "sell");
		this.editor.commit();
		Intent i = new Intent(this, SellActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);			
		startActivity(i);
	}
		
	/**
	 * Same lookup as onStory with home_task, but each fallback to MainActivity also uses
	 * REORDER_TO_FRONT, so this path never clears the task.
	 */
	protected void onHome() {	
		editor.putString("active_task", "home");
		editor.commit();
		String home = pref.getString("home_task", "");
		Intent i;
		if (home != null && home.length() > 0) {
			try {
				Class<?> cls = Class.forName("com.fenmetra.hemmingsapp.fenmetra." + home);
			    i = new Intent(this, cls);
			    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
			} catch(ClassNotFoundException e) {
			    i = new Intent(this, MainActivity.class);
			    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
			}
		}
		else {
			i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
		}
				
		startActivity(i);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}	
	
	/**
	 * Stores its own simple class name under browse_task, the form onHome and onStory pass to
	 * Class.forName, then re-reads both counts; if neither differs from the cached ones the layout
	 * is left alone.
	 */
	public void onResume() {
		super.onResume();
		editor.putString("active_task", "browse");
		editor.putString("browse_task", "BrowseActivity");
		editor.commit();
		int favoriteNum = pref.getInt("favorite_count", 0);
		int searchNum = pref.getInt("savedsearch_count", 0);
		if (favoriteNum == mFavoriteCount && searchNum == mSavedSearchCount)
			return;
		
		// Favorites went from none to some: the row is shown, the previously pinned row (saved
		// searches for 1, parts for 0) loses its bottom rule, and favorites takes it.
		if (mFavoriteCount == 0 && favoriteNum > 0) {
        	favoriteLayout.setVisibility(View.VISIBLE);
        	if (mBottom == 1) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) savedSearchLayout.getLayoutParams();
        	    // API 21 and up use removeRule; older releases clear the rule by setting it with
        	    // anchor 0, which RelativeLayout treats as unset.
        	    if (Build.VERSION.SDK_INT >= 21)
        	    	params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	    else
        	   		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	    	
        	    savedSearchLayout.setLayoutParams(params);            
        	}
        	else if (mBottom == 0) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) partLayout.getLayoutParams();
         	    if (Build.VERSION.SDK_INT >= 21)
        	    	params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	    else
        	   		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	    partLayout.setLayoutParams(params);
        	}
        	
        	if (mBottom != 2) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoriteLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		favoriteLayout.setLayoutParams(params);
        		mBottom = 2;
        	}
		}
		else if (mFavoriteCount > 0 && favoriteNum == 0) {
        	favoriteLayout.setVisibility(View.GONE);
        	if (mBottom == 2) {
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) favoriteLayout.getLayoutParams();
        		if (Build.VERSION.SDK_INT >= 21)
        			params. removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		else
        			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        		favoriteLayout.setLayoutParams(params);
        	}
        	
        	if (mSavedSearchCount > 0) {
        		mBottom = 1;
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) savedSearchLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		savedSearchLayout.setLayoutParams(params);
        	}
        	else {
        		mBottom = 0;
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) partLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		partLayout.setLayoutParams(params);
        	}
		}
		
		// The cached count and label follow the new value; at zero the label is left alone because
		// the row is already hidden.
		if (favoriteNum != mFavoriteCount) {
        	mFavoriteCount = favoriteNum;
        	if (mFavoriteCount > 0) {
	        	TextView favoriteNumText = (TextView) findViewById(R.id.favorite_number);
	        	favoriteNumText.setText(String.format("%3d", mFavoriteCount));
	        }
		} 
        
		// Saved searches reappeared: the row is shown and takes the pin only from parts (mBottom
		// 0); if favorites hold it, it stays there.
		if (mSavedSearchCount == 0 && searchNum > 0) {
        	mSavedSearchCount = searchNum;
        	savedSearchLayout.setVisibility(View.VISIBLE);
        	if (mBottom == 0)	{
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) partLayout.getLayoutParams();
        	    if (Build.VERSION.SDK_INT >= 21)
        	    	params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	    else
        	   		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	    
        	    partLayout.setLayoutParams(params);
        	    params = (RelativeLayout.LayoutParams) savedSearchLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		savedSearchLayout.setLayoutParams(params);	
        		mBottom = 1;
        	}
		} 
        else if (mSavedSearchCount > 0 && searchNum == 0) {
        	mSavedSearchCount = searchNum;
        	savedSearchLayout.setVisibility(View.GONE);
        	if (mBottom == 1)	{
        		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) savedSearchLayout.getLayoutParams();
        	    if (Build.VERSION.SDK_INT >= 21)
        	    	params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	    else
        	   		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        	    
        	    savedSearchLayout.setLayoutParams(params);
        	    params = (RelativeLayout.LayoutParams) partLayout.getLayoutParams();
        		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		partLayout.setLayoutParams(params);	
        		mBottom = 0;
        	}
		}
	}
}
