package friends.app.sea.deep.com.friends.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import friends.app.sea.deep.com.friends.fragment.BaseAppointmentFragment;

import java.util.List;

/**
 * The appointment pages of DateFragment, one per fragment in the given order.
 */
public class DatePageAdapter extends FragmentPagerAdapter {

    private List<BaseAppointmentFragment> fragments;

    public DatePageAdapter(FragmentManager fm, List<BaseAppointmentFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public List<BaseAppointmentFragment> getFragments() {
        return fragments;
    }
}
