/*
 * Shows one of two bundled HTML pages under a title taken from the launching intent. onStart reads
 * the title extra, puts it in the header and picks the page by comparing it with the privacy
 * string.
 */
package friends.app.sea.deep.com.friends;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

public class WebActivity extends AppCompatActivity {
    private ImageView imageReturn;
    private TextView textTitle;

    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        imageReturn = findViewById(R.id.imageReturn);
        imageReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onBackPressed();
            }
        });
        webView = findViewById(R.id.webView);
        textTitle = findViewById(R.id.textTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read in onStart, so the title and page are applied again each time the screen becomes
        // visible. Callers must supply this string extra; if it is missing, title is null and the
        // equals call throws NullPointerException.
        String title = getIntent().getStringExtra(ActivityTransitioner.INTENT_DATA);
        textTitle.setText(title);
        // The check is against the localized privacy label, so any other title, terms included,
        // loads service.html.
        if(title.equals(getString(R.string.privacy))) {
            webView.loadUrl("file:///android_asset/privacy.html");
        } else {
            webView.loadUrl("file:///android_asset/service.html");
        }
    }

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }

}
