/*
 * Reuses DateAdapter's list, merging and binding for appointments shown with edit controls. It
 * inflates a layout with an edit button and an open/closed switch in place of the status text.
 * PublishViewHolder plugs into the base holder's extendInitView and extendBind hooks. Its onClick
 * passes each click to the base handler before checking its own buttons, and toggling sends the
 * flipped status to the server, then redraws the list when the request ends.
 */
package friends.app.sea.deep.com.friends.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import friends.app.sea.deep.com.friends.DatePublishActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.fragment.DateFragment;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;

import org.json.JSONObject;

public class DatePublishAdapter extends DateAdapter {
    public DatePublishAdapter(Activity activity) {
        super(activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_date_mine, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return new PublishViewHolder(view);
    }

    class PublishViewHolder extends ViewHolder {
        private Button btnEdit;
        private Switch switchStatus;
        private View layoutSwitch;
        public PublishViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Runs from the base constructor; these fields have no initialisers, so the lookups are
         * not overwritten afterwards. textTime is never looked up here, and extendBind below does
         * not touch it.
         */
        @Override
        public void extendInitView() {
            btnEdit = itemView.findViewById(R.id.btnEdit);
            switchStatus = itemView.findViewById(R.id.switchStatus);
            layoutSwitch = itemView.findViewById(R.id.layoutSwitch);

            btnEdit.setOnClickListener(this);
            switchStatus.setOnClickListener(this);
            layoutSwitch.setOnClickListener(this);
        }

        @Override
        public void extendBind(Appointment appointment) {
            switchStatus.setChecked(appointment.isOpen());
        }

        @Override
        public void onClick(View v) {
            // The base handler covers the card and avatar; the edit and switch ids match nothing
            // there.
            super.onClick(v);
            switch (v.getId()) {
                case R.id.btnEdit:
                    edit();
                    break;

                // The switch toggles its shown state itself when clicked; extendBind sets it to the
                // appointment's status after notifyDataSetChanged, which end runs on failure too.
                case R.id.switchStatus:
                case R.id.layoutSwitch:
                    operate();
                    break;
            }
        }

        /**
         * Opened for a result, so the edit outcome returns to the activity under
         * DATE_CONTENT_REQUEST.
         */
        private void edit() {
            ActivityTransitioner.startForResult(activity, DatePublishActivity.class, DateFragment.DATE_CONTENT_REQUEST, appointment);
        }

        private void operate() {
            // Sends the opposite of the current state: 0 for an open appointment and 1 otherwise,
            // and the same value becomes the stored status on success.
            final int operate = appointment.isOpen() ? 0 : 1;
            ApiManager.getInstance().openAppointments(appointment.getId(), operate, new BaseResponseProcessor(activity){
                @Override
                public void success(JSONObject response) {
                    appointment.setStatus(operate);
                }

                // Redraws after success and failure alike, so the switch shows the status held.
                @Override
                public void end() {
                    super.end();
                    notifyDataSetChanged();
                }
            });

        }
    }
}
