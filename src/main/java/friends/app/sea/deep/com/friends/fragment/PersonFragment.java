/*
 * Lists either the people the user likes or the people who like the user, picked by the integer
 * "type" argument and sent with every like-list request. onCreateView inflates the layout and
 * calls the base class's initVew, and onStart reads the type, shows the refresh spinner and
 * fetches newer entries. refreshData puts new profiles in front of the current list, and loadData
 * adds older ones after it, each finishing through the base class's after-hooks.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.adapter.PersonAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//喜欢与被喜欢
public class PersonFragment extends BaseDataFragment<PersonAdapter> {
    /**
     * Values sent as the type of the like-list requests: 0 asks for people the user likes, 1 for
     * people who like the user.
     */
    public static final int I_LIKE=0;
    public static final int LIKE_ME=1;
    /**
     * Replaced in onStart from the "type" argument; a missing key gives I_LIKE.
     */
    int type=I_LIKE;
    @Override
    int getFragmentLayoutId() {
        return R.layout.fragment_person;
    }

    @Override
    int getRecyclerViewId() {
        return R.id.recyclerViewPersion;
    }

    @Override
    int getSwipeRefreshLayoutId() {
        return R.id.swipeRefreshLayout;
    }

    @Override
    PersonAdapter createAdapter() {
        return new PersonAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(getFragmentLayoutId(), container, false);
        // onStart uses swipeRefreshLayout and adapter, so initVew must have set them up before the
        // fragment starts.
        initVew(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getArguments() must not be null here; since this runs on every start, coming back to the
        // screen fetches again from the first shown id.
        type=getArguments().getInt("type");
        // Shows the spinner before the fetch; afterRefreshData in end() hides it.
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    @Override
    void refreshData() {
        // getType() sends the list kind with the first shown id as the cursor, so only entries
        // newer than the top one come back.
        ApiManager.getInstance().refreshLikes(getType(),adapter.getFirstId(), new BaseResponseProcessor(getContext(),false) {
            @Override
            public void success(JSONObject jsonResponse) {
                List<Profile> items=new ArrayList<>();
                try {
                    JSONArray array= jsonResponse.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new Profile(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Newer items are prepended, e.g. shown [9,8] plus [11,10] gives [11,10,9,8].
                List<Profile> newData=new ArrayList<>(adapter.getDatas());
                newData.addAll(0,items);
                adapter.setDatas(newData);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void end() {
                super.end();
                afterRefreshData();
            }
        });
    }

    @Override
    void loadData() {
        // Pages backward from the last shown id for the same list kind.
        ApiManager.getInstance().loadLikes(getType(), adapter.getLastId(), new BaseResponseProcessor(getContext(),false) {
            @Override
            public void success(JSONObject jsonResponse) {
                List<Profile> items=new ArrayList<>();
                try {
                    JSONArray array= jsonResponse.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new Profile(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                List<Profile> newData=new ArrayList<>(adapter.getDatas());
                // Older items are appended, e.g. shown [9,8] plus [7,6] gives [9,8,7,6].
                newData.addAll(items);
                adapter.setDatas(newData);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void end() {
                super.end();
                afterLoadData();
            }
        });
    }

    public int getType() {
        return type;
    }
}
