package com.zenledor.agribusiness;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.AppConfig;

/**
 * "My Chats": tabs All, Buying and Selling over the three chat lists, which it reloads from page 1
 * on a swipe in any of them and after a message was sent.
 */
public class MyChatsFragment extends Fragment implements AllChats.RefreshChats {

    private View rootView;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_my_chats, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
            // This first load already covers a refresh that a sent message asked for.
            AppConfig.should_selling_chats_refresh = false;
            refreshChat();
            tabLayout.setupWithViewPager(viewPager);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.should_selling_chats_refresh) {
            AppConfig.should_selling_chats_refresh = false;
            refreshChat();
        }
    }

    /**
     * The lists keep their page numbers in static fields and load only when first shown, so new
     * instances on page 1 reload them.
     */
    @Override
    public boolean refreshChat() {
        AllChats.pageNumber = 1;
        BuyingChatsFragment.pageNumber = 1;
        SellingChatsFragment.pageNumber = 1;
        int current = viewPager.getCurrentItem();
        viewPager.setAdapter(new ChatsPagerAdapter(getChildFragmentManager()));
        viewPager.setCurrentItem(current);
        return true;
    }

    private static class ChatsPagerAdapter extends FragmentStatePagerAdapter {
        private static final String[] TITLES = {"All", "Buying", "Selling"};

        ChatsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 1:
                    return BuyingChatsFragment.newInstance("", "");
                case 2:
                    return SellingChatsFragment.newInstance("", "");
                default:
                    return AllChats.newInstance("", "");
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
    }
}
