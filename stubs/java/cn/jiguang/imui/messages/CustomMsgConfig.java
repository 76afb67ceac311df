// Stand-in for the Aurora IMUI chat library (cn.jiguang.imui), which the registry does not serve:
// only the members this app calls.
package cn.jiguang.imui.messages;

import cn.jiguang.imui.commons.models.IMessage;

/**
 * A message type the app draws itself: the layout to inflate and the holder class that binds it.
 * The holder class needs a constructor (View itemView, boolean isSender). The type is the one given
 * again to MsgListAdapter.addCustomMsgType, which is what the adapter keys on.
 */
public class CustomMsgConfig {
    private final int mResourceId;
    private final boolean mIsSender;
    private final Class<? extends BaseMessageViewHolder<? extends IMessage>> mClazz;

    public CustomMsgConfig(int type, int resourceId, boolean isSender,
                           Class<? extends BaseMessageViewHolder<? extends IMessage>> clazz) {
        // Unlike the library's config, this one drops type.
        mResourceId = resourceId;
        mIsSender = isSender;
        mClazz = clazz;
    }

    int getResourceId() {
        return mResourceId;
    }

    boolean getIsSender() {
        return mIsSender;
    }

    Class<? extends BaseMessageViewHolder<? extends IMessage>> getClazz() {
        return mClazz;
    }
}
