/*
 * Displays one appointment passed in through the intent and lets the user act on it depending on
 * ownership and join state. The owner can toggle it open or closed. Another user can leave it, or
 * join it when LoginStore says enough points are available; otherwise a purchase screen opens.
 * Each successful change updates the shared appointment object, redraws the button and counters
 * through refreshView, and puts the updated appointment into the activity result. A fresh join
 * also sends a custom chat message describing the appointment to its creator and opens the chat
 * with them.
 */
package friends.app.sea.deep.com.friends;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jiguang.imui.commons.models.IMessage;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import dmax.dialog.SpotsDialog;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.ApiResponse;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.fragment.HomeFragment;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.model.ChatsMessages;
import friends.app.sea.deep.com.friends.model.LoginStore;
import friends.app.sea.deep.com.friends.model.Message;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageStore;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DateDetailActivity extends AppCompatActivity
        implements View.OnClickListener {

    private ImageView imageReturn, imageView;
    private TextView textName, textTime, textType, textWhen, textLocation, textPeopleCount, textIntroduction;
    private Button btnSubmit;
    /**
     * Read from the intent in initView; every handler changes this same object and returns it as
     * the activity result.
     */
    private Appointment appointment;
    /**
     * Shown only before a new join request; dismissed on join errors or, after the date message is
     * sent, in that request's end callback.
     */
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_detail);

        imageReturn = findViewById(R.id.imageReturn);
        imageView = findViewById(R.id.imageView);
        textName = findViewById(R.id.textName);
        textTime = findViewById(R.id.textTime);
        textType = findViewById(R.id.textType);
        textWhen = findViewById(R.id.textWhen);
        textLocation = findViewById(R.id.textLocation);
        textPeopleCount = findViewById(R.id.textPeopleCount);
        textIntroduction = findViewById(R.id.textIntroduction);
        btnSubmit = findViewById(R.id.btnSubmit);

        imageReturn.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);

        initView();
    }

    private void initView() {
        // The extra is cast without a type check and its profile is read right away, so the
        // activity expects an Appointment under INTENT_DATA.
        appointment = (Appointment) getIntent().getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        loadingDialog = new SpotsDialog.Builder().setContext(this).build();
        // Loads the creator's avatar from the static URL, showing the placeholder while loading
        // and on failure, with a 30000 ms (30 s) timeout.
        Glide.with(this)
                .load(ApiManager.getInstance().getStaticUrl(appointment.getProfile().getAvatar()))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.picture_placeholder)
                        .error(R.drawable.picture_placeholder)
                        .timeout(30000))
                .into(imageView);

        textName.setText(appointment.getProfile().getName() + ", " + appointment.getProfile().getAge());
        textIntroduction.setText(appointment.getContent());

        textLocation.setText(appointment.getCountry() + ", " + appointment.getCity());
        textType.setText(appointment.getType());
        textWhen.setText(appointment.getWhen());

        // The parts that depend on status and join state live in refreshView so they can be
        // redrawn after each server change.
        refreshView();
    }

    private void refreshView() {
        // Owners get no button here; others see a blue button with the tab3 label once joined, and
        // a red join button otherwise.
        if (appointment.isMy(this)) {
            btnSubmit.setVisibility(View.GONE);
        } else {
            if (appointment.isJoin()) {
                btnSubmit.setText(getString(R.string.tab3));
                btnSubmit.setBackground(getDrawable(R.drawable.bg_blue_button));
            } else {
                btnSubmit.setText(getString(R.string.date_join));
                btnSubmit.setBackground(getDrawable(R.drawable.bg_red_button));
            }
        }

        // Status text and participant count change after open, close, join or leave, so they are
        // set here rather than in initView.
        textTime.setText(appointment.getStatusDisplay(this));
        textPeopleCount.setText(String.valueOf(appointment.getJoinCount()));
    }

    @Override
    public void onBackPressed() {
        // Both the system back key and the return icon finish through ActivityTransitioner.
        ActivityTransitioner.finish(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageReturn:
                onBackPressed();
                break;
            case R.id.btnSubmit:
                clickSubmit();
                break;
        }
    }

    private void clickSubmit() {
        if (appointment.isMy(this)) {
            // Chooses the operation from the current open state (0 when open, 1 otherwise). On
            // success that same number is stored as the status, the updated appointment is
            // returned, and the screen closes.
            final int operate = appointment.isOpen() ? 0 : 1;
            ApiManager.getInstance().openAppointments(appointment.getId(), operate, new BaseResponseProcessor(this) {
                @Override
                public void success(JSONObject response) {
                    appointment.setStatus(operate);
                    refreshView();
                    Intent intent = new Intent();
                    intent.putExtra(ActivityTransitioner.INTENT_DATA, appointment);
                    setResult(RESULT_OK, intent);
                    ActivityTransitioner.finish(DateDetailActivity.this);
                }
            });
        } else {
            if (appointment.isJoin()) {
                // The join argument is !isJoin, which is false in this branch, so the request is
                // to leave; leaving needs no point check.
                ApiManager.getInstance().joinAppointments(appointment.getId(), !appointment.isJoin(), new BaseResponseProcessor(this, false) {
                    @Override
                    public void success(JSONObject response) {
                        // isJoin still holds the value from before the toggle, so the count is
                        // adjusted before setJoin flips it: a count of 5 with isJoin true becomes
                        // 4.
                        if (appointment.isJoin()) {
                            appointment.setJoinCount(appointment.getJoinCount() - 1);
                        } else {
                            appointment.setJoinCount(appointment.getJoinCount() + 1);
                            LoginStore.getInstance().modifyPoint(getContext(), -1 * LoginStore.getInstance().getJoinDatePoint());
                        }
                        appointment.setJoin(!appointment.isJoin());

                        refreshView();
                        Intent intent = new Intent();
                        intent.putExtra(ActivityTransitioner.INTENT_DATA, appointment);
                        // The result is set but the activity stays open, so the user sees the
                        // updated button and count.
                        setResult(RESULT_OK, intent);
                    }

                    @Override
                    public void error(ApiResponse error) {
                        super.error(error);
                        loadingDialog.dismiss();
                    }
                });
            } else {
                // Joining costs getJoinDatePoint points. If canDoThis rejects that amount, the
                // purchase screen is shown instead and no request is sent.
                if (LoginStore.getInstance().canDoThis(this, LoginStore.getInstance().getJoinDatePoint())) {
                    loadingDialog.show();
                    ApiManager.getInstance().joinAppointments(appointment.getId(), !appointment.isJoin(), new BaseResponseProcessor(this, false) {
                        @Override
                        public void success(JSONObject response) {
                            if (appointment.isJoin()) {
                                appointment.setJoinCount(appointment.getJoinCount() - 1);
                            } else {
                                RemoteLog.logEvent(DateDetailActivity.this, RemoteLog.Event.date_join_success);

                                appointment.setJoinCount(appointment.getJoinCount() + 1);
                                // Points are deducted locally only after the server accepts the
                                // join, by passing the negated cost to modifyPoint: a cost of 10
                                // subtracts 10.
                                LoginStore.getInstance().modifyPoint(getContext(), -1 * LoginStore.getInstance().getJoinDatePoint());
                            }
                            appointment.setJoin(!appointment.isJoin());

                            refreshView();
                            Intent intent = new Intent();
                            intent.putExtra(ActivityTransitioner.INTENT_DATA, appointment);
                            setResult(RESULT_OK, intent);

                            // The loading dialog stays visible while addDateMessage runs and is
                            // dismissed in that request's end callback.
                            addDateMessage();
                        }

                        @Override
                        public void error(ApiResponse error) {
                            super.error(error);
                            loadingDialog.dismiss();
                        }
                    });
                } else {
                    showBuyActivity(LoginStore.getInstance().getJoinDatePoint());
                }
            }
        }
    }

    private void addDateMessage() {
        // The body is JSON describing the appointment plus the localized date message text. If a
        // put throws, only the trace is printed and the fields added so far are sent.
        JSONObject dateMessage = new JSONObject();

        String message = getString(R.string.date_message);
        try {
            dateMessage.put("id", appointment.getId());
            dateMessage.put("type", appointment.getType());
            dateMessage.put("when", appointment.getWhen());
            dateMessage.put("country", appointment.getCountry());
            dateMessage.put("city", appointment.getCity());
            dateMessage.put("content", appointment.getContent());
            dateMessage.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reuses or creates the local chat with the creator; its preview text is the plain message
        // string, not the JSON.
        final Chat chat = MessageStore.findOrCreateChat(this,
                appointment.getProfile().getId(), appointment.getProfile().getName(), appointment.getProfile().getAvatar());
        chat.setValue(message);
        final Message m = new Message();
        // Local message and group ids come from DbHelper, keyed by the current user id, and also
        // by the creator id for the group.
        m.setId(DbHelper.getInstance().getMessageId(LoginStore.getInstance().getUserId(this)));
        m.setGroupId(DbHelper.getInstance().getGroupId(LoginStore.getInstance().getUserId(this),
                appointment.getProfile().getId()));
        m.setSenderId(LoginStore.getInstance().getUserId(this));
        m.setTargetId(appointment.getProfile().getId());
        // Uses the chat library's SEND_CUSTOM message type, with the appointment JSON as its
        // value.
        m.setStyle(IMessage.MessageType.SEND_CUSTOM.name());
        m.setValue(dateMessage.toString());
        m.setTime(System.currentTimeMillis());
        ApiManager.getInstance().sendRemoteMessage(m, new BaseResponseProcessor(this, false) {
            @Override
            public void success(JSONObject response) {
                try {
                    // The server id is stored before saving. If msg_id is missing, only the trace
                    // is printed and the message is still saved without it.
                    m.setRemoteId(response.getString("msg_id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The message is saved locally only after the server accepts it. The chat screen
                // then opens with the request code HomeFragment uses for messages.
                ChatsMessages chatsMessages = new ChatsMessages();
                chatsMessages.add(DateDetailActivity.this, chat, m);
                chatsMessages.save();

                ActivityTransitioner.startForResult(DateDetailActivity.this, ChatImmediateActivity.class, HomeFragment.MESSAGE_REQUEST_CODE, chat);
            }

            @Override
            public void error(ApiResponse error) {
                super.error(error);
            }

            @Override
            public void end() {
                super.end();
                // Dismissal is posted 500 ms later on a new Handler, so the dialog stays up half a
                // second after the request ends.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                    }
                }, 500);
            }
        });
    }

    private void gotoMessage() {
        ActivityTransitioner.startForResult(this, ChatImmediateActivity.class, HomeFragment.MESSAGE_REQUEST_CODE,
                MessageStore.findOrCreateChat(this,
                        appointment.getProfile().getId(), appointment.getProfile().getName(), appointment.getProfile().getAvatar()));
    }

    private void showBuyActivity(int needPoint) {
        Intent intent = new Intent();
        intent.setClass(this, PurchasesPointActivity.class);
        // The purchase screen gets the need_that_point text filled with the required amount. It is
        // started without a result, so this screen is not refreshed after a purchase.
        intent.putExtra(ActivityTransitioner.INTENT_DATA, String.format(getString(R.string.need_that_point), needPoint));
        startActivity(intent);
    }
}
