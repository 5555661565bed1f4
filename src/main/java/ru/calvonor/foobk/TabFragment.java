/*
 * Builds the main tab strip by inflating a layout that holds a TabLayout and a ViewPager. The
 * pager gets an adapter of three pages, and the tab layout takes its tabs and titles from that
 * adapter. TITLES sets both the page count and the titles, while getItem maps each position to a
 * fragment.
 */
package ru.calvonor.foobk;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The main screen's three tabs: offers, friends and payments.
 */
public class TabFragment extends Fragment {

    private static final int[] TITLES = {R.string.tab_offers, R.string.tab_friends, R.string.tab_payments};

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tabs, container, false);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The pages are nested inside this fragment, so they are handled by its child fragment
        // manager rather than the activity's.
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
        return view;
    }

    class MyAdapter extends FragmentPagerAdapter {

        MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new PrimaryFragment();
                case 1:
                    return new FriendsFragment();
                // Every position from 2 up lands here. getCount limits positions to 0 through 2,
                // so in practice this serves only the payments page.
                default:
                    return new PaymentsFragment();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The position indexes TITLES directly, so it must stay within getCount.
            return getString(TITLES[position]);
        }
    }
}
