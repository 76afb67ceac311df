/*
 * Hosts three appointment list pages in a ViewPager under a tab bar, and keeps the tab indicator
 * and the current page in step. PageFragmentEnum's declaration order maps tab ids to page indexes:
 * Date is 0, JOIN is 1 and PUBLISH is 2. This must match the order in which initView adds the
 * fragments. Pages load lazily, because the current page's show() runs whenever a swipe settles.
 * The floating button checks whether the user already has appointments, then either sends them to
 * their own page or opens the publish screen. onActivityResult passes returned appointments to the
 * pages through changeContent or changeStatus.
 */
package friends.app.sea.deep.com.friends.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import friends.app.sea.deep.com.friends.DatePublishActivity;
import friends.app.sea.deep.com.friends.R;
import friends.app.sea.deep.com.friends.adapter.DatePageAdapter;
import friends.app.sea.deep.com.friends.api.ApiManager;
import friends.app.sea.deep.com.friends.api.BaseResponseProcessor;
import friends.app.sea.deep.com.friends.model.Appointment;
import friends.app.sea.deep.com.friends.tool.ActivityTransitioner;
import friends.app.sea.deep.com.friends.tool.MessageDialog;
import friends.app.sea.deep.com.friends.tool.RemoteLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DateFragment extends Fragment implements View.OnClickListener {
    /**
     * Request codes for activities started from the date screens. onActivityResult acts only on
     * the last three, and only when the result is RESULT_OK; DATE_OPEN_REQUEST falls to the
     * default branch.
     */
    public static final int DATE_OPEN_REQUEST = 7892;
    public static final int DATE_ADD_REQUEST = 7893;
    public static final int DATE_JOIN_REQUEST = 7894;
    public static final int DATE_CONTENT_REQUEST = 7895;

    private ViewPager viewPagerContent;
    private View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_date, container, false);
        initView();
        return rootView;
    }

    private void initView() {
        // Each tab bar item sends its clicks to onClick, which switches pages by view id.
        for (PageFragmentEnum pageFragmentEnum : PageFragmentEnum.values()) {
            rootView.findViewById(pageFragmentEnum.barItem).setOnClickListener(this);
        }
        //Init Page
        List<BaseAppointmentFragment> fragments = new ArrayList<>();
        // Index 0 is the general list, 1 the joined list and 2 the user's own list. This must line
        // up with the PageFragmentEnum order.
        fragments.add(new AppointmentFragment());
        fragments.add(new AppointmentJoinFragment());
        fragments.add(new AppointmentPublishFragment());
        viewPagerContent = rootView.findViewById(R.id.viewPagerContent);
        DatePageAdapter adapter = new DatePageAdapter(getChildFragmentManager(), fragments);
        viewPagerContent.setAdapter(adapter);
        viewPagerContent.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Acting only on idle makes show() run once the page has settled, not repeatedly
                // during a swipe.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    BaseAppointmentFragment baseAppointmentFragment = ((DatePageAdapter) viewPagerContent.getAdapter()).getFragments().get(viewPagerContent.getCurrentItem());
                    baseAppointmentFragment.show();
                    // A finger swipe changes the page without going through showPage, so the
                    // indicator line is updated here from the new index.
                    selectBarItem(PageFragmentEnum.findBarIdByIndex(viewPagerContent.getCurrentItem()));
                }
            }
        });
        FloatingActionButton fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteLog.logEvent(getContext(), RemoteLog.Event.date_publish);
                // Fetches the user's own appointments. If any exist, a message is shown and its
                // button moves to the My Date page instead of publishing another. Only an empty
                // items array opens the publish screen. A reply without an items array ends in the
                // catch and does nothing.
                ApiManager.getInstance().refreshMyAppointments("0", new BaseResponseProcessor(getContext(), true) {

                    @Override
                    public void success(JSONObject data) {
                        try {
                            if (data.getJSONArray("items").length() > 0) {
                                MessageDialog.showMessage(getContext(), getContext().getString(R.string.date_create_one), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showPage(R.id.barItemMyDate);
                                    }
                                });
                            } else {
                                // This request code is handled in onActivityResult the same way as
                                // DATE_CONTENT_REQUEST.
                                ActivityTransitioner.startForResult(getActivity(), DatePublishActivity.class, DATE_ADD_REQUEST, "add");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DATE_CONTENT_REQUEST:
                case DATE_ADD_REQUEST:
                    refreshDateContent(returnIntent);
                    break;
                case  DATE_JOIN_REQUEST:
                    refreshDateStatus(returnIntent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Patches the returned appointment into the My Date page only when that page is current.
     * Otherwise it only switches to that page, without applying the returned data.
     */
    private void refreshDateContent(Intent intent){
        AppointmentPublishFragment appointmentPublishFragment = (AppointmentPublishFragment) findFragment(AppointmentPublishFragment.class);
        if (PageFragmentEnum.findPageIndex(R.id.barItemMyDate) == viewPagerContent.getCurrentItem()) {
            appointmentPublishFragment.changeContent((Appointment) intent.getSerializableExtra(ActivityTransitioner.INTENT_DATA));
        } else {
            showPage(R.id.barItemMyDate);
        }
    }

    /**
     * The same appointment can sit in several lists, so every page is patched. Pages whose adapter
     * is still null skip the update inside changeStatus.
     */
    private void refreshDateStatus(Intent intent){
        Appointment appointment = (Appointment) intent.getSerializableExtra(ActivityTransitioner.INTENT_DATA);
        List<BaseAppointmentFragment> fragments = ((DatePageAdapter) viewPagerContent.getAdapter()).getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            fragments.get(i).changeStatus(appointment);
        }
    }
    /**
     * Hides every indicator line, then shows the selected one. An id that no tab matches falls
     * back to the Date tab's line.
     */
    private void selectBarItem(int viewId) {
        PageFragmentEnum currentPage = PageFragmentEnum.findPageByBarId(viewId);
        for (PageFragmentEnum pageFragment : PageFragmentEnum.values()) {
            rootView.findViewById(pageFragment.barLine).setVisibility(View.INVISIBLE);
        }
        rootView.findViewById(currentPage.barLine).setVisibility(View.VISIBLE);
    }

    /**
     * Moves the indicator first, then the page. For example, barItemMyDate gives index 2, the
     * user's own list.
     */
    private void showPage(int viewId) {
        selectBarItem(viewId);
        viewPagerContent.setCurrentItem(PageFragmentEnum.findPageIndex(viewId));
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.barItemDate:
            case R.id.barItemMyDate:
            case R.id.barItemMyJoin:
                showPage(view.getId());
                break;
            default:
                break;
        }
    }

    enum PageFragmentEnum {
        Date(R.id.barItemDate, R.id.lineItemDate), JOIN(R.id.barItemMyJoin, R.id.lineItemMyJoin), PUBLISH(R.id.barItemMyDate, R.id.lineItemMyDate);
        int barItem;
        int barLine;

        PageFragmentEnum(int barItem, int barLine) {
            this.barItem = barItem;
            this.barLine = barLine;
        }

        /**
         * Returns Date when no tab has this id.
         */
        static PageFragmentEnum findPageByBarId(int id) {
            for (PageFragmentEnum pageFragmentEnum : PageFragmentEnum.values()) {
                if (pageFragmentEnum.barItem == id) {
                    return pageFragmentEnum;
                }
            }
            return Date;
        }

        /**
         * Position of the matching constant in declaration order; for example, barItemMyJoin gives
         * 1. For an unknown id the loop runs out and returns the number of constants, 3.
         */
        static int findPageIndex(int id) {
            int currentIndex = 0;
            for (PageFragmentEnum pageFragmentEnum : PageFragmentEnum.values()) {
                if (pageFragmentEnum.barItem == id) {
                    return currentIndex;
                }
                currentIndex++;
            }
            return currentIndex;
        }

        /**
         * Inverse of findPageIndex: index 2 gives barItemMyDate. Any index outside 0 to 2 gives
         * the Date tab's id.
         */
        static int findBarIdByIndex(int index) {
            int currentIndex = 0;
            for (PageFragmentEnum pageFragmentEnum : PageFragmentEnum.values()) {
                if (currentIndex == index) {
                    return pageFragmentEnum.barItem;
                }
                currentIndex++;
            }
            return Date.barItem;
        }
    }


    /**
     * Matches the exact runtime class, so subclasses of the requested class are not found. Returns
     * null when no page matches.
     */
    private BaseAppointmentFragment findFragment(Class<? extends BaseAppointmentFragment> fragmentClass) {
        BaseAppointmentFragment currentFragment = null;
        for (BaseAppointmentFragment fragment : ((DatePageAdapter) viewPagerContent.getAdapter()).getFragments()) {
            if (fragment.getClass().equals(fragmentClass)) {
                currentFragment = fragment;
                break;
            }
        }
        return currentFragment;
    }
}
