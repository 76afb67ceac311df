/*
 * Lists nearby people through BaseDataFragment, supplying its layout and view ids, a PersonAdapter
 * and the two fetches. refreshData prepends entries newer than the first shown id, loadData
 * appends entries past the last shown id, and both replace the adapter's list with a merged copy.
 * Each calls afterRefreshData or afterLoadData from end() so the base class can finish its loading
 * state.
 */
package friends.app.sea.deep.com.friends.fragment;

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

public class LocationFragment extends BaseDataFragment<PersonAdapter> {
    @Override
    int getFragmentLayoutId() {
        return R.layout.fragment_location;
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
    void refreshData() {
        // Asks for entries newer than the first shown id, without a loading dialog.
        ApiManager.getInstance().refreshNearby(adapter.getFirstId(), new BaseResponseProcessor(getContext(),false) {
            @Override
            public void success(JSONObject jsonResponse) {
                // A parse error partway keeps the profiles read so far; a missing "items" array
                // leaves nothing to add and the list keeps its contents.
                List<Profile> items=new ArrayList<>();
                try {
                    JSONArray array= jsonResponse.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new Profile(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // New items go in front, e.g. shown [5,4] plus newer [7,6] gives [7,6,5,4].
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
        // Pages backward from the last shown id, again with no loading dialog.
        ApiManager.getInstance().loadNearby(adapter.getLastId(), new BaseResponseProcessor(getContext(),false) {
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
                // Older items go at the end, e.g. shown [5,4] plus [3,2] gives [5,4,3,2].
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
}
