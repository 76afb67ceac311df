/*
 * Shows and sends the messages of one chat, which arrives as a Chat in the starting intent.
 * initData fills the list from the local message table and marks the chat read, and hasInAdapter
 * skips rows already shown. It runs at creation, on each "ReplyMessage" broadcast while the screen
 * is started, and through refreshView after a successful purchase. Outgoing text and images are
 * first added to the list and database as in-progress messages, then sent to the server, and the
 * callbacks write the final status back to both. Non-VIP users see received messages beyond a
 * count limit restyled, and they are sent to PurchasesActivity when they send text past that
 * limit, tap such a message, or try to send an image.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.imui.commons.ImageLoader;
import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.commons.models.IUser;
import cn.jiguang.imui.messages.BaseMessageViewHolder;
import cn.jiguang.imui.messages.CustomMsgConfig;
import cn.jiguang.imui.messages.MessageList;
import cn.jiguang.imui.messages.MessageListStyle;
import cn.jiguang.imui.messages.MsgListAdapter;
import cn.jiguang.imui.view.RoundImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.ApiResponse;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.model.MessageUser;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatImmediateActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String SKU = "friends.app.sea.deep.com.friends.1.m";

    private ImageView imageReturn;
    private View layoutAdd;

    /**
     * Read from the intent in initData; its id selects the stored messages, and its summary fields
     * are rewritten on every send.
     */
    private Chat chat;

    private TextView textTitle;

    private EditText editText;
    private MessageList messageList;
    private MsgListAdapter adapter;

    /**
     * A new instance is registered at each onStart and unregistered at onStop, so broadcasts
     * reload the list only while the screen is started.
     */
    private MessageReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_immediate);

        imageReturn = findViewById(R.id.imageReturn);
        layoutAdd = findViewById(R.id.layoutAdd);

        imageReturn.setOnClickListener(this);
        layoutAdd.setOnClickListener(this);


        messageList = findViewById(R.id.messageList);

        //初始化messageList
        MsgListAdapter.HoldersConfig holdersConfig = new MsgListAdapter.HoldersConfig();
        // The adapter receives the logged-in user's id and the imageLoader field, which is already
        // assigned because field initializers run before onCreate.
        adapter = new MsgListAdapter<Message>(LoginStore.getInstance().getUserId(ChatImmediateActivity.this), holdersConfig, imageLoader);
        messageList.setAdapter(adapter);


        adapter.setOnAvatarClickListener(new MsgListAdapter.OnAvatarClickListener() {
            @Override
            public void onAvatarClick(IMessage message) {
                //头像点击事件 一般为查看对对应的用户信息
                Message msg = (Message)message;
                // Only the other participant's avatar opens a profile, and taps on the user's own
                // avatar do nothing; the profile is fetched from the server before PreviewActivity
                // starts.
                if (msg.getSenderId().equals(chat.getUserId(ChatImmediateActivity.this))) {
                    //点击头像 跳转到预览页面
                    ApiManager.getInstance().getProfile(chat.getUserId(ChatImmediateActivity.this)
                            , new BaseResponseProcessor(ChatImmediateActivity.this) {
                                @Override
                                public void success(JSONObject jsonObject) {
                                    Profile profile = new Profile(jsonObject);
                                    ActivityTransitioner.start(ChatImmediateActivity.this, PreviewActivity.class, profile);
                                }
                            });
                }
            }
        });

        adapter.setOnMsgClickListener(new MsgListAdapter.OnMsgClickListener() {
            @Override
            public void onMessageClick(IMessage msg) {
                //消息点击事件 一般是点击查看
                if(msg.getType() == 14) {//非贵宾点击
                    buy();
                }
            }
        });

        CustomMsgConfig customMsgConfig = new CustomMsgConfig(14, R.layout.itme_receive_not_vip/*customview*/, false/*Direction*/, NotVipReveiveHolder.class/*customViewHolder*/);
        adapter.addCustomMsgType(14, customMsgConfig);


        CustomMsgConfig customDateConfig = new CustomMsgConfig(13, R.layout.item_send_date/*customview*/, false/*Direction*/, DateReveiveHolder.class/*customViewHolder*/);

        adapter.addCustomMsgType(13, customDateConfig);


        textTitle = findViewById(R.id.textTitle);

        editText = findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action with non-empty text sends, but returning true marks every
                // editor action as handled.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    Editable editable = editText.getText();
                    if (editable.length() > 0) {
                        sendText(editable.toString());
                    }
                }

                return true;
            }
        });
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();

        register();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(receiver);
    }

    /**
     * The purchase screen is started for a result so that onActivityResult can rebuild the list
     * after a successful purchase.
     */
    public void buy() {
        Intent in = new Intent();
        in.setClass(this, PurchasesActivity.class);
        startActivityForResult(in, PurchasesActivity.PURCHASES_REQUEST_CODE);
    }


    private void register() {
        receiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("ReplyMessage");
        registerReceiver(receiver, filter);
    }

    /**
     * A message counts as already shown if its local id or its remote id matches. A message still
     * being sent has no remote id yet, so only its local id can match.
     */
    private boolean hasInAdapter(Message message) {
        List<Message> messages = adapter.getMessageList();
        for (Message m : messages) {
            if (m.getId().equals(message.getId()) || (m.getRemoteId() != null && m.getRemoteId().equals(message.getRemoteId()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Can run many times on the same adapter: stored messages already present by local or remote
     * id are skipped, so only new rows are added. Marking the chat read and focusing the input
     * when nothing is stored happen on every call.
     */
    private void initData() {
        Intent in = getIntent();
        chat = (Chat)in.getSerializableExtra(ActivityTransitioner.INTENT_DATA);

        textTitle.setText(chat.getName());

        //本地数据库
        List<Message> messages = DbHelper.getInstance().getDbTableMessage().findAll("groupId", chat.getId(), "time", "100");
        // Messages are added one at a time in the order the table query returns them, and each
        // addMessage call sees the ones added before it, which decides the VIP count.
        for (int i=0; i<messages.size(); ++i) {
            Message m = messages.get(i);
            if (!hasInAdapter(m)) {//如果不包括
                addMessage(m);
            }
        }

        //set read
        DbHelper.getInstance().getDbTableChat().read(chat);

        if (messages.size() == 0) {
            editText.requestFocus();
        }
    }

    /**
     * Attaches the display user before the row is added: the current user's name and avatar for
     * own messages, otherwise the chat's name and avatar.
     */
    private void addMessage(Message message) {
        String senderId = message.getSenderId();

        if (LoginStore.getInstance().getUserId(this).equals(senderId)) {
            IUser send = new MessageUser(senderId,
                    LoginStore.getInstance().getName(this),
                    ApiManager.getInstance().getStaticUrl(LoginStore.getInstance().getAvatar(this)));
            message.setUser(send);
        } else {
            IUser receive = new MessageUser(senderId, chat.getName(), ApiManager.getInstance().getStaticUrl(chat.getAvatar()));
            message.setUser(receive);
        }

        // needVip counts the received messages already in the list before this one is added.
        // Example with a show count of 3 and no VIP: received messages 1 to 4 see counts 0 to 3
        // and keep their style, while the fifth sees 4 > 3 and is switched to RECEIVE_CUSTOM. Own
        // messages are never switched.
        if (needVip() && !message.isMy(this)) {
            message.setStyle(IMessage.MessageType.RECEIVE_CUSTOM.name());
        }
        //在适配器的开始处添加信息
        adapter.addToStart(message, true);
    }

    /**
     * True only for a non-VIP user once the number of received messages in the list exceeds
     * getNotVipShowCount; sent messages are not counted.
     */
    private boolean needVip() {
        int count = 0;
        List<Message> messages = adapter.getMessageList();
        for (Message m: messages) {
            if (!m.isMy(this)) {
                ++count;
            }
        }

        boolean needVip = false;
        if (!LoginStore.getInstance().isVip(this) && count > LoginStore.getInstance().getNotVipShowCount()) {
            needVip = true;
        }
        return needVip;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageReturn:
                onBackPressed();
                break;
            case R.id.layoutAdd:
                clickAdd();
                break;
        }
    }

    /**
     * Checks run in a fixed order: a picker image first, then a successful purchase result, then
     * the request-code cases for picking and cropping.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Image image = null;
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            image = ImagePicker.getFirstImageOrNull(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (image != null) {
            afterPickImage(AvatarActivity.getMediaUriFromPath(this, image.getPath()));
        } else if (PurchasesActivity.PURCHASES_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK){
            refreshView();
        } else if (data != null && resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 200:
                    afterPickImage(data);
                    break;
                case 203:
                    afterCropImage(data);
                    break;
            }
        }
    }

    /**
     * Clearing first lets initData re-add every stored message, so each one goes through the VIP
     * check again with the updated status.
     */
    public void refreshView() {
        adapter.clear();
        initData();
        adapter.notifyDataSetChanged();
    }

    private void afterPickImage(Intent data) {
        afterPickImage(data.getData());
    }

    private void afterPickImage(Uri uri) {

        startActivityForResult(CropImage.activity(uri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .getIntent(this), 203);

    }

    private void afterCropImage(Intent data) {
        sendMedia(CropImage.getActivityResult(data).getUri());
    }

    private void clickAdd() {
        RemoteLog.logEvent(ChatImmediateActivity.this, RemoteLog.Event.chat_click_add);

        // Images require VIP status outright rather than the count check used for text; otherwise
        // the purchase screen opens instead of the picker.
        if (beforeSendMedia()) {
            ImagePicker
                    .create(this)
                    .start();
        }
    }

    /************************************
     *
     *             override
     *
     ************************************/

    @Override
    public void onBackPressed() {
        ActivityTransitioner.finish(this);
    }

    /**
     * Returns true when text may be sent; past the received-message limit it opens the purchase
     * screen and returns false, so sendText stops.
     */
    private boolean beforeSend() {
        if (needVip()) {//buy vip
            buy();
        } else {
            return true;
        }

        return false;
    }

    private boolean beforeSendMedia() {
        if (LoginStore.getInstance().isVip(this)) {
            return true;
        } else {
            buy();
        }
        return false;
    }

    /************************************
     *
     *             send
     *
     ************************************/
    private void sendText(String text) {
        RemoteLog.logEvent(ChatImmediateActivity.this, RemoteLog.Event.chat_click_send_text);

        if (!this.beforeSend()) return;


        IUser send = getMe();
        Message message = new Message();
        // The local id comes from DbHelper keyed by the sender; the remote id is only set once the
        // server answers.
        message.setId(DbHelper.getInstance().getMessageId(send.getId()));
        message.setGroupId(chat.getId());
        message.setSenderId(send.getId());
        message.setTargetId(chat.getUserId(this));
        message.setValue(text);
        message.setStyle(IMessage.MessageType.SEND_TEXT.name());
        message.setStatus(IMessage.MessageStatus.SEND_GOING.name());
        message.setTime(new Date().getTime());
        message.setUser(send);

        // An empty list means this is the first message in the conversation, so getChatPoint is
        // deducted once by passing it negated; the check runs before the new message is added.
        if (adapter.getMessageList().size() == 0) {
            LoginStore.getInstance().modifyPoint(this, (LoginStore.getInstance().getChatPoint() * -1));
        }

        editText.setText("");//需要置空
        //在适配器的开始处添加信息
        adapter.addToStart(message, true);

        // Updates the chat's list summary to read, the current time and this text, then saves the
        // chat row before inserting the message row.
        chat.setRead("read");
        chat.setTime(System.currentTimeMillis());
        chat.setValue(text);
        DbHelper.getInstance().getDbTableChat().insertOrUpdate("id", chat.getId(), chat);
        DbHelper.getInstance().getDbTableMessage().insert(message);

        // Text is sent with no media URL; for images, upload passes the uploaded file's URL
        // instead.
        sendRemoteMessage(message, null);
    }

    private void sendMedia(Uri resultUri) {
        // The VIP check is repeated here, after the crop step that follows the check in clickAdd.
        if (!this.beforeSendMedia()) return;


        IUser send = getMe();
        Message message = new Message();
        message.setId(DbHelper.getInstance().getMessageId(send.getId()));
        message.setGroupId(chat.getId());
        message.setSenderId(send.getId());
        message.setTargetId(chat.getUserId(this));
        // The value is the local path of the cropped file, while the chat summary uses the
        // chat_image string rather than a path.
        message.setValue(resultUri.getPath());
        message.setStyle(IMessage.MessageType.SEND_IMAGE.name());
        message.setStatus(IMessage.MessageStatus.SEND_GOING.name());
        message.setTime(new Date().getTime());
        message.setUser(send);

        //在适配器的开始处添加信息
        adapter.addToStart(message, true);

        chat.setRead("read");
        chat.setTime(System.currentTimeMillis());
        chat.setValue(getString(R.string.chat_image));
        DbHelper.getInstance().getDbTableChat().insertOrUpdate("id", chat.getId(), chat);
        DbHelper.getInstance().getDbTableMessage().insert(message);

        //upload
        upload(resultUri, message);
    }

    /**
     * The message goes to the server only after this upload returns a URL, and both failure paths
     * mark it SEND_FAILED here, because sendRemoteMessage, which otherwise records the final
     * status, is not reached.
     */
    private void upload(final Uri uri, final Message message) {
        ApiManager.getInstance().upload(uri, new BaseResponseProcessor(ChatImmediateActivity.this, false) {
            @Override
            public void success(JSONObject jsonObject) {
                try {
                    JSONArray urlArray = jsonObject.getJSONArray("url");
                    sendRemoteMessage(message, urlArray.getString(0));

                } catch (JSONException e) {
                    e.printStackTrace();
                    message.setStatus(IMessage.MessageStatus.SEND_FAILED.name());
                    DbHelper.getInstance().getDbTableMessage().update(message.getId(), message);
                    adapter.notifyItemChanged(getMessagePosition(message));
                }
            }

            @Override
            public void error(ApiResponse rsp) {
                super.error(rsp);

                message.setStatus(IMessage.MessageStatus.SEND_FAILED.name());
                DbHelper.getInstance().getDbTableMessage().update(message.getId(), message);
                adapter.notifyItemChanged(getMessagePosition(message));
            }
        });
    }

    private void sendRemoteMessage(final Message message, String mediaUrl) {
        // success stores the server's msg_id as the remote id, which hasInAdapter uses to match a
        // reloaded copy of this message; error only sets SEND_FAILED. The status from either is
        // saved and the row redrawn only in end().
        ApiManager.getInstance().sendRemoteMessage(message, mediaUrl, new BaseResponseProcessor(ChatImmediateActivity.this, false) {
            @Override
            public void success(JSONObject jsonObject) {
                message.setStatus(IMessage.MessageStatus.SEND_SUCCEED.name());
                try {
                    message.setRemoteId(jsonObject.getString("msg_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(ApiResponse rsp) {
                super.error(rsp);
                message.setStatus(IMessage.MessageStatus.SEND_FAILED.name());
            }

            @Override
            public void end() {
                super.end();
                DbHelper.getInstance().getDbTableMessage().update(message.getId(), message);
                adapter.notifyItemChanged(getMessagePosition(message));
            }
        });
    }

    private IUser getMe() {
        String id = LoginStore.getInstance().getUserId(ChatImmediateActivity.this);
        String name = LoginStore.getInstance().getName(ChatImmediateActivity.this);
        String url = ApiManager.getInstance().getStaticUrl(LoginStore.getInstance().getAvatar(ChatImmediateActivity.this));
        return new MessageUser(id, name, url);
    }

    /**
     * Finds the list index by getMsgId; with no match it returns the last index, or -1 for an
     * empty list, and that value goes to notifyItemChanged.
     */
    private int getMessagePosition(Message message) {
        List<IMessage> list = adapter.getMessageList();

        int position = list.size() - 1;//避免id一样
        for (int i=0; i<list.size(); ++i) {
            IMessage m = list.get(i);
            if (message.getMsgId().equals(m.getMsgId())) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Row holder for custom type 14: it shows the sender's avatar and a button, and both forward
     * clicks to the adapter's listeners.
     */
    static class NotVipReveiveHolder extends BaseMessageViewHolder<IMessage> implements MsgListAdapter.DefaultMessageViewHolder {
        private View bubbleView;
        private RoundImageView mAvatarIv;
        private TextView messageText;
        private Button messageShowBtn;

        public NotVipReveiveHolder(View itemView, boolean isSender) {
            super(itemView);
            bubbleView = itemView.findViewById(R.id.bubbleView);
            mAvatarIv = itemView.findViewById(R.id.aurora_iv_msgitem_avatar);

            messageText = itemView.findViewById(R.id.messageText);
            messageShowBtn = itemView.findViewById(R.id.messageShowBtn);
        }

        @Override
        public void onBind(final IMessage message) {
            // The avatar is loaded only when a non-empty path and a loader both exist, and the
            // view is hidden only when the loader is missing.
            boolean isAvatarExists = message.getFromUser().getAvatarFilePath() != null && !message.getFromUser().getAvatarFilePath().isEmpty();
            if (isAvatarExists && mImageLoader != null) {
                mImageLoader.loadAvatarImage(mAvatarIv, message.getFromUser().getAvatarFilePath());
            } else if (mImageLoader == null){
                mAvatarIv.setVisibility(View.GONE);
            }
            mAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAvatarClickListener != null) {
                        mAvatarClickListener.onAvatarClick(message);
                    }
                }
            });


            // The button reports a message click, which the activity's listener turns into the
            // purchase screen for type 14.
            messageShowBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mMsgClickListener != null) {
                        mMsgClickListener.onMessageClick(message);
                    }
                }
            });
        }

        @Override
        public void applyStyle(MessageListStyle style) {
            bubbleView.setBackground(style.getReceiveBubbleDrawable());
            messageText.setTextColor(style.getReceiveBubbleTextColor());
            messageText.setTextSize(style.getReceiveBubbleTextSize());
         }
    }

    /**
     * Row holder for custom type 13, whose message text holds a JSON object.
     */
    static class DateReveiveHolder extends BaseMessageViewHolder<IMessage> implements MsgListAdapter.DefaultMessageViewHolder {
        private TextView textMessage;
        private TextView textType;
        private TextView textWhen;
        private TextView textLocation;
        private TextView textIntroduction;


        public DateReveiveHolder(View itemView, boolean isSender) {
            super(itemView);

            textMessage = itemView.findViewById(R.id.textMessage);
            textType = itemView.findViewById(R.id.textType);
            textWhen = itemView.findViewById(R.id.textWhen);
            textLocation = itemView.findViewById(R.id.textLocation);
            textIntroduction = itemView.findViewById(R.id.textIntroduction);
        }

        @Override
        public void onBind(final IMessage message) {
            try {
                // Expects the keys type, when, country, city, content and message, with country
                // and city joined as "country, city". Text that is not JSON, or lacks a key, is
                // logged, and the fields from that key onward keep their earlier values.
                JSONObject jsonObject = new JSONObject(message.getText());
                textType.setText(jsonObject.getString("type"));
                textWhen.setText(jsonObject.getString("when"));
                textLocation.setText(jsonObject.getString("country") + ", " + jsonObject.getString("city"));
                textIntroduction.setText(jsonObject.getString("content"));
                textMessage.setText(jsonObject.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void applyStyle(MessageListStyle style) {
        }
    }

    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the registered action reloads from the database; the intent's
            // contents are not read, and hasInAdapter keeps existing rows from repeating.
            initData();
        }
    }

    /**
     * Serves the adapter's avatar and image loads, both with the same placeholder for loading and
     * errors and a 30-second timeout.
     */
    private ImageLoader imageLoader= new ImageLoader() {



        @Override
        public void loadAvatarImage(ImageView avatarImageView, String string) {
            // You can use other image load libraries.
            Glide.with(ChatImmediateActivity.this)
                    .load(string)
                    .apply(new RequestOptions().placeholder(R.drawable.picture_placeholder).error(R.drawable.picture_placeholder).timeout(30000))
                    .into(avatarImageView);
        }

        // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads.
        @Override
        public void loadImage(final ImageView imageView, String string) {
            // You can use other image load libraries.
            Glide.with(ChatImmediateActivity.this)
                    .load(string)
                    .thumbnail(0.1f)
                    .apply(new RequestOptions().placeholder(R.drawable.picture_placeholder).error(R.drawable.picture_placeholder).timeout(30000))
                    .into(imageView);
        }

        @Override
        public void loadVideo(ImageView imageCover, String uri) {

        }
    };
}
