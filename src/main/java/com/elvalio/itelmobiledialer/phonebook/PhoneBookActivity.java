/*
 * Hosts the "all" and "favourites" ContactsFragment pages in a ViewPager under a two-tab
 * TabLayout, and keeps tab and page in step in both directions. Selecting a tab sets the pager
 * item, and swiping a page selects the tab at the same position. Each tab uses a custom view with
 * a label and a badge, and the badge is hidden. Back presses are handed to the parent activity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ActivityThemeUtil;
import com.elvalio.mobiledialer.live_call_76786.R;

import adapter.PhoneBookPagerAdapter;

public class PhoneBookActivity extends BaseActivity implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener
{
    TabLayout.Tab favouritesTab;
    TabLayout.Tab allTab;
    TabLayout tabLayout;
    PhoneBookPagerAdapter pagerAdapter;
    ViewPager viewPager;

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
        // The tab follows the page swiped to.
        tabLayout.getTabAt(position).select();
    }

    @Override
    public final void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ActivityThemeUtil.applyTheme(this);
        setContentView(R.layout.phonebook_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.contacts));
        }

        tabLayout = findViewById(R.id.tabLayout);

        // Tabs are added in the same order as the fragments below, because tab position is used as
        // the page index.
        allTab = tabLayout.newTab();
        allTab.setCustomView(R.layout.badge_tab_layout);
        favouritesTab = tabLayout.newTab();
        favouritesTab.setCustomView(R.layout.badge_tab_layout);

        tabLayout.addTab(allTab);
        tabLayout.addTab(favouritesTab);
        ((TextView) allTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.all));
        ((TextView) favouritesTab.getCustomView().findViewById(R.id.tvTabLabel)).setText(getString(R.string.favourites));
        allTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        favouritesTab.getCustomView().findViewById(R.id.tvTabBadge).setVisibility(View.GONE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(this);
        viewPager = findViewById(R.id.viewPager);
        pagerAdapter = new PhoneBookPagerAdapter(getSupportFragmentManager());

        ContactsFragment allFragment = new ContactsFragment();
        // contactType is set before the fragment's onCreate, which starts loader 0 based on it.
        allFragment.contactType = ContactsFragment.ContactType.all;
        pagerAdapter.addFragment(allFragment);
        ContactsFragment favouritesFragment = new ContactsFragment();
        favouritesFragment.contactType = ContactsFragment.ContactType.favorite;
        pagerAdapter.addFragment(favouritesFragment);
        // Clears any earlier listeners so this activity is registered only once.
        viewPager.clearOnPageChangeListeners();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public final void onBackPressed() {
        ((RootActivity) getParent()).handleBackPressed();
    }

    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // The tab index maps directly to the page index.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onPageScrolled(int itemPosition, float itemPositionOffset, int itemPositionOffsetPixels) {
    }
}
