/*
 * Sends a single greeting text to the user whose Profile arrives in the launch intent. The
 * profile's avatar is loaded with Glide. On every start, a stored chat with this user makes a
 * dialog end the screen at once. Sending builds a Message for the found or new chat and posts it
 * with ApiManager.sendRemoteMessage. Only on success does it record the server's id, save the chat
 * and message locally and show a dialog. Both dialogs finish with RESULT_OK and back finishes with
 * RESULT_CANCELED, so the caller can tell whether a greeting exists.
 */
package friends.app.sea.deep.com.friends;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.imui.commons.models.IMessage;
import cn.jiguang.imui.commons.models.IUser;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.ChatsMessages;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.model.Profile;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageDialog;
import friends.app.sea.deep.com.friends.tool.MessageStore;

import org.json.JSONObject;

public class HiActivity extends AppCompatActivity implements View.OnClickListener {
    private ImageView imageReturn;
    private ImageView imageAvatar;
    private View layoutSend;
    private EditText editText;
    /**
     * The recipient, read from INTENT_DATA in onCreate; its id, name and avatar feed the chat
     * lookup, the message and the header image.
     */
    private Profile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hi);
        imageReturn = findViewById(R.id.imageReturn);
        // The send trigger is the layoutAdd view, and onClick matches it by that id.
        layoutSend = findViewById(R.id.layoutAdd);
        imageAvatar = findViewById(R.id.imageAvatar);
        imageReturn.setOnClickListener(this);
        layoutSend.setOnClickListener(this);
        editText = findViewById(R.id.editText);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action goes through the same send() as the button; returning
                // false leaves the event unconsumed.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    send();
                }
                return false;
            }
        });
        profile = (Profile) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        // The stored avatar path is turned into a full URL before loading, and the request times
        // out after 60 seconds.
        String apiUrl = ApiManager.getInstance().getStaticUrl(profile.getAvatar());
        // Placeholder covers both loading and failure.
        Glide.with(this).load(apiUrl).apply(RequestOptions.placeholderOf(R.drawable.picture_placeholder).error(R.drawable.picture_placeholder).
                timeout(60 * 1000)).into(imageAvatar);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so coming back from the background checks again and prompts if a
        // chat now exists.
        checkChatExist();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageReturn:
                onBackPressed();
                break;
            case R.id.layoutAdd:
                // The keyboard is hidden from the clicked view's window before the message is
                // built.
                hideSoftInput(view);
                send();
                break;
        }
    }

    private void checkChatExist() {
        String userId = LoginStore.getInstance().getUserId(this);
        // The chat id is derived from the two user ids; a stored chat with that id means the two
        // have already talked.
        String chatId = DbHelper.getInstance().getGroupId(userId, profile.getId());
        Chat chat = DbHelper.getInstance().getDbTableChat().find("id", chatId);
        if (chat != null) {
            // OK finishes with RESULT_OK, the same result as a successful send.
            MessageDialog.showMessage(this, getString(R.string.say_once), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityTransitioner.finish(HiActivity.this, Activity.RESULT_OK);
                }
            });
        }
    }

    private void showSendSuccess(Context context, IUser user) {
        MessageDialog.showMessage(context, context.getString(R.string.send_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityTransitioner.finish(HiActivity.this, Activity.RESULT_OK);
            }
        });
    }

    private void send() {
        // Only an empty field is ignored; text made of spaces is still sent.
        if (editText.getText().length() == 0) return;
        final String text = editText.getText().toString();
        final String userId = LoginStore.getInstance().getUserId(this);
        // The chat's id becomes the message's group id, tying the message to this conversation.
        final Chat chat = MessageStore.findOrCreateChat(this, profile.getId(), profile.getName(), profile.getAvatar());
        chat.setValue(text);
        final Message m = new Message();
        // The local id comes from DbHelper for the current user; the server's own id is attached
        // later as remoteId.
        m.setId(DbHelper.getInstance().getMessageId(userId));
        m.setGroupId(chat.getId());
        m.setSenderId(userId);
        m.setTargetId(profile.getId());
        m.setStyle(IMessage.MessageType.SEND_TEXT.name());
        m.setValue(text);
        m.setTime(System.currentTimeMillis());
        ApiManager.getInstance().sendRemoteMessage(m, new BaseResponseProcessor(this) {
            @Override
            public void success(JSONObject response) {
                // The chat and message are added to ChatsMessages and saved only here, after the
                // server has answered with msg_id.
                m.setRemoteId(getString(response, "msg_id"));
                ChatsMessages chatsMessages = new ChatsMessages();
                chatsMessages.add(HiActivity.this, chat, m);
                chatsMessages.save();
                showSendSuccess(HiActivity.this, m.getFromUser());
            }
        });
    }

    private void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null; in that case nothing is hidden.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onBackPressed() {
        // The return icon also goes through here, so leaving without sending always yields
        // RESULT_CANCELED.
        ActivityTransitioner.finish(this, Activity.RESULT_CANCELED);
    }
}
