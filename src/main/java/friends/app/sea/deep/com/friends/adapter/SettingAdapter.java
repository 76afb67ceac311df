/*
 * Shows a list of setting titles that callers supply through setDatas, and acts on a tap by the
 * row's position. The first two rows open WebActivity with the row's title text, and the third
 * logs out and restarts at LaunchActivity. Any other row does nothing when tapped, so the order of
 * the titles in the list decides what each tap does.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import friends.app.sea.deep.com.friends.LaunchActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.WebActivity;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import java.util.ArrayList;
import java.util.List;

public class SettingAdapter extends RecyclerView.Adapter {
    private Activity activity;

    public SettingAdapter(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_setting, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder vh = (ViewHolder)viewHolder;
        // The title comes from the list; what a tap does is fixed by position, not by this text.
        String settingName = datas.get(i);
        vh.textName.setText(settingName);
        vh.position = i;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textName;
        int position;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Rows 0 and 1 pass their displayed title to WebActivity; row 2 signs out; any higher
            // position falls through with no action.
            switch (position){
                case 0:
                case 1:
                    ActivityTransitioner.start(activity, WebActivity.class,textName.getText().toString());
                    break;
                case 2:
                    signOut();
                    break;

            }
        }
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    List<String> datas = new ArrayList<>();
    /**
     * Clears the login through LoginStore, then opens LaunchActivity and finishes the current
     * activity.
     */
    private void signOut(){
        LoginStore.getInstance().logout(activity);
        ActivityTransitioner.start(activity, LaunchActivity.class);
        activity.finish();
    }

    public List<String> getDatas() {
        return datas;
    }

    /**
     * Stores the caller's list itself and does not notify the adapter, so the caller has to
     * refresh the list.
     */
    public void setDatas(List<String> datas) {
        this.datas = datas;
    }
}
