// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.jiguang.imui.commons.ImageLoader;
import cn.jiguang.imui.commons.models.IMessage;

/**
 * A row of the chat list. The adapter fills the loader and the listeners before each onBind.
 */
public abstract class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
    protected ImageLoader mImageLoader;
    protected MsgListAdapter.OnAvatarClickListener mAvatarClickListener;
    protected MsgListAdapter.OnMsgClickListener mMsgClickListener;

    public BaseMessageViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the message in the row's views.
     */
    public abstract void onBind(MESSAGE message);

    /**
     * Takes the list's look; the adapter calls it once, on holders marked
     * MsgListAdapter.DefaultMessageViewHolder.
     */
    public abstract void applyStyle(MessageListStyle style);
}
