/*
 * Drives ChatImmediateActivity against the server, from the side of user A. A sends texts and an
 * image, and B's replies reach the screen through MessageGotService's poll and its "ReplyMessage"
 * broadcast. The test checks the list order, the date card, the locked message and the buttons
 * that send a user to purchases. openChat fills the shared fields context, b and adapter, which
 * the helpers read, so each test must call it first. The second test checks that a broadcast
 * arriving while a send is still under way neither drops nor repeats a message.
 */
package friends.app.sea.deep.com.friends;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.jiguang.imui.commons.models.IMessage.MessageStatus;
import cn.jiguang.imui.commons.models.IMessage.MessageType;
import cn.jiguang.imui.messages.BaseMessageViewHolder;
import cn.jiguang.imui.messages.MsgListAdapter;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.service.MessageGotService;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static friends.app.sea.deep.com.friends.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

    private Context context;
    private JSONObject b;
    /**
     * Set by openChat; noneSending and row read it.
     */
    private MsgListAdapter<Message> adapter;

    /**
     * Used as the wait condition after a send: it holds once no listed message is still in
     * SEND_GOING.
     */
    private boolean noneSending() {
        return adapter.getMessageList().stream().noneMatch(m -> m.getMessageStatus() == MessageStatus.SEND_GOING);
    }

    private JSONArray receivedByB() throws Exception {
        // Signs in as B for the call and reads B's messages from offset 0.
        return callAs(context, b, p -> ApiManager.getInstance().getRemoteMessage(0, p)).getJSONArray("items");
    }

    /** The row the chat list draws for the message at position. */
    private View row(RecyclerView list, int position) {
        // Creates and binds a fresh holder instead of reading a laid-out child, so rows that are
        // not on screen can still be checked.
        BaseMessageViewHolder<?> holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** A (male, 30 points) signs up and opens the chat with B (female). */
    @SuppressWarnings("unchecked")
    private ChatImmediateActivity openChat() throws Exception {
        context = TestSupport.setUp();
        b = signUp(context, uniqueName(), "female");
        // A signs up last and becomes the logged-in user, whose id the tests read back with
        // getUserId.
        signUp(context, uniqueName(), "male");
        // The tables must exist before findOrCreateChat looks up or stores the chat.
        DbHelper.getInstance().createTable();
        LoginStore.getInstance().modifyPoint(context, 30);
        Intent intent = ActivityTransitioner.getIntent(context, ChatImmediateActivity.class,
                MessageStore.findOrCreateChat(context, b.getString("userid"), b.getString("name"), null));
        ChatImmediateActivity chat = Robolectric.buildActivity(ChatImmediateActivity.class, intent).setup().get();
        adapter = (MsgListAdapter<Message>) ((RecyclerView) chat.findViewById(R.id.messageList)).getAdapter();
        return chat;
    }

    @Test
    public void sendsTextAndImageAndShowsRepliesDateAndLockedMessages() throws Exception {
        ChatImmediateActivity chat = openChat();
        String a = LoginStore.getInstance().getUserId(context);
        RecyclerView list = chat.findViewById(R.id.messageList);

        EditText edit = chat.findViewById(R.id.editText);
        for (String text : new String[]{"hello B", "still there?"}) {
            edit.setText(text);
            // Pressing the keyboard's send action sends the text; the field must be cleared at
            // once.
            edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertEquals("", edit.getText().toString());
            // Waiting for each send to finish keeps the two messages in order on the server.
            idleUntil(this::noneSending);
        }
        // A started with 30 points and two texts left 20, so each text costs 5.
        assertEquals(20, LoginStore.getInstance().getPoint(context));
        JSONArray got = receivedByB();
        // The server returns B's messages oldest first, so item 0 is "hello B", sent by A.
        assertEquals(2, got.length());
        assertEquals("hello B", got.getJSONObject(0).getString("content"));
        assertEquals(a, got.getJSONObject(0).getJSONObject("sender_info").getString("userId"));

        // B answers with a date message and seven texts; the poll's broadcast shows them.
        Message date = textTo(a, new JSONObject().put("type", "Dinner").put("when", "Friday").put("country", "France")
                .put("city", "Paris").put("content", "A bistro").put("message", "Join me").toString());
        // The SEND_CUSTOM style makes this message go out as a "date" message.
        date.setStyle(MessageType.SEND_CUSTOM.name());
        callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(date, p));
        for (int i = 0; i < 7; i++) {
            String text = "reply " + i;
            callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, text), p));
        }
        // With a null processor, the only sign of new messages is the broadcast that the screen
        // listens for.
        MessageGotService.refreshRemoteMessage(context, null);
        // The expected 10 rows are 2 of A's texts, 1 date message and 7 replies.
        idleUntil(() -> adapter.getItemCount() == 10);
        List<Message> shown = adapter.getMessageList();
        // The list is newest first: rows 0 to 6 hold replies 6 down to 0, row 7 the date and rows
        // 8 to 9 A's texts.
        assertEquals("reply 5", shown.get(1).getText());
        assertEquals(13, shown.get(7).getType());
        // The date card shows the "message" field of its JSON, not the whole JSON text.
        assertEquals("Join me", ((TextView) row(list, 7).findViewById(R.id.textMessage)).getText().toString());
        // a non-VIP past the limit gets the newest locked
        assertEquals(14, shown.get(0).getType());
        // The locked row's show button sends a non-VIP user to PurchasesActivity.
        row(list, 0).findViewById(R.id.messageShowBtn).performClick();
        nextStarted(chat, PurchasesActivity.class);

        // Adding an image is also a VIP feature: it opens purchases first, and after setVip it
        // opens the picker with ACTION_PICK.
        chat.findViewById(R.id.layoutAdd).performClick();
        nextStarted(chat, PurchasesActivity.class);
        LoginStore.getInstance().setVip(context, true);
        chat.findViewById(R.id.layoutAdd).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(chat).getNextStartedActivity().getAction());
        // the crop screen's result for the picked image
        File picked = new File(context.getCacheDir(), "picked.png");
        // A real 40×30 PNG is needed on disk for the cropper to load.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class,
                CropImage.activity(Uri.fromFile(picked)).getIntent(context)).setup().get();
        ((ViewGroup) ((ViewGroup) cropper.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The crop screen's result is handed to the chat screen by hand, together with that
        // screen's request code.
        chat.onActivityResult(203, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // 11 rows means the image was added to the ten earlier ones and its upload has finished.
        idleUntil(() -> adapter.getItemCount() == 11 && noneSending());
        got = receivedByB();
        assertEquals("image", got.getJSONObject(got.length() - 1).getString("type"));
    }

    @Test
    public void aReplyArrivingWhileASendIsUnderWayIsListed() throws Exception {
        ChatImmediateActivity chat = openChat();
        String a = LoginStore.getInstance().getUserId(context);
        callAs(context, b, p -> ApiManager.getInstance().sendRemoteMessage(textTo(a, "hi A"), p));
        // B's "hi A" is fetched and shown first, so the test starts with one row.
        call(context, p -> MessageGotService.refreshRemoteMessage(context, p));
        idleUntil(() -> adapter.getItemCount() == 1);

        EditText edit = chat.findViewById(R.id.editText);
        edit.setText("hello B");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // the poll's broadcast comes before the server has answered the send
        chat.sendBroadcast(new Intent("ReplyMessage"));
        idleUntil(this::noneSending);
        // Row 0 holds the newest message, A's "hello B", with B's earlier "hi A" below it; a count
        // of 2 means nothing was repeated or lost.
        assertEquals("hello B", adapter.getMessageList().get(0).getText());
        assertEquals("hi A", adapter.getMessageList().get(1).getText());
        assertEquals(2, adapter.getItemCount());
    }
}
