/*
 * Shows the user's published car and part transactions and opens a seller tool for the web ones.
 * The adapter's constructor fills the shared listData from the "hmn" preferences: car entries
 * first, then part entries. getView and the item click listener both read that list by position.
 * Row images go through one process-wide Universal Image Loader instance, which this screen
 * initialises on its first open and whose caches it clears in onDestroy. Every menu action
 * finishes this screen before starting the next one.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

public class PublishedActivity extends ActionBarActivity {

	/**
	 * Rows in display order, each a map of string keys. The adapter constructor appends to this
	 * list once; nothing in this class reloads it while the screen is open.
	 */
	private ArrayList<HashMap> listData = new ArrayList<HashMap>();
	private ListView listView;
	private Menu mMenu;
	Context ctx;
	SharedPreferences pref;
	/**
	 * The loader's getInstance returns a shared object, so this static field points at the same
	 * loader from every instance of this screen.
	 */
	public static ImageLoader imageLoader;
	TransactionAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.saved_search_main);

		ctx = getApplicationContext();
		imageLoader = ImageLoader.getInstance();
		// The loader can only be configured once per process, so later opens of this screen reuse
		// the first configuration.
		if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));

		listView = (ListView) findViewById(R.id.listView);
		// Keeps focus on whole rows rather than on their child views, so a tap reaches the item
		// click listener below.
		listView.setItemsCanFocus(false);
		// The constructor loads listData, so the adapter must exist before any row is drawn or
		// clicked.
		adapter = new TransactionAdapter(ctx);
        listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The position matches getView's order, because both read the same listData.
				HashMap obj = listData.get(position);
				String is_web = (String)obj.get("is_web");
				// Only entries whose "is_web" is the string "1" react to a tap; a missing or
				// different value does nothing.
				if ( is_web != null && is_web.equals("1")) {
					Intent intent;
					String obj_type = (String)obj.get("obj_type");
					// "Listing" opens the part seller tool; any other or missing obj_type opens
					// the car seller tool.
					if (obj_type != null && obj_type.equals("Listing")) {
						intent = new Intent(ctx, PartSellerToolActivity.class);
					} else {
						intent = new Intent(ctx, CarSellerToolActivity.class);
					}
					Bundle b = new Bundle();
					// The whole row map is sent as a Serializable under "objects", inside the
					// bundle extra "params".
					b.putSerializable("objects", obj);
					intent.putExtra("params", b);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_sell, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		switch (id) {
			case R.id.action_browse:
				onBrowse();
				return true;
			case R.id.action_home:
				onHome();
				return true;
			case R.id.action_story:
				onStory();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Finishing first keeps this list off the back stack, so Back from the target screen does not
	 * return here.
	 */
	protected void onBrowse(){
		finish();
		startActivity(new Intent(this, BrowseActivity.class));
	}

	protected void onStory(){
		finish();
		startActivity(new Intent(this, StoryActivity.class));
	}

	protected void onHome(){
		finish();
		startActivity(new Intent(this, MainActivity.class));
	}

	/**
	 * Inner class that shares listData and pref with the activity, so it is only usable once ctx
	 * is set.
	 */
	class TransactionAdapter extends BaseAdapter {
		private final Context context;

		TransactionAdapter(Context context) {
			this.context = context;
			// This sets the activity's pref field and uses the outer ctx, not the context
			// parameter.
			pref = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
			String car_trans = pref.getString("car_transactions", "");
			// The empty default stands for a missing key, and in that case nothing is added. A
			// stored string must deserialize to a list of maps, or the unchecked cast fails.
			if (car_trans != null && car_trans.length() > 0) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap> obj =  (ArrayList<HashMap>)ObjectSerializer.deserialize(car_trans );
				listData.addAll(obj);
			}
			String part_trans = pref.getString("part_transactions", "");
			if (part_trans != null && part_trans.length() > 0) {
				@SuppressWarnings("unchecked")
				ArrayList<HashMap> obj =  (ArrayList<HashMap>)ObjectSerializer.deserialize(part_trans);
				listData.addAll(obj);
			}
		}

		@Override
		public int getCount() {
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			// Row data is read straight from listData, so the item and the id are both just the
			// position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * One options object for all rows. Images are cached in memory and on disk and rotated by
		 * their EXIF data. RGB_565 uses 2 bytes per pixel instead of 4.
		 */
		private DisplayImageOptions options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Holder pattern to only find subviews when view is inflated
			final ViewHolder holder;
			// A new row is inflated and its subviews are looked up once into a holder kept in the
			// view's tag. Recycled rows get the holder back from the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.list_published, parent, false);

				holder = new ViewHolder();
				holder.ymmbView = (TextView)convertView.findViewById(R.id.ymm);
				holder.adnoView = (TextView)convertView.findViewById(R.id.adno_data);
				holder.trafficView = (TextView)convertView.findViewById(R.id.view_data);
				holder.emailView = (TextView)convertView.findViewById(R.id.email_data);
				holder.itemImage = (ImageView)convertView.findViewById(R.id.image);
				holder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressView);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Finally update row subviews based on pre-or-newly inflated view

			if (position < listData.size()) {
				final HashMap obj = listData.get(position);
				// Each value is cast to String, so a stored value of any other type throws here.
				holder.ymmbView.setText((String)obj.get("ymmb"));
				holder.adnoView.setText((String)obj.get("id"));
				holder.trafficView.setText((String)obj.get("traffic_count"));
				holder.emailView.setText((String)obj.get("email_count"));
				// The listeners use this row's holder: the bar resets to 0 and shows on start, and
				// hides on failure or completion.
				imageLoader.displayImage((String)obj.get("image"), holder.itemImage, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setProgress(0);
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// Converts bytes loaded to a percentage; for example, 2048 of 8192 gives
						// 25.
						holder.progressBar.setProgress(Math.round(current * 100.0f / total));
					}
				});
			}
			return convertView;
		}
	}

	/**
	 * Static so a holder does not keep the adapter alive; each inflated row gets exactly one.
	 */
	static class ViewHolder {
		TextView ymmbView;
		TextView adnoView;
		TextView trafficView;
		TextView emailView;
		ImageView itemImage;
		ProgressBar progressBar;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both caches are emptied whenever this screen is destroyed, so the next open downloads
		// the row images again.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

}
