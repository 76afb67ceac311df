/*
 * Shows a Profile passed as an intent extra inside the PreviewFragment declared in the layout. The
 * return icon and back press close through ActivityTransitioner.finish.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.fragment.PreviewFragment;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

public class PreviewActivity extends AppCompatActivity {

    ImageView imageReturn;
    PreviewFragment previewFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);

        // Relies on the layout holding the PreviewFragment as its first fragment.
        previewFragment = (PreviewFragment) getSupportFragmentManager().getFragments().get(0);

        imageReturn = findViewById(R.id.imageReturn);
        imageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the fragment is refilled from the same intent extra whenever the
        // screen becomes visible again.
        initData();
    }

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }

    private void initData() {
        // The extra is passed to the fragment as it is; if it is missing, initData receives null.
        Profile profile = (Profile) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        previewFragment.initData(profile);
    }
}
