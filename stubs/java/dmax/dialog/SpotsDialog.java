// Stand-in for the SpotsDialog library (dmax.dialog), which the registry does not serve: only the
// members this app calls.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A loading dialog: a spinning progress indicator with "Loading…", built in code.
 */
public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context) {
        super(context);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        // A plain spinner here, where the library animates a row of spots.
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView textMessage = new TextView(context);
        textMessage.setText("Loading…");
        textMessage.setPadding(padding, 0, 0, 0);
        layout.addView(textMessage);

        setView(layout);
    }

    public static class Builder {
        private Context context;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context);
        }
    }
}
