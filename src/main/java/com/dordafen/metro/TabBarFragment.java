/*
 * Hosts the app's five main screens in a pager driven by a bottom navigation bar, and tells each
 * screen when it becomes or stops being the visible tab. Page changes, pauses and resumes all go
 * through deactivateTab and activateTab. These look up the child fragment by the tag the pager
 * adapter gives it and call that screen's own start or stop method; tab 0 has no hooks. currentTab
 * holds the index those calls use, and EventBus messages received while started can switch the
 * pager to the map page or to page 0.
 */
package com.dordafen.metro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordafen.metro.hongkong.R;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabBarFragment extends Fragment {


    public MyApplication application;
    private TabPagerAdapter pagerAdapter;
    private DeactivatedViewPager pager;
    /**
     * Index of the tab treated as active; it starts at 0, which activateTab and deactivateTab
     * ignore.
     */
    private int currentTab = 0;

    // Tag under which the pager adapter registers the fragment at the given position
    private String makeFragmentTag(int viewId,int position)
    {
        // For example, viewId 123 and position 2 give "android:switcher:123:2", the form
        // FragmentPagerAdapter uses to name its page fragments.
        return  "android:switcher:" + viewId + ":" + position;
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_tab_bar, container, false);
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.application = (MyApplication) this.getContext().getApplicationContext();

        View v = this.getView();


        BottomNavigationViewEx bnve = v.findViewById(R.id.navigation);
        bnve.enableAnimation(false);
        bnve.enableShiftingMode(false);


        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        pager = (DeactivatedViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // A limit of 4 with five pages means all five page fragments are created and kept alive,
        // which the tag lookups in the tab hooks depend on.
        pager.setOffscreenPageLimit(4);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Ignores reselection of the active tab so its hooks don't run twice.
                if(TabBarFragment.this.currentTab == position)
                    return;
                // Order matters: the old tab is stopped using currentTab before that field is
                // overwritten, then the new tab is started.
                TabBarFragment.this.deactivateTab(currentTab);
                TabBarFragment.this.currentTab = position;
                TabBarFragment.this.activateTab(currentTab);

                // Opening the map tab also broadcasts a "location" message to EventBus
                // subscribers.
                if(position == 1) EventBus.getDefault().post(new MessageEvent("location"));

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });



        // Binds the navigation items to the pager pages, so a tap switches pages and
        // onPageSelected runs the tab hooks.
        bnve.setupWithViewPager(pager);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so onMessageEvent receives no messages while
        // the fragment is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Stops work in the tab at index i. Each case casts the looked-up fragment to the class the
     * adapter creates at that position, and indexes outside 1 to 4 do nothing.
     */
    void deactivateTab(int i){
        switch (i){
            case 1:
                MapFragment mf = (MapFragment)TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,1));
                mf.deactivate();
                break;
            case 2:
                MainInfoFragment infoFrag = (MainInfoFragment) TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,2));
                infoFrag.deactivate();
                break;
            case 3:
                RadarFragment radarFrag = (RadarFragment)TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,3));
                radarFrag.stopRadar();
                break;
            case 4:
                DepartureFragment depFrag =(DepartureFragment) TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,4));
                depFrag.onTabClose();
                break;
        }
    }


    /**
     * Mirror of deactivateTab, starting the matching work for tabs 1 to 4.
     */
    void activateTab(int i){
        switch (i){
            case 1:
                MapFragment mf = (MapFragment)TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,1));
                mf.scheduleRefresh();
                break;
            case 2:
                MainInfoFragment infoFrag = (MainInfoFragment) TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,2));
                infoFrag.refreshViews();
                break;
            case 3:
                RadarFragment radarFrag = (RadarFragment)TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,3));
                radarFrag.startSensing();
                break;
            case 4:
                DepartureFragment depFrag =(DepartureFragment) TabBarFragment.this.getChildFragmentManager().findFragmentByTag(makeFragmentTag(R.id.pager,4));
                depFrag.onTabOpen();
                break;
        }
    }

    private static class TabPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);


        }
        @Override
        public Fragment getItem(int position) {
            // The position order here fixes the indexes used by activateTab, deactivateTab and
            // onMessageEvent; any position past 4 gets a blank Fragment.
            if(position == 0)
                return new MainFragment();
            if(position == 1)
                return new MapFragment();
            if(position == 2)
                return new MainInfoFragment();
            if(position == 3)
                return new RadarFragment();
            if(position == 4) return new DepartureFragment();
            return new Fragment();
        }


        @Override
        public int getCount() {
            // Five pages, matching the positions handled in getItem.
            return 5;
        }
    }

    /**
     * Delivered on the main thread, since the pager is changed from here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // "showMap" selects the map page and "showScheme" selects page 0; the current-item check
        // skips a switch to the page already shown.
        if(event.message.equals("showMap")){
            if(pager.getCurrentItem() != 1)
            pager.setCurrentItem(1);
        }

        if(event.message.equals("showScheme")){
            if(pager.getCurrentItem() != 0)
            pager.setCurrentItem(0);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPause(): the tab in currentTab is activated here and deactivated there.
        this.activateTab(currentTab);
    }

    @Override
    public void onPause() {
        super.onPause();

        this.deactivateTab(currentTab);
    }
}
