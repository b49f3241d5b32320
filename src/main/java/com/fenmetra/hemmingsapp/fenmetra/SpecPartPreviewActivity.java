/*
 * Shows a read-only preview of a PartSpec passed under "spec" in the "params" bundle: the first
 * image, title, price, location, the list from getMMYList, condition, store type, shipping text
 * and description. onCreate computes both the image height and the list height, so the list shows
 * all its rows without scrolling on its own. Every exit returns the spec with RESULT_OK, and only
 * the next button adds "step5" = "1", which lets the caller tell moving on apart from going back.
 * When "is_edit" is "1", both the next button and the cancel menu are left out.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Analytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SpecPartPreviewActivity extends ActionBarActivity {
    private Context ctx;
    private ListView listView;
    private Bundle extra;

    String partTitle;
    HashMap<String, String> buttonData;
    ArrayList buttons;
    Map<String, String> objs;
    private boolean isEdit = false;
    private LinearLayout applicationLayout;
    private ArrayList listData;
    private float initialX, initialY;
    private PartSpec specData;
    private ImageLoader imageLoader;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.spec_part_preview);

        ctx = getApplicationContext();

        Intent intent = getIntent();
        extra = intent.getBundleExtra("params");

        // Only the exact string "1" turns on edit mode; a missing key defaults to empty.
        String edit = extra.getString("is_edit", "");
        if ((edit.length() > 0) && ("1".equals(edit))) {
            isEdit = true;
        }

        specData = (PartSpec) extra.getSerializable("spec");

        ArrayList specImage = specData.getSpecImage();

        HashMap selectedImage = new HashMap();
        // Defaults used when the spec has no images; otherwise only the first image's map supplies
        // width, height and source.
        int width = 1024, height = 768;
        if (specImage.size() > 0) {
            selectedImage = (HashMap)specImage.get(0);

            width = (Integer)selectedImage.get("width");
            height = (Integer)selectedImage.get("height");

        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageView iView = (ImageView) findViewById(R.id.image);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scales the height to a 1024-wide basis in integer arithmetic, then caps it. An 800x600
        // image gives 1024*600/800 = 768; a 2000x3000 image gives 1536, cut to 900; with no image
        // the defaults give 768.
        float imageHeight = ((1024 * height)/width);
        if (imageHeight > 900) imageHeight = 900; //max height

        iView.getLayoutParams().height = (int)imageHeight;

        imageLoader = ImageLoader.getInstance();
        // The loader is a shared instance, so it is initialised only if nothing else has done so.
        if (!imageLoader.isInited())
                imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        if (selectedImage.size() > 0) {
            if (selectedImage.containsKey("image_local_url")) {
                String imageUrl = (String)selectedImage.get("image_local_url");
                if (imageUrl.indexOf("file:") == -1) { //doesn't have file:// indicator
                    imageLoader.displayImage("file://" + imageUrl, iView, options);
                } else {
                    imageLoader.displayImage(imageUrl, iView, options);
                }
            } else
                imageLoader.displayImage((String)selectedImage.get("image_uri"), iView, options);
        }else
            imageLoader.displayImage("https://images.example/search_ad/ni.jpg", iView);


        Button nextButton = (Button) findViewById(R.id.next_button);

        if (isEdit) {
            nextButton.setVisibility(View.GONE);
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent result = getIntent();
                Bundle params = new Bundle();
                params.putSerializable("spec", specData);
                // The extra "step5" flag is what separates moving on from the back and cancel
                // exits, which return only the spec.
                params.putString("step5", "1");
                result.putExtra("params", params);
                setResult(RESULT_OK, result);
                finish();

            }
        });

        partTitle = specData.getPartTitle();

        TextView partTitleView = (TextView) findViewById(R.id.ymm);
        partTitleView.setText(partTitle);
        TextView price = (TextView)findViewById(R.id.price);
        price.setBackgroundColor(getResources().getColor(R.color.dark_gray));
        price.setText(specData.getSpecPrice().getPriceLabel());

        TextView loc = (TextView)findViewById(R.id.location_data);
        loc.setText(specData.getLocationLabel());

        applicationLayout = (LinearLayout) findViewById(R.id.application_layout);

        //setup applications list
        listData = specData.getMMYList();

        // With no entries the whole applications section is hidden and the list is never set up.
        if (listData.size() == 0) {
            applicationLayout.setVisibility(View.GONE);
        } else {
            listView = (ListView) findViewById(R.id.listView);

            listView.setDividerHeight(0);

            ApplicationAdapter adapter = new ApplicationAdapter(ctx);
            listView.setAdapter(adapter);

            // Measures each row once with unspecified size and sets the list height to their sum
            // plus padding. The divider term adds nothing, because the divider height was set to 0
            // above.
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
            layoutParams.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
            listView.setLayoutParams(layoutParams);
        }

        TextView conditionTextView = (TextView) findViewById(R.id.condition_data);
        String conditionText = specData.getConditionText();

        // The condition title and its text are both hidden when the condition text is null or
        // empty.
        if ((conditionText == null) || (conditionText.isEmpty())) {

            TextView conditionTitle = (TextView)findViewById(R.id.condition_title);
            conditionTitle.setVisibility(View.GONE);
            conditionTextView.setVisibility(View.GONE);
        } else {

            conditionTextView.setText(conditionText);
        }

        TextView store = (TextView) findViewById(R.id.offer_by_data);
        store.setText(specData.getStoreTypeName());

        TextView shipping = (TextView) findViewById(R.id.shipping_data);
        shipping.setText(specData.getShippingPreviewText());

        TextView descText = (TextView) findViewById(R.id.description_data);

        descText.setText(specData.getOnLineDescription());

        // Omniture
        HashMap contextData = new HashMap();
        // Context data sent with both the state and the action calls below; the version string
        // comes from MainActivity.
        contextData.put("Channel", "Classifieds");
        contextData.put("MobileDesktop", "Androidv" + MainActivity.VERSION_NAME);


        Analytics.trackState("HEM:Classifieds:PlaceClassified:Preview", contextData);
        Analytics.trackAction("HEM:Classifieds:PlaceClassified:Preview", contextData);

    }

    @Override
    public void onBackPressed() {
        Intent intent = getIntent();
        Bundle params = new Bundle();
        params.putSerializable("spec", specData);
        intent.putExtra("params", params);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared loader's memory and disk caches whenever this screen is destroyed, so
        // images shown elsewhere will load again.
        imageLoader.clearMemoryCache();
        imageLoader.clearDiskCache();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // In edit mode no menu is inflated, so the cancel item never appears.
        if (!isEdit) getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Cancel behaves like back: the spec is returned with RESULT_OK and no "step5" flag.
            case R.id.menu_item_cancel:
                Intent intent = getIntent();
                Bundle params = new Bundle();
                params.putSerializable("spec", specData);
                intent.putExtra("params", params);
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }








    class ApplicationAdapter extends BaseAdapter {
        private final Context context;

        ApplicationAdapter(Context context){
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View rowView = (convertView == null)
                    ? inflater.inflate(R.layout.list_part_application, parent, false)
                    : convertView;


            TextView applicationView = (TextView) rowView.findViewById(R.id.application_view);

            //get next on the list

            if (position < listData.size()) {
                // Row text comes from specData.getMMYLabel by position, while the row count comes
                // from listData, the list that getMMYList returned.
                applicationView.setText(specData.getMMYLabel(position));
            }

            return rowView;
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


    }

}
