package com.fenmetra.hemmingsapp.fenmetra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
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
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the favorites stored under "favorites". A row opens the part page for obj_type "Listing",
 * otherwise the car page, flagged as a favorite.
 */
public class FavoriteActivity extends ActionBarActivity {

    private ArrayList<HashMap> listData = new ArrayList<HashMap>();
    private ImageLoader imageLoader;
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saved_search_main);

        Context ctx = getApplicationContext();
        imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(ctx));

        String favorites = ctx.getSharedPreferences("hmn", Context.MODE_PRIVATE).getString("favorites", "");
        if (favorites.length() > 0) {
            listData.addAll((ArrayList<HashMap>) ObjectSerializer.deserialize(favorites));
        }

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new FavoriteAdapter(ctx));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap obj = listData.get(position);
                HashMap<String, String> dataObj = new HashMap<String, String>();
                dataObj.put("id", (String) obj.get("id"));
                dataObj.put("is_favorite", "1");
                Intent intent;
                if ("Listing".equals(obj.get("obj_type"))) {
                    dataObj.put("adtypeFacet", "Parts for Sale");
                    intent = new Intent(FavoriteActivity.this, PartDetailActivity.class);
                } else {
                    dataObj.put("adtypeFacet", "Vehicles for Sale");
                    intent = new Intent(FavoriteActivity.this, CarDetailActivity.class);
                }
                Bundle b = new Bundle();
                b.putSerializable("objects", dataObj);
                intent.putExtra("params", b);
                startActivity(intent);
            }
        });
    }

    class FavoriteAdapter extends BaseAdapter {
        private final Context context;

        FavoriteAdapter(Context context) {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.list_search, parent, false);
            }
            HashMap item = listData.get(position);
            ((TextView) rowView.findViewById(R.id.ymm)).setText((String) item.get("ymmb"));
            ((TextView) rowView.findViewById(R.id.price)).setText((String) item.get("price"));
            ((TextView) rowView.findViewById(R.id.location)).setText((String) item.get("location"));
            final ProgressBar progressBar = (ProgressBar) rowView.findViewById(R.id.progressView);
            imageLoader.displayImage((String) item.get("image"), (ImageView) rowView.findViewById(R.id.image), options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            return rowView;
        }
    }
}
