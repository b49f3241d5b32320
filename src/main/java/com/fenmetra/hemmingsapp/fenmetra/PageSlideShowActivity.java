/*
 * Reads the title and the image URL list from the launching intent, then attaches a ViewPager
 * adapter that builds one ImageView per page and asks the shared ImageLoader to fill it. The inner
 * adapter reads the activity's images and options fields directly, so images is settled in
 * onCreate before the adapter is set.
 */
package com.fenmetra.hemmingsapp.fenmetra;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pages through a listing's photos, one at a time. params.objects carries "title" and "images"
 * (a list of image URLs, possibly null).
 */
public class PageSlideShowActivity extends ActionBarActivity {

    /**
     * Starts empty so getCount returns 0 when the intent carries no images entry.
     */
    private ArrayList images = new ArrayList();
    private ImageLoader imageLoader;
    /**
     * Caching in memory and on disk lets a page that is paged back to be shown without fetching
     * its URL again.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_slide_show);

        // The intent must carry a "params" bundle holding an "objects" HashMap, or this line
        // throws.
        HashMap objs = (HashMap) getIntent().getBundleExtra("params").getSerializable("objects");
        String title = (String) objs.get("title");
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }
        if (objs.get("images") != null) {
            images = (ArrayList) objs.get("images");
        }

        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so it is given the default configuration only
        // when no other screen has set it up already.
        if (!imageLoader.isInited()) imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));

        ViewPager pager = (ViewPager) findViewById(R.id.slide_pager);
        pager.setAdapter(new SlideAdapter());
    }

    class SlideAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the ImageView itself as the page key, so identity comparison
            // is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(PageSlideShowActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Each element must be a String URL for this cast. The view is added right away and
            // filled once the image is ready.
            imageLoader.displayImage((String) images.get(position), imageView, options);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
