/*
 * Shared list behaviour for the appointment pages. It turns each server page of JSON into
 * Appointment rows in a DateAdapter, and patches existing rows in place when another screen
 * reports a change. setupAdapter is the entry point for loaded data. It fills the country and city
 * of fake appointments from LoginStore, first fetching them from the location display API when no
 * country is stored yet. changeStatus and changeContent find the row with the same id, copy
 * selected fields onto it and redraw. Unlike the base class, creating the view starts no load;
 * show() starts one only for an empty, idle list.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.adapter.DateAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.model.LoginStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAppointmentFragment extends BaseDataFragment<DateAdapter> {

    /**
     * Replaces the base version so that building the view does not call refreshData. The first
     * load waits until show() is called, which DateFragment does when a swipe to this page
     * settles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getFragmentLayoutId(), container, false);
        initVew(fragmentView);
        return fragmentView;
    }

    @Override
    DateAdapter createAdapter() {
        return new DateAdapter(getActivity());
    }

    /**
     * Both conditions must hold, so a page that already has rows, or is mid-refresh, is left
     * alone. The spinner is turned on before refreshData, matching what the base onCreateView does
     * on its first load.
     */
    public void show() {
        if (!swipeRefreshLayout.isRefreshing() && adapter.getDatas().isEmpty()) {
            swipeRefreshLayout.setRefreshing(true);
            refreshData();
        }
    }

    /**
     * Parses the "items" array into appointments and adds them to the adapter, at the top when
     * start is 0 and at the end otherwise. On a JSONException the list built so far is still
     * added, so a bad item truncates the page rather than dropping it.
     */
    public void setupAdapter(JSONObject jsonData, int start) {
        List<Appointment> appointmentList = new ArrayList<>();
        try {
            JSONArray objects = jsonData.getJSONArray("items");
            for (int i = 0; i < objects.length(); i++) {
                JSONObject jsonObject = (JSONObject) objects.get(i);
                appointmentList.add(new Appointment(jsonObject));
            }
            // This runs inside the try, so it is skipped when parsing fails partway. The rows
            // parsed so far are still added below, but their fake addresses stay unfilled.
            setupFackAppointment(appointmentList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter.addDatas(start, appointmentList);
        adapter.notifyDataSetChanged();
    }

    /**
     * When a lookup is needed it is asynchronous, so its callback works on adapter.getDatas()
     * rather than on the list passed in. It therefore covers whatever rows the adapter holds when
     * the reply arrives.
     */
    private void setupFackAppointment(List<Appointment> appointmentList) {
        if (LoginStore.getInstance().getCountry() == null || LoginStore.getInstance().getCountry().isEmpty()) {
            // A new lookup is issued on every call for as long as the stored country is null or
            // empty. A reply whose country is empty keeps that condition true.
            ApiManager.getInstance().getLocationDisplay(LoginStore.getInstance().getLocation(), new BaseResponseProcessor(getContext(), false) {
                @Override
                public void success(JSONObject object) {
                    try {
                        LoginStore.getInstance().setCountry(object.getString("country"));
                        LoginStore.getInstance().setCity(object.getString("city"));
                        setupFackAppointmentAddress(adapter.getDatas());
                        // The rows may already be on screen, and they change in place, so the
                        // adapter must be told to redraw.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            setupFackAppointmentAddress(appointmentList);
        }
    }

    /**
     * Only fake appointments take the user's own stored country and city. Real ones keep what the
     * server sent.
     */
    private void setupFackAppointmentAddress(List<Appointment> appointmentList) {
        for (Appointment appointment : appointmentList) {
            if (appointment.isFake()) {
                appointment.setCountry(LoginStore.getInstance().getCountry());
                appointment.setCity(LoginStore.getInstance().getCity());
            }
        }
    }

    /**
     * Copies the join count, join flag and status onto the first row with an equal id, then stops
     * searching. The incoming id must be non-null. It redraws even when no row matched, and does
     * nothing while the adapter is still null, before initVew has run.
     */
    public void changeStatus(Appointment appointment) {
        if (adapter != null) {
            for (Appointment oldAppoint : adapter.getDatas()) {
                if (appointment.getId().equals(oldAppoint.getId())) {
                    oldAppoint.setJoinCount(appointment.getJoinCount());
                    oldAppoint.setJoin(appointment.isJoin());
                    oldAppoint.setStatus(appointment.getStatus());
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same id lookup as changeStatus, but copies the editable fields instead: time, type, text,
     * country and city.
     */
    public void changeContent(Appointment appointment) {
        if (adapter != null) {
            for (Appointment oldAppoint : adapter.getDatas()) {
                if (appointment.getId().equals(oldAppoint.getId())) {
                    oldAppoint.setWhen(appointment.getWhen());
                    oldAppoint.setType(appointment.getType());
                    oldAppoint.setContent(appointment.getContent());
                    oldAppoint.setCountry(appointment.getCountry());
                    oldAppoint.setCity(appointment.getCity());
                    break;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    int getSwipeRefreshLayoutId() {
        return R.id.swipeRefreshLayout;
    }

    /**
     * Every appointment page uses this one layout and the view ids around it, unless a subclass
     * overrides them.
     */
    @Override
    int getFragmentLayoutId() {
        return R.layout.fragment_location;
    }

    @Override
    int getRecyclerViewId() {
        return R.id.recyclerViewPersion;
    }
}
