/*
 * Hosts the PersonFragment from the layout under a title chosen by the list type. onCreate reads
 * an Integer extra, sets the title from it and passes it to the fragment as the "type" argument.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.fragment.PersonFragment;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

public class PersonActivity extends AppCompatActivity {

    ImageView imageReturn;
    PersonFragment fragment;
    TextView textTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person);

        textTitle = findViewById(R.id.textTitle);

        // Relies on the layout holding the PersonFragment as its first fragment; with no
        // fragments, get(0) throws.
        fragment = (PersonFragment) getSupportFragmentManager().getFragments().get(0);
        imageReturn = findViewById(R.id.imageReturn);
        imageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        initData();
    }

    private void initData() {
        // Expects an Integer extra; a missing extra fails on unboxing. I_LIKE gets the i_like
        // title, any other value gets like_me.
        int type = (Integer) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        textTitle.setText(type == PersonFragment.I_LIKE ? R.string.i_like : R.string.like_me);
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
    }

    @Override
    public void onBackPressed() {
        // Back press and the return icon both close through ActivityTransitioner.finish instead of
        // the default behaviour.
        ActivityTransitioner.finish(this);
    }
}
