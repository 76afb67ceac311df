/*
 * Shows one image full screen. The image path arrives as a string extra under
 * ActivityTransitioner.INTENT_DATA and is turned into a URL by ApiManager.getStaticUrl. Glide
 * loads it with a placeholder shown while loading and on error. Both the return icon and the back
 * key finish through ActivityTransitioner.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

public class ImageReviewActivity extends AppCompatActivity {
    ImageView imageReturn;
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_review);
        imageReturn = findViewById(R.id.imageReturn);
        imageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        imageView = findViewById(R.id.imageView);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading happens in onStart, so the image is requested again each time the screen becomes
        // visible, with a 30-second timeout.
        String path = getIntent().getStringExtra(ActivityTransitioner.INTENT_DATA);
        String apiUrl = ApiManager.getInstance().getStaticUrl(path);
        Glide.with(this).load(apiUrl).apply(RequestOptions.placeholderOf(R.drawable.picture_placeholder).
                error(R.drawable.picture_placeholder).timeout(30 * 1000)).into(imageView);
    }

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }
}
