/*
 * Lists the appointments the user has published, using DatePublishAdapter in place of the default
 * adapter. Data is fetched from cursor "0" only while the list is empty; otherwise
 * afterRefreshData just ends the refresh. loadData is empty, so there is no paging.
 */
package friends.app.sea.deep.com.friends.fragment;

import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.adapter.DatePublishAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;

import org.json.JSONObject;

public class AppointmentPublishFragment extends BaseAppointmentFragment {
    @Override
    DateAdapter createAdapter() {
        return new DatePublishAdapter(getActivity());
    }

    @Override
    void refreshData() {
        // Only an empty list triggers a request, so pulling to refresh a filled list does not
        // re-fetch it.
        if (adapter.getDatas().isEmpty()) {
            ApiManager.getInstance().refreshMyAppointments("0", new BaseResponseProcessor(getContext(), false) {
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
}
