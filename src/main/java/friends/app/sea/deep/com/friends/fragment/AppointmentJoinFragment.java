/*
 * Lists the appointments the user has joined. Data is fetched only when the list is empty,
 * starting from the adapter's first id; otherwise the refresh simply ends. loadData does nothing,
 * so this list never pages. changeStatus keeps the list in step with join changes reported from
 * elsewhere.
 */
package friends.app.sea.deep.com.friends.fragment;

import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Appointment;

import org.json.JSONObject;

public class AppointmentJoinFragment extends BaseAppointmentFragment {

    @Override
    void refreshData() {
        // A non-empty list is not fetched again; afterRefreshData still runs so the refresh always
        // finishes.
        if (adapter.getDatas().isEmpty()) {
            ApiManager.getInstance().refreshJoinAppointments(adapter.getFirstId(), new BaseResponseProcessor(getContext(), false) {
                @Override
                public void success(JSONObject response) {
                    setupAdapter(response, 0);
                }

                @Override
                public void end() {
                    super.end();
                    afterRefreshData();
                }
            });
        }
        else {
            afterRefreshData();
        }
    }

    @Override
    void loadData() { }

    @Override
    public void changeStatus(Appointment model) {
        if (adapter != null) {
            //loop through list to find appointments
            boolean hasFind = false;
            for (Appointment appointment : adapter.getDatas()) {
                if (model.getId().equals(appointment.getId())) {
                    hasFind = true;
                    appointment.setJoinCount(model.getJoinCount());
                    appointment.setJoin(model.isJoin());
                    appointment.setStatus(model.getStatus());
                    break;
                }
            }

            // add to first of list
            if (!hasFind && model.isJoin()) {
                adapter.getDatas().add(0, model);
            }

            adapter.notifyDataSetChanged();
        }
    }
}
