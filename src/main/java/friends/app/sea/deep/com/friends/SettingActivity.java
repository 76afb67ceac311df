/*
 * Settings screen with a back arrow and a list of three text entries: privacy, terms and sign out.
 * The entries are strings handed to SettingAdapter, which handles taps on them. Both the arrow and
 * the system back key leave through ActivityTransitioner.finish.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import friends.app.sea.deep.com.friends.adapter.SettingAdapter;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends AppCompatActivity{

    private RecyclerView recyclerView;

    private SettingAdapter adapter;
    private ImageView imageReturn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        recyclerView  = findViewById(R.id.recyclerView);
        imageReturn = findViewById(R.id.imageReturn);
        imageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Must run after recyclerView is looked up, because initData attaches the adapter to it.
        initData();
    }
    private void initData() {
        adapter = new SettingAdapter(this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        List<String> datas = new ArrayList<String>();
        datas.add(getString(R.string.privacy));
        datas.add(getString(R.string.terms));
        datas.add(getString(R.string.sign_out));
        // The list order is the insertion order: privacy, terms, then sign out.
        adapter.setDatas(datas);
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the arrow close the screen through ActivityTransitioner
        // instead of the default finish.
        ActivityTransitioner.finish(this);
    }
}
