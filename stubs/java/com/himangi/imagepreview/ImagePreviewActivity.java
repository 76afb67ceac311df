// Stand-in for the himangi image preview library (com.himangi.imagepreview), which the registry
// does not serve: only the members this app calls.
package com.himangi.imagepreview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Pages through the images of {@link #IMAGE_LIST} (a list of {@link PreviewFile}), starting at
 * {@link #CURRENT_ITEM}, each loaded with Glide with its description under it.
 */
public class ImagePreviewActivity extends Activity {
    public static final String IMAGE_LIST = "IMAGE_LIST";
    public static final String CURRENT_ITEM = "CURRENT_ITEM";

    private List<PreviewFile> files;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        files = (List<PreviewFile>) getIntent().getSerializableExtra(IMAGE_LIST);

        ViewPager viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        viewPager.setBackgroundColor(Color.BLACK);
        viewPager.setAdapter(new PreviewAdapter());
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_ITEM, 0));
        setContentView(viewPager);
    }

    private class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PreviewFile file = files.get(position);
            FrameLayout page = new FrameLayout(ImagePreviewActivity.this);

            ImageView imageView = new ImageView(ImagePreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.addView(imageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            Glide.with(ImagePreviewActivity.this).load(file.getImageURL()).into(imageView);

            if (!TextUtils.isEmpty(file.getImageDescription())) {
                TextView textDescription = new TextView(ImagePreviewActivity.this);
                textDescription.setText(file.getImageDescription());
                textDescription.setTextColor(Color.WHITE);
                textDescription.setGravity(Gravity.CENTER);
                page.addView(textDescription, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM));
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
