/*
 * Lists Appointment records in a RecyclerView, one card each. A card shows the poster's avatar,
 * name and age, the text, place, type, time, join count and a coloured status line. New pages are
 * merged through addDatas, which swaps in any appointment whose id is already listed and prepends
 * or appends the rest; getFirstId and getLastId expose the ids at the two ends. The ViewHolder
 * splits its setup into fixed fields plus the extendInitView and extendBind hooks, which
 * DatePublishAdapter overrides. Card taps open the detail screen for a result, and avatar taps
 * load and preview the poster's profile.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import friends.app.sea.deep.com.friends.DateDetailActivity;
import friends.app.sea.deep.com.friends.PreviewActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.fragment.DateFragment;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DateAdapter extends RecyclerView.Adapter {
    /**
     * Package-visible so the subclass shares it; setDatas replaces it wholesale, while addDatas
     * and modifyData edit it in place.
     */
    List<Appointment> datas = new ArrayList<>();
    Activity activity;
    public DateAdapter(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind(datas.get(position));
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    public List<Appointment> getDatas() {
        return datas;
    }

    public void setDatas(List<Appointment> datas) {
        this.datas = datas;
    }

    /**
     * Only start == 0 is checked: zero inserts the new items at the head, and any other value
     * appends them at the tail. Example: listed ids [5, 4] and incoming [6, 5] with start 0
     * replace 5 in place and give [6, 5, 4]; with start 3 the result is [5, 4, 6]. Duplicates
     * within the incoming batch are not merged, because modifyData only searches the existing
     * list.
     */
    public void addDatas(int start, List<Appointment> datas) {
        List<Appointment> list = new ArrayList<>();
        for (Appointment appointment : datas) {
            if (!modifyData(appointment)) list.add(appointment);
        }
        if (start == 0) this.datas.addAll(start, list);
        else this.datas.addAll(list);
    }

    /**
     * Linear scan by id. Only the first match is replaced, keeping its position, and true tells
     * addDatas not to add the item again.
     */
    public boolean modifyData(Appointment appointment) {
        for (int i = 0; i < datas.size(); i ++) {
            if (datas.get(i).getId().equals(appointment.getId())) {
                datas.set(i, appointment);
                return true;
            }
        }
        return false;
    }

    public String getFirstId() {
        // Falls back to "0" when the list is null or empty, so callers always get a string.
        return datas != null && datas.size() > 0 ? datas.get(0).getId() : "0";
    }

    public String getLastId() {
        return datas != null && datas.size() > 0 ? datas.get(datas.size() - 1).getId() : "0";

    }

    /**
     * Same Glide set-up as the chat list: the placeholder also stands in on error, and a loaded
     * image is set only when its model still equals this url.
     */
    private void loadAvatar(ImageView imageAvatar, Appointment appointment) {
        final String url = ApiManager.getInstance().getStaticUrl(appointment.getProfile().getAvatar());
        Glide.with(activity)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.picture_placeholder)
                        .error(R.drawable.picture_placeholder)
                        .timeout(60000))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        return !url.equals(model);
                    }
                })
                .into(imageAvatar);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        Appointment appointment;

        private TextView textTime;
        private ImageView imageAvatar;
        private TextView textName;
        private TextView textIntroduction;
        private TextView textLocation;
        private TextView textType;
        private TextView textWhen;
        private TextView textPeopleCount;
        private View cardView;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            textName = itemView.findViewById(R.id.textName);
            textIntroduction = itemView.findViewById(R.id.textIntroduction);
            textLocation = itemView.findViewById(R.id.textLocation);
            textType = itemView.findViewById(R.id.textType);
            textWhen = itemView.findViewById(R.id.textWhen);
            textPeopleCount = itemView.findViewById(R.id.textPeopleCount);
            cardView = itemView.findViewById(R.id.cardView);

            cardView.setOnClickListener(this);
            imageAvatar.setOnClickListener(this);
            // Called from the base constructor, so an override runs before the subclass's own
            // field initialisers; subclass fields set there must have no initialisers, or those
            // would overwrite what the override found.
            extendInitView();
        }
        /**
         * An override that skips this lookup leaves textTime null, so it must also override
         * extendBind.
         */
        public void extendInitView() {
            textTime = itemView.findViewById(R.id.textTime);
        }

        public void bind(Appointment appointment){
            this.appointment = appointment;

            //  头像
            loadAvatar(imageAvatar, appointment);
            //  基本信息
            if (appointment.getProfile().getBirth() != null) {
                textName.setText(appointment.getProfile().getName() + ", " + appointment.getProfile().getAge());
            } else {
                textName.setText(appointment.getProfile().getName());
            }

            textIntroduction.setText(appointment.getContent());
            textLocation.setText(appointment.getCountry() + ", " + appointment.getCity());
            textType.setText(appointment.getType());
            textWhen.setText(appointment.getWhen());
            // Converted to a string because setText with an int would be read as a resource id.
            textPeopleCount.setText(String.valueOf(appointment.getJoinCount()));

            extendBind(appointment);
        }

        public void extendBind(Appointment appointment) {
            textTime.setText(appointment.getStatusDisplay(activity));
            // Red marks an open appointment the user posted, or one posted by someone else that
            // the user has joined; every other case uses the subtitle colour.
            if ((appointment.isMy(activity) && appointment.isOpen()) || (!appointment.isMy(activity) && appointment.isJoin())) {
                textTime.setTextColor(activity.getResources().getColor(R.color.colorRed));
            } else {
                textTime.setTextColor(activity.getResources().getColor(R.color.subTitle));
            }
        }

        @Override
        public void onClick(View v) {
            // Other view ids fall through with no action, which lets subclass handlers call this
            // first for their own buttons.
            switch (v.getId()) {
                case R.id.cardView:
                    // Started for a result, so the outcome returns to the activity under
                    // DATE_JOIN_REQUEST.
                    ActivityTransitioner.startForResult(activity, DateDetailActivity.class, DateFragment.DATE_JOIN_REQUEST, appointment);
                    break;

                case R.id.imageAvatar:
                    ApiManager.getInstance().getProfile(appointment.getProfile().getId(), new BaseResponseProcessor(activity){
                        @Override
                        public void success(JSONObject response) {
                            Profile profile = new Profile(response);
                            ActivityTransitioner.start(activity, PreviewActivity.class, profile);
                        }
                    });
                    break;
            }
        }
    }
}
