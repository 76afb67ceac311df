package friends.app.sea.deep.com.friends.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.fragment.BaseAppointmentFragment;

import java.util.List;

/**
 * The appointment pages of DateFragment, one per fragment in the given order.
 */
public class DatePageAdapter extends FragmentPagerAdapter {

    /**
     * The same list the caller passed in, changed in place by instantiateItem, so it must allow
     * set() and stay sized to getCount.
     */
    private List<BaseAppointmentFragment> fragments;

    public DatePageAdapter(FragmentManager fm, List<BaseAppointmentFragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * A page the fragment manager still holds is shown again instead of the list's new fragment,
     * so the list takes the one shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        BaseAppointmentFragment fragment = (BaseAppointmentFragment) super.instantiateItem(container, position);
        // Later getItem and getFragments calls then reach the fragment actually attached to the
        // pager, not a new one that is never shown.
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    public List<BaseAppointmentFragment> getFragments() {
        return fragments;
    }
}
