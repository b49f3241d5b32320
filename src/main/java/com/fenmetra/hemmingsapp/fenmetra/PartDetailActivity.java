/*
 * Shows one part-for-sale classified. onCreate takes the listing id either from a "params" bundle
 * or from the query string of a VIEW intent, fetches the listing through HMNPartDetail, and fills
 * the layout from the first returned map. Values gathered there (title, price, image, location,
 * web URL, small image) are kept in fields so the menu callbacks can later build the share intent
 * and the favorite record. The main image opens PageSlideShowActivity on tap or horizontal swipe,
 * guarded by isAction, which onResume clears. onDestroy removes the shared image file and evicts
 * the main image from the loader caches.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ShareActionProvider;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class PartDetailActivity  extends ActionBarActivity{
	private static final int MAX_BUTTON = 4;
	/**
	 * Request values for this listing: the deserialized "objects" map or the parsed deep-link
	 * query. Its "id" is reused when saving a favorite, and the contact button adds "car_title" to
	 * this same map before passing it on.
	 */
	Map<String, String> objs;
	private HMNPartDetail handler;
	ArrayList<HashMap> items;
	ArrayList buttons;
	/**
	 * Image list from the response, set only when main_image is present. The slideshow listeners
	 * read it when they fire, which is after onCreate has assigned it.
	 */
	ArrayList images;
	HashMap<String, String> buttonData;
	private Context ctx;
	private Boolean isFavorite = false;
	private MenuItem favoriteMenu;
	private ShareActionProvider mShareActionProvider;
	private Uri biUri;
	String webUrl;
	String contactEmail;
	private ImageView smallImageView;

    private ImageLoader imageLoader;

    /**
     * Set by the small-image load listener. onCreateOptionsMenu and onDestroy use it together with
     * biUri to decide whether a share file exists.
     */
    Boolean isSmallImageLoaded = false;
    /**
     * These four classified_ fields feed both the share intent and the favorite record written in
     * onOptionsItemSelected.
     */
    String classified_title = "";
    String classified_price = "";
    String classified_image = "";
    String classified_short_location= "";
    
	/**
	 * Application names shown by ApplicationAdapter. It is replaced by the response's
	 * "applications" list, which may be null.
	 */
	private ArrayList listData = new ArrayList();
    
    /**
     * Touch-down position, compared against later MOVE and UP positions to detect a swipe.
     */
    private float x1,y1;
    /**
     * Keeps the tap and swipe handlers from starting more than one slideshow, since a single swipe
     * delivers many MOVE events.
     */
    private boolean isAction = false;
	    
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.part_detail);
        ctx = getApplicationContext();
		ArrayList nameValuePairs = new ArrayList();
		Intent intent = getIntent();
		Bundle params = intent.getBundleExtra("params");
		if(params != null) {
			// The bundle path always adds an "id" pair, even if its value is null, so the home
			// check below passes.
			objs = (HashMap)params.getSerializable("objects");
			// The presence of the "is_favorite" key alone marks the listing as a favorite,
			// whatever its value.
			if(objs.containsKey("is_favorite"))	isFavorite = true;	
			nameValuePairs.add(new BasicNameValuePair("adtypeFacet", objs.get("adtypeFacet")));
			nameValuePairs.add(new BasicNameValuePair("id", objs.get("id")));
		} else {
	        String arguments = intent.getDataString();
	        if(Intent.ACTION_VIEW.equals(intent.getAction()) && arguments != null && arguments.length() > 0){
	        	// Everything after the last '?' is treated as the query. With no '?', lastIndexOf
	        	// gives -1 and the whole data string is used.
	        	String q = arguments.substring(arguments.lastIndexOf('?') + 1);
	        	if(q != null && q.length() > 0){
	        		objs = HMNUtil.getQueryMap(q);	
	        		// Deep links carry no ad type, so the part-for-sale facet is filled in here.
	        		objs.put("adtypeFacet", "Parts for Sale");
	    			nameValuePairs.add(new BasicNameValuePair("adtypeFacet", objs.get("adtypeFacet")));
	    			nameValuePairs.add(new BasicNameValuePair("id", objs.get("id")));
	        	}
	        }
		}
		
        // Only the pair name is checked, not its value. When neither source produced an id pair,
        // the activity closes and returns to MainActivity.
        Boolean isGoHome = true;
        for(int i=0; i<nameValuePairs.size(); i++){
        	BasicNameValuePair pair = (BasicNameValuePair) nameValuePairs.get(i);
        	if("id".equals(pair.getName())){
        		isGoHome = false;
        		break;
        	}
        }
        if(isGoHome){
			onHome();
        	return;
        }
		
		final String uin = HMNUtil.getUIN(getApplicationContext());
		nameValuePairs.add(new BasicNameValuePair("uin", uin));
		
		handler = new HMNPartDetail("search/detail", nameValuePairs);
        boolean isConnected = true;
		try {
			// The request runs here in onCreate, and its result is needed before any view is
			// filled. Any exception is treated as a connection failure, which shows a dialog and
			// then goes home.
			items = handler.execute();
		} catch (Exception e) {
			isConnected = false;
		}
		if(!isConnected){
	    	new AlertDialog.Builder(this).setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			onHome();
	    		}
	    	}).show();		
			return;			
		}
		if((items != null) && (items.size() > 0)){
			HashMap data = items.get(0);	
			if(data != null && data.size() > 0) {
		        // A "status_code" entry in the first map is handled as a listing that is no longer
		        // available.
		        if(data.containsKey("status_code")){
		        	new AlertDialog.Builder(this).setMessage("Sorry, the classified you're looking for is no longer available.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.dismiss();
		        			finish();
		        		}
		        	}).show();		
					return;
		        }
				final ImageView imageView = (ImageView) findViewById(R.id.image);
		        
		        // Default image height in pixels when there is no main image.
		        float height = 768;
		        imageUrl = (String)data.get("main_image");
		        if(imageUrl != null){
		        	DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
				    // Scales the image height to the screen width using the response's dimensions,
				    // in integer arithmetic before the float assignment. Example: 600 high and 800
				    // wide on a 1080-pixel screen gives 600*1080/800 = 810. A height of 1200 would
				    // give 1620, which is then clamped to 900 below.
				    height = ((Integer) data.get("main_image_height")).intValue() * metrics.widthPixels / ((Integer) data.get("main_image_width")).intValue();
		        }
			    if(height > 900) {
			    	height = 900;
			    }
			    imageView.getLayoutParams().height = (int)height;
		        imageLoader = ImageLoader.getInstance();
		        // The loader is a process-wide singleton, so it is initialized only once, with
		        // default settings.
		        if(!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(this));
				classified_title = (String)data.get("car_title");

				if(imageUrl != null){
					// Derived image URL kept for the favorite record. The image view itself loads
					// the unmodified imageUrl.
					classified_image = imageUrl.replace("-770-0", "-170-0");
					imageLoader.displayImage(imageUrl, imageView);
					// A mostly horizontal swipe over the image opens the slideshow.
					imageView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent touchevent) {
							switch (touchevent.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								x1 = touchevent.getX();
								y1 = touchevent.getY();
								break;
							}
							case MotionEvent.ACTION_UP:
							case MotionEvent.ACTION_MOVE: {
								float x2 = touchevent.getX();
								float y2 = touchevent.getY();
								// More than 10 px of vertical travel is left to normal scrolling,
								// and under 10 px of horizontal travel is not yet a swipe.
								// Example: down at (100,50) and a move to (130,55) give dy 5 and
								// dx 30, so the slideshow opens.
								if(Math.abs(y2 - y1) > 10) return false;
								if(Math.abs(x2 - x1) < 10) return false;
								
			        			if(isAction == false){
			        				isAction = true;
									Bundle bundle = new Bundle();
									Intent intent = new Intent(PartDetailActivity.this, PageSlideShowActivity.class);
									HashMap data = new HashMap();
									data.put("title", classified_title);
									data.put("images", images);
									bundle.putSerializable("objects", data);
									intent.putExtra("params", bundle);
									startActivity(intent);
			        			}
			        			break;
			        		}
			        		default:
			        			break;
						    }
			        		// Returning false leaves the event unconsumed, so the click listener
			        		// below still receives taps.
			        		return false;
						}				
					});
		        	imageView.setOnClickListener(new View.OnClickListener() {
			        	@Override
			        	public void onClick(View v) {
		        			if(isAction == false){
		        				isAction = true;
								Bundle bundle = new Bundle();
								Intent intent = new Intent(PartDetailActivity.this, PageSlideShowActivity.class);
								HashMap data = new HashMap();
								data.put("title", classified_title);
								data.put("images", images);
								bundle.putSerializable("objects", data);
								intent.putExtra("params", bundle);
								startActivity(intent);
		        			}
			        	}
			        });
					// This view is never added to the layout. It only holds the small bitmap for
					// getLocalBitmapUri.
					smallImageView = new ImageView(this);
					// When this smaller image finishes loading, isSmallImageLoaded becomes true. The
					// share menu then tries to attach the image.
					imageLoader.loadImage((String)data.get("main_image_small"), new SimpleImageLoadingListener() {
			    		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			    	        smallImageView.setImageBitmap(loadedImage);
			    	        isSmallImageLoaded = true;
			    	    }
		    	    });
					images = (ArrayList)data.get("images");
				} else {
					// Without a main image, a fixed placeholder is shown and the slideshow
					// indicator is hidden. In that case images stays null and no tap or swipe
					// handler is set.
					classified_image = "https://images.example/search_ad/ni.jpg";
					imageLoader.displayImage("https://images.example/search_ad/ni.jpg", imageView);
					ImageView slideshow_image = (ImageView) findViewById(R.id.slideshow_image);
					slideshow_image.setVisibility(View.GONE);
				}
				// A favorite flag from the caller takes priority. Otherwise the response's Boolean
				// "is_favorite" decides.
				if(!isFavorite){
					if(data.containsKey("is_favorite")) 
						isFavorite = (Boolean) data.get("is_favorite");	
				}
				
				contactEmail = (String)data.get("classified_email");
		        final Button contact_button = (Button) findViewById(R.id.contact_button);
		        // The contact button appears only when the response has a seller email.
		        if(contactEmail != null) {
		        	contact_button.setOnClickListener(new View.OnClickListener() {
			        	@Override
			        	public void onClick(View v) {
							Intent intent = new Intent(PartDetailActivity.this, ContactSellerActivity.class);
							// objs itself is modified here, so car_title stays in it after the
							// contact screen opens.
							HashMap data = (HashMap) objs;
							data.put("car_title", classified_title);
					        Bundle bundle = new Bundle();
					        bundle.putSerializable("objects", data);
					        intent.putExtra("params", bundle);
					        startActivity(intent);
			        	}
			        });
		        }
		        else{
		        	contact_button.setVisibility(View.GONE);
		        }
		        
		        webUrl = (String) data.get("classified_uri");


				TextView ymm = (TextView) findViewById(R.id.ymm);
				ymm.setText(classified_title);
				// Titles longer than 63 characters are shrunk to 80% of the current pixel size,
				// for example 40 px becomes 32 px.
				if(classified_title != null && classified_title.length() > 63){
					ymm.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ymm.getTextSize() * 0.8));
				}
				TextView price = (TextView) findViewById(R.id.price);
				price.setBackgroundColor(getResources().getColor(R.color.dark_gray));
				String price_text = (String) data.get("classified_price_text");
				// The literal string "null" is treated like a missing suffix. Example: price
				// "$500" with text "OBO" shows "$500 OBO". Without a suffix, only the price is
				// shown.
				if(price_text == null || "null".equals(price_text)){
					classified_price = (String) data.get("classified_price");
					price.setText(classified_price);
				}
				else{
					classified_price = (String) data.get("classified_price") + " " + price_text;
					price.setText(classified_price); 
				}
				TextView location = (TextView) findViewById(R.id.location_data);
				location.setText((String) data.get("classified_short_location"));
				classified_short_location = (String) data.get("classified_short_location");
				LinearLayout application_layout = (LinearLayout) findViewById(R.id.application_layout);
				listData = (ArrayList) data.get("applications");
				if(listData != null && listData.size() != 0){
			        ListView listView = (ListView) findViewById(R.id.listView);
			        listView.setDividerHeight(0);
			        ApplicationAdapter adapter = new ApplicationAdapter(ctx);
			        listView.setAdapter(adapter);
			        // The list is given an explicit height equal to the sum of its rows, so every
			        // application shows without the list scrolling on its own. Each row is built
			        // and measured unconstrained. Example: three 40 px rows with no padding give
			        // 120 px, and dividers add nothing because their height was set to 0.
			        int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
			        for(int i = 0; i < adapter.getCount(); i++) {
			            View listItem = adapter.getView(i, null, listView);
			            if (listItem instanceof ViewGroup) {
			                listItem.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			            }
			            listItem.measure(0, 0);
			            totalHeight += listItem.getMeasuredHeight();
			        }
			        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
			        totalHeight += listView.getDividerHeight() * (adapter.getCount() - 1);
			        layoutParams.height = totalHeight;
			        listView.setLayoutParams(layoutParams);
				}
				else{
					application_layout.setVisibility(View.GONE);
				}
		        
				TextView condition_title = (TextView) findViewById(R.id.condition_title);
		        TextView condition_data = (TextView) findViewById(R.id.condition_data);
		        String condition = (String) data.get("condition");
		        // The title and value rows are hidden together when the condition is null or
		        // empty. The phone rows below follow the same rule.
		        if(condition == null || condition.isEmpty()){
		        	condition_title.setVisibility(View.GONE);
		        	condition_data.setVisibility(View.GONE);        	
		        }
		        else {
		        	condition_data.setText(condition);
		        }
					
				TextView offer_by_data = (TextView) findViewById(R.id.offer_by_data);
				offer_by_data.setText((String) data.get("classified_offer_by"));

				TextView shipping_data = (TextView) findViewById(R.id.shipping_data);
				shipping_data.setText((String) data.get("shipping"));
				
		        TextView phone_no_title = (TextView) findViewById(R.id.phone_no_title);
		        TextView phone_no_data = (TextView) findViewById(R.id.phone_no_data);
				String phone = (String) data.get("classified_phone");
		        if(phone == null || phone.isEmpty()){
		        	phone_no_title.setVisibility(View.GONE);
		        	phone_no_data.setVisibility(View.GONE);        	
		        }
				else{
		        	phone_no_data.setText(phone);
		        }
		        
		        TextView description_data = (TextView) findViewById(R.id.description_data);
		        // The details text arrives HTML-escaped and is unescaped before display.
		        description_data.setText(HMNUtil.unescapeHTML((String) data.get("classified_details")));
		        
		        Map<String, Object> stateParameters = new HashMap<String, Object>();
		        stateParameters.put("Channel","Classifieds");
		        stateParameters.put("MobileDesktop","Androidv"+MainActivity.VERSION_NAME);
		        // Page-view tracking fires only after a listing has been displayed.
		        Analytics.trackState("HEM:Classifieds:Search:PartDetail", stateParameters);
			}
			else{
		    	// A first map that is null or empty gets the connection message, but this path
		    	// only closes the screen instead of going home.
		    	new AlertDialog.Builder(this).setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			dialog.dismiss();
		    			finish();
		    		}
		    	}).show();		
				return;
			}
		}
		else{
	    	new AlertDialog.Builder(this).setMessage("Sorry, the classified you're looking for cannot be displayed. Please check your internet connection, and try later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    			finish();
	    		}
	    	}).show();		
			return;
		}
	}
	
	private String imageUrl;
	
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.share_actions, menu);
        favoriteMenu = menu.findItem(R.id.menu_item_favorite);
        // A listing already in the favorites list hides the add-favorite item.
        if(isFavorite){
        	favoriteMenu.setVisible(false);
        	favoriteMenu.setEnabled(false);
        }
        
        // Locate MenuItem with ShareActionProvider
        MenuItem item = menu.findItem(R.id.menu_item_share);

        // Fetch and store ShareActionProvider
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);

        Intent intent = new Intent(Intent.ACTION_SEND);
        
        // The subject is the title, and the text is the listing's classified_uri.
        intent.putExtra(Intent.EXTRA_SUBJECT, classified_title);
        intent.putExtra(Intent.EXTRA_TEXT, webUrl);
        
		// The share intent is built once, when the menu is created. isSmallImageLoaded shows only
		// whether the small image had loaded by then. If writing the file fails, isSmallImageLoaded
		// is reset and the share falls back to plain text.
		if (isSmallImageLoaded){
			biUri = getLocalBitmapUri(smallImageView);
			if(biUri == null) {
				isSmallImageLoaded = false;
			}
			else{
				intent.putExtra(Intent.EXTRA_STREAM, biUri);
				intent.setType("image/*");
			}
		}
		if(!isSmallImageLoaded){
			intent.setType("text/plain");
		}
		
        // Set the intent of the ShareActionProvider
        setShareIntent(intent);
        return super.onCreateOptionsMenu(menu);
    }

    // Provides the intent to the ShareActionProvider
    private void setShareIntent(Intent shareIntent) {
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent);
        }
    }

	/**
	 * Writes the view's bitmap to a timestamped PNG in the public Downloads folder and returns a
	 * file URI for it. It returns null when the drawable is not a BitmapDrawable, such as when
	 * nothing has loaded, or when any step throws. The quality argument 90 is ignored for PNG.
	 */
	public Uri getLocalBitmapUri(ImageView iv) {
        Uri bmpUri = null;
        if (iv.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) iv.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {
            	// The millisecond timestamp keeps each share file name distinct. onDestroy deletes
            	// the file through biUri.
            	File file =  new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();
                bmpUri = Uri.fromFile(file);
            } catch (Exception e) {
            }
        } else {
            return null;
        }
        return bmpUri;
    }
    
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_favorite) {
        	// Favorites are stored as a serialized list of maps in the "hmn" preferences under
        	// "favorites". An empty string means there are no favorites yet.
        	SharedPreferences settings = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE);
            ArrayList favorites;
            String fd = settings.getString("favorites", "");
            if(fd.length() == 0) favorites = new ArrayList();
            else
            	favorites = (ArrayList) ObjectSerializer.deserialize(fd);

            String id = objs.get("id");
            
            HashMap f = new HashMap();
            f.put("id", id);
            f.put("ymmb", classified_title);
            f.put("price", classified_price);
            f.put("image", classified_image);
            f.put("location", classified_short_location);
            f.put("obj_type", "Listing");
            
            // New favorites go to the front, so the list is newest first. favorite_count is kept
            // equal to the list size.
            favorites.add(0, f);
            
            fd = ObjectSerializer.serialize(favorites);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("favorites", fd);
    		editor.putInt("favorite_count", favorites.size());
    		// commit writes synchronously, before the server request below is built.
    		editor.commit();
        	
    		String uin = HMNUtil.getUIN(getApplicationContext());
			HashMap pairs = new HashMap();

			// The server is also told about the favorite, keyed by the device UIN, the listing id
			// and the type "Listing".
			HMNSyncHandler handler = new HMNSyncHandler();
			handler.setUri("user/add_favorite");
			pairs.put("uin", uin);
			pairs.put("obj_id", id);
			pairs.put("obj_type", "Listing");
			handler.setParams(pairs);
			handler.execute();
			new AlertDialog.Builder(this).setMessage(classified_title + " is added to your favorite list.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
	    		}
	    	}).show();
            // Hiding the item stops the same listing from being added again from this screen.
            favoriteMenu.setVisible(false);
            favoriteMenu.setEnabled(false);
        	return true;
        } else if(item.getItemId() == R.id.menu_item_done) {
        	onDone();
            return true;
        }
        
        return super.onOptionsItemSelected(item);
    }
    
    protected void onDone(){
		finish();
    }
    @Override
	public void onResume(){
		// Clears the slideshow guard so the image can open the slideshow again after the user
		// returns to this screen.
		isAction = false;
		super.onResume();
	}
	protected void onHome(){
		finish();
		Intent intent = new Intent(PartDetailActivity.this, MainActivity.class);
		// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of starting a
		// new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	@Override
	public void onDestroy() {
	        super.onDestroy();
	        if(smallImageView != null) {
	        	// Releases the small bitmap held by the off-screen view.
	        	smallImageView.setImageResource(0);
	        }
	        // The share file exists only when isSmallImageLoaded stayed true and biUri was set, so
	        // only then is it deleted.
	        if(isSmallImageLoaded && biUri != null){
		        File file = new File(biUri.getPath());
		        if (file.exists()){
		        	file.delete();
		        }
		        biUri = null;
			}
	        if(this.imageUrl != null){
		        // The main image is evicted from both caches, so reopening the listing downloads
		        // it again.
		        MemoryCacheUtils.removeFromCache(this.imageUrl, this.imageLoader.getMemoryCache());
		        DiskCacheUtils.removeFromCache(this.imageUrl, this.imageLoader.getDiskCache());
	        }
	}
	/**
	 * Adapter over the outer listData, with one row per application name.
	 */
	class ApplicationAdapter extends BaseAdapter {

	    private final Context context;
	 
	    ApplicationAdapter(Context context) {
	        this.context = context;
	    }
	    public int getCount() {
	        return listData.size();
	    }
	 
	    public Object getItem(int position) {
	        // Returns the position, not the name. Callers read listData directly.
	        return position;
	    }
	 
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Reuses a recycled row when one is given. The measuring loop in onCreate passes null,
	        // so every row there is inflated.
	        if (convertView == null) {
	            convertView = inflater.inflate(R.layout.list_part_application, parent, false);
	        }
	        TextView application = (TextView) convertView.findViewById(R.id.application_view);
	        String application_name;
	 
	        // Guards against a position past the end, which leaves the row's text unchanged.
	        if(position < listData.size()) {
	            application_name = (String) listData.get(position);
	 
	            application.setText(application_name);
	        }
	 
	        return convertView;
	    }
	}	
}
