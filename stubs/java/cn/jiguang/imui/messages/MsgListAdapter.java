// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jiguang.imui.commons.ImageLoader;
import cn.jiguang.imui.commons.models.IMessage;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a MessageList. The first message is the newest and, as the list lays out from
 * the bottom, the bottom row. A message's view type is its getType(): text and image types get
 * the plain holders of HoldersConfig, types added with addCustomMsgType the app's own.
 */
public class MsgListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<BaseMessageViewHolder<?>> {
    private final List<MESSAGE> mItems = new ArrayList<>();
    private final SparseArray<CustomMsgConfig> mCustomMsgList = new SparseArray<>();
    private final HoldersConfig mHolders;
    private final ImageLoader mImageLoader;
    private final MessageListStyle mStyle = new MessageListStyle();
    private OnAvatarClickListener mAvatarClickListener;
    private OnMsgClickListener mMsgClickListener;
    private RecyclerView mRecyclerView;

    /**
     * senderId is the signed-in user's id. Each message's type already says whether it was sent or
     * received, and that decides its row, so the id isn't kept.
     */
    public MsgListAdapter(String senderId, HoldersConfig holders, ImageLoader imageLoader) {
        mHolders = holders;
        mImageLoader = imageLoader;
    }

    /**
     * Messages whose getType() is type are drawn with config's layout and holder.
     */
    public void addCustomMsgType(int type, CustomMsgConfig config) {
        mCustomMsgList.put(type, config);
    }

    public void setOnAvatarClickListener(OnAvatarClickListener listener) {
        mAvatarClickListener = listener;
    }

    public void setOnMsgClickListener(OnMsgClickListener listener) {
        mMsgClickListener = listener;
    }

    /**
     * Adds the message as the newest, at the bottom; with scroll the list moves down to it.
     */
    public void addToStart(MESSAGE message, boolean scroll) {
        mItems.add(0, message);
        notifyItemInserted(0);
        if (scroll && mRecyclerView != null) {
            mRecyclerView.scrollToPosition(0);
        }
    }

    /**
     * A copy of the messages, newest first: a message's index is its adapter position.
     */
    public List<MESSAGE> getMessageList() {
        return new ArrayList<>(mItems);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public BaseMessageViewHolder<?> onCreateViewHolder(ViewGroup parent, int viewType) {
        CustomMsgConfig config = mCustomMsgList.get(viewType);
        BaseMessageViewHolder<?> holder = config != null
                ? createCustomHolder(parent, config)
                : mHolders.createHolder(parent.getContext(), viewType);
        if (holder instanceof DefaultMessageViewHolder) {
            holder.applyStyle(mStyle);
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(BaseMessageViewHolder<?> holder, int position) {
        BaseMessageViewHolder<MESSAGE> messageHolder = (BaseMessageViewHolder<MESSAGE>) holder;
        messageHolder.mImageLoader = mImageLoader;
        messageHolder.mAvatarClickListener = mAvatarClickListener;
        messageHolder.mMsgClickListener = mMsgClickListener;
        messageHolder.onBind(mItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    /**
     * Inflates the config's layout and hands it to the holder class's (View, boolean isSender)
     * constructor; the app's holder classes may be package-private.
     */
    private BaseMessageViewHolder<?> createCustomHolder(ViewGroup parent, CustomMsgConfig config) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(config.getResourceId(), parent, false);
        try {
            Constructor<? extends BaseMessageViewHolder<?>> constructor =
                    config.getClazz().getDeclaredConstructor(View.class, boolean.class);
            constructor.setAccessible(true);
            return constructor.newInstance(itemView, config.getIsSender());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Holder " + config.getClazz().getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Holder " + config.getClazz().getName()
                    + " needs a constructor (View itemView, boolean isSender)", e);
        }
    }

    /**
     * The holders of the built-in types: plain rows built in code for text and image messages,
     * sent and received.
     */
    public static class HoldersConfig {

        /**
         * Unlike the library, which has holders for voice, video, event and the other built-in
         * kinds, this throws for anything but text and image.
         */
        BaseMessageViewHolder<?> createHolder(Context context, int viewType) {
            if (viewType == IMessage.MessageType.SEND_TEXT.ordinal()) {
                return new PlainMessageHolder(context, true, false);
            } else if (viewType == IMessage.MessageType.RECEIVE_TEXT.ordinal()) {
                return new PlainMessageHolder(context, false, false);
            } else if (viewType == IMessage.MessageType.SEND_IMAGE.ordinal()) {
                return new PlainMessageHolder(context, true, true);
            } else if (viewType == IMessage.MessageType.RECEIVE_IMAGE.ordinal()) {
                return new PlainMessageHolder(context, false, true);
            }
            throw new IllegalArgumentException("No holder for message type " + viewType
                    + ": register it with addCustomMsgType");
        }
    }

    /**
     * Marks a holder that takes the list's look: the adapter calls its applyStyle once, when the
     * holder is created.
     */
    public interface DefaultMessageViewHolder {
    }

    public interface OnAvatarClickListener {
        void onAvatarClick(IMessage message);
    }

    public interface OnMsgClickListener {
        void onMessageClick(IMessage message);
    }
}
