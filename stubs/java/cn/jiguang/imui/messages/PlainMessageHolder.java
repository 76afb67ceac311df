// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.view.RoundImageView;

/**
 * The row of a text or image message, sent or received, built in code: the avatar, then the
 * text bubble or the picture with the status line under it. Sent rows lie on the right with the
 * avatar last.
 */
class PlainMessageHolder extends BaseMessageViewHolder<IMessage> implements MsgListAdapter.DefaultMessageViewHolder {
    private static final int STATUS_TEXT_COLOR = 0xFF999999;

    private final boolean mIsSender;
    private final RoundImageView mAvatarIv;
    // The bubble: a TextView for text messages, an ImageView for image messages.
    private final View mBubbleView;
    private final TextView mStatusText;

    PlainMessageHolder(Context context, boolean isSender, boolean isImage) {
        super(new LinearLayout(context));
        mIsSender = isSender;
        float density = context.getResources().getDisplayMetrics().density;
        int gap = (int) (8 * density);

        LinearLayout row = (LinearLayout) itemView;
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(isSender ? Gravity.END : Gravity.START);
        row.setPadding(gap, gap / 2, gap, gap / 2);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mAvatarIv = new RoundImageView(context);
        mAvatarIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int avatarSize = (int) (40 * density);
        mAvatarIv.setLayoutParams(new LinearLayout.LayoutParams(avatarSize, avatarSize));

        if (isImage) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int imageSize = (int) (160 * density);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
            mBubbleView = imageView;
        } else {
            TextView textView = new TextView(context);
            textView.setPadding((int) (12 * density), gap, (int) (12 * density), gap);
            textView.setMaxWidth((int) (220 * density));
            mBubbleView = textView;
        }

        mStatusText = new TextView(context);
        mStatusText.setTextSize(12);
        mStatusText.setTextColor(STATUS_TEXT_COLOR);

        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(isSender ? Gravity.END : Gravity.START);
        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        columnParams.setMargins(gap, 0, gap, 0);
        column.setLayoutParams(columnParams);
        column.addView(mBubbleView);
        column.addView(mStatusText);

        if (isSender) {
            row.addView(column);
            row.addView(mAvatarIv);
        } else {
            row.addView(mAvatarIv);
            row.addView(column);
        }
    }

    @Override
    public void onBind(final IMessage message) {
        mImageLoader.loadAvatarImage(mAvatarIv, message.getFromUser().getAvatarFilePath());
        if (mBubbleView instanceof TextView) {
            ((TextView) mBubbleView).setText(message.getText());
        } else {
            mImageLoader.loadImage((ImageView) mBubbleView, message.getMediaFilePath());
        }

        String status = getStatusText(message.getMessageStatus());
        mStatusText.setText(status);
        mStatusText.setVisibility(status == null ? View.GONE : View.VISIBLE);

        mAvatarIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAvatarClickListener != null) {
                    mAvatarClickListener.onAvatarClick(message);
                }
            }
        });
        mBubbleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMsgClickListener != null) {
                    mMsgClickListener.onMessageClick(message);
                }
            }
        });
    }

    @Override
    public void applyStyle(MessageListStyle style) {
        if (mBubbleView instanceof TextView) {
            TextView textView = (TextView) mBubbleView;
            textView.setBackground(mIsSender ? style.getSendBubbleDrawable() : style.getReceiveBubbleDrawable());
            textView.setTextColor(mIsSender ? style.getSendBubbleTextColor() : style.getReceiveBubbleTextColor());
            textView.setTextSize(mIsSender ? style.getSendBubbleTextSize() : style.getReceiveBubbleTextSize());
        }
    }

    /**
     * The status line of a message: shown for sent messages, none for received ones.
     */
    private static String getStatusText(IMessage.MessageStatus status) {
        if (status == IMessage.MessageStatus.SEND_GOING) {
            return "Sending";
        } else if (status == IMessage.MessageStatus.SEND_FAILED) {
            return "Not sent";
        } else if (status == IMessage.MessageStatus.SEND_SUCCEED) {
            return "Sent";
        }
        return null;
    }
}
