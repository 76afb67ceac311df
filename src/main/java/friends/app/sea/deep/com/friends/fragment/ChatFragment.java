/*
 * Chat list read entirely from the local chat table through DbHelper's findAll. A pull-to-refresh
 * calls MessageGotService's remote refresh, then re-reads the table whether that call succeeded or
 * failed. A broadcast receiver, registered in onStart and unregistered in onStop, re-reads the
 * table whenever a broadcast with MessageGotService's class name as its action arrives. There is
 * no paging.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.adapter.ChatAdapter;
import friends.app.sea.deep.com.friends.api.ApiResponse;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.db.DbHelper;
import friends.app.sea.deep.com.friends.model.Chat;
import friends.app.sea.deep.com.friends.service.MessageGotService;

import java.util.List;

import org.json.JSONObject;

public class ChatFragment extends BaseDataFragment<ChatAdapter> {
    private ChatReceiver receiver;

    /**
     * Skips the base class's automatic network refresh. The list is filled from the database in
     * onStart instead.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getFragmentLayoutId(), container, false);
        initVew(fragmentView);
        return fragmentView;
    }

    @Override
    ChatAdapter createAdapter() {
        return new ChatAdapter(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the table before registering, so the list is current as the screen appears even if
        // no broadcast follows.
        refreshFromDb();
        register();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with register() in onStart. A fresh receiver is created on each start, so the
        // field holds the one currently registered.
        getActivity().unregisterReceiver(receiver);
    }

    private void register() {
        receiver = new ChatReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(MessageGotService.class.getName());
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    void refreshData() {
        // Set here as well because the swipe gesture also calls this method. The spinner stays on
        // until end() calls afterRefreshData.
        swipeRefreshLayout.setRefreshing(true);
        MessageGotService.refreshRemoteMessage(getContext(), new BaseResponseProcessor(getContext(), false) {
            @Override
            public void success(JSONObject object) {
                refreshFromDb();
            }

            @Override
            public void error(ApiResponse response) {
                super.error(response);
                // A failed remote refresh still shows whatever chats are already stored.
                refreshFromDb();
            }

            @Override
            public void end() {
                super.end();
                afterRefreshData();
            }
        });
    }

    /**
     * Replaces the adapter's whole list with the full table on each call.
     */
    private void refreshFromDb(){
        List<Chat> datas = DbHelper.getInstance().getDbTableChat().findAll();
        adapter.setDatas(datas);
        adapter.notifyDataSetChanged();
    }
    @Override
    void loadData() {

    }

    @Override
    int getSwipeRefreshLayoutId() {
        return R.id.swipeRefreshLayout;
    }

    @Override
    int getFragmentLayoutId() {
        return R.layout.fragment_chat;
    }

    @Override
    int getRecyclerViewId() {
        return R.id.recyclerViewPersion;
    }

    /**
     * Any broadcast matching the filter causes a full reload. The intent's contents are not read.
     */
    private class ChatReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            refreshFromDb();
        }
    }
}
