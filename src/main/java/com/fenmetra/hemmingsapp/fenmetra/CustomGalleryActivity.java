/*
 * Lets the user browse device images in a grid and, when started with the
 * "hmn.ACTION_MULTIPLE_PICK" action, pick up to a limit of them and return their paths. onCreate
 * reads the limit and sets up the shared Universal Image Loader, then init builds the grid,
 * GalleryAdapter and listeners. A worker thread queries MediaStore and posts the resulting list to
 * the UI-thread handler, which fills the adapter and toggles the no-media image. The OK button
 * returns the selected paths as the "all_path" string array with RESULT_OK.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CustomGalleryActivity extends Activity {

	/**
	 * Callers put an int under this key in the start intent's extras to override the default limit
	 * of 25.
	 */
	public static final String KEY_MAX_IMAGE_SELECTION_LIMIT = "KEY_MAX_IMAGE_SELECTION";

	GridView gridGallery;
	Handler handler;
	GalleryAdapter adapter;

	ImageView imgNoMedia;
	Button btnGalleryOk;
	
	private ImageLoader imageLoader;

	String action;
	
	private int maxImageAllowedForSelection = 25;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery);

		action = getIntent().getAction();
		// An intent without an action is not handled by this screen, so the activity is finished.
		if (action == null) {
			finish();
		}
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Extras without this key keep the default limit of 25.
			maxImageAllowedForSelection = extras.getInt(KEY_MAX_IMAGE_SELECTION_LIMIT, maxImageAllowedForSelection);
		}
		
		initImageLoader();
		init();
	}
	
	private void initImageLoader() {
		try {
			// The disk cache lives in a hidden folder under external storage; mkdirs creates that
			// folder before StorageUtils is asked for it.
			String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
			new File(CACHE_DIR).mkdirs();

			File cacheDir = StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

			// RGB_565 takes two bytes per pixel, half of ARGB_8888, and power-of-two sampling
			// decodes a large photo at 1/2, 1/4 and so on of its size. EXIF data is read so that
			// rotated photos display upright.
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
					.bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.cacheOnDisk(true).considerExifParams(true)
					.build();

			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getBaseContext())
					.defaultDisplayImageOptions(defaultOptions)
					.diskCache(new UnlimitedDiscCache(cacheDir))
					.memoryCache(new WeakMemoryCache()).build();

			// ImageLoader is a process-wide singleton, so only the first setup's configuration
			// takes effect and later openings reuse it.
			imageLoader = ImageLoader.getInstance();
			if (!imageLoader.isInited())
				imageLoader.init(config);

		} catch (Exception e) {

		}
	}

	private void init() {

		handler = new Handler();
		gridGallery = (GridView) findViewById(R.id.gridGallery);
		gridGallery.setFastScrollEnabled(true);
		int desiredColumnWidth = 120;
		// Columns aim at about 120 pixels each: a width of 720 gives 6 and 480 gives 4. A width of
		// 360 gives 3, which is not applied and leaves the layout's own column count.
		int numColumns = (int)( MainActivity.DEVICE_WIDTH / (float) desiredColumnWidth );
		if(numColumns > 3){
			gridGallery.setNumColumns(numColumns);
		}
		
		adapter = new GalleryAdapter(getApplicationContext(),imageLoader);

		// Image loading pauses while the grid scrolls and while it flings, and resumes when it
		// stops.
		PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true);
		gridGallery.setOnScrollListener(listener);

		// Only the multiple-pick action shows the bottom bar with OK and turns on tap-to-select;
		// for other actions no item click listener is set.
		if ("hmn.ACTION_MULTIPLE_PICK".equalsIgnoreCase(action)) {
			findViewById(R.id.llBottomContainer).setVisibility(View.VISIBLE);
			gridGallery.setOnItemClickListener(mItemMulClickListener);
			adapter.setMultiplePick(true);
			
			
		} 
		gridGallery.setAdapter(adapter);
		imgNoMedia = (ImageView) findViewById(R.id.imgNoMedia);

		btnGalleryOk = (Button) findViewById(R.id.btnGalleryOk);
		btnGalleryOk.setOnClickListener(mOkClickListener);
		
		new Thread() {

			@Override
			public void run() {
				Looper.prepare();
				
				// The MediaStore query runs on this thread. handler was created on the UI thread, so
				// only the adapter update runs there.
				final ArrayList<CustomGallery> photos = getGalleryPhotos();
				handler.post(new Runnable() {
					@Override
					public void run() {
						adapter.addAll(photos);
						checkImageStatus();
					}
				});

				// Nothing else is posted to this thread's looper: quitting it first makes loop()
				// return at once, so the thread ends.
				Looper.myLooper().quit();
				Looper.loop();
			};
		}.start();

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both caches of the shared loader are wiped when the screen is destroyed, so the next
		// opening decodes images afresh.
		imageLoader.clearMemoryCache();
		imageLoader.clearDiskCache();
	}

	private void checkImageStatus() {
		// Runs on the UI thread after the photos are added, so the no-media image reflects the
		// loaded result.
		if (adapter.isEmpty()) {
			imgNoMedia.setVisibility(View.VISIBLE);
		} else {
			imgNoMedia.setVisibility(View.GONE);
		}
	}

	View.OnClickListener mOkClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Paths are copied in the order getSelected returns them; with nothing selected, an
			// empty array is still returned with RESULT_OK.
			ArrayList<CustomGallery> selected = adapter.getSelected();
			String[] allPath = new String[selected.size()];
			for (int i = 0; i < allPath.length; i++) {
				allPath[i] = selected.get(i).sdcardPath;
			}
			Intent data = new Intent().putExtra("all_path", allPath);
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	};
	
	AdapterView.OnItemClickListener mItemMulClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			
			// At the limit a tap on an unselected image is refused with a toast; a selected one can
			// still be deselected.
			if( adapter.getSelected().size() < maxImageAllowedForSelection || adapter.getItem(position).isSelected )
			
			adapter.changeSelection(v, position);
			
			else
				Toast.makeText(getApplicationContext(), "maximum items selected", Toast.LENGTH_LONG).show();
			
		}
	};
	
	private ArrayList<CustomGallery> getGalleryPhotos() {
		
		ArrayList<CustomGallery> galleryList = new ArrayList<CustomGallery>();
		Cursor imagecursor = null;
		
		try {
			final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
			// DATE_TAKEN with no direction sorts ascending, oldest first; the list is reversed at
			// the end so the newest come first.
			final String orderBy = MediaStore.Images.Media.DATE_TAKEN;
			imagecursor = getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
					null, null, orderBy);
			
			if (imagecursor != null && imagecursor.getCount() > 0) {
				
				while (imagecursor.moveToNext()) {
					CustomGallery item = new CustomGallery();
					
					int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
					item.sdcardPath = imagecursor.getString(dataColumnIndex);
					// A row without a path has no image to show; the rows after it still count.
					if (item.sdcardPath == null) continue;
					
					if (item.sdcardPath.indexOf("file:") == -1) {
						item.sdcardPath = "file://" + item.sdcardPath;
					}

					galleryList.add(item);
				}
			}
			
		} catch (Exception e) {
		} finally {
			// The cursor is closed on every path; if the query throws partway through, the photos
			// read so far are still returned.
			if (imagecursor != null) imagecursor.close();
		}
		
		// show newest photo at beginning of the list
		Collections.reverse(galleryList); 
		return galleryList;
	}
}
