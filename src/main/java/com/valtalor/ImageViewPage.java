/*
 * Shows a full-screen, swipeable gallery of product images. onCreate parses the "image" intent
 * extra as a JSON array into the activity field jsonArray, then hands a CustomPagerAdapter to the
 * ViewPager. The adapter reads that same field to count pages and to build each page's URL from
 * BASE_IMAGE_URL plus the element's "image" value. Each page loads its picture asynchronously
 * through the Universal Image Loader singleton and shows or hides a progress bar from the loading
 * callbacks. The close icon finishes the activity.
 */
package com.valtalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Class to view product images
 */
public class ImageViewPage extends AppCompatActivity {
    /**
     * Shared with the inner adapter, whose getCount and instantiateItem read it, so it must be
     * assigned before setAdapter hands the adapter to the pager.
     */
    private JSONArray jsonArray;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_view_page);
        setTitle("");
        // The extra is a JSON array string of objects, each with an "image" key that holds a file
        // name. For example, [{"image":"a.jpg"}] gives one page, which loads BASE_IMAGE_URL +
        // "a.jpg".
        String image = getIntent().getExtras().getString("image");
        ImageView imageClose = (ImageView) findViewById(R.id.imageClose);
        assert imageClose != null;
        imageClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            jsonArray = new JSONArray(image);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomPagerAdapter mCustomPagerAdapter = new CustomPagerAdapter(this);

        ViewPager mViewPager = (ViewPager) findViewById(R.id.pager);
        assert mViewPager != null;
        mViewPager.setAdapter(mCustomPagerAdapter);
    }

    class CustomPagerAdapter extends PagerAdapter {

        final Context mContext;
        final LayoutInflater mLayoutInflater;
        private final DisplayImageOptions options;

        /**
         * These options apply to every page. The ic_none drawable stands in while loading, for an
         * empty URI and on failure. Images are cached in memory and on disk, EXIF orientation is
         * honoured, and loaded bitmaps fade in over 1000 ms.
         */
        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_none)
                    .showImageForEmptyUri(R.drawable.ic_none)
                    .showImageOnFail(R.drawable.ic_none)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(1000))
                    .build();
        }

        @Override
        public int getCount() {
            // One page per array element.
            return jsonArray.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity comparison
            // is enough to match a view to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ProgressBar progressBar;
            // attachToRoot is false because the view is added to the container explicitly further
            // down.
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            try {
                Log.e("Error", Constants.BASE_IMAGE_URL + jsonArray.getJSONObject(position).getString("image"));
                ImageLoader imageLoader = ImageLoader.getInstance();
                // displayImage needs the singleton configured, so it is initialised with defaults
                // before each load.
                imageLoader.init(ImageLoaderConfiguration.createDefault(mContext));

                String image = Constants.BASE_IMAGE_URL + jsonArray.getJSONObject(position).getString("image");
                // The listener captures this page's own progress bar. It shows the bar when
                // loading starts and hides it on either failure or completion.
                imageLoader.displayImage(image, imageView, options, new SimpleImageLoadingListener() {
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
            } catch (JSONException e) {
            }
            // The page is added even if the element has no "image" key: the JSONException is
            // swallowed, and the page is kept without a load being started.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires the root view of pager_item to be a LinearLayout.
            container.removeView((LinearLayout) object);
        }
    }
}
