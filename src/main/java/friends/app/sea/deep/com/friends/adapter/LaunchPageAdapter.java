/*
 * Feeds a ViewPager an effectively endless run of pages that cycle through four launch images.
 * Each page is inflated and loaded with Glide when instantiateItem asks for it, and destroyItem
 * removes it from the container. The page View itself serves as the key object, which
 * isViewFromObject compares by identity.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import friends.app.sea.deep.com.friends.R;

public class LaunchPageAdapter extends PagerAdapter {
    private Context context;
    public LaunchPageAdapter(Context context) {
        this.context = context;
    }

    private View createImageView(Context context, int resource) {

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE) ;
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // The image is sized to the screen width, with height = width × 1.776; for 1080 px that is
        // 1918.08, truncated to 1918.
        int width = metrics.widthPixels;

        View view = LayoutInflater.from(context).inflate(R.layout.item_launch, null);
        ImageView imageView = view.findViewById(R.id.imageView);
        // thumbnail(0.5f) shows a half-size version first while the full image loads.
        Glide.with(context).load(resource).thumbnail(0.5f).into(imageView);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = width;
        params.height = Double.valueOf(width * 1.776).intValue();
        imageView.setLayoutParams(params);

        return view;
    }

    @NonNull
    @Override
    public View instantiateItem(@NonNull ViewGroup container, int position) {
        View view = createImageView(context, getResource(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View)object);
    }

    private int getResource(int position) {
        // Position modulo 4 picks one of the four images, e.g. position 9 gives launch1; default
        // is reached only for negative positions.
        switch (position % 4) {
            case 0: return R.drawable.launch0;
            case 1: return R.drawable.launch1;
            case 2: return R.drawable.launch2;
            case 3: return R.drawable.launch3;
            default: return R.drawable.launch0;
        }
    }
    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages make the pager appear endless, and getResource wraps each
        // position back into the four images.
        return Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
