/*
 * Shows a list of Chat records as rows in a RecyclerView. onBindViewHolder fills each row with the
 * Chat at that position: its name, its message text or a tip, an unread dot, the time and the
 * avatar. The list lives in datas and is swapped or read through setDatas and getDatas, which
 * never notify the view, so callers must refresh it themselves. Each ViewHolder keeps the Chat it
 * last showed. A tap on the row opens that conversation, and a tap on the avatar fetches the
 * sender's profile and opens a preview.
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

import friends.app.sea.deep.com.friends.ChatImmediateActivity;
import friends.app.sea.deep.com.friends.PreviewActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter {
    /**
     * Backing list read by position in onBindViewHolder and getItemCount; it starts empty, so the
     * adapter shows no rows before setDatas is called.
     */
    List<Chat> datas = new ArrayList<>();
    private Activity activity;

    public ChatAdapter(Activity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout root's params, so full width and content
        // height are set by hand on the next line.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        Chat chat = datas.get(position);
        // Stored on the holder so onClick acts on the row's current Chat, since RecyclerView
        // reuses holders across positions.
        viewHolder.chat = chat;
        //  基础信息
        viewHolder.textName.setText(chat.getName());

        // VIP users, and others while the chat's replies are under the non-VIP limit, see the text;
        // otherwise a fixed tip string replaces the content.
        if (LoginStore.getInstance().canDoVipInMessage(activity, chat.getReply())) {
            viewHolder.textDescription.setText(chat.getValue());
        } else {
            viewHolder.textDescription.setText(activity.getString(R.string.show_message_tip));
        }


        // Any value other than "read" shows the dot; INVISIBLE rather than GONE keeps the dot's
        // space in the row.
        viewHolder.imageRedTip.setVisibility(chat.getRead().equals("read") ? View.INVISIBLE : View.VISIBLE);

        viewHolder.textTime.setText(ApiManager.getInstance().getTimeDisplay(activity, chat.getTime()));
        //  加载头像
        final String url = ApiManager.getInstance().getStaticUrl(chat.getAvatar());
        // The placeholder covers both loading and failure; the listener only decides whether a
        // loaded image is put into the view.
        Glide.with(activity)
                .load(url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.picture_placeholder)
                        .error(R.drawable.picture_placeholder)
                        .timeout(60000))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to show the error drawable.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Returns false when the loaded model equals this url, so Glide sets the
                        // image; any other model returns true, which tells Glide the result was
                        // handled and leaves the view as it was.
                        return !url.equals(model);
                    }
                })
                .into(viewHolder.imageAvatar);

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }


    public List<Chat> getDatas() {
        return datas;
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; the caller must call a
     * notify method afterwards.
     */
    public void setDatas(List<Chat> datas) {
        this.datas = datas;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Chat chat;
        TextView textName;
        TextView textDescription;
        TextView textTime;
        ImageView imageAvatar;
        View imageRedTip;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            textName = itemView.findViewById(R.id.textName);
            imageAvatar = itemView.findViewById(R.id.imageAvatar);
            imageRedTip = itemView.findViewById(R.id.imageRedTip);
            textDescription = itemView.findViewById(R.id.textDescription);
            textTime= itemView.findViewById(R.id.textTime);

            itemView.setOnClickListener(this);
            imageAvatar.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A tap on the avatar opens the sender's profile; every other click on the row opens
            // the conversation.
            if (v.getId() == R.id.imageAvatar) {
                // The preview is started only from success, so it opens only once the profile JSON
                // has arrived.
                ApiManager.getInstance().getProfile(chat.getUserId(activity), new BaseResponseProcessor(activity){
                    @Override
                    public void success(JSONObject response) {
                        Profile profile = new Profile(response);
                        ActivityTransitioner.start(activity, PreviewActivity.class, profile);
                    }
                });
            }else {
                ActivityTransitioner.start(activity, ChatImmediateActivity.class, chat);
            }

        }
    }
}
