/*
 * Template for a fragment that shows a RecyclerView inside a SwipeRefreshLayout. Subclasses supply
 * the layout and view ids, the adapter, and the refreshData and loadData operations. initVew wires
 * the views and listeners, and must run before anything touches adapter, swipeRefreshLayout or
 * recyclerView. The default onCreateView calls it and then starts a refresh with the spinner
 * shown. Subclasses report completion through afterRefreshData, which hides the spinner.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.tool.RemoteLog;

/**
 * Base for pull-to-refresh lists that load the next page as the user scrolls near the end.
 * No further page is requested until afterLoadData() is called.
 */
public abstract class BaseDataFragment<T extends RecyclerView.Adapter> extends Fragment {
    T adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    /**
     * Guards loadData. It is set when a page is requested from the scroll listener and cleared
     * only by afterLoadData.
     */
    private boolean isLoadingData = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs the concrete subclass name, so each screen is recorded separately.
        RemoteLog.logEvent(getContext(), this.getClass().getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(getFragmentLayoutId(), container, false);
        initVew(fragmentView);
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
        return fragmentView;
    }

    public void afterLoadData() {
        isLoadingData = false;
    }

    public void afterRefreshData() {
        swipeRefreshLayout.setRefreshing(false);
    }

    public void initVew(View fragmentView) {
        swipeRefreshLayout = fragmentView
                .findViewById(getSwipeRefreshLayoutId());
        recyclerView = fragmentView.findViewById(getRecyclerViewId());
        // The adapter is created here, so each view recreation replaces it along with its data.
        adapter = createAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recycerView, int newState) {
                super.onScrollStateChanged(recycerView, newState);
                if (!isLoadingData) {
                    // Checked on every scroll-state change rather than per pixel scrolled. With 20
                    // items, a load starts once the last visible position reaches 15. With fewer
                    // than 5 items the threshold is negative, so any state change qualifies, even
                    // when -1 means nothing is visible.
                    if (layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 5) {
                        isLoadingData = true;
                        loadData();
                    }
                }
            }
        });
    }

    abstract void refreshData();

    abstract void loadData();

    abstract T createAdapter();

    abstract int getSwipeRefreshLayoutId();

    abstract int getFragmentLayoutId();

    abstract int getRecyclerViewId();
}
