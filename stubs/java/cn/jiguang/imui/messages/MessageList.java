// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The chat list: a vertical list laid out from the bottom, so the adapter's first message (the
 * newest) is the bottom row.
 */
public class MessageList extends RecyclerView {

    public MessageList(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, this ignores style attributes.
     */
    public MessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true));
    }
}
