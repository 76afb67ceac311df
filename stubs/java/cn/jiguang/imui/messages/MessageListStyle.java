// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

/**
 * The look of the message bubbles, built in code: sent bubbles blue with white text, received
 * ones light grey with dark text. Text sizes are in sp.
 */
public class MessageListStyle {
    private static final int SEND_BUBBLE_COLOR = 0xFF3F8CF0;
    private static final int RECEIVE_BUBBLE_COLOR = 0xFFEDEDED;
    private static final int RECEIVE_TEXT_COLOR = 0xFF333333;
    private static final float BUBBLE_RADIUS_DP = 8;
    private static final float BUBBLE_TEXT_SIZE_SP = 16;

    /**
     * The look is fixed here, unlike the library, which reads it from the MessageList's XML
     * attributes.
     */
    MessageListStyle() {
    }

    /**
     * A new drawable on each call, as one drawable can't be the background of several views.
     */
    public Drawable getSendBubbleDrawable() {
        return bubble(SEND_BUBBLE_COLOR);
    }

    public int getSendBubbleTextColor() {
        return Color.WHITE;
    }

    public float getSendBubbleTextSize() {
        return BUBBLE_TEXT_SIZE_SP;
    }

    /**
     * A new drawable on each call, as one drawable can't be the background of several views.
     */
    public Drawable getReceiveBubbleDrawable() {
        return bubble(RECEIVE_BUBBLE_COLOR);
    }

    public int getReceiveBubbleTextColor() {
        return RECEIVE_TEXT_COLOR;
    }

    public float getReceiveBubbleTextSize() {
        return BUBBLE_TEXT_SIZE_SP;
    }

    private static Drawable bubble(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(BUBBLE_RADIUS_DP * Resources.getSystem().getDisplayMetrics().density);
        return drawable;
    }
}
