/*
 * Shows a scrollable list of profiles and handles three taps on each row. Tapping the row opens a
 * preview, tapping the like area likes or unlikes the person, and tapping the message area opens a
 * chat. Liking and chatting first ask LoginStore whether the user has enough points for that
 * action, and send the user to the purchase screen if not. The list is supplied from outside
 * through setDatas. Each ViewHolder keeps the Profile it last bound, so clicks act on that
 * Profile. Like results are written back into that same Profile object before the rows are
 * redrawn.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.app.Activity;
import android.content.Intent;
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

import friends.app.sea.deep.com.friends.ChatImmediateActivity;
import friends.app.sea.deep.com.friends.PreviewActivity;
import friends.app.sea.deep.com.friends.PurchasesPointActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PersonAdapter extends RecyclerView.Adapter {
    private Activity activity;
    /**
     * The live list that backs the rows; getDatas hands out this same object, so a caller's
     * changes to it show up on the next rebind.
     */
    List<Profile> datas = new ArrayList<>();

    public PersonAdapter(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // Inflating with a null parent drops the layout params of the item's root, so full-width,
        // wrap-height params are set by hand on the next line.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_person, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        ViewHolder vh = (ViewHolder) viewHolder;
        Profile profile = datas.get(i);
        vh.bind(profile);
    }


    @Override
    public int getItemCount() {
        return datas.size();
    }

    public List<Profile> getDatas() {
        return datas;
    }

    /**
     * Stores the caller's list itself, not a copy, and does not call notifyDataSetChanged, so the
     * caller has to refresh the list.
     */
    public void setDatas(List<Profile> datas) {
        this.datas = datas;
    }
    /**
     * Returns "0" when the list is null or empty; otherwise returns the id of the first profile.
     * getLastId works the same way from the other end.
     */
    public String getFirstId(){
        String firstId = "0";
        if (datas != null && datas.size() > 0) {
            firstId = datas.get(0).getId();
        }
        return firstId;
    }
    public String getLastId(){
        String lastId = "0";
        if (datas != null && datas.size() > 0) {
            lastId = datas.get(datas.size() - 1).getId();
        }
        return lastId;
    }
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageAvatar;
        private Profile profile;
        private TextView textName;
        private TextView textDistance;
        private TextView textDescription;
        private TextView textIntroduction;
        private ImageView imageLike;
        private TextView textLike;
        private View layoutLike;
        private View layoutMessage;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            textName = itemView.findViewById(R.id.textName);
            textDistance = itemView.findViewById(R.id.textDistance);
            textDescription = itemView.findViewById(R.id.textDescription);
            textIntroduction = itemView.findViewById(R.id.textIntroduction);
            imageLike = itemView.findViewById(R.id.imageLike);
            textLike = itemView.findViewById(R.id.textLike);
            layoutLike = itemView.findViewById(R.id.layoutLike);
            layoutMessage = itemView.findViewById(R.id.layoutMessage);
            itemView.setOnClickListener(this);
            layoutLike.setOnClickListener(this);
            layoutMessage.setOnClickListener(this);
        }

        /**
         * Remembers the profile so that onClick and the like callback act on whichever profile
         * this holder currently shows. The like icon and count come from the profile's stored
         * state.
         */
        public void bind(Profile profile) {
            this.profile = profile;
            loadAvatar(imageAvatar, profile);
            textName.setText(profile.getName());
            textDistance.setText(profile.getStrDistance());
            textDescription.setText(profile.getDescription(activity));
            textIntroduction.setText(profile.getIntroduction());
            textLike.setText(String.valueOf(profile.getLikeMeCount()));
            imageLike.setImageResource(profile.isLike() ? R.drawable.like : R.drawable.unlike);
        }

        @Override
        public void onClick(View view) {
            // The like and message areas have their own listeners, so taps on them are handled
            // here by id; any other tap reaches the row itself and opens the preview.
            switch (view.getId()) {
                case R.id.layoutLike:
                    clickLike(profile, imageLike, textLike);
                    break;
                case R.id.layoutMessage:
                    clickMessage(profile);
                    break;
                default:
                    ActivityTransitioner.start(activity, PreviewActivity.class, profile);
            }
        }
    }

    /**
     * The path is turned into a full URL by ApiManager; both the placeholder and the error image
     * are the same picture drawable, and the request times out after 60 seconds.
     */
    private void loadAvatar(final ImageView imageAvatar, Profile profile) {
        final String avatarPath = ApiManager.getInstance().getStaticUrl(profile.getAvatar());
        Glide.with(activity).load(avatarPath).apply(RequestOptions
                .placeholderOf(R.drawable.picture_placeholder)
                .error(R.drawable.picture_placeholder)
                .timeout(60 * 1000)).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the image into the view; returning true means the
                // listener has handled it, so the view is left unchanged when the loaded model is
                // not this avatar's URL.
                if (avatarPath.equals(model)) {
                    return false;
                }

                return true;
            }
        }).into(imageAvatar);
    }

    private void clickLike(final Profile profile, final ImageView imageView, final TextView textLike) {
        // Unliking is always allowed; liking needs canDoThis to confirm the like cost, otherwise
        // the purchase screen opens with that cost. The request asks for the opposite of the
        // current like state.
        if (profile.isLike() || !profile.isLike() && LoginStore.getInstance().canDoThis(this.activity, LoginStore.getInstance().getLikePoint())) {
            ApiManager.getInstance().likePerson(profile.getId(), !profile.isLike(), new BaseResponseProcessor(activity) {
                @Override
                public void success(JSONObject object) {
                    // The state is flipped only after the server succeeds, and the count moves
                    // with it: liking turns 3 into 4, unliking turns 4 into 3.
                    profile.setLike(!profile.isLike());
                    if (profile.isLike()) {
                        profile.setLikeMeCount(profile.getLikeMeCount() + 1);
                    } else {
                        profile.setLikeMeCount(profile.getLikeMeCount() - 1);
                    }
                    textLike.setText(String.valueOf(profile.getLikeMeCount()));
                    imageView.setImageResource(profile.isLike() ? R.drawable.like : R.drawable.unlike);
                    // The holder may show another row by now; rebinding draws each row its own.
                    notifyDataSetChanged();
                    // Points are charged only for a like, never for an unlike: with a like cost of
                    // 5, modifyPoint receives -5.
                    if(profile.isLike()){
                        LoginStore.getInstance().modifyPoint(getContext(),LoginStore.getInstance().getLikePoint()*-1);
                    }
                }
            });
        } else {
            showBuyActivity(LoginStore.getInstance().getLikePoint());
        }
    }

    /**
     * Needs enough points for the chat cost, but charges none here; an existing chat for this
     * profile id is reused before a new one is made.
     */
    private void clickMessage(Profile profile) {
        if (LoginStore.getInstance().canDoThis(this.activity, LoginStore.getInstance().getChatPoint())) {
            Chat chat = MessageStore.findOrCreateChat(activity, profile.getId(), profile.getName(), profile.getAvatar());
            ActivityTransitioner.start(activity, ChatImmediateActivity.class, chat);
        }else{
            showBuyActivity(LoginStore.getInstance().getChatPoint());
        }
    }
    /**
     * The message handed to the purchase screen is the need_that_point string formatted with the
     * missing action's cost.
     */
    private void showBuyActivity(int point){
        Intent intent = new Intent();
        intent.setClass(activity,PurchasesPointActivity.class);
        intent.putExtra(ActivityTransitioner.INTENT_DATA,String.format(activity.getString(R.string.need_that_point),point));
        activity.startActivity(intent);
    }
}
